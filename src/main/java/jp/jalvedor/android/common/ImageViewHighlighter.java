/*
 * Darkens an ImageView while it is pressed: on press it sets a black color filter at alpha 128 of
 * 255 (about half opacity), and on release or cancel it clears the filter. It returns false, so
 * the touch still reaches the view's own click and long-press handling.
 */
package jp.jalvedor.android.common;

import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageViewHighlighter implements View.OnTouchListener {
    static final String TAG = "ImageViewHighlighter";

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "onTouch ACTION_DOWN");
                // ハイライト
                ((ImageView)v).setColorFilter(Color.argb(128, 0, 0, 0));
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                Log.d(TAG, "onTouch ACTION_UP");
                // ハイライト解除
                ((ImageView)v).setColorFilter(null);
                break;
        }

        return false;
    }

}
