/*
 * Text view that draws its own text, scrolling it from right to left and wrapping around. A
 * Handler chain posts an invalidate every 20 ms, and each onDraw shifts the text left by speed
 * pixels. The chain is started in every constructor and restarted on attach, and it is cleared on
 * detach.
 */
package com.so.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import com.so.utils.Utils;

public class SOMarqueeTextView extends TextView{

    /**
     * Restart position at the right for the text, taken once from Utils when the view is created.
     */
    float screenW = Utils.getSupportScreenWidth(getContext());
    float textW;
    float speed;
    float offset;

    public SOMarqueeTextView(Context context) {
        super(context);
        offset = 0;
        speed = 3;
        startMarqueeLoop();
    }

    public SOMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        offset = 0;
        speed = 3;
        startMarqueeLoop();
    }

    public SOMarqueeTextView(Context context, AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        offset = 0;
        speed = 3;
        startMarqueeLoop();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SOMarqueeTextView(Context context, AttributeSet attrs,
                             int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        offset = 0;
        speed = 3;
        startMarqueeLoop();
    }

    private void startMarqueeLoop() {
        repeatMarquee();
    }

    Handler handler = new Handler();

    // redraw every 20ms while the hosting activity is alive and the view is not detached
    private void repeatMarquee() {

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                postInvalidate();
                if(getContext() instanceof Activity && !((Activity) getContext()).isFinishing()) {
                    repeatMarquee();
                }

            }
        }, 20);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pending posts are dropped before restarting, so the chain begun in the constructor and
        // this one do not both run.
        handler.removeCallbacksAndMessages(null);
        repeatMarquee();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The text is drawn again from the left edge on the next frame.
     */
    public void resetMarquee() {
        offset = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getPaint().setTextAlign(Paint.Align.LEFT);
        textW = getPaint().measureText(getText().toString());
        // Example: with textW 300 and speed 3, frame 100 gives offset -300, which is still drawn.
        // Frame 101 gives -303, so the text restarts at screenW.
        offset -= speed;
        if(offset < -textW) {
            offset = screenW;
        }
        // The baseline sits at half the view height plus half the text size, roughly centring the
        // glyphs. super.onDraw is not called, so only this drawing appears.
        canvas.drawText(getText().toString(), offset, getHeight()/2 + getPaint().getTextSize()/2, getPaint());
    }
}
