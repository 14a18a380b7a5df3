/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.repo.node;

import org.alfresco.service.namespace.QName;

public interface NodeServicePolicies {
    String NAMESPACE = "http://www.alfresco.org";

    interface OnCreateNodePolicy {
        QName QNAME = QName.createQName(NAMESPACE, "onCreateNode");
    }

    interface OnUpdateNodePolicy {
        QName QNAME = QName.createQName(NAMESPACE, "onUpdateNode");
    }
}
