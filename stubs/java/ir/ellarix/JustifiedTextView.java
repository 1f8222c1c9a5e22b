// Stand-in for ir.ellarix.JustifiedTextView: a TextView whose lines are spread to the full width (the last of each paragraph aligned).
package ir.ellarix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class JustifiedTextView extends TextView {
    private Paint.Align alignment = Paint.Align.LEFT;
    private int lineSpacing;

    public JustifiedTextView(Context context) {
        super(context);
    }

    public JustifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Alignment of the last line of each paragraph. */
    public void setAlignment(Paint.Align alignment) {
        this.alignment = alignment;
        invalidate();
    }

    /** Extra pixels between lines. */
    public void setLineSpacing(int spacing) {
        lineSpacing = spacing;
        requestLayout();
        invalidate();
    }

    private float lineHeight() {
        float spacing = getPaint().getFontSpacing();
        return (spacing > 0 ? spacing : getTextSize()) + lineSpacing;
    }

    /** Greedy line breaking; the last line of a paragraph keeps a trailing "\n". */
    private List<String> breakLines(float width) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : getText().toString().split("\n")) {
            String line = "";
            for (String word : paragraph.trim().split("\\s+")) {
                String longer = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && getPaint().measureText(longer) > width) {
                    lines.add(line);
                    line = word;
                } else {
                    line = longer;
                }
            }
            lines.add(line + "\n");
        }
        return lines;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            return;
        }
        int width = getMeasuredWidth();
        int lines = breakLines(width - getPaddingLeft() - getPaddingRight()).size();
        int height = getPaddingTop() + getPaddingBottom() + Math.round(lines * lineHeight());
        if (mode == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        float left = getPaddingLeft();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float y = getPaddingTop() + getTextSize();
        for (String line : breakLines(width)) {
            boolean last = line.endsWith("\n");
            String text = last ? line.substring(0, line.length() - 1) : line;
            String[] words = text.split(" ");
            if (!last && words.length > 1) {
                float wordsWidth = 0;
                for (String word : words) {
                    wordsWidth += paint.measureText(word);
                }
                float gap = (width - wordsWidth) / (words.length - 1);
                float x = left;
                for (String word : words) {
                    canvas.drawText(word, x, y, paint);
                    x += paint.measureText(word) + gap;
                }
            } else {
                float free = width - paint.measureText(text);
                float x = alignment == Paint.Align.CENTER ? left + free / 2
                        : alignment == Paint.Align.RIGHT ? left + free : left;
                canvas.drawText(text, x, y, paint);
            }
            y += lineHeight();
        }
    }
}
