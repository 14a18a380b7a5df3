/* Stand-in for the web script framework of Alfresco Content Services: only what the jalradex module calls. */
package org.springframework.extensions.webscripts;

import java.util.Map;

/** Builds the model that the web script runtime renders with the script's template. */
public abstract class DeclarativeWebScript {
    public Map<String, Object> execute(WebScriptRequest req) {
        return executeImpl(req, new Status(), new Cache());
    }

    protected abstract Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache);
}
