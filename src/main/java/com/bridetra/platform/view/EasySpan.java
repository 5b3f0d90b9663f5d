package com.bridetra.platform.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Draws its text on one line and, once the TextView is on screen, scrolls it to the left over the duration so
 * that a text wider than the view is read to its end; then tells the listener.
 */
public class EasySpan extends ReplacementSpan {
    private final TextView mTextView;
    private int mDuration;
    private EasySpanListener mListener;
    private float mOffset;
    private boolean mStarted;
    private ValueAnimator mAnimator;

    public EasySpan(TextView textView) {
        mTextView = textView;
        // Attaching to a window starts the scroll. mStarted makes that happen only once per span.
        mTextView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                start();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // a banner taken down stops scrolling and does not report the end
                if (mAnimator != null) {
                    // The listener is cleared first because cancel also runs onAnimationEnd, which
                    // would otherwise call over().
                    mListener = null;
                    mAnimator.cancel();
                }
            }
        });
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void setEasySpanListener(EasySpanListener listener) {
        mListener = listener;
    }

    private void start() {
        // A view that is detached and attached again does not scroll a second time.
        if (mStarted) {
            return;
        }
        mStarted = true;
        CharSequence text = mTextView.getText();
        // The text width is measured once with the TextView's paint. Text set later is not
        // measured again.
        final float textWidth = mTextView.getPaint().measureText(text, 0, text.length());
        final ValueAnimator animator = mAnimator = ValueAnimator.ofFloat(0f, 1f);
        // setDuration must come before attach. With the default of 0, the animation ends at once
        // and reports over().
        animator.setDuration(mDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // the width is read on each frame: the view may not be laid out when the animation starts
                float shown = mTextView.getWidth() - mTextView.getTotalPaddingLeft() - mTextView.getTotalPaddingRight();
                // Example: text 500 px wide in 300 px of room gives an offset of 100 at fraction
                // 0.5 and 200 at the end. Text narrower than the room gives 0, so it does not
                // move.
                mOffset = animation.getAnimatedFraction() * Math.max(0, textWidth - shown);
                mTextView.invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mListener != null) {
                    mListener.over();
                }
            }
        });
        animator.start();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            // Filling fm with the paint's metrics keeps the line as tall as plain text would be.
            paint.getFontMetricsInt(fm);
        }
        // Rounding up keeps the reported width from cutting off the fractional part of the
        // measured text.
        return (int) Math.ceil(paint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
            Paint paint) {
        // Drawing at x minus the offset shifts the text left. The size from getSize stays the full
        // text width.
        canvas.drawText(text, start, end, x - mOffset, y, paint);
    }

    public interface EasySpanListener {
        void over();
    }
}
