package com.ElsaNex.SmartCounter.IDUtils.DBManager;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ElsaNex.SmartCounter.IDUtils.IDLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's local SQLite database of samples and pills. Each list has a master table, a _merge
 * table that the screens read, and every change is also logged in local_sample_mass_data_updating.
 * Every column is text, and _id is not unique, since the updating table logs one record many times.
 */
public class DBManager extends SQLiteOpenHelper {

    private static final String DB_NAME = "smartcounter.db";
    private static final String RECORD_COLUMNS = "_id text, record_id text, date text, user_id text, "
            + "name text, mass text, unit text, image text, unit_sample text, weight text, isDeleted text";
    private static final String[] TABLES = {"local_sample_mass_data", "local_sample_mass_data_merge",
            "local_pill_list", "local_pill_list_merge", "local_sample_mass_data_updating"};

    private static DBManager instance;
    private final Context appContext;

    private DBManager(Context appContext) {
        super(appContext, DB_NAME, null, 1);
        this.appContext = appContext;
    }

    /**
     * One instance per application.
     */
    public static synchronized DBManager getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new DBManager(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            // The master tables also track the upload to the user's account.
            String uploaded = table.endsWith("_merge") || table.endsWith("_updating") ? "" : ", isUploaded text";
            db.execSQL("create table " + table + " (" + RECORD_COLUMNS + uploaded + ")");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Every row of the query as a map of column name to its text.
     */
    public List<HashMap> getDataFromDB(String query) {
        List<HashMap> rows = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(query, null)) {
            while (cursor.moveToNext()) {
                HashMap<String, String> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Runs one statement, with its values bound to the ? marks; false (logged) on an SQL error.
     */
    public boolean executeQuery(String query, Object... bindArgs) {
        try {
            getWritableDatabase().execSQL(query, bindArgs);
            return true;
        } catch (SQLException e) {
            IDLog.d("executeQuery: " + e.getMessage());
            return false;
        }
    }
}
