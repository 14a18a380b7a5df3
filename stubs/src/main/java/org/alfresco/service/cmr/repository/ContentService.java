/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.service.cmr.repository;

import org.alfresco.service.namespace.QName;

public interface ContentService {
    /** Null when the node has no content. */
    ContentReader getReader(NodeRef nodeRef, QName propertyQName);
}
