/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.service.cmr.model;

import org.alfresco.error.AlfrescoRuntimeException;

public class FileExistsException extends AlfrescoRuntimeException {
    public FileExistsException(String name) { super("File or folder " + name + " already exists"); }
}
