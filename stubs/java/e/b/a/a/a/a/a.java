// Stand-in for an obfuscated joystick view library (not served): a round pad whose touch gives an
// angle (degrees, counter-clockwise from the right) and a strength (0-100, distance from the
// centre over the border's radius, the border being 3/4 of the view) to its move listener (c_2.a).
// A touch that ends reports (0, 0).
package e.b.a.a.a.a;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class a extends View {
    public interface c_2 {
        void a(int angle, int strength);
    }

    private c_2 listener;

    public a(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMoveListener(c_2 listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            listener.a(0, 0);
            return true;
        }
        float radius = Math.min(getWidth(), getHeight()) / 2f * 0.75f;
        float dx = event.getX() - getWidth() / 2f;
        float dy = getHeight() / 2f - event.getY();
        int angle = (int) Math.round((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        int strength = radius <= 0 ? 0 : (int) Math.min(100, Math.round(Math.hypot(dx, dy) * 100 / radius));
        listener.a(angle, strength);
        return true;
    }
}
