// Stand-in for at.grabner.circleprogress.CircleProgressView (not served): a ring with an arc for
// its value (0 to the layout's cpv_maxValue, 100 if none) and a text in the middle, chosen by the
// TextMode.
package at.grabner.circleprogress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
    private final float maxValue;
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float value;
    private String text = "";
    private TextMode textMode = TextMode.PERCENT;
    private boolean unitVisible = true;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int maxValueAttr = getResources().getIdentifier("cpv_maxValue", "attr", context.getPackageName());
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {maxValueAttr});
        maxValue = a.getFloat(0, 100f);
        a.recycle();
        // Rim and bar widths and colours, and the text colour and size, are fixed here. Only
        // cpv_maxValue is read from the layout, while the library also takes those values from its
        // cpv_ attributes.
        float density = getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(4 * density);
        rimPaint.setColor(Color.LTGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(4 * density);
        barPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11 * density);
    }

    public void setValue(float value) {
        this.value = Math.max(0, Math.min(maxValue, value));
        invalidate();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    public void setTextMode(TextMode textMode) {
        this.textMode = textMode;
        invalidate();
    }

    public void setUnitVisible(boolean unitVisible) {
        this.unitVisible = unitVisible;
        invalidate();
    }

    /** There is no spinning mode here, so the text always shows. */
    public void setShowTextWhileSpinning(boolean showTextWhileSpinning) {
    }

    private String shownText() {
        String unit = unitVisible ? "%" : "";
        switch (textMode) {
            case TEXT:
                return text;
            case PERCENT:
                return Math.round(value / maxValue * 100) + unit;
            default:
                return Math.round(value) + unit;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = rimPaint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        canvas.drawArc(bounds, -90, value / maxValue * 360, false, barPaint);
        canvas.drawText(shownText(), getWidth() / 2f, getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
