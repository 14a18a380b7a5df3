/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.service.namespace;

import java.io.Serializable;
import java.util.Objects;

/** A name in a namespace, "{uri}local". */
public final class QName implements Serializable {
    private final String namespaceURI;
    private final String localName;

    private QName(String namespaceURI, String localName) {
        this.namespaceURI = namespaceURI;
        this.localName = localName;
    }

    public static QName createQName(String namespaceURI, String localName) {
        return new QName(namespaceURI, localName);
    }

    /** From "{uri}local". */
    public static QName createQName(String qname) {
        int end = qname.indexOf('}');
        return new QName(qname.substring(1, end), qname.substring(end + 1));
    }

    public String getNamespaceURI() { return namespaceURI; }
    public String getLocalName() { return localName; }

    public String toPrefixString(NamespaceService namespaceService) {
        return namespaceService.getPrefixes(namespaceURI).iterator().next() + ":" + localName;
    }

    @Override public boolean equals(Object o) {
        return o instanceof QName && ((QName) o).namespaceURI.equals(namespaceURI) && ((QName) o).localName.equals(localName);
    }
    @Override public int hashCode() { return Objects.hash(namespaceURI, localName); }
    @Override public String toString() { return "{" + namespaceURI + "}" + localName; }
}
