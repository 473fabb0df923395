/*
 * Keeps one app-wide SQLite helper for the patients table and rewrites a patient's row from a
 * ScanImageSet. update copies the set into a PatientRecord, writes it with Java object
 * serialization, and stores the bytes in db_patient of the row whose real_id matches.
 */
package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import bluetooth.ScanImageSet;

/**
 * The patients database: table save_data, one serialized PatientRecord a row.
 */
public class PatientDatabase {

    public static PatientDatabase instance;

    public SQLiteOpenHelper helper;

    public PatientDatabase(Context context) {
        // The database file is at schema version 1, and the table is created when the database is
        // first opened.
        helper = new SQLiteOpenHelper(context, "bmonitor.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table save_data (real_id integer primary key autoincrement, db_patient blob)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the shared instance
            // does not hold on to an activity.
            instance = new PatientDatabase(context.getApplicationContext());
        }
    }

    /**
     * With a null context and no instance yet, this returns null.
     */
    public static synchronized PatientDatabase getInstance(Context context) {
        if (instance == null && context != null) {
            init(context);
        }
        return instance;
    }

    /**
     * Writes the set's record back to the row with this real_id.
     */
    public void update(ScanImageSet set, int realId) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oo = new ObjectOutputStream(bo);
            oo.writeObject(new PatientRecord(set));
            oo.close();
        } catch (IOException e) {
            e.printStackTrace();
            // If serialization fails, the row is left as it was.
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("db_patient", bo.toByteArray());
        // getWritableDatabase opens or creates the database on first use. If no row has this
        // real_id, nothing is written.
        helper.getWritableDatabase().update("save_data", cv, "real_id = ?", new String[]{Integer.toString(realId)});
    }
}
