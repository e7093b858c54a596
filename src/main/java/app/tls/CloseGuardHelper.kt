/*
 * Reaches Android's dalvik.system.CloseGuard through reflection so the code still runs where that
 * class is missing. create looks up the get, open and warnIfOpen methods once. The instance
 * returned by open is what warnIfOpen expects later. If the lookup or a call fails, open returns
 * null and warnIfOpen returns false instead of throwing.
 */
package app.tls

import java.lang.reflect.Method

internal class CloseGuardHelper(
  private val getMethod: Method?,
  private val openMethod: Method?,
  private val warnIfOpenMethod: Method?,
) {
  internal fun open(closer: String): Any? {
    if (getMethod != null) {
      try {
        val closeGuardInstance = getMethod.invoke(null)
        // Any invocation failure is caught and leads to the null return below.
        openMethod!!.invoke(closeGuardInstance, closer)
        return closeGuardInstance
      } catch (ignored: Exception) {
      }
    }
    return null
  }

  internal fun warnIfOpen(closeGuardInstance: Any?): Boolean {
    // Returns true only when a non-null instance was given and the warnIfOpen call succeeded.
    var reported = false
    if (closeGuardInstance != null) {
      try {
        warnIfOpenMethod!!.invoke(closeGuardInstance)
        reported = true
      } catch (ignored: Exception) {
      }
    }
    return reported
  }

  companion object {
    internal fun create(): CloseGuardHelper {
      var getMethod: Method? = null
      var openMethod: Method? = null
      var warnIfOpenMethod: Method? = null
      try {
        val closeGuardClass = Class.forName("dalvik.system.CloseGuard")
        getMethod = closeGuardClass.getMethod("get")
        openMethod = closeGuardClass.getMethod("open", String::class.java)
        warnIfOpenMethod = closeGuardClass.getMethod("warnIfOpen")
      } catch (ignored: Exception) {
        // All three are cleared together, so a partial lookup never leaves get set while open or
        // warnIfOpen is null.
        getMethod = null
        openMethod = null
        warnIfOpenMethod = null
      }
      return CloseGuardHelper(getMethod, openMethod, warnIfOpenMethod)
    }
  }
}
