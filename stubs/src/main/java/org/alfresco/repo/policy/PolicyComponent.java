/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.repo.policy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.alfresco.service.namespace.QName;

/** Holds the behaviours bound to a policy and a class, and calls them after the change. */
public class PolicyComponent {
    private static class Binding {
        final QName policy;
        final QName classRef;
        final Behaviour behaviour;
        Binding(QName policy, QName classRef, Behaviour behaviour) { this.policy = policy; this.classRef = classRef; this.behaviour = behaviour; }
    }

    private final List<Binding> bindings = new CopyOnWriteArrayList<>();

    public void bindClassBehaviour(QName policy, QName classRef, Behaviour behaviour) {
        bindings.add(new Binding(policy, classRef, behaviour));
    }

    /** Calls each behaviour of the policy bound to a class that isA accepts: the node's type or one of its parents. */
    public void invoke(QName policy, Predicate<QName> isA, Object argument) {
        for (Binding b : bindings) {
            if (b.policy.equals(policy) && isA.test(b.classRef)) {
                b.behaviour.invoke(argument);
            }
        }
    }
}
