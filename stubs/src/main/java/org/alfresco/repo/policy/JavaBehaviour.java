/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.repo.policy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.alfresco.error.AlfrescoRuntimeException;

/** Calls the named one-argument public method of the instance. */
public class JavaBehaviour implements Behaviour {
    private final Object instance;
    private final String method;

    /**
     * This stub ignores the frequency and calls the method as soon as it is invoked; Alfresco
     * defers a TRANSACTION_COMMIT behaviour until the transaction commits.
     */
    public JavaBehaviour(Object instance, String method, NotificationFrequency frequency) {
        this.instance = instance;
        this.method = method;
    }

    @Override
    public void invoke(Object argument) {
        try {
            for (Method m : instance.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == 1) {
                    m.invoke(instance, argument);
                    return;
                }
            }
            throw new AlfrescoRuntimeException("No method " + method + " on " + instance.getClass().getName());
        } catch (InvocationTargetException e) {
            throw new AlfrescoRuntimeException("Behaviour " + method + " failed", e.getCause());
        } catch (IllegalAccessException e) {
            throw new AlfrescoRuntimeException("Behaviour " + method + " failed", e);
        }
    }
}
