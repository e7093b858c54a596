/*
 * Contract for event handlers: the service asks needToHandleEvent first, then delivers accepted
 * events with a batch id.
 */
package com.pelsavio.android.base.accessibility;

import android.view.accessibility.AccessibilityEvent;

public interface AccessibilityHandler {
    boolean needToHandleEvent(AccessibilityEvent event);
    void onAccessibilityEvent(AccessibilityEvent event, long batchId);
    void onDestroy();

    default long getBatchId() {
        return 0;
    }
}
