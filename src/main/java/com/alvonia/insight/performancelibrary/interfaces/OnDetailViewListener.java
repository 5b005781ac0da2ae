/*
 * Two callbacks that take the metric's Types value, one when its view opens and one when it
 * closes.
 */
package com.alvonia.insight.performancelibrary.interfaces;

import com.alvonia.insight.performancelibrary.data.Types;

/**
 * Implemented by the activity that hosts the performance fragments; told when a detail view of a
 * metric opens and closes.
 */
public interface OnDetailViewListener {
    void onDetailViewOpened(Types type);

    void onDetailViewClosed(Types type);
}
