/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.service.cmr.repository;

import java.io.Serializable;

public final class NodeRef implements Serializable {
    private final String id;
    public NodeRef(String id) { this.id = id; }
    public String getId() { return id; }
    @Override public boolean equals(Object o) { return o instanceof NodeRef && ((NodeRef) o).id.equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return StoreRef.STORE_REF_WORKSPACE_SPACESSTORE + "/" + id; }
}
