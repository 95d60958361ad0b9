/*
 * Creates, fills, queries and clears the face-library table in the database held by DataManager.
 * Each row describes one registered face, keyed by register_time and tagged with an SDK name that
 * almost every query filters on. Each method fetches the database through DataManager.getInstance,
 * so the first call also opens the database. Full rows are read by fixed column positions into
 * FaceLibInfo objects. The two-column queries instead refill a caller-supplied adapter list, which
 * is cleared first.
 */
package com.lorrevan.iface_demo.database.table;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorrevan.iface_demo.database.DataManager;
import com.lorrevan.iface_demo.database.info.FaceLibInfo;
import com.lorrevan.iface_demo.fragment.adapter.FaceLibManageAdapter;

import java.util.ArrayList;
import java.util.List;

public class TB_faceLib {

    private static final String TAG="TB_faceLib";
    private static TB_faceLib mInstance;

    private final String TABLE_NAME = "TB_faceLib";

    private final String KEY_REGISTER_TIME = "register_time";
    private final String KEY_ID = "id";
    private final String KEY_NAME = "name";
    private final String KEY_GENDER = "gender";
    private final String KEY_AGE = "age";
    private final String KEY_POST = "post";
    private final String KEY_ORGANIZATION = "organization";
    private final String KEY_SDK_NAME = "sdk_name";

    /**
     * These positions follow the column order in createTable, and "select *" results are read by
     * them, so reordering or inserting columns means updating these values too.
     */
    private final int IDX_REGISTER_TIME = 0;
    private final int IDX_ID = 1;
    private final int IDX_NAME = 2;
    private final int IDX_GENDER = 3;
    private final int IDX_AGE = 4;
    private final int IDX_POST = 5;
    private final int IDX_ORGANIZATION = 6;
    private final int IDX_SDK_NAME = 7;

    private TB_faceLib() {
    }

    public synchronized static TB_faceLib getInstance() {
        if (mInstance == null) {
            mInstance = new TB_faceLib();
        }
        return mInstance;
    }

    public void createTable(SQLiteDatabase database) {
        // register_time is the primary key, so two rows cannot share a registration time, even
        // across SDK names.
        String rawQuery = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                KEY_REGISTER_TIME + " INT," +
                KEY_ID + " TEXT," +
                KEY_NAME + " TEXT," +
                KEY_GENDER + " INT2," +
                KEY_AGE + " INT2," +
                KEY_POST + " TEXT," +
                KEY_ORGANIZATION + " TEXT," +
                KEY_SDK_NAME + " TEXT," +
                " primary key(" + KEY_REGISTER_TIME + "));";
        database.execSQL(rawQuery);
    }

    public void clearTable() {
        String deleteQuery = "delete from " + TABLE_NAME;
        DataManager.getInstance().getDb().execSQL(deleteQuery);
    }

    public void clearTable(String sdkName) {
        String deleteQuery = "delete from " + TABLE_NAME + " where " + KEY_SDK_NAME + "=?;";
        // String.valueOf turns a null sdkName into the text "null", so only rows whose sdk_name is
        // literally "null" would match.
        DataManager.getInstance().getDb().execSQL(deleteQuery, new Object[]{String.valueOf(sdkName)});
    }

    public void clearTable(long itemId) {
        // itemId is a long, so it is written into the SQL as a plain number and matched against
        // register_time.
        String deleteQuery = "delete from " + TABLE_NAME + " where " + KEY_REGISTER_TIME + "=" + itemId + ";";
        DataManager.getInstance().getDb().execSQL(deleteQuery);
    }

    public void deleteTable(SQLiteDatabase database) {
        // Failures such as the table not existing are printed and swallowed, so callers are not
        // told whether the drop happened.
        try {
            String deleteQuery = "drop table " + TABLE_NAME;
            database.execSQL(deleteQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addData(FaceLibInfo item) {
        // execSQL throws SQLException if item.registerTime already exists, because that column is
        // the primary key.
        DataManager.getInstance().getDb().execSQL(String.format("insert into %s (%s, %s, %s, %s, %s, %s, %s, %s) values (?, ?, ?, ?, ?, ?, ?, ?);",
                TABLE_NAME, KEY_REGISTER_TIME, KEY_ID, KEY_NAME, KEY_GENDER, KEY_AGE, KEY_POST, KEY_ORGANIZATION, KEY_SDK_NAME),
                new Object[]{item.registerTime, item.id, item.name, item.gender, item.age, item.post, item.organization, item.sdkName});
    }

    public List<FaceLibInfo> queryAllData(String sdkName, int limit) {
        // Starts at the first row; a limit of 0 or less returns every row for the SDK.
        return queryAllData(sdkName, 0, limit);
    }

    public List<FaceLibInfo> queryAllData(String sdkName, int startIndex, int limit) {
        Cursor cursor;
        // Pages with SQLite's "limit offset,count" form: startIndex 20 and limit 10 give the 21st
        // to 30th rows.
        if(limit>0) {
            cursor = DataManager.getInstance().getDb().rawQuery("select * from " + TABLE_NAME + " where " + KEY_SDK_NAME + "=? limit " + startIndex + "," + limit + ";", new String[]{String.valueOf(sdkName)});
        }
        else {
            cursor = DataManager.getInstance().getDb().rawQuery("select * from " + TABLE_NAME + " where " + KEY_SDK_NAME + "=?;", new String[]{String.valueOf(sdkName)});
        }
        List<FaceLibInfo> faceLibList = new ArrayList<>();

        // With no matching rows the loop is skipped and an empty list is returned.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                FaceLibInfo faceLibInfo = new FaceLibInfo();
                faceLibInfo.registerTime = cursor.getLong(IDX_REGISTER_TIME);
                faceLibInfo.id = cursor.getString(IDX_ID);
                faceLibInfo.name = cursor.getString(IDX_NAME);
                faceLibInfo.gender = cursor.getInt(IDX_GENDER);
                faceLibInfo.age = cursor.getInt(IDX_AGE);
                faceLibInfo.post = cursor.getString(IDX_POST);
                faceLibInfo.organization = cursor.getString(IDX_ORGANIZATION);
                faceLibInfo.sdkName = cursor.getString(IDX_SDK_NAME);
                faceLibList.add(faceLibInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return faceLibList;
    }

    public ArrayList<String> queryData(String sdkName) {
        Cursor cursor = DataManager.getInstance().getDb().rawQuery("select * from " + TABLE_NAME + " where " + KEY_SDK_NAME + "=?;", new String[]{String.valueOf(sdkName)});

        ArrayList<String> nameList = new ArrayList<>();

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                // Only the name column is read, so the list can hold the same name more than once.
                nameList.add(cursor.getString(IDX_NAME));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return nameList;
    }

    public void queryDataByName(String sdkName, List<FaceLibManageAdapter.FaceLibItemInfo> faceLibItemList, String name) {
        // A null list returns at once, without running the query.
        if(faceLibItemList==null) return;
        // Only two columns are selected, so they are read at positions 0 and 1 rather than through
        // the IDX constants.
        Cursor cursor = DataManager.getInstance().getDb().rawQuery("select " + KEY_REGISTER_TIME + ", " + KEY_NAME + " from " + TABLE_NAME + " where " + KEY_SDK_NAME + "=? and " + KEY_NAME + "=?;", new String[]{String.valueOf(sdkName), String.valueOf(name)});

        // The list is emptied even when nothing matches, so any earlier contents are always
        // replaced.
        faceLibItemList.clear();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                FaceLibManageAdapter.FaceLibItemInfo faceLibItemInfo = new FaceLibManageAdapter.FaceLibItemInfo();
                faceLibItemInfo.registerTime = cursor.getLong(0);
                faceLibItemInfo.name = cursor.getString(1);
                faceLibItemList.add(faceLibItemInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    public List<FaceLibInfo> queryAllData(String sdkName) {
         // Passing limit 0 takes the unpaged branch, so every row for the SDK is returned.
         return queryAllData(sdkName, 0);
    }

    public FaceLibInfo queryItemData(String sdkName, long itemId) {
        // Matches on both the SDK name and the register_time key, so at most one row can come
        // back.
        Cursor cursor = DataManager.getInstance().getDb().rawQuery("select * from " + TABLE_NAME + " where " + KEY_SDK_NAME + "=? AND "  + KEY_REGISTER_TIME + "=" + itemId + ";", new String[]{String.valueOf(sdkName)});

        // When nothing matches, this fresh object is returned with no fields set from the table,
        // rather than null.
        FaceLibInfo faceLibInfo = new FaceLibInfo();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            faceLibInfo.registerTime = cursor.getLong(IDX_REGISTER_TIME);
            faceLibInfo.id = cursor.getString(IDX_ID);
            faceLibInfo.name = cursor.getString(IDX_NAME);
            faceLibInfo.gender = cursor.getInt(IDX_GENDER);
            faceLibInfo.age = cursor.getInt(IDX_AGE);
            faceLibInfo.post = cursor.getString(IDX_POST);
            faceLibInfo.organization = cursor.getString(IDX_ORGANIZATION);
            faceLibInfo.sdkName = cursor.getString(IDX_SDK_NAME);
        }
        cursor.close();
        return faceLibInfo;
    }

    public void queryAllData(String sdkName, List<FaceLibManageAdapter.FaceLibItemInfo> faceLibItemList) {
        if(faceLibItemList==null) return;
        // Same two-column fill as queryDataByName, without the name filter.
        Cursor cursor = DataManager.getInstance().getDb().rawQuery("select " + KEY_REGISTER_TIME + ", " + KEY_NAME + " from " + TABLE_NAME + " where " + KEY_SDK_NAME + "=?;", new String[]{String.valueOf(sdkName)});

        faceLibItemList.clear();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                FaceLibManageAdapter.FaceLibItemInfo faceLibItemInfo = new FaceLibManageAdapter.FaceLibItemInfo();
                faceLibItemInfo.registerTime = cursor.getLong(0);
                faceLibItemInfo.name = cursor.getString(1);
                faceLibItemList.add(faceLibItemInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    public int getCount() {
        // Counts rows for every SDK name; count(*) always yields one row, so moveToFirst always
        // lands on a value.
        Cursor cursor = DataManager.getInstance().getDb().rawQuery(String.format("select count(*) from %s;", TABLE_NAME), null);
        cursor.moveToFirst();
        int cnt = cursor.getInt(0);
        cursor.close();
        return cnt;
    }

    public int getCount(String sdkName) {
        // Counts only the rows tagged with sdkName; a null name is matched as the text "null".
        Cursor cursor = DataManager.getInstance().getDb().rawQuery(String.format("select count(*) from %s where %s = ?;", TABLE_NAME, KEY_SDK_NAME), new String[]{String.valueOf(sdkName)});
        cursor.moveToFirst();
        int cnt = cursor.getInt(0);
        cursor.close();
        return cnt;
    }
}
