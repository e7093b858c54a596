/*
 * Base for the app's accessibility handlers; it turns toast and popup requests into greenrobot
 * EventBus events for whatever component subscribes.
 */
package com.pelsavio.tmmssuite.wtp.accessibility;

import android.accessibilityservice.AccessibilityService;

import com.pelsavio.android.base.accessibility.AccessibilityHelper;

import app.event.PopupEvent;
import app.event.ToastEvent;
import org.greenrobot.eventbus.EventBus;

public class BaseAccessibility extends AccessibilityHelper {
    public BaseAccessibility(AccessibilityService service, int type) {
        super(service, type);
    }

    public static void tryShowToast(String pkgName) {
        // The toast event is posted only when AccessibilityHelper allows one for this package.
        if (AccessibilityHelper.shouldShowToast(pkgName)) {
            EventBus.getDefault().post(new ToastEvent(pkgName));
        }
    }

    public static void showOrHidePopUpWindow(String pkgName, String warningMessage, boolean isShow, boolean isAllow) {
        EventBus.getDefault().post(new PopupEvent(pkgName, warningMessage, isShow, isAllow));
    }
}
