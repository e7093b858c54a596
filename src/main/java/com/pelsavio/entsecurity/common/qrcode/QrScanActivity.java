/*
 * Runs the camera preview for QR scanning. A SurfaceView hosts the preview, CameraManager opens
 * the driver and starts or stops the preview, and ViewfinderView draws the overlay from the same
 * CameraManager. The driver can only open on an existing surface, so hasSurface tracks
 * surfaceCreated and surfaceDestroyed, and onResume either opens the driver at once or waits for
 * the callback. Decoded results arrive as EventBus events on the main thread. Data recognized as a
 * deep link or carrying a referrer closes the screen; anything else is shown in the hint, and
 * preview restarts after a pause.
 */
package com.pelsavio.entsecurity.common.qrcode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.unified.event.BaseEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.launch.DeepLinkHandler;
import app.launch.ReferrerReceiver;

import app.support.BackgroundExecutor;

import org.greenrobot.eventbus.ThreadMode;

import app.zenderen.AndroidUtils;

import event.model.QrCodeEvent;

import camera.CameraManager;

/*
 * 二维码扫描：SurfaceView+CameraManager+扫描结果处理
 */
public class QrScanActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Created lazily in the first onResume and kept across pause and resume; onPause and the
     * surface callbacks assume it already exists.
     */
    public CameraManager cameraManager;
    public ViewfinderView viewfinderView;
    public SurfaceView previewView;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume uses it to decide whether the
     * driver can open immediately.
     */
    public boolean hasSurface = false;
    public TextView hintView;

    /**
     * Runs on a background thread: it waits two seconds, leaving the rejected text in the hint,
     * then restarts preview. A failure is printed and swallowed.
     */
    private void startPreviewDelayed() {
        AndroidUtils.sleep(2000);
        try {
            cameraManager.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        //非竖屏时全屏显示
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_barcode_scan);
        previewView = (SurfaceView) findViewById(R.id.preview_view);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        hintView = (TextView) findViewById(R.id.tv_hint);
        // Holding the current orientation keeps the full-screen choice made above valid for the
        // rest of the session.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED); //锁定当前方向
        // Paired with the unregister in onDestroy, so results are still delivered while the
        // activity is paused.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus: 处理二维码识别结果
     *
     * @param event event
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(BaseEvent event) {
        Log.info("QrScanActivity", "onMessageEvent, " + event.toString());
        // Other event types on the default bus are ignored; only this type is cast to QrCodeEvent.
        if (event.getType() == BaseEvent.EventType.ACTION_QRCODE_DETECTED) {
            String data = ((QrCodeEvent) event).getData();
            hintView.setText(data);
            //解析返回deeplink
            if (DeepLinkHandler.isDeepLink(data)
                    || ReferrerReceiver.containsReferrer(data)) {
                finish();
            } else {
                //无效结果：稍后重新开始预览
                BackgroundExecutor.execute(this::startPreviewDelayed);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Preview stops on every pause, while the driver stays open until the surface is
        // destroyed.
        cameraManager.stopPreview();
        // With no surface yet, the callback added in onResume is removed so that surfaceCreated
        // cannot open the camera while paused.
        if (!hasSurface) {
            SurfaceHolder surfaceHolder = previewView.getHolder();
            surfaceHolder.removeCallback(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SurfaceHolder surfaceHolder = previewView.getHolder();
        surfaceHolder.addCallback(this);

        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
        // A surface that survived the pause allows reopening right away; otherwise surfaceCreated
        // opens the driver once the surface appears.
        if (hasSurface) {
            cameraManager.openDriver(surfaceHolder);
            cameraManager.startPreview();
        } else {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        viewfinderView.setCameraManager(cameraManager);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps a repeated surfaceCreated from opening the driver a second time.
        if (!hasSurface) {
            hasSurface = true;
            cameraManager.openDriver(holder);
            cameraManager.startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes the next onResume wait for a new surface instead of opening the
        // driver on one that is gone.
        hasSurface = false;
        cameraManager.closeDriver();
    }
}
