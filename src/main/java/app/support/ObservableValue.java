/*
 * Holds a value in an AtomicReference and can arm an ExpectationTimer that reverts the value if it
 * does not reach an expected value in time. Timer start and cancel are both posted to the main
 * thread. A direct setValue cancels any pending revert.
 */
package app.support;

import android.os.CountDownTimer;

import androidx.annotation.NonNull;

import com.pelsavio.android.base.util.Log;

import java.util.concurrent.atomic.AtomicReference;

public class ObservableValue<T> {
  public final AtomicReference<T> value;
  public final String tag;
  public volatile CountDownTimer timer;
  public T expectedValue;
  public T timeoutValue;
  public long countDownInterval;
  public Runnable onTimeout;

  public ObservableValue(String tag, T defaultValue) {
    value = new AtomicReference<>();
    this.tag = tag;
    this.timer = null;
    // The tick interval defaults to 1000 ms; the three-argument constructor overrides it.
    this.countDownInterval = 1000;

    value.set(defaultValue);
  }

  public ObservableValue(String tag, T defaultValue, long interval) {
    this(tag, defaultValue);
    setTimeoutInterval(interval);
  }

  public final void cancelTimer() {
    try {
      if (timer != null) {
        Log.debug(tag, "cancel timer");

        timer.cancel();
        timer = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void cancelTimerAsync() {
    if (timer != null) {
      // Cancellation runs on the main thread, the same thread that starts timers, so a start and a
      // cancel never run at the same time.
      BackgroundExecutor.executeOnMainThread(this::cancelTimer);
    }
  }

  public T getValue() {
    return value.get();
  }

  /**
   * Direct set which will cancel existing auto-reset timer.
   */
  public void setValue(T newValue) {
    Log.debug(tag, "set value directly: " + newValue);

    value.set(newValue);
    cancelTimerAsync();
  }

  /**
   * Set a value and monitor it until getValue() returns expectedValue.
   * If that does not happen within timeout (unit in millisecond), revert to timeoutValue.
   */
  public void setWithAutoReset(T newValue, long timeout, T expectedValue, T timeoutValue) {
    // onTimeout is not cleared here, so a callback set by an earlier setWithAutoResetCallback
    // still runs when a later plain setWithAutoReset times out.
    this.expectedValue = expectedValue;
    this.timeoutValue = timeoutValue;
    value.set(newValue);

    Log.debug(tag, "set auto reset, " + this);

    // This is a reference comparison, so no timer is armed when the new value already is the
    // expected object. For example, with value PENDING, timeout 5000, expected DONE and timeout
    // value FAILED, a value that is still not DONE after 5 s becomes FAILED.
    if (newValue != expectedValue) {
      startTimerAsync(timeout);
    }
  }

  /**
   * Same as setWithAutoReset, additionally running onTimeout in the background
   * when the value is reverted to timeoutValue.
   */
  public void setWithAutoResetCallback(T newValue, long timeout, T expectedValue, T timeoutValue, Runnable onTimeout) {
    this.onTimeout = onTimeout;
    setWithAutoReset(newValue, timeout, expectedValue, timeoutValue);
  }

  public void setTimeoutInterval(long timeInterval) {
    this.countDownInterval = timeInterval;
  }

  private void startTimer(long timeout) {
    // Cancelling first keeps a single live timer, so a new auto-reset replaces the previous
    // deadline.
    cancelTimer();
    timer = new ExpectationTimer(this, timeout, countDownInterval).start();
  }

  public final void startTimerAsync(long timeout) {
    Log.debug(tag, "start timer");
    BackgroundExecutor.executeOnMainThread(() -> startTimer(timeout));
  }

  @NonNull
  @Override
  public String toString() {
    return "[ current: " + value.get() +
      ", expected: " + expectedValue +
      ", timeoutValue: " + timeoutValue +
      " ]";
  }
}
