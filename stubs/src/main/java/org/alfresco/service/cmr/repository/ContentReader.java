/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.service.cmr.repository;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ContentReader {
    private final byte[] content;
    public ContentReader(byte[] content) { this.content = content; }
    public InputStream getContentInputStream() { return new ByteArrayInputStream(content); }
}
