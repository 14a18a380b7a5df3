/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.util;

public class Pair<F, S> {
    private final F first;
    private final S second;
    public Pair(F first, S second) { this.first = first; this.second = second; }
    public F getFirst() { return first; }
    public S getSecond() { return second; }
}
