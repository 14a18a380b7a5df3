/*
 * Web script that answers with a model holding one entry, users, set to the size of the set of
 * user names that Alfresco's TicketComponent reports as holding tickets.
 */
package com.jalradex.custom_webscripts;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.alfresco.repo.security.authentication.TicketComponent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class GetActiveUsersWebScript extends DeclarativeWebScript {

	private static final Logger LOG = LoggerFactory.getLogger(GetActiveUsersWebScript.class);

	/**
	 * Filled either by field injection or through the setter below; executeImpl throws a
	 * NullPointerException if neither has run.
	 */
	@Autowired
	private TicketComponent ticketComponent;

	public void setTicketComponent(TicketComponent ticketComponent) {
		this.ticketComponent = ticketComponent;
	}

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
		Map<String,Object> model = new HashMap<String,Object>();
		model.put("users", getNumberOfUsersConnected());
		return model;
	}

	private int getNumberOfUsersConnected() {
		Set<String> connectedUsers = ticketComponent.getUsersWithTickets(true);
		// The whole set is logged at info level, so each call writes every connected user name to
		// the log, while only its size goes into the model.
		LOG.info("connectedUsers: "+ connectedUsers);
		return connectedUsers.size();
	}

}
