/*
 * Callback contract that a DAO registers with the connection helper to create or migrate its own
 * table.
 */
package com.calravik.retail.android.internal.dao.sqlite;

import android.database.sqlite.SQLiteDatabase;

public interface SqLiteOpenListener {
    void onCreate(SQLiteDatabase db);

    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
