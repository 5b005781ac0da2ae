/*
 * One callback that gets the metric's Types value together with the header and text a dialog would
 * have shown.
 */
package com.alvonia.insight.performancelibrary.interfaces;

import com.alvonia.insight.performancelibrary.data.Types;

/**
 * Implemented by the hosting activity when the fragments replace their explanation dialogs with a
 * callback: the host shows header and text itself.
 */
public interface OnInfoIconClickedListener {
    void onInfoIconClicked(Types type, String header, String text);
}
