/*
 * Both export paths read rows through DatabaseHelper, turn them into one text block and open a
 * chooser themselves. createShareIntent, by contrast, only builds the intent and leaves showing it
 * to the caller. All intents are built by createSendIntent, so the subject and MIME type are the
 * same everywhere.
 */
package com.alvonia.feedback.util;

import android.content.Context;
import android.content.Intent;

import com.alvonia.feedback.R;
import com.alvonia.feedback.data.DatabaseHelper;
import com.alvonia.feedback.data.SpeedtestDbEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Sends stored speed tests as a table (semicolon-separated text, one row a test) or one result
 * as a sentence through Android's share intent.
 */
public class ShareUtils
{
    /**
     * The column order here must match the order in which export appends the fields of each row.
     */
    private static final String CSV_HEADER = "id;date;download (kbit/s);upload (kbit/s);ping (ms);connection type;latitude;longitude";

    /**
     * Exports all speed tests of the history, newest first, through a chooser.
     */
    public static void exportAllSpeedtests(Context context)
    {
        export(new DatabaseHelper(context).readSpeedtestResults(), context);
    }

    /**
     * Exports the speed test with the given id through a chooser.
     */
    public static void exportSpeedtest(long speedtestId, Context context)
    {
        export(new DatabaseHelper(context).readSpeedtestResult(speedtestId), context);
    }

    /**
     * A share intent with the three values; the caller shows it in a chooser.
     */
    public static Intent createShareIntent(int downloadKbps, int uploadKbps, int pingMs, Context context)
    {
        // The string resource receives download, upload and ping in that order, for example 12000,
        // 3000 and 25.
        return createSendIntent(context, context.getString(R.string.speedtest_share_text, downloadKbps, uploadKbps, pingMs));
    }

    private static void export(ArrayList<SpeedtestDbEntry> entries, Context context)
    {
        // Locale.US keeps digits and separators fixed whatever the device language. The time is
        // formatted in the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        StringBuilder table = new StringBuilder(CSV_HEADER);
        for (SpeedtestDbEntry entry : entries)
        {
            // Each row starts with a newline, so the text never ends with one, and an empty list
            // yields the header line alone. timestamp is turned into a Date as epoch milliseconds.
            table.append('\n').append(entry.id).append(';').append(dateFormat.format(new Date(entry.timestamp)))
                    .append(';').append(entry.download).append(';').append(entry.upload).append(';').append(entry.ping)
                    .append(';').append(entry.connectionType).append(';').append(entry.latitude)
                    .append(';').append(entry.longitude);
        }
        Intent intent = createSendIntent(context, table.toString());
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.speedtest_share_intent)));
    }

    private static Intent createSendIntent(Context context, String text)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // text/plain lets any app that accepts plain text appear in the chooser.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.speedtest_share_my_speedtest));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }
}
