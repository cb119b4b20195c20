// Stand-in for FancyShowCaseView (me.toptas.fancyshowcase), which the registry does not serve:
// a guide overlay added over the activity's window, dimming it around the view it points at.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.toptas.fancyshowcase.listener.OnViewInflateListener;

/**
 * An overlay over the whole window with a title or a custom view, placed below the focused view
 * (above it when the view sits in the lower half). A tap dismisses it. With showOnce, it shows
 * only the first time for its key.
 */
public class FancyShowCaseView extends FrameLayout {
    private static final String PREFS = "FancyShowCaseView";

    private Activity activity;
    private View focus;
    private String title;
    private int layout;
    private OnViewInflateListener inflateListener;
    private String showOnceKey;
    private Runnable onDismissed;

    private View content;
    private final Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shade = new Path();
    private final int[] at = new int[2];

    public FancyShowCaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = context instanceof Activity ? (Activity) context : null;
        init();
    }

    private FancyShowCaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        init();
    }

    private void init() {
        dim.setColor(0xBB000000);
        shade.setFillType(Path.FillType.EVEN_ODD);
        setWillNotDraw(false);
        setClickable(true);
        setOnClickListener(v -> dismiss());
    }

    public static class Builder {
        private final FancyShowCaseView view;

        public Builder(Activity activity) {
            view = new FancyShowCaseView(activity);
        }

        public Builder focusOn(View focus) {
            view.focus = focus;
            return this;
        }

        public Builder title(String title) {
            view.title = title;
            return this;
        }

        /** The layout is inflated when shown; the listener then gets the inflated view. */
        public Builder customView(int layout, OnViewInflateListener listener) {
            view.layout = layout;
            view.inflateListener = listener;
            return this;
        }

        public Builder showOnce(String key) {
            view.showOnceKey = key;
            return this;
        }

        public FancyShowCaseView build() {
            return view;
        }
    }

    /** Adds the overlay to the window; a showOnce key already used skips it. */
    public void show() {
        if (getParent() != null) {
            return;
        }
        if (showOnceKey != null) {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (prefs.getBoolean(showOnceKey, false)) {
                dismissed();
                return;
            }
            prefs.edit().putBoolean(showOnceKey, true).apply();
        }
        if (content == null) {
            content = createContent();
            addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        // The overlay appears at once with no enter animation, unlike the library, which reveals
        // it with an animation by default.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void setOnDismissed(Runnable onDismissed) {
        this.onDismissed = onDismissed;
    }

    private View createContent() {
        if (layout != 0) {
            View v = LayoutInflater.from(activity).inflate(layout, this, false);
            if (inflateListener != null) {
                inflateListener.onViewInflated(v);
            }
            return v;
        }
        TextView text = new TextView(activity);
        text.setText(title);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        text.setGravity(Gravity.CENTER);
        int pad = dp(24);
        text.setPadding(pad, pad, pad, pad);
        return text;
    }

    private void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
            dismissed();
        }
    }

    private void dismissed() {
        if (onDismissed != null) {
            onDismissed.run();
        }
    }

    /** The focused view's bounds in this overlay, or null when there is none to show. */
    private int[] focusBounds() {
        if (focus == null || !focus.isShown() || focus.getWidth() == 0) {
            return null;
        }
        focus.getLocationInWindow(at);
        int x = at[0];
        int y = at[1];
        getLocationInWindow(at);
        x -= at[0];
        y -= at[1];
        return new int[]{x, y, x + focus.getWidth(), y + focus.getHeight()};
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (content == null) {
            return;
        }
        int w = right - left;
        int h = bottom - top;
        int cw = Math.min(content.getMeasuredWidth(), w);
        int ch = content.getMeasuredHeight();
        int x = (w - cw) / 2;
        int y = (h - ch) / 2;
        int[] f = focusBounds();
        if (f != null) {
            int margin = dp(16);
            y = (f[1] + f[3]) / 2 < h / 2 ? f[3] + margin : f[1] - margin - ch;
            y = Math.max(0, Math.min(h - ch, y));
        }
        content.layout(x, y, x + cw, y + ch);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        shade.reset();
        shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        int[] f = focusBounds();
        if (f != null) {
            float radius = Math.max(f[2] - f[0], f[3] - f[1]) / 2f + dp(8);
            shade.addCircle((f[0] + f[2]) / 2f, (f[1] + f[3]) / 2f, radius, Path.Direction.CW);
        }
        canvas.drawPath(shade, dim);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
