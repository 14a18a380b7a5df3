/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.service.cmr.security;

public class AccessPermission {
    private final String authority;
    private final String permission;
    public AccessPermission(String authority, String permission) { this.authority = authority; this.permission = permission; }
    public String getPermission() { return permission; }
}
