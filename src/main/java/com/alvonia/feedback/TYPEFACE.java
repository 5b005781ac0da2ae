/*
 * Lazily creates a light and a bold sans-serif platform typeface on first request and returns the
 * same cached instance on every later call. Neither method ever reads its Context argument.
 */
package com.alvonia.feedback;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's two Roboto faces, created once and cached. They come from the platform's fonts, so
 * the Context is not needed to load them.
 */
public class TYPEFACE
{
    private static Typeface sRobotoLight;
    private static Typeface sRobotoBold;

    public static Typeface RobotoLight(Context context)
    {
        if (sRobotoLight == null)
        {
            sRobotoLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
        }
        return sRobotoLight;
    }

    public static Typeface RobotoBold(Context context)
    {
        if (sRobotoBold == null)
        {
            sRobotoBold = Typeface.create("sans-serif", Typeface.BOLD);
        }
        return sRobotoBold;
    }
}
