/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.service.cmr.model;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface FileFolderService {
    /** Throws FileExistsException when the name is taken in the parent. */
    FileInfo create(NodeRef parentNodeRef, String name, QName typeQName);
    FileInfo rename(NodeRef fileFolderRef, String newName) throws FileNotFoundException;
    /** A null newName keeps the node's name. */
    FileInfo moveFrom(NodeRef sourceNodeRef, NodeRef sourceParentRef, NodeRef targetParentRef, String newName)
            throws FileNotFoundException;
    void delete(NodeRef nodeRef);
    FileInfo getFileInfo(NodeRef nodeRef);
}
