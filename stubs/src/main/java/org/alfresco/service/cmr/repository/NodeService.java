/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.alfresco.service.namespace.QName;

public interface NodeService {
    boolean exists(NodeRef nodeRef);
    Map<QName, Serializable> getProperties(NodeRef nodeRef);
    Serializable getProperty(NodeRef nodeRef, QName qname);
    void setProperty(NodeRef nodeRef, QName qname, Serializable value);
    Path getPath(NodeRef nodeRef);
    List<Path> getPaths(NodeRef nodeRef, boolean primaryOnly);
    ChildAssociationRef getPrimaryParent(NodeRef nodeRef);
    List<ChildAssociationRef> getChildAssocs(NodeRef nodeRef);
    NodeRef getChildByName(NodeRef nodeRef, QName assocTypeQName, String childName);
}
