package camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import event.model.QrCodeEvent;

/** A preview frame holding a QR code is decoded and its text posted as a QrCodeEvent; other frames are not. */
@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {
    private static final int W = 320, H = 240;
    public final List<String> posted = new ArrayList<>();

    @Subscribe
    public void onQrCode(QrCodeEvent event) {
        posted.add(event.getData());
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /** A grey-scale (Y plane) preview frame, white, with the QR code of text in its middle. */
    private static byte[] frame(String text) throws Exception {
        byte[] yuv = new byte[W * H * 3 / 2];
        Arrays.fill(yuv, (byte) 255);
        if (text != null) {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            int left = (W - 200) / 2, top = (H - 200) / 2;
            for (int y = 0; y < 200; y++)
                for (int x = 0; x < 200; x++)
                    if (qr.get(x, y)) yuv[(top + y) * W + left + x] = 0;
        }
        return yuv;
    }

    @Test
    public void qrCodeInPreviewIsPostedAsEvent() throws Exception {
        CameraManager manager = new CameraManager();
        manager.openDriver(null);
        manager.startPreview();
        Field field = CameraManager.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(manager);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(W, H);
        camera.setParameters(parameters);

        shadowOf(camera).invokePreviewCallback(frame(null));
        assertTrue(posted.isEmpty());

        shadowOf(camera).invokePreviewCallback(frame("tmxdr://enroll?token=abc"));
        assertEquals(Arrays.asList("tmxdr://enroll?token=abc"), posted);
        manager.closeDriver();
    }
}
