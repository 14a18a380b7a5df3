/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.service;

import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.namespace.NamespaceService;

public interface ServiceRegistry {
    NodeService getNodeService();
    PermissionService getPermissionService();
    FileFolderService getFileFolderService();
    SearchService getSearchService();
    NamespaceService getNamespaceService();
}
