/*
 * Makes an image behave as a push button: the touch listener set in the constructor tints the
 * image dark while a finger is down, clears the tint on release or cancel, and on release calls
 * the callback stored through setOnClickListener when one is set. The callback uses this class's
 * own interface, so it is a separate slot from the click listener that View itself keeps.
 */
package com.jallevan.cattranslator;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class InteractiveImageView extends ImageView {

    private OnClickListener onClickListener = null;

    public InteractiveImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == InteractiveImageView.this.getId()) {
                    ImageView img = (ImageView) v;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Dim overlay with alpha 100 of 255 while the finger is down;
                            // ACTION_UP or ACTION_CANCEL clears it.
                            img.setColorFilter(Color.argb(100, 0, 0, 0));
                            break;
                        case MotionEvent.ACTION_UP:
                            // A colour of 0 is fully transparent, which removes the dark tint.
                            img.setColorFilter(0);
                            if (onClickListener != null) {
                                onClickListener.onClick(v);
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            img.setColorFilter(0);
                            break;
                    }
                }
                // Returning true consumes every event, so ACTION_UP reaches this listener and
                // View's own click handling never runs.
                return true;
            }
        });
    }

    public OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public interface OnClickListener {
        void onClick(View v);
    }
}
