/*
 * Draws the scanning overlay on each frame. It dims everything outside CameraManager's framing
 * rectangle, marks the four corners, moves a laser line downward and plots result points. Nothing
 * is drawn until setCameraManager has been called and a framing rectangle exists. The animation
 * keeps going by scheduling another redraw of the frame area 80 ms after each draw. Result points
 * are double-buffered: the current set is swapped for an empty one and drawn at radius 6, and the
 * previous frame's set is drawn again at radius 3 and then dropped.
 */
package com.pelsavio.entsecurity.common.qrcode;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.pelsavio.entsecurity.R;

import java.util.Collection;
import java.util.HashSet;

import camera.CameraManager;

/*
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the laser scanner animation and result points.
 */
public final class ViewfinderView extends View {

    /**
     * 20 density-independent pixels converted to pixels; at density 2.0 this gives 40 px. Each
     * corner bar is this long and 15 px thick.
     */
    public final int cornerLength;
    public final Paint paint;
    public final int maskColor;
    public final int resultPointColor;
    public final int laserColor;
    /**
     * Points gathered since the last draw; onDraw replaces this with a new empty set whenever it
     * draws them.
     */
    public Collection<ResultPoint> possibleResultPoints;
    /**
     * Points drawn large on the previous frame, redrawn small once more; null when that frame had
     * none.
     */
    public Collection<ResultPoint> lastPossibleResultPoints;
    public boolean initialized = false;
    public CameraManager cameraManager;
    /**
     * Y position of the laser line in view pixels; set to frame.top on the first draw, then
     * advanced by each draw.
     */
    public int scannerLineY;

    /**
     * 4个边角方块长度: DisplayMetrics.density: 屏幕密度
     */
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cornerLength = (int) (20 * context.getResources().getDisplayMetrics().density);
        paint = new Paint();
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.qrcode_viewfinder_mask);
        laserColor = resources.getColor(R.color.qrcode_viewfinder_laser);
        resultPointColor = resources.getColor(R.color.qrcode_possible_result_points);
        possibleResultPoints = new HashSet<>(5);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (cameraManager == null) {
            return; // not ready yet, early draw before done configuring
        }
        Rect frame = cameraManager.getFramingRect();
        if (frame == null) {
            return;
        }
        if (!initialized) {
            initialized = true; //首次绘制时扫描线从顶部开始
            scannerLineY = frame.top;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        //1.繪製遮罩層
        paint.setColor(maskColor);
        // The four strips cover everything outside the frame. The +1 leaves the right and bottom
        // edge rows unmasked, so the clear area is frame.right - frame.left + 1 pixels wide.
        canvas.drawRect(0, 0, width, frame.top, paint);  //上
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint); //左
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint); //右
        canvas.drawRect(0, frame.bottom + 1, width, height, paint); //下
        //2.繪製中间掃描框
        paint.setColor(laserColor);
        // Each corner is two overlapping bars, one horizontal (cornerLength by 15) and one
        // vertical (15 by cornerLength), forming an L inside the frame.
        canvas.drawRect(frame.left, frame.top, frame.left + cornerLength, frame.top + 15, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + 15, frame.top + cornerLength, paint);
        canvas.drawRect(frame.right - cornerLength, frame.top, frame.right, frame.top + 15, paint);
        canvas.drawRect(frame.right - 15, frame.top, frame.right, frame.top + cornerLength, paint);
        canvas.drawRect(frame.left, frame.bottom - 15, frame.left + cornerLength, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - cornerLength, frame.left + 15, frame.bottom, paint);
        canvas.drawRect(frame.right - cornerLength, frame.bottom - 15, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - 15, frame.bottom - cornerLength, frame.right, frame.bottom, paint);
        //3.绘制扫描线
        scannerLineY += 5;
        if (scannerLineY >= frame.bottom) {
            scannerLineY = frame.top;
        }
        // The line is 2 px high and inset 10 px from each side of the frame.
        canvas.drawRect(frame.left + 10, scannerLineY - 1, frame.right - 10, scannerLineY + 1, paint);
        //4.繪製结果点
        Collection<ResultPoint> currentPossible = possibleResultPoints;
        Collection<ResultPoint> previousPossible = lastPossibleResultPoints;
        // With no new points, clearing the previous set means faded points last for one frame
        // only.
        if (currentPossible.isEmpty()) {
            lastPossibleResultPoints = null;
        } else {
            // The fresh set is swapped in before drawing, so points added from now on belong to
            // the next frame.
            possibleResultPoints = new HashSet<>(5);
            lastPossibleResultPoints = currentPossible;
            paint.setAlpha(255);
            paint.setColor(resultPointColor);
            for (ResultPoint point : currentPossible) {
                // Point coordinates are relative to the frame, so they are offset by its left and
                // top.
                canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 6.0f, paint);
            }
        }
        // previousPossible was captured before the swap, so these are the points drawn large on
        // the last frame.
        if (previousPossible != null) {
            paint.setAlpha(127);
            paint.setColor(resultPointColor);
            for (ResultPoint point : previousPossible) {
                canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 3.0f, paint);
            }
        }
        // Request another update at the animation interval, but only
        // repaint the framing area, not the entire viewfinder mask.
        postInvalidateDelayed(80, frame.left, frame.top, frame.right, frame.bottom);
    }

    /**
     * Must be set before anything is drawn; QrScanActivity sets it on each onResume.
     */
    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

}
