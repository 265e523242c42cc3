/*
 * Draws a static ring indicator: a gradient quarter arc, a half arc in the primary colour, and a
 * small dot where the half arc ends. Every onDraw recomputes the size from the current bounds and
 * builds new paints, so nothing is stored between frames.
 */
package tw.com.quaravio.smartdiaper.ui.sensor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import tw.com.quaravio.smartdiaper.R;

public class SemiCircleLoadingView extends View {

    public SemiCircleLoadingView(Context context) {
        super(context);
    }

    public SemiCircleLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SemiCircleLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();

        float radius;

        // A wide view takes a quarter of its height as the radius, so the ring fits vertically;
        // otherwise the width sets it. For example, 400x200 gives radius 50 and 210x400 gives
        // radius 100.
        if (width > height) {
            radius = height / 4f;
        } else {
            radius = width / 2.1f;
        }
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.colorPrimary));
        paint.setStrokeWidth(10f);
        paint.setAlpha(200);
        paint.setStyle(Paint.Style.FILL);

        Paint paint1 = new Paint();
        paint1.setStrokeWidth(10f);
        paint1.setAlpha(200);
        paint1.setStyle(Paint.Style.FILL);
        paint1.setShader(new LinearGradient(0, 0, 0, getHeight(), Color.parseColor("#00FFFFFF"), getResources().getColor(R.color.colorPrimary), Shader.TileMode.MIRROR));

        RectF rectF = new RectF();

        // Both paints end up as STROKE, which overrides the FILL set above, so the arcs are
        // outlines 10 wide.
        paint.setStyle(Paint.Style.STROKE);
        paint1.setStyle(Paint.Style.STROKE);

        float cx = width / 2F;
        float cy = height / 2F;

        rectF.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // Angles start at three o'clock and grow clockwise. The first arc runs from 0 to 90 (right
        // to bottom); the second sweeps 180 degrees from 90 to 270 (bottom, through the left, to
        // the top).
        canvas.drawArc(rectF, 0, 90, false, paint1);
        canvas.drawArc(rectF, 90, 180, false, paint);

        // At 270 degrees cos is 0 and sin is -1, so the dot lands at (cx, cy - radius), the top
        // point.
        double x = radius * Math.cos(Math.toRadians(270)) + cx;

        double y = radius * Math.sin(Math.toRadians(270)) + cy;

        Paint pt = new Paint();
        pt.setColor(getResources().getColor(R.color.colorPrimaryDark));
        pt.setStrokeWidth(5f);
        pt.setStyle(Paint.Style.FILL);
        canvas.drawCircle((float) x, (float) y, 7, pt);
    }
}
