package app.galnenor.iss.safety.draeger.com.galnenor_app.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Bar graph for a range value from 0 to 100, such as the signal strength of a located tag. The
 * bar grows from the bottom; values outside the range are drawn as 0 or 100.
 */
public class RangeGraph extends View {

    private final Paint trackPaint = new Paint();
    private final Paint barPaint = new Paint();
    private int value;

    public RangeGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.LTGRAY);
        barPaint.setColor(Color.rgb(0, 150, 60));
    }

    public void setValue(int value) {
        this.value = Math.max(0, Math.min(100, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), trackPaint);
        // For example, 25 on a 400 px high view fills the lowest 100 px.
        float top = getHeight() - getHeight() * value / 100f;
        canvas.drawRect(0, top, getWidth(), getHeight(), barPaint);
    }
}
