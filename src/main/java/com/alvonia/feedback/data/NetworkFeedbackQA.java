/*
 * Holds the answer codes of a network problem report: how often it happens, where, and what went
 * wrong, with each group numbered from 1. The codes are boxed Integer objects, so compare them
 * with equals or after unboxing rather than with ==.
 */
package com.alvonia.feedback.data;

public class NetworkFeedbackQA {

    public static class FrequencyType {
        public static final Integer First       = 1;
        public static final Integer Seldom      = 2;
        public static final Integer Often       = 3;
        public static final Integer Always      = 4;
    }

    public static class LocationType {
        public static final Integer AtWork          = 1;
        public static final Integer AtHome          = 2;
        public static final Integer AnotherBuilding = 3;
        public static final Integer Outdoors        = 4;
        public static final Integer Car             = 5;
        public static final Integer Train           = 6;
    }

    public static class ProblemType {
        public static final Integer SlowDataConnection = 1;
        public static final Integer NoDataConnection   = 2;
        public static final Integer BadVoiceQuality    = 3;
        public static final Integer VoiceDrop          = 4;
        public static final Integer NoCalls            = 5;
        public static final Integer NoCoverage         = 6;
    }

}
