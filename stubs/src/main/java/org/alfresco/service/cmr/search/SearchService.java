/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.service.cmr.search;

import org.alfresco.service.cmr.repository.StoreRef;

public interface SearchService {
    String LANGUAGE_FTS_ALFRESCO = "fts-alfresco";
    String LANGUAGE_SOLR_FTS_ALFRESCO = "solr-fts-alfresco";
    String LANGUAGE_XPATH = "xpath";
    ResultSet query(StoreRef store, String language, String query);
}
