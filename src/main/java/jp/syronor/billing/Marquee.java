/*
 * A single-line TextView that scrolls its text as a marquee, and reports itself as focused to the
 * marquee calls so the scroll runs without real focus.
 */
package jp.syronor.billing;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class Marquee extends TextView {
    public Marquee(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Marquee(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Marquee(Context context) {
        super(context);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        // These are set after inflation, so single line and MARQUEE ellipsizing hold whatever the
        // layout attributes say.
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
    }

    @Override
    public boolean isFocused() {
        // Reads the stack frame at index 3; when its method is startMarquee or tick, focus is
        // reported as true, and every other caller gets the real focus state.
        StackTraceElement e= Thread.currentThread().getStackTrace()[3];
        return (!e.getMethodName().equals("startMarquee") &&
                !e.getMethodName().equals("tick")) ?
                super.isFocused() : true;
    }

}
