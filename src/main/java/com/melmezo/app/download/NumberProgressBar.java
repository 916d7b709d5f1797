/*
 * Draws a download's progress. setProgress stores a percentage and redraws, and onDraw lays out
 * the two bar segments around the label, sized with UpTextView's unit helpers.
 */
package com.melmezo.app.download;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar, reached part then unreached part, with the percentage drawn between them.
 */
public class NumberProgressBar extends View {

    private int progress;
    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        reachedPaint.setColor(0xFF1565C0);
        unreachedPaint.setColor(0xFFCCCCCC);
        textPaint.setColor(0xFF1565C0);
        textPaint.setTextSize(UpTextView.sp2px(context, 12));
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = progress + "%";
        float textWidth = textPaint.measureText(text);
        // The label's width is taken out of the track, so the track plus the label fill the padded
        // width.
        float barWidth = getWidth() - getPaddingLeft() - getPaddingRight() - textWidth;
        float centerY = getHeight() / 2f;
        float barHeight = UpTextView.dip2px(getContext(), 2);
        float left = getPaddingLeft();
        // Progress is used as given, with no clamping. For example, a track of 200 px at progress
        // 25 gives reachedEnd = left + 50.
        float reachedEnd = left + barWidth * progress / 100f;
        canvas.drawRect(left, centerY - barHeight / 2, reachedEnd, centerY + barHeight / 2, reachedPaint);
        // Drawn at reachedEnd, so the label moves with the progress; subtracting half of descent
        // plus ascent centres the text vertically on centerY.
        canvas.drawText(text, reachedEnd, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        // The unreached segment starts just after the label and ends at the padded right edge.
        canvas.drawRect(reachedEnd + textWidth, centerY - barHeight / 2, left + barWidth + textWidth,
                centerY + barHeight / 2, unreachedPaint);
    }
}
