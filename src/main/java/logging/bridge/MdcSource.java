/*
 * Supplies the current diagnostic context as a map from string to string.
 */
package logging.bridge;

import java.util.Map;

public interface MdcSource {
    Map<String, String> getContextMap();
}
