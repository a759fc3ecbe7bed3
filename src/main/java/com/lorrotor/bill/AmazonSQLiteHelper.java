/*
 * Creates the purchases table the first time the database file is opened; later openings reuse the
 * existing table.
 */
package com.lorrotor.bill;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database behind AmazonPurchaseDataSource: the "purchases" table with one row per
 * receipt id, so that a second row for a receipt fails to insert.
 */
public class AmazonSQLiteHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "amazon_purchases.db";
    /**
     * Raising this calls onUpgrade, which changes nothing, so a new schema needs code there.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * request_id and order_id are not null, so callers store "" when there is no order id.
     */
    private static final String CREATE_PURCHASES = "create table purchases("
            + "receipt_id text primary key, "
            + "request_id text not null, "
            + "user_id text, "
            + "order_id text not null, "
            + "status text not null)";

    public AmazonSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_PURCHASES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }
}
