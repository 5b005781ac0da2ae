/*
 * Holds the colors, the "not enough data" text, a nine-patch resource id and a multi-color flag
 * used to style the charts, all as public mutable fields. It implements Parcelable. writeToParcel
 * writes every field in one fixed order, and the private Parcel constructor, reached through
 * CREATOR, reads them back in that same order, which is not the order they are declared in. A new
 * instance holds 0 in every int, false in the flag and an empty text. PerformanceFragment fills it
 * from layout attributes, setters and resource defaults.
 */
package com.alvonia.insight.performancelibrary.data;

import android.os.Parcel;
import android.os.Parcelable;

public class StyleData implements Parcelable{

    /**
     * Leaves every int at 0, multiColored false and the text empty; PerformanceFragment reads 0
     * and "" as "not set" and fills those fields with resource defaults.
     */
    public StyleData(){

    }

    /**
     * Colors are packed ARGB ints, as returned by TypedArray.getColor and Resources.getColor in
     * PerformanceFragment; there a value of 0 counts as unset.
     */
    public int iconColor;
    public int infoIconColor;
    public int backgroundColor;
    public int headerTextColor;

    public int colorBarLegend;
    public int colorBarChart;
    public int colorBarChartValue;
    public int colorChartLegend;
    public int colorBarChartValueOutside;
    public int backgroundColorBarChart;
    /**
     * Starts empty rather than null because the fragment's default step calls length() on it and
     * treats an empty text as unset.
     */
    public String notEnoughDataBarText = "";
    /**
     * Resource id of a nine-patch; 0 means none and is never replaced by a default.
     */
    public int shadow9PatchId;

    /**
     * The only boolean field; in a Parcel it takes a single byte, not an int.
     */
    public boolean multiColored;
    public int colorBarChartDataSpeed2G;
    public int colorBarChartDataSpeed3G;
    public int colorBarChartDataSpeed4G;
    public int colorBarChartDataSpeedWifi;
    public int colorBarChartSignalStrengthExcellent;
    public int colorBarChartSignalStrengthGood;
    public int colorBarChartSignalStrengthFair;
    public int colorBarChartSignalStrengthPoor;
    public int colorBarChartSignalStrengthBad;
    public int colorBarChartDroppedCalls;
    public int colorBarChartTechnologyShare2G;
    public int colorBarChartTechnologyShare3G;
    public int colorBarChartTechnologyShare4G;
    public int colorBarChartTechnologyShareWifi;
    public int colorBarChartDataAvailabilityMobile;
    public int colorBarChartDataAvailabilityWifi;

    // Parcelable methods

    @Override
    public int describeContents() {
        // No special contents such as file descriptors are written, so no flag bits are set.
        return 0;
    }

    /**
     * The write order here is the Parcel layout. Any field added or moved must be written and read
     * at the same position, or every later value is read into the wrong field. The flags argument
     * is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(colorBarLegend);
        dest.writeInt(colorBarChart);
        dest.writeInt(colorBarChartValue);
        dest.writeInt(colorChartLegend);
        dest.writeInt(colorBarChartValueOutside);
        dest.writeInt(backgroundColorBarChart);
        dest.writeString(notEnoughDataBarText);
        dest.writeInt(shadow9PatchId);
        dest.writeInt(iconColor);
        dest.writeInt(infoIconColor);
        dest.writeInt(backgroundColor);
        dest.writeInt(headerTextColor);
        // Written as 1 for true and 0 for false; the reader turns any nonzero byte back into true.
        dest.writeByte((byte) (multiColored ? 1 : 0));
        dest.writeInt(colorBarChartDataSpeed2G);
        dest.writeInt(colorBarChartDataSpeed3G);
        dest.writeInt(colorBarChartDataSpeed4G);
        dest.writeInt(colorBarChartDataSpeedWifi);
        dest.writeInt(colorBarChartSignalStrengthExcellent);
        dest.writeInt(colorBarChartSignalStrengthGood);
        dest.writeInt(colorBarChartSignalStrengthFair);
        dest.writeInt(colorBarChartSignalStrengthPoor);
        dest.writeInt(colorBarChartSignalStrengthBad);
        dest.writeInt(colorBarChartDroppedCalls);
        dest.writeInt(colorBarChartTechnologyShare2G);
        dest.writeInt(colorBarChartTechnologyShare3G);
        dest.writeInt(colorBarChartTechnologyShare4G);
        dest.writeInt(colorBarChartTechnologyShareWifi);
        dest.writeInt(colorBarChartDataAvailabilityMobile);
        dest.writeInt(colorBarChartDataAvailabilityWifi);
    }

    /**
     * Parcelable requires this public static field named CREATOR to rebuild instances from a
     * Parcel.
     */
    public static final Parcelable.Creator<StyleData> CREATOR = new Parcelable.Creator<StyleData>() {
        public StyleData createFromParcel(Parcel in) {
            return new StyleData(in);
        }

        // Returns an array of the given size with every slot null.
        public StyleData[] newArray(int size) {
            return new StyleData[size];
        }
    };

    /**
     * Private, so CREATOR is the only way in; it must read in exactly the order writeToParcel
     * wrote.
     */
    private StyleData(Parcel in) {
        colorBarLegend = in.readInt();
        colorBarChart = in.readInt();
        colorBarChartValue = in.readInt();
        colorChartLegend = in.readInt();
        colorBarChartValueOutside = in.readInt();
        backgroundColorBarChart = in.readInt();
        // If a null text was written (setNotEnoughDataBarText accepts any String), this reads back
        // null instead of "".
        notEnoughDataBarText = in.readString();
        shadow9PatchId = in.readInt();
        iconColor = in.readInt();
        infoIconColor = in.readInt();
        backgroundColor = in.readInt();
        headerTextColor = in.readInt();
        multiColored = in.readByte() != 0;
        colorBarChartDataSpeed2G = in.readInt();
        colorBarChartDataSpeed3G = in.readInt();
        colorBarChartDataSpeed4G = in.readInt();
        colorBarChartDataSpeedWifi = in.readInt();
        colorBarChartSignalStrengthExcellent = in.readInt();
        colorBarChartSignalStrengthGood = in.readInt();
        colorBarChartSignalStrengthFair = in.readInt();
        colorBarChartSignalStrengthPoor = in.readInt();
        colorBarChartSignalStrengthBad = in.readInt();
        colorBarChartDroppedCalls = in.readInt();
        colorBarChartTechnologyShare2G = in.readInt();
        colorBarChartTechnologyShare3G = in.readInt();
        colorBarChartTechnologyShare4G = in.readInt();
        colorBarChartTechnologyShareWifi = in.readInt();
        colorBarChartDataAvailabilityMobile = in.readInt();
        colorBarChartDataAvailabilityWifi = in.readInt();
    }


}
