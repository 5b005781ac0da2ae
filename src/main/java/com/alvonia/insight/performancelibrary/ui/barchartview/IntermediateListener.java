package com.alvonia.insight.performancelibrary.ui.barchartview;

/**
 * No-op base class; callers override onIntermediatePassed to receive events.
 */
public class IntermediateListener {

    // Called with the index of the passed intermediate, or with the number of intermediates once the cap value is reached.
    public void onIntermediatePassed(int index) {}

}
