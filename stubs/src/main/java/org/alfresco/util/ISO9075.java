/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.util;

/** Encodes a name as an XML name: each character that an XML name can't hold becomes _xHHHH_. */
public class ISO9075 {
    public static String encode(String name) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean valid = i == 0 ? Character.isLetter(c) || c == '_'
                    : Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
            if (valid && !(c == '_' && i + 1 < name.length() && name.charAt(i + 1) == 'x')) {
                out.append(c);
            } else {
                out.append(String.format("_x%04X_", (int) c));
            }
        }
        return out.toString();
    }
}
