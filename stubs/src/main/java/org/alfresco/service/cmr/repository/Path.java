/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.service.cmr.repository;

import org.alfresco.service.cmr.security.PermissionService;

/** A node's primary path: its association names, and the names of its parents for display. */
public class Path {
    private final String qnamePath;
    private final String displayPath;
    public Path(String qnamePath, String displayPath) { this.qnamePath = qnamePath; this.displayPath = displayPath; }
    /** The names of the node's parents, from Company Home down: the node's own name is not in it. */
    public String toDisplayPath(NodeService nodeService, PermissionService permissionService) { return displayPath; }
    @Override public String toString() { return qnamePath; }
}
