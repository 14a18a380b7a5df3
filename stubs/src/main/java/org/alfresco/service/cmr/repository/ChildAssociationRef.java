/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.service.cmr.repository;

public class ChildAssociationRef {
    private final NodeRef parentRef;
    private final NodeRef childRef;
    public ChildAssociationRef(NodeRef parentRef, NodeRef childRef) { this.parentRef = parentRef; this.childRef = childRef; }
    public NodeRef getParentRef() { return parentRef; }
    public NodeRef getChildRef() { return childRef; }
    @Override public String toString() { return parentRef + " -> " + childRef; }
}
