/*
 * Countdown that watches an ObservableValue. Each tick compares the current value with the
 * expected one by reference (==), and cancels the observable's timer once they match. If they
 * never match before the end, onFinish forces the value to the timeout value and runs the optional
 * callback on the network pool.
 */
package app.support;

import android.os.CountDownTimer;

import com.pelsavio.android.base.util.Log;

public class ExpectationTimer extends CountDownTimer {
  public final ObservableValue observable;

  public ExpectationTimer(ObservableValue observable, long millisInFuture, long countDownInterval) {
    super(millisInFuture, countDownInterval);
    this.observable = observable;
  }

  @Override
  public void onFinish() {
    Log.info(observable.tag, "timeout to meet expectedValue, set to timeoutValue: " + observable.timeoutValue);

    observable.value.set(observable.timeoutValue);
    if (observable.onTimeout != null) {
      BackgroundExecutor.executeOnNetworkIO(observable.onTimeout);
    }
  }

  @Override
  public void onTick(long millisUntilFinished) {
    Log.verbose(observable.tag, "on tick, " + observable);

    if (observable.value.get() == observable.expectedValue) {
      Log.info(observable.tag, "on tick, meet expectedValue");
      observable.cancelTimer();
    }
  }
}
