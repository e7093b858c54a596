package app.click

import android.view.View

class ThrottledClickListener(private val delegate: View.OnClickListener) :
  View.OnClickListener {
    var lastClickTime: Long = 0

    override fun onClick(v: View) {
        val now = System.currentTimeMillis()

        // A negative gap means the clock went back, so the click is let through.
        if (now - lastClickTime >= THRESHOLD || now - lastClickTime < 0) {
            this.delegate.onClick(v)
            // The timestamp is read again after the delegate returns, so the 250 ms window starts
            // when a slow handler finishes, not when the tap arrived.
            lastClickTime = System.currentTimeMillis()
        }
    }

    companion object {
        const val THRESHOLD = 250 // 250ms
    }

}
