/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.service.cmr.security;

import java.util.Set;

import org.alfresco.service.cmr.repository.NodeRef;

public interface PermissionService {
    /** The permissions set on the node and on its ancestors. */
    Set<AccessPermission> getAllSetPermissions(NodeRef nodeRef);
}
