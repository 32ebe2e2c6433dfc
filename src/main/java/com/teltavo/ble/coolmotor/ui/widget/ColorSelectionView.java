/*
 * A circular color picker: it inflates a layout holding a color image, a swatch and a focus
 * marker. At their first draws the image's center and radius and the marker's size are recorded. A
 * touch inside the circle samples the pixel under the finger from a bitmap taken at construction,
 * moves the marker there, paints the swatch and reports to the callback. During a drag, reports
 * are limited to one per 60 ms, while the release is always reported. setCallback must be called
 * before the user touches a color.
 */
package com.teltavo.ble.coolmotor.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltavo.ble.coolmotor.R;

public class ColorSelectionView extends RelativeLayout {

    ImageView imgColor;
    View selectColor;
    ImageView imgFocus;
    RelativeLayout rlLayout;


    /**
     * 选中颜色
     */
    private int mSelectColor;
    private IColorSelectionCallback mCallback;
    private boolean mIsSetSelectColor = true;

    public void setCallback(IColorSelectionCallback callback) {
        mCallback = callback;
    }

    /**
     * Stores the flag, then resets the swatch to white and makes it non-clickable, whatever value
     * is passed.
     */
    public void isSetSelectColor(boolean isSelectColor) {
        this.mIsSetSelectColor = isSelectColor;
        selectColor.setBackgroundColor(Color.WHITE);
        selectColor.setClickable(false);
    }

    public interface IColorSelectionCallback {
        /**
         * isUp is true only when the event is the ACTION_UP that ends the gesture.
         */
        void onTouchColor(int selectColor, boolean isUp);
    }


    /**
     * Read at the marker's first draw; both stay 0 until then, so an earlier setFocusPosition puts
     * the marker's top-left corner, not its center, on the point.
     */
    private int focusWidth;
    private int focusHeight;
    /**
     * Circle geometry in imgColor's own coordinates, the same space as the touch event's getX and
     * getY.
     */
    private double centerX;
    private double centerY;
    private double radius;


    public ColorSelectionView(Context context) {
        super(context);
        init(context);
    }

    public ColorSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColorSelectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_color_selection, this);
        imgColor = findViewById(R.id.img_color);
        selectColor = findViewById(R.id.select_color);
        imgFocus = findViewById(R.id.img_focus);
        rlLayout = findViewById(R.id.rl_layout);

        // Runs once, at the first draw after layout; removing itself keeps later redraws from
        // recentering the marker. Until then centerX and radius are 0, so every touch fails the
        // inside-circle check.
        imgColor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                imgColor.getViewTreeObserver().removeOnPreDrawListener(this);

                RelativeLayout.LayoutParams params = (LayoutParams) rlLayout.getLayoutParams();
                params.width = imgColor.getWidth();
                params.height = imgColor.getHeight();
                rlLayout.setLayoutParams(params);

                // Integer division happens before widening: a width of 601 gives centerX 300.0.
                // radius holds half the width, e.g. 300 for 600.
                centerX = imgColor.getWidth() / 2;
                centerY = imgColor.getHeight() / 2;
                radius = centerX;

                // Starts the marker at the center of the wheel.
                setFocusPosition((int) centerX, (int) centerY);
                return true;
            }
        });

        imgFocus.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                imgFocus.getViewTreeObserver().removeOnPreDrawListener(this);

                focusWidth = imgFocus.getWidth();
                focusHeight = imgFocus.getHeight();
                return true;
            }
        });

        touchListener();
    }


    /**
     * 点击选择颜色回调监听
     */
    private RelativeLayout.LayoutParams params;
    private void touchListener() {
        // Captured once, before layout; getBitmap measures with unspecified specs, so the bitmap
        // has the image's natural size, which can differ from its size on screen.
        final Bitmap bgBitmap = getBitmap(imgColor);
        imgColor.setOnTouchListener(new OnTouchListener() {


            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                int x = (int) event.getX();
                int y = (int) event.getY();
                double rgbWidth = bgBitmap.getWidth();
                double rgbHeight = bgBitmap.getHeight();

                int stage = -1;

                int color = 0;

                // For example, a touch at (300, 100) with center (300, 300) is 200 away, inside a
                // radius of 300.
                double distance = Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));

                Log.e("touchListener", "touchListener " + distance);

                if (distance < radius) {
                    // The view may show the image at another size than the captured bitmap.
                    color = bgBitmap.getPixel((int) (x * rgbWidth / imgColor.getWidth()), (int) (y * rgbHeight / imgColor.getHeight()));

                    if (x<rgbWidth*6/16) {
                        stage = -1;
                    } else if(x<rgbWidth*11/16) {
                        stage = 0;
                    } else {
                        stage = 1;
                    }

                    setFocusPosition(x, y);
                }

                // Touches outside the circle leave color at 0, so nothing is painted or reported
                // for them.
                if (action == MotionEvent.ACTION_DOWN
                        || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {
                    if (color != 0) {
                        setSelectColor(color);
                        // Throttle callbacks while dragging; release always reports
                        if (event.getAction() != MotionEvent.ACTION_UP
                                && System.currentTimeMillis() - lastTime < 60) {
                            return true;
                        }
                        // Only reported events reset the timer: after a report at t=0, a move at
                        // 30 ms is dropped and one at 65 ms is sent.
                        lastTime = System.currentTimeMillis();

                        mCallback.onTouchColor(color,
                                event.getAction() == MotionEvent.ACTION_UP);
                    }
                }

                // Consuming every event keeps the rest of the gesture's moves and release coming
                // to this listener.
                return true;
            }
        });

    }

    private long lastTime = 0;

    /**
     * Touches call this for every accepted sample, throttled ones included, so the swatch follows
     * the finger even when the callback does not fire.
     */
    public void setSelectColor(int color) {
        this.mSelectColor = color;
        selectColor.setBackgroundColor(color);
    }

    private void setFocusPosition(int x, int y) {
        // The marker's params are fetched once, and the same object is changed in place on each
        // move.
        if(params == null) {
            params = (LayoutParams) imgFocus.getLayoutParams();
        }
        // Subtracting half the marker's size centers it on the point, e.g. x 300 with width 40
        // gives leftMargin 280.
        params.leftMargin = x - focusWidth / 2;
        params.topMargin = y - focusHeight / 2;
        imgFocus.setLayoutParams(params);
    }


    /**
     * Measures and lays out the view at its unconstrained size, copies the drawing cache into a
     * new bitmap, then turns the cache off again.
     */
    public static Bitmap getBitmap(View v) {
        v.setDrawingCacheEnabled(true);
        v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.buildDrawingCache(true);
        Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        return b;
    }
}
