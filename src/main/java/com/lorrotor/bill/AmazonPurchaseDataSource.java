/*
 * Stores in-app purchase records in a SQLite table named purchases and reads them back as
 * AmazonIapManager.PurchaseRecord objects. open() must run before any insert, query or update,
 * because it is what sets the database field, and close() releases the helper. A record is written
 * once per receipt, read back by receipt id only when its stored user id also matches, and moved
 * between PurchaseStatus values by an update that can require a known current status.
 */
package com.lorrotor.bill;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AmazonPurchaseDataSource {
	public enum PurchaseStatus  {
		PAID,
		FULFILLED,
		UNAVAILABLE,
		/**
		 * Used as the fallback when a stored status string is not the name of a constant.
		 */
		UNKNOWN
	}

	private static final String TAG = "hero";

	private final AmazonSQLiteHelper dbHelper;
	/**
	 * Stays null until open() runs, and every data method dereferences it.
	 */
	private SQLiteDatabase database;

	private final String[] allColumns = {
			"receipt_id",
			"request_id",
			"user_id",
			"order_id",
			"status"
	};

	public AmazonPurchaseDataSource(Context context) {
		this.dbHelper = new AmazonSQLiteHelper(context);
	}

	public void open() throws android.database.SQLException {
		this.database = this.dbHelper.getWritableDatabase();
	}

	public void close() {
		this.dbHelper.close();
	}

	public void createPurchase(
			String receiptId,
			String requestId,
			String userId,
			String orderId,
			PurchaseStatus status) {

		Log.d(TAG, "createPurchaseSQLData: " +
				"receiptId (" + receiptId + ")" +
				",userId (" + userId + ")" +
				",orderId (" + orderId + ")" +
				", status (" + status + ")");

		ContentValues purchaseValues = new ContentValues();
		purchaseValues.put("receipt_id", receiptId);
		// requestId and orderId go through toString(), so a null for either throws
		// NullPointerException, while a null receiptId or userId is stored as given.
		purchaseValues.put("request_id", requestId.toString());
		purchaseValues.put("user_id", userId);
		purchaseValues.put("order_id", orderId.toString());
		purchaseValues.put("status", status.toString());
		// Any SQLException from the insert is logged and ignored, so callers cannot tell whether
		// the row was written.
		try {
			this.database.insertOrThrow("purchases", null, purchaseValues);
		} catch (SQLException e) {
			Log.w(TAG, "A purchase with given receipt id already exists, simply discard the new purchase record");
		}
	}

	private AmazonIapManager.PurchaseRecord cursorToPurchaseRecord(Cursor cursor) {
		final AmazonIapManager.PurchaseRecord record = new AmazonIapManager.PurchaseRecord();

		record.setReceiptId(cursor.getString(cursor.getColumnIndex("receipt_id")));
		record.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
		record.setOrderId(cursor.getString(cursor.getColumnIndex("order_id")));
		record.setRequestId(cursor.getString(cursor.getColumnIndex("request_id")));
		try {
			// valueOf throws on a null or unrecognised status string, and the catch maps both
			// cases to UNKNOWN.
			record.setStatus(PurchaseStatus.valueOf(cursor.getString(cursor.getColumnIndex("status"))));
		} catch (Exception e) {
			record.setStatus(PurchaseStatus.UNKNOWN);
		}
		return record;
	}

	public final AmazonIapManager.PurchaseRecord getPurchaseRecord(String receiptId, String userId) {

		Log.d(TAG, "getPurchaseRecord: receiptId (" + receiptId + "), userId (" + userId + ")");

		final Cursor cursor = this.database.query(
				"purchases",
				allColumns,
				"receipt_id = ?",        // selection criteria: "receipt id = ?"
				new String[]{receiptId}, // actual values of "?"
				null,
				null,
				null
		);

		// On an empty result, moveToFirst leaves the cursor past the end, so isAfterLast reports
		// that no row matched.
		cursor.moveToFirst();

		if (cursor.isAfterLast()) {

			Log.d(TAG, "getPurchaseRecord: no record found for receipt id (" + receiptId + ")");
			cursor.close();
			return null;

		} else {

			final AmazonIapManager.PurchaseRecord record = cursorToPurchaseRecord(cursor);
			cursor.close();

			// check if the user id match
			if (record.getUserId() == null || !record.getUserId().equalsIgnoreCase(userId)) {
				Log.d(TAG, "getPurchaseRecord: user id not match, receipt id (" + receiptId + "), userId (" + userId + ")");
				return null;
			} else {
				Log.d(TAG, "getPurchaseRecord: record found for receipt id (" + receiptId + ")");
				return record;
			}
		}
	}

	public boolean updatePurchaseStatus(String receiptId, PurchaseStatus expectedStatus, PurchaseStatus newStatus) {

		Log.d(TAG, "updatePurchaseStatus: receiptId (" + receiptId + "), status:(" + expectedStatus + "->" + newStatus + ")");

		String whereClause = "receipt_id = ?";
		String whereArgs[] = new String[]{receiptId};

		// With an expected status, the row changes only if it still holds that status; for
		// example, PAID to FULFILLED matches nothing once another call has set FULFILLED. Passing
		// null skips this check.
		if (expectedStatus != null) {
			whereClause += " and " + "status" + " = ?";
			whereArgs = new String[]{receiptId, expectedStatus.toString()};
		}

		ContentValues newData = new ContentValues();
		newData.put("status", newStatus.toString());
		int affectedRow = this.database.update("purchases", newData, whereClause, whereArgs);
		Log.d(TAG, "updatePurchaseStatus: updated " + affectedRow);

		// True when at least one row was updated.
		return affectedRow > 0;
	}
}
