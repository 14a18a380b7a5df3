/*
 * Web script that copies the user and path request parameters into the view model under the same
 * keys and returns it. A missing parameter is stored as null, and the log gets only the fixed
 * message, not the values.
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

public class GetLogUserAckForDocWebScript extends DeclarativeWebScript {
	
	private static final Logger LOG = LoggerFactory.getLogger(GetLogUserAckForDocWebScript.class);
	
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
