/*
 * Caches translated chat text in a local SQLite table keyed by message id and target language.
 * onCreate builds the table and a unique index on that pair once, when the database file is first
 * made. insertTranslateText writes a row and replaces any earlier one for the same pair.
 * getTranslateText reads back the translation together with its source language and gives null on
 * a miss.
 */
package com.lorrotor.androidplugin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

public class TranslateCacheDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "translate_db";
	private static final String TABLE_NAME_TRANSLATE = "translate_cache";

	private static final int DATABASE_VERSION =1;
	
	public TranslateCacheDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer sb = new StringBuffer();
		sb.append("create table ");
		sb.append(TABLE_NAME_TRANSLATE);
		
		sb.append("(");
		sb.append(TRANSLATE_COLOUM_NAME.ID );
		sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		
		sb.append(TRANSLATE_COLOUM_NAME.MESSAGEID);
		sb.append(" INTEGER NOT NULL,");
		
		sb.append(TRANSLATE_COLOUM_NAME.TARGETLANGUAGE);
		sb.append(" TEXT NOT NULL,");
		
		sb.append(TRANSLATE_COLOUM_NAME.TRANSLATETEXT);
		sb.append(" TEXT,");
		
		sb.append(TRANSLATE_COLOUM_NAME.SOURCELANGUAGE);
		sb.append(" TEXT");			
		sb.append(")");

		// The table has to exist before the unique index below is created on it.
		db.execSQL(sb.toString());	

		//message_id,target_language 一对多 联合 主键
		sb = new StringBuffer();
		sb.append("create unique index uk_translate on ");
		sb.append(TABLE_NAME_TRANSLATE);
		sb.append("(");
		sb.append(TRANSLATE_COLOUM_NAME.MESSAGEID);
		sb.append(",");
		sb.append(TRANSLATE_COLOUM_NAME.TARGETLANGUAGE);
		sb.append(")");
		db.execSQL(sb.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	public Pair<String,String> getTranslateText(long messageId,String targetLanguage) {
		try {
			SQLiteDatabase rdb = this.getReadableDatabase();
			String selection = TRANSLATE_COLOUM_NAME.MESSAGEID + "=? and " + 
					           TRANSLATE_COLOUM_NAME.TARGETLANGUAGE + "=?";
			// The id is bound as text, and SQLite applies the INTEGER column's numeric affinity to
			// it when comparing, so 42 still matches '42'.
			String[] selectionArgs = new String[] { messageId+"",targetLanguage };
			String[] columns = new String[] { TRANSLATE_COLOUM_NAME.TRANSLATETEXT,
					                          TRANSLATE_COLOUM_NAME.SOURCELANGUAGE };
			Cursor cursor = rdb.query(TABLE_NAME_TRANSLATE, columns, selection, selectionArgs,
					                  null, null, null, "1");
			try {
				while(cursor.moveToNext()) {
					String translate_text = cursor.getString(0);		
					String source_language = cursor.getString(1);		
					return new Pair<String,String>(translate_text,source_language);
				}
			} finally {
				cursor.close();
			}
		} catch(Exception ex) {}		
		return null;
	}
	public void insertTranslateText(long messageId,String targetLanguage,String translateText,String sourceLanguage) {
		SQLiteDatabase wdb = this.getWritableDatabase();
		ContentValues values = new ContentValues(4);
		values.put(TRANSLATE_COLOUM_NAME.MESSAGEID, messageId);
		values.put(TRANSLATE_COLOUM_NAME.TARGETLANGUAGE, targetLanguage);
		values.put(TRANSLATE_COLOUM_NAME.TRANSLATETEXT, translateText);
		values.put(TRANSLATE_COLOUM_NAME.SOURCELANGUAGE, sourceLanguage);
		// REPLACE acts on the unique (message_id, target_language) index: inserting (42, "en",
		// "hi") and then (42, "en", "hello") leaves one row holding "hello" under a new id.
		wdb.insertWithOnConflict(TABLE_NAME_TRANSLATE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	private interface TRANSLATE_COLOUM_NAME
	{
		String ID = "id";
		String MESSAGEID = "message_id";
		String TARGETLANGUAGE = "target_language";
		String TRANSLATETEXT = "translate_text";
		String SOURCELANGUAGE = "source_language";
	}
}
