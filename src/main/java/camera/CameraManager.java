package camera;

import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelsavio.android.base.util.Log;

import org.greenrobot.eventbus.EventBus;

import event.model.QrCodeEvent;

/**
 * The camera behind the QR scan screen: shows the preview on the given surface, reads preview
 * frames with zxing until one holds a QR code, then posts its text as a QrCodeEvent and waits for
 * the next startPreview.
 */
@SuppressWarnings("deprecation")
public class CameraManager {
    private static final String TAG = "CameraManager";
    private Camera camera;
    private boolean previewing;
    private final QRCodeReader reader = new QRCodeReader();

    public synchronized void openDriver(SurfaceHolder holder) {
        try {
            if (camera == null)
                camera = Camera.open();
            if (camera != null) {
                camera.setDisplayOrientation(90);
                camera.setPreviewDisplay(holder);
            }
        } catch (Exception e) {
            Log.warn(TAG, "openDriver/e: " + e.getMessage());
        }
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public synchronized void startPreview() {
        if (camera == null)
            return;
        if (!previewing) {
            camera.startPreview();
            previewing = true;
        }
        requestFrame();
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    private void requestFrame() {
        camera.setOneShotPreviewCallback((data, cam) -> {
            String text = decode(data, cam);
            if (text != null) {
                EventBus.getDefault().post(new QrCodeEvent(text));
            } else {
                synchronized (CameraManager.this) {
                    if (camera != null && previewing)
                        requestFrame();
                }
            }
        });
    }

    private String decode(byte[] data, Camera cam) {
        try {
            Camera.Size size = cam.getParameters().getPreviewSize();
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (Exception e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    /** The square in the middle of the screen that the viewfinder frames. */
    public Rect getFramingRect() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int side = Math.min(metrics.widthPixels, metrics.heightPixels) * 5 / 8;
        int left = (metrics.widthPixels - side) / 2;
        int top = (metrics.heightPixels - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }
}
