package tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pelsavio.entsecurity.R;

/**
 * Load timeout of a web page screen (CommonWebview and its subclasses): start(ms) arms it,
 * cancel() disarms it; when it fires, the screen tells the user the connection timed out and
 * closes.
 */
public class PageTimer {
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable onTimeout = this::timeout;

    public PageTimer(Activity activity) {
        this.activity = activity;
    }

    /** Restarts the countdown. */
    public void start(long timeoutMs) {
        handler.removeCallbacks(onTimeout);
        handler.postDelayed(onTimeout, timeoutMs);
    }

    public void cancel() {
        handler.removeCallbacks(onTimeout);
    }

    private void timeout() {
        if (activity.isFinishing()) {
            return;
        }
        Toast.makeText(activity, R.string.net_err_time_out, Toast.LENGTH_LONG).show();
        activity.finish();
    }
}
