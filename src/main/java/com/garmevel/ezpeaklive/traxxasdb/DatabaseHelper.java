/*
 * Manages two SQLite files in the app files folder. The default database is copied from assets and
 * opened read-only. The shared database is copied from the same asset only when it is missing,
 * then opened read-write. The getters open both lazily through openDatabases, which copies first,
 * then opens default, then shared. When the shared file's version is lower than the default's, it
 * runs onUpgrade to add columns to CoreChargerModel. Failures are recorded to Crashlytics and not
 * thrown, so a getter can return null.
 */
package com.garmevel.ezpeaklive.traxxasdb;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.MainViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * This name serves as both the asset name and the files-folder file name, and it is also
     * passed to SQLiteOpenHelper.
     */
    private static final String DEFAULT_DB_NAME = "default.sqlite3";
    private static final String SHARED_DB_NAME = "shared.sqlite3";

    protected final String TAG = this.getClass().getSimpleName();

    /**
     * These are cached handles. close sets them back to null, and the next getter reopens them.
     */
    private SQLiteDatabase _defaultDatabase = null;
    private SQLiteDatabase _sharedDatabase = null;
    private Context _context = null;

    /**
     * The context comes from MainActivity.i and the version is 1. The files are opened directly in
     * openDatabases, not through getReadableDatabase or getWritableDatabase.
     */
    public DatabaseHelper() {
        super(MainActivity.i, DEFAULT_DB_NAME, null, 1);
        _context = MainActivity.i;
    }

    /**
     * Each reopen runs openDatabases, which copies the default file from assets again.
     */
    public SQLiteDatabase getDefaultDatabase()
    {
        if (_defaultDatabase == null || !_defaultDatabase.isOpen()) {
            openDatabases();
        }
        return _defaultDatabase;
    }

    public SQLiteDatabase getSharedDatabase() {
        if (_sharedDatabase == null || !_sharedDatabase.isOpen()) {
            openDatabases();
        }
        return _sharedDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Database created from the assets folder -- we won't create it here
    }

    /**
     * Called directly by openDatabases on the shared database when its version is behind. Columns
     * are only added when oldVersion is 1 or lower.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        final String TABLE_NAME = "CoreChargerModel";
        boolean portsAdded = false, maxRateAdded = false, partAdded = false;

        if (oldVersion <= 1) {
            // scan the table's columns; stops at the first ports or maxRate column
            String query = "PRAGMA table_info(" + TABLE_NAME + ");";
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    // Index 1 skips column 0 of table_info, which holds the column id. Columns 1
                    // and 2 are the name and the declared type.
                    int index = 1;
                    String name = cursor.getString(index++);
                    String type = cursor.getString(index++);

                    if (name.equalsIgnoreCase("ports") && type.equalsIgnoreCase("INTEGER")) {
                        portsAdded = true;
                        break;
                    } else if (name.equalsIgnoreCase("maxRate") && type.equalsIgnoreCase("INTEGER")) {
                        maxRateAdded = true;
                        break;
                    } else if (name.equalsIgnoreCase("part") && type.equalsIgnoreCase("TEXT")) {
                        partAdded = true;
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }

            // if needed, add 3 columns to the table (using defaults for them)
            if (portsAdded == false) {
                // Existing rows read the DEFAULT value for the new column.
                String alterTable = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN ports INTEGER DEFAULT 1;";
                try {
                    db.execSQL(alterTable);
                } catch (SQLException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            if (maxRateAdded == false) {
                String alterTable = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN maxRate INTEGER DEFAULT 12;";
                try {
                    db.execSQL(alterTable);
                } catch (SQLException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            if (partAdded == false) {
                String alterTable = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN part TEXT DEFAULT '2971';";
                try {
                    db.execSQL(alterTable);
                } catch (SQLException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        // update the data version
        db.setVersion(newVersion);
        // Reads the version back after setting it. Upgrading from 1 to 2, for example, logs 2.
        int newDbVersion = db.getVersion();
        MainViewModel.i.log(Log.DEBUG, TAG, "Upgraded DB version = " + newDbVersion);
    }

    /**
     * Overwrites the default file from assets on every call, so it always matches the bundled
     * asset. The shared file is copied only if missing, so its contents survive later opens. A
     * null context returns silently after recording the error.
     */
    private void copyDatabase() throws IOException {
        if (_context == null)
            _context = MainActivity.i;
        if (_context == null) {
            Exception e = new Exception("Attempting to copy database with a null context");
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }
        // Open your local db as the input stream
        InputStream myInput = _context.getAssets().open(DEFAULT_DB_NAME);

        // Path to the destination db
        String outFileName = _context.getFilesDir().getAbsolutePath() + "/" + DEFAULT_DB_NAME;

        // Open the destination db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop. Each pass writes only the bytes
        // actually read.
        while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }

        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
        MainViewModel.i.log(Log.DEBUG, TAG, "Default database copied from assets folder to app files folder");

        // create the shared database from the default one if it does not exist yet
        File db = _context.getFileStreamPath(SHARED_DB_NAME);
        // getFileStreamPath resolves inside the files folder, which is the same place the copy
        // below writes to.
        boolean sharedDbExists = db.exists();
        if (!sharedDbExists)
        {
            // Open your local db as the input stream
            myInput = _context.getAssets().open(DEFAULT_DB_NAME);

            // Path to the destination db
            outFileName = _context.getFilesDir().getAbsolutePath() + "/" + SHARED_DB_NAME;

            // Open the destination db as the output stream
            myOutput = new FileOutputStream(outFileName);

            // transfer bytes from the inputfile to the outputfile
            while ((length = myInput.read(buffer))>0){
                myOutput.write(buffer, 0, length);
            }

            // Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
            MainViewModel.i.log(Log.DEBUG, TAG, "Shared database created from default database");
        }
    }

    /**
     * The order matters. The default version must be read before the shared database is compared
     * with it. An IOException from copying returns before either file is opened.
     */
    void openDatabases() throws SQLException {
        //Open the database
        if (_context == null)
            _context = MainActivity.i;
        if (_context == null) {
            Exception e = new Exception("Attempting to open databases with a null context");
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }

        // First, copy database
        try {
            copyDatabase();
        } catch (IOException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }
        int defaultDbVersion = 0;
        // When the default database is already open, defaultDbVersion stays 0, so no upgrade check
        // can trigger in this call.
        if (_defaultDatabase == null || !_defaultDatabase.isOpen()) {
            String defaultDbPath = _context.getFilesDir().getAbsolutePath() + "/" + DEFAULT_DB_NAME;
            _defaultDatabase = SQLiteDatabase.openDatabase(defaultDbPath,
                    null, SQLiteDatabase.OPEN_READONLY);
            if (_defaultDatabase != null && _defaultDatabase.isOpen()) {
                defaultDbVersion = _defaultDatabase.getVersion();
            } else {
                Exception e = new Exception("Unable to open database " + defaultDbPath);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        if (_sharedDatabase == null || !_sharedDatabase.isOpen()) {
            String sharedDbPath = _context.getFilesDir().getAbsolutePath() + "/" + SHARED_DB_NAME;
            _sharedDatabase = SQLiteDatabase.openDatabase(sharedDbPath,
                    null, SQLiteDatabase.OPEN_READWRITE);
            if (_sharedDatabase != null && _sharedDatabase.isOpen()) {
                int sharedDbVersion = _sharedDatabase.getVersion();
                // For example, a default at version 2 and a shared file at 1 call
                // onUpgrade(shared, 1, 2), which adds the columns and sets the version to 2.
                if (sharedDbVersion < defaultDbVersion) {
                    onUpgrade(_sharedDatabase, sharedDbVersion, defaultDbVersion);
                }
            } else {
                Exception e = new Exception("Unable to open database " + sharedDbPath);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Both handles are closed and nulled before the superclass closes whatever the helper itself
     * opened.
     */
    @Override
    public synchronized void close() {
        if (_defaultDatabase != null && _defaultDatabase.isOpen()) {
            _defaultDatabase.close();
            _defaultDatabase = null;
        }
        if (_sharedDatabase != null && _sharedDatabase.isOpen()) {
            _sharedDatabase.close();
            _sharedDatabase = null;
        }
        super.close();
    }

}
