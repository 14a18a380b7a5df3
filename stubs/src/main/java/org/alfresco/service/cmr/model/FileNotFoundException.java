/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.service.cmr.model;

public class FileNotFoundException extends Exception {
    public FileNotFoundException(String msg) { super(msg); }
}
