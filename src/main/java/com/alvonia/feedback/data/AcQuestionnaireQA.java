/*
 * Holds the int codes stored as answers to an aircraft travel questionnaire, one nested class per
 * question. Every group numbers its answers from 1, so 0 matches no answer in any group.
 */
package com.alvonia.feedback.data;

public class AcQuestionnaireQA
{
    public static class ACManufacturer
    {
        public static final int Airbus = 1;
        public static final int Boeing = 2;
        public static final int Embraer = 3;
        public static final int CRJ = 4;
        public static final int Bombardier = 5;
        public static final int Other = 6;
    }

    public static class CabinClass
    {
        public static final int First = 1;
        public static final int Business = 2;
        public static final int PremiumEco = 3;
        public static final int Economy = 4;
    }

    public static class TravelType
    {
        public static final int Business = 1;
        public static final int Leisure = 2;
    }

    public static class SeatingExperience
    {
        public static final int Exceptional = 1;
        public static final int Enjoyable = 2;
        public static final int Miserable = 3;
        public static final int Terrible = 4;
    }

    /**
     * Only three frequencies exist, so a code below 1 or above 3 is not a valid answer.
     */
    public static class TravelingFrequency
    {
        public static final int Daily = 1;
        public static final int Weekly = 2;
        public static final int Monthly = 3;
    }

    public static class YesNo
    {
        public static final int Yes = 1;
        public static final int No = 2;
    }
}
