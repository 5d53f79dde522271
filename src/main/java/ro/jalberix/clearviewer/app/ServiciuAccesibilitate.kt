package ro.jalberix.clearviewer.app

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/** Serviciul de accesibilitate al aplicației; doar declarat și pornit din setări. */
class ServiciuAccesibilitate : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}
}
