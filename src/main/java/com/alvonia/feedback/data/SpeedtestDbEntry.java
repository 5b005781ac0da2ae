/*
 * Holds one speed test history row, with fields in the table's column order.
 */
package com.alvonia.feedback.data;

public class SpeedtestDbEntry
{
    public long id;
    public long timestamp;
    public int download;
    public int upload;
    public int ping;
    public String connectionType;
    public double latitude;
    public double longitude;
}
