/*
 * Stores speed test results in one SQLite table inside feedback.db. The platform calls onCreate to
 * build the table the first time a database handle is requested. Every insert or read opens the
 * database, does its work and closes it again, so no handle is kept between calls. Both public
 * readers share one private method that runs a query and maps each row into a SpeedtestDbEntry by
 * column position.
 */
package com.alvonia.feedback.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper
{
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    /**
     * Raising this number sends existing databases through onUpgrade instead of onCreate, so
     * schema changes for older installs belong there.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "feedback.db";
    private static final String TABLE_NAME_SPEEDTEST_HISTORY = "speedtest_history";

    public DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // create required tables
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    // create tables
    private void createTables(SQLiteDatabase db)
    {
        db.execSQL(CREATE_SPEEDTEST_HISTORY);
    }

    /**
     * Column order fixes the positions read back in readSpeedtestResult, from 0 for id to 7 for
     * longitude, so a column added in the middle shifts every later read. The latitude and
     * longitude defaults apply only when an insert leaves those columns out, which
     * insertIntoSpeedtest never does.
     */
    private static final String CREATE_SPEEDTEST_HISTORY = "CREATE TABLE "+ TABLE_NAME_SPEEDTEST_HISTORY
            + " ("
            + "id INTEGER PRIMARY KEY, "
            + "timestamp INTEGER,"
            + "download INTEGER,"
            + "upload INTEGER,"
            + "ping INTEGER,"
            + "connectiontype TEXT,"
            + "latitude REAL DEFAULT 50.789251,"
            + "longitude REAL DEFAULT 6.112739"
            + ");";


    public void insertIntoSpeedtest(SpeedtestDbEntry result)
    {
        SQLiteDatabase database =  getWritableDatabase();
        try
        {
            // create new row for the speed test record
            ContentValues cv = new ContentValues();
            // id is left out so SQLite fills it in; as an INTEGER PRIMARY KEY it is the rowid,
            // normally one above the largest id present.
            cv.put("timestamp", result.timestamp);
            cv.put("download", result.download);
            cv.put("upload", result.upload);
            cv.put("ping", result.ping);
            cv.put("connectiontype", result.connectionType);
            cv.put("latitude", result.latitude);
            cv.put("longitude", result.longitude);
            // insert record into speed test history table
            database.insert(TABLE_NAME_SPEEDTEST_HISTORY, null, cv);
        }
        catch (SQLException e)
        {
            // log exeption
            Log.e(TAG, "insertIntoSpeedtest: "+e.getMessage());
        }
        finally
        {
            // close the database in any case
            if (database != null && database.isOpen())
                database.close();
        }
    }


    public ArrayList<SpeedtestDbEntry> readSpeedtestResults()
    {
        // Highest id first, which is normally the newest row.
        return readSpeedtestResult("SELECT * FROM " + TABLE_NAME_SPEEDTEST_HISTORY + " ORDER BY "+"id"+" DESC");
    }


    public ArrayList<SpeedtestDbEntry> readSpeedtestResult(long speedtestId)
    {
        // Because id is the primary key, the list holds at most one entry, and it is empty when no
        // row has that id.
        return readSpeedtestResult("SELECT * FROM " + TABLE_NAME_SPEEDTEST_HISTORY +" WHERE id =" + speedtestId);
    }


        // read speed test records matching the given query
        private ArrayList<SpeedtestDbEntry> readSpeedtestResult(String query)
        {
            ArrayList<SpeedtestDbEntry> list = new ArrayList<>();

            SQLiteDatabase database =  getWritableDatabase();
            try
            {
                // read records from the speed test history table
                Cursor cursor = database.rawQuery(query, null);
                if (cursor != null)
                {
                    // The cursor starts before the first row, so this loop visits every row and
                    // does nothing on an empty result.
                    while (cursor.moveToNext())
                    {
                        SpeedtestDbEntry mEntry = new SpeedtestDbEntry();
                        mEntry.id = cursor.getLong(0);
                        mEntry.timestamp = cursor.getLong(1);
                        mEntry.download = cursor.getInt(2);
                        mEntry.upload = cursor.getInt(3);
                        mEntry.ping = cursor.getInt(4);
                        mEntry.connectionType = cursor.getString(5);
                        mEntry.latitude = cursor.getDouble(6);
                        mEntry.longitude = cursor.getDouble(7);
                        list.add(mEntry);
                    }
                    cursor.close();
                }
            }
            catch (Exception e)
            {
                // log exeption
                Log.e(TAG, "readSpeedtestResults: "+e.getMessage());
                e.printStackTrace();
            }
            // close the database in any case
            if (database != null && database.isOpen())
                database.close();
            // Never null: after an error the list still holds the rows read before it, possibly
            // none.
            return  list;
        }

}
