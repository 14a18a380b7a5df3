/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.service.cmr.repository;

public interface MimetypeService {
    String guessMimetype(String filename, ContentReader reader);
}
