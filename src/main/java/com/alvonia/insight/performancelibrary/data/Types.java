/*
 * Declares five constants naming kinds of performance data, with no fields or methods.
 */
package com.alvonia.insight.performancelibrary.data;

public enum Types {
    DATASPEED,
    DROPPEDCALLS,
    RATSHARE,
    SIGNALSTRENGTHSHARE,
    DATAAVAILABILITY
}
