/*
 * Renders stack frames as tab-indented lines with box-drawing prefixes.
 */
package stacktrace;

import log.LogConstants;

public class StackTraceFormatter implements StackTraceConverter {
        @Override
        public String convert(StackTraceElement[] t) {
            StringBuilder sb = new StringBuilder(256);
            // A null or empty array returns null, not an empty string.
            if(t == null || t.length == 0) {
                return null;
            }
            if (t.length == 1) {
                sb.append("\t\u2500 ");
                sb.append(t[0].toString());
                return sb.toString();
            }

            // Example with three frames a, b, c: "├ a", "├ b", then "└ c", joined by
            // LINE_SEPARATOR with none after the last.
            for (int i = 0, len = t.length; i < len; i++) {
                if (i != len - 1) {
                    sb.append("\t\u251C ");
                } else {
                    sb.append("\t\u2514 ");
                }
                sb.append(t[i].toString());
                if (i != len - 1) {
                    sb.append(LogConstants.LINE_SEPARATOR);
                }
            }
            return sb.toString();
        }

}
