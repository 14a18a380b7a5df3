/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.service.cmr.search;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;

/** The nodes a query found, in document order; they stay readable after close. */
public class ResultSet {
    private final List<NodeRef> nodeRefs;
    public ResultSet(List<NodeRef> nodeRefs) { this.nodeRefs = nodeRefs; }
    public int length() { return nodeRefs.size(); }
    public NodeRef getNodeRef(int n) { return nodeRefs.get(n); }
    public List<NodeRef> getNodeRefs() { return new ArrayList<>(nodeRefs); }
    public void close() { }
}
