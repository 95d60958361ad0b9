/*
 * Holds one shared writable SQLite database for the demo, opened when the singleton is first
 * built. An inner SQLiteOpenHelper creates the face-library table the first time the file is
 * created. It opens the file through a ContextWrapper that moves the database from the app's
 * default location into the work folder. destory closes the handle and drops the singleton, so the
 * next getInstance builds a new helper and reopens the file.
 */
package com.lorrevan.iface_demo.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorrevan.idatalib.common.ComUtils;
import com.lorrevan.iface_demo.common.Utils;
import com.lorrevan.iface_demo.database.table.TB_faceLib;

import java.io.File;

public class DataManager{

    private static final String TAG = "DataManager";
    private SQLiteOpenHelper mSQLiteOpenHelper = null;
    private SQLiteDatabase mDb = null;

    private static DataManager mDataManager = null;

    /**
     * Synchronized, so two threads racing on the first call still get one instance and one open
     * database.
     */
    public synchronized static DataManager getInstance() {
        if (mDataManager == null)
            mDataManager = new DataManager();
        return mDataManager;
    }

    private DataManager() {
        mSQLiteOpenHelper = new InternalDatabaseHelper();
        // Opening here runs onCreate on a new file, so the table exists before any caller gets the
        // database from getDb.
        mDb = mSQLiteOpenHelper.getWritableDatabase();
    }

    public SQLiteDatabase getDb() {
        return mDb;
    }

    public void destory() {
        if(mDb!=null && mDb.isOpen()) {
            mDb.close();
        }
        mDb = null;
        // With the instance cleared, the next getInstance opens the database again instead of
        // returning the closed handle.
        mDataManager = null;
    }

    private class InternalDatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "ifaceDemo.db";

        private static final int DATABASE_VERSION = 1;

        InternalDatabaseHelper() {
            // The helper opens its file through this wrapping context, so the overrides below
            // decide where ifaceDemo.db is stored.
            super(new DatabaseContext(ComUtils.getSdkContext()), DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            TB_faceLib tb_faceLib = TB_faceLib.getInstance();
            tb_faceLib.createTable(db);
        }

        /**
         * There are no migration steps, so raising DATABASE_VERSION would leave existing tables as
         * they are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // modify database default path
    private class DatabaseContext extends ContextWrapper {

        DatabaseContext(Context base) {
            super(base);
        }

        @Override
        public File getDatabasePath(String name) {
            // For the name "ifaceDemo.db" this gives the work folder plus "/db/ifaceDemo.db"; a
            // name without ".db" gets the suffix added.
            String dbFullPath = Utils.getWorkFolder() + "/db/" + name;
            if (!dbFullPath.endsWith(".db")) {
                dbFullPath += ".db";
            }
            File f = new File(dbFullPath);
            File dir = f.getParentFile();
            // Creates the db folder first so SQLite can create the file inside it.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return f;
        }

        @Override
        public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
            return openOrCreateDatabase(name, mode, factory);
        }

        @Override
        public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
            // Opens the redirected file directly; mode and factory are not passed on.
            return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
        }
    }
}
