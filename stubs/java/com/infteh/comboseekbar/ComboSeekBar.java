// Stand-in for com.infteh.comboseekbar.ComboSeekBar: a SeekBar with one position per label, the labels drawn under the track.
package com.infteh.comboseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

public class ComboSeekBar extends SeekBar {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int labelsHeight;
    private List<String> labels = new ArrayList<>();
    private boolean animation;

    public ComboSeekBar(Context context) {
        this(context, null);
    }

    public ComboSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        // The labels go in extra bottom padding, below the track.
        labelsHeight = Math.round(paint.getTextSize() * 1.5f);
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + labelsHeight);
    }

    /** One position per label: the max becomes the number of labels - 1. */
    public void setAdapter(List<String> labels) {
        this.labels = new ArrayList<>(labels);
        setMax(Math.max(0, labels.size() - 1));
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** While the animation plays, the label of the current position is drawn bold. */
    public void setAnimation(boolean animation) {
        this.animation = animation;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int max = getMax();
        if (labels.isEmpty() || max <= 0) {
            return;
        }
        float left = getPaddingLeft();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float trackY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float textY = getHeight() - getPaddingBottom() + paint.getTextSize() * 1.2f;
        float dot = 2 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < labels.size() && i <= max; i++) {
            float x = left + width * i / max;
            paint.setFakeBoldText(animation && i == getProgress());
            canvas.drawCircle(x, trackY, dot, paint);
            canvas.drawText(labels.get(i), x, textY, paint);
        }
    }
}
