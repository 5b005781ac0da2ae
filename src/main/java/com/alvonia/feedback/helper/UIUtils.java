/*
 * Walks only the direct children of a toolbar and applies one typeface to every TextView among
 * them.
 */
package com.alvonia.feedback.helper;

import android.graphics.Typeface;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

public class UIUtils
{
    /**
     * Sets the typeface on the toolbar's title and subtitle, which are its TextView children.
     */
    public static void setToolBarTypeface(Typeface typeface, Toolbar toolbar)
    {
        // Only TextViews present at the time of the call are changed. Views added later keep their
        // own typeface.
        for (int i = 0; i < toolbar.getChildCount(); i++)
        {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView)
            {
                ((TextView) child).setTypeface(typeface);
            }
        }
    }
}
