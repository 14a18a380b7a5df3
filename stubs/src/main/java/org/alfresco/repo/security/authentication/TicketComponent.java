/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.repo.security.authentication;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Issues login tickets that expire after an hour. */
public class TicketComponent {
    private static class Ticket {
        final String user;
        final long expires;
        Ticket(String user, long expires) { this.user = user; this.expires = expires; }
    }

    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    private final long validDuration = 3600000;

    public String getNewTicket(String userName) {
        String ticket = "TICKET_" + UUID.randomUUID().toString().replace("-", "");
        tickets.put(ticket, new Ticket(userName, System.currentTimeMillis() + validDuration));
        return ticket;
    }

    /** The ticket's user, or null when the ticket is unknown or expired. */
    public String validateTicket(String ticket) {
        Ticket t = ticket == null ? null : tickets.get(ticket);
        return t != null && t.expires > System.currentTimeMillis() ? t.user : null;
    }

    public Set<String> getUsersWithTickets(boolean nonExpiredOnly) {
        Set<String> users = new HashSet<>();
        long now = System.currentTimeMillis();
        for (Ticket t : tickets.values()) {
            if (!nonExpiredOnly || t.expires > now) {
                users.add(t.user);
            }
        }
        return users;
    }
}
