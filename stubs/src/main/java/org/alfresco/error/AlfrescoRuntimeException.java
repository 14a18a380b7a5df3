/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.error;

public class AlfrescoRuntimeException extends RuntimeException {
    public AlfrescoRuntimeException(String msg) { super(msg); }
    public AlfrescoRuntimeException(String msg, Throwable cause) { super(msg, cause); }
}
