/*
 * Draws a pin bitmap over a zoomable, pannable image so that the pin stays fixed to one point of
 * the source image. setPin stores that point in source-image coordinates and requests a redraw,
 * and removePin clears it; both also reload and rescale the bitmap. On each draw, onDraw maps the
 * stored point to view coordinates with the parent's current scale and translation.
 */
package jp.jalvedor.android.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import jp.jalvedor.android.railwaymap.R;

public class SurfaceImageView extends SubsamplingScaleImageView {

	static final String TAG="SurfaceImageView";
	
    private int mOverscrollDistance = 200;

	private final Paint paint = new Paint();
    /**
     * Reused on every draw as the output of sourceToViewCoord.
     */
    private final PointF vPin = new PointF();
    /**
     * Pin position in source-image pixels; null means no pin is drawn.
     */
    private PointF sPin;
	private Bitmap pin;
	
    public SurfaceImageView(Context context) {
        this(context, null);
    }

    public SurfaceImageView(Context context, AttributeSet attr) {
        super(context, attr);
        initialise();
    }
    
    private void initialise() {
        Log.d(TAG,"initialise");
        float density = getResources().getDisplayMetrics().densityDpi;
        
        // ピンの画像を適正なサイズにリサイズ
        pin = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_plot);
        // The bitmap is scaled by densityDpi/420, so on a 210 dpi screen a 100×60 image becomes
        // 50×30; the result is truncated to int on the next line.
        float w = (density / 420f) * pin.getWidth();
        float h = (density / 420f) * pin.getHeight();
        pin = Bitmap.createScaledBitmap(pin, (int)w, (int)h, true);
    }

    public void setPin(PointF sPin) {
        Log.d(TAG,String.format("setPin sPin=(%d,%d)",(int)sPin.x,(int)sPin.y));
        this.sPin = sPin;
        initialise();
        invalidate();
    }
    
    public void removePin() {
        Log.d(TAG,String.format("removePin"));
        this.sPin = null;
        initialise();
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        Log.d(TAG,"onDraw");
        super.onDraw(canvas);
        
        // Until the image is ready there is no scale or translation to map the pin with, so only
        // the parent's drawing happens.
        if (!isReady()) {
            return;
        }
        
        paint.setAntiAlias(true);

    	if (sPin != null && pin != null) {
    		// ピンの下端中央が指定位置に来るように描画
    		sourceToViewCoord(sPin, vPin);
    		// With a 40×60 pin and vPin (100,200), the bitmap is drawn at (80,140), which puts its
    		// bottom-centre at the pin point.
    		float vX = vPin.x - (pin.getWidth() / 2);
    		float vY = vPin.y - pin.getHeight();
    		canvas.drawBitmap(pin, vX, vY, paint);
    	}
	}
    
}
