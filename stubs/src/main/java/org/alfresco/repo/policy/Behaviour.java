/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.repo.policy;

public interface Behaviour {
    enum NotificationFrequency { TRANSACTION_COMMIT }

    /** Calls the behaviour with the policy's argument. */
    void invoke(Object argument);
}
