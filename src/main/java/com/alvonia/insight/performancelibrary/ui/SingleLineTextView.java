/*
 * A TextView that forces single-line mode with an end ellipsis in its only constructor, the one
 * used when inflating from XML.
 */
package com.alvonia.insight.performancelibrary.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A title that always stays on one line; text that does not fit ends in an ellipsis.
 */
public class SingleLineTextView extends TextView {

    public SingleLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after super, so these override any line or ellipsize attributes given in the layout.
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
