/*
 * Draws three dots as a reply indicator that accessibility services skip. When motion is on,
 * attaching starts an endless 1050 ms linear loop that updates phase and redraws each frame, and
 * detaching cancels it. When motion is off, the dots are drawn at one fixed level.
 */
package ai.flux.up;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class ReplyDots extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean motion;
    private ValueAnimator pulse;
    private float phase;

    ReplyDots(Context context, int color, boolean motion) {
        super(context);
        paint.setColor(color);
        this.motion = motion;
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // With motion off no animator is made, so phase stays 0 and onDraw uses the static level.
        if (!motion) return;
        pulse = ValueAnimator.ofFloat(0f, 1f);
        pulse.setDuration(1050);
        pulse.setInterpolator(new LinearInterpolator());
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.addUpdateListener(v -> { phase = (float) v.getAnimatedValue(); invalidate(); });
        pulse.start();
    }
    @Override protected void onDetachedFromWindow() {
        // Nulling the field lets a later attach build a fresh animator.
        if (pulse != null) { pulse.cancel(); pulse = null; }
        super.onDetachedFromWindow();
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A quarter of the width puts the dot centres at 1/4, 1/2 and 3/4 of the view.
        float gap = getWidth() / 4f;
        for (int i = 0; i < 3; i++) {
            // Each dot trails the one before by 0.16 of a cycle, and the sine is mapped into 0–1;
            // at phase 0.25 dot 0 gets 1.
            double wave = (Math.sin((phase - i * 0.16) * Math.PI * 2.0) + 1.0) / 2.0;
            float level = motion ? (float) wave : 0.55f;
            // Alpha spans 120–255 and radius 0.22–0.30 of the gap; the static level 0.55 gives
            // alpha 194.
            paint.setAlpha((int) (120 + level * 135));
            canvas.drawCircle(gap * (i + 1), getHeight() * 0.5f, gap * (0.22f + level * 0.08f), paint);
        }
    }
}
