/*
 * Opens game.db through one shared helper built on the application instance, so
 * MyApplication.onCreate must have run first. onCreate makes order_info with the closed and
 * succeeded flags defaulting to 0 and the creation time filled in by SQLite. Any version change
 * drops the table and every stored order with it.
 */
package com.minelor.engine.utils.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.minelor.GamePlatformExt.MyApplication;

public class GameDB extends SQLiteOpenHelper {
	private static final String DB_NAME = "game.db";
	private static final int DB_VERSION = 1;
	private static GameDB sInstance;

	private GameDB() {
		super(MyApplication.m_instance, DB_NAME, null, DB_VERSION);
	}

	/**
	 * synchronized so two threads cannot build two helpers.
	 */
	public static synchronized GameDB sharedDB() {
		if (sInstance == null) {
			sInstance = new GameDB();
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS order_info("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "order_id TEXT, "
				+ "item_id TEXT, "
				+ "user_name TEXT, "
				+ "payment_channel INTEGER, "
				+ "item_name TEXT, "
				+ "serial_num TEXT, "
				+ "is_closed INTEGER DEFAULT 0, "
				+ "close_date TEXT, "
				+ "is_succeeded INTEGER DEFAULT 0, "
				+ "create_date TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS order_info");
		onCreate(db);
	}
}
