package app.galnenor.iss.safety.draeger.com.galnenor_app.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;

/**
 * A view to sign on with a finger or stylus. The strokes are drawn in black on the view's own
 * background; the signature is saved as an image of the layout that holds the view.
 */
public class SignatureView extends View {

    private final Paint paint = new Paint();
    private final Path path = new Path();
    /**
     * A signature saved earlier and drawn again under any new strokes, or null.
     */
    private Bitmap preDrawnSignature;
    private boolean empty = true;

    /**
     * @param layout the layout the view is put into; it is the one later passed to
     *               getSignatureInBytes.
     */
    public SignatureView(Context context, AttributeSet attrs, LinearLayout layout) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5f);
    }

    /**
     * Draws a stored signature image, for example one being edited again.
     */
    public void preDrawSignature(byte[] signature) {
        preDrawnSignature = BitmapFactory.decodeByteArray(signature, 0, signature.length);
        // Bytes that are no image leave the view empty.
        empty = preDrawnSignature == null;
        invalidate();
    }

    public void clear() {
        path.reset();
        preDrawnSignature = null;
        empty = true;
        invalidate();
    }

    /**
     * True while nothing has been drawn and no signature was pre-drawn.
     */
    public boolean isEmpty() {
        return empty;
    }

    /**
     * Renders the layout holding the signature into a JPEG, at the layout's current size.
     */
    public byte[] getSignatureInBytes(LinearLayout layout) {
        Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A white base, so the parts of the layout without a background are not black in the JPEG.
        canvas.drawColor(Color.WHITE);
        layout.draw(canvas);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (preDrawnSignature != null) {
            canvas.drawBitmap(preDrawnSignature, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the parent scroll view from taking over the stroke.
                getParent().requestDisallowInterceptTouchEvent(true);
                path.moveTo(x, y);
                // A dot for a mere tap.
                path.lineTo(x + 0.1f, y);
                empty = false;
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }
}
