/*
 * POST counterpart of the acknowledgement script: it puts the user and path request parameters, or
 * null when either is absent, into the model under matching keys. It logs only a fixed message,
 * not the values themselves.
 */
package com.jalradex.custom_webscripts;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class PostLogUserAckForDocWebScript extends DeclarativeWebScript {

	private static final Logger LOG = LoggerFactory.getLogger(PostLogUserAckForDocWebScript.class);

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache)
	{
		Map<String, Object> model = new HashMap<String, Object>();
		LOG.info( "Logging users activity:" ); 
		String user = req.getParameter("user");
		String path = req.getParameter("path");
		model.put("user", user);
		model.put("path", path);
		return model;
	}
}
