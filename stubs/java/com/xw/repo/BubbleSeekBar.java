// Stand-in for BubbleSeekBar (com.xw.repo), which the registry does not serve: a SeekBar whose
// progress can also be a float, with the listener the capture screens use. Its range is the
// SeekBar's android:min and android:max.
package com.xw.repo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class BubbleSeekBar extends SeekBar {

    /** Progress reports; progressFloat is the exact value, progress its rounding. */
    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        /** The finger left the bar. */
        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        /** A change has settled: after the finger left, or after setProgress. */
        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);
    }

    private OnProgressChangedListener listener;
    private float value;
    private boolean settingValue;

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        value = getProgress();
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (settingValue) {
                    return;
                }
                value = progress;
                if (listener != null) {
                    listener.onProgressChanged(BubbleSeekBar.this, progress, value);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.getProgressOnActionUp(BubbleSeekBar.this, getProgress(), value);
                    listener.getProgressOnFinally(BubbleSeekBar.this, getProgress(), value);
                }
            }
        });
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    /** Moves the bar to the value, kept within min and max, and reports it. */
    public void setProgress(float progress) {
        value = Math.max(getMin(), Math.min(getMax(), progress));
        settingValue = true;
        super.setProgress(Math.round(value));
        settingValue = false;
        if (listener != null) {
            listener.onProgressChanged(this, getProgress(), value);
            listener.getProgressOnFinally(this, getProgress(), value);
        }
    }
}
