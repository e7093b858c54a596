package processor;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Hands the root node of the service's active window to onRootNode (GooglePlayAccessibility's
 * window parser, which recycles it); nothing happens when there is no active window.
 */
public abstract class EventProcessor {
    public abstract boolean onRootNode(AccessibilityNodeInfo rootNode);

    public void process(AccessibilityService service) {
        AccessibilityNodeInfo root = service.getRootInActiveWindow();
        if (root != null) {
            onRootNode(root);
        }
    }
}
