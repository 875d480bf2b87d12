/*
 * Draws a countdown ring. A white stroked arc starts at the top of the view and sweeps clockwise
 * over the share progress/maxProgress of a full turn, and the progress number is drawn centred
 * inside it. Each setter stores its value and calls invalidate(), so the next onDraw picks it up.
 */
package com.vcc.playerads.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The countdown before a mid-roll: an arc for progress/max of a circle, with the progress as a
 * number in its middle.
 */
public class CircularProgressBar extends View {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int maxProgress = 100;
    private int progress;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Density turns the 3 dp stroke and the 14 dp text into pixels, so the ring keeps its look
        // on every screen.
        float density = getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(3 * density);
        arcPaint.setColor(Color.WHITE);
        // The text colour stays at the Paint default until setTextColor is called.
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * density);
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the stroke straddles the oval's edge, so insetting the oval by half the stroke
        // keeps the ring from being clipped at the view's bounds.
        float inset = arcPaint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // An angle of -90 puts the start at twelve o'clock. For example, progress 3 of max 5
        // sweeps 216 degrees. Math.max makes a max of 0 or below act as 1, so it never divides by
        // zero.
        canvas.drawArc(oval, -90, 360f * progress / Math.max(maxProgress, 1), false, arcPaint);
        // Ascent is negative and descent positive, so subtracting their mean from the middle
        // centres the digits vertically.
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(String.valueOf(progress), getWidth() / 2f, baseline, textPaint);
    }
}
