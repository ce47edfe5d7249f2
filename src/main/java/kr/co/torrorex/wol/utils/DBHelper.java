/*
 * Opens the iptime.db SQLite database at schema version 8, which holds the single Routers table
 * that EFMRouter(Cursor) reads by column name. onCreate builds the full version-8 schema, and
 * onUpgrade adds the columns that older databases lack.
 */
package kr.co.torrorex.wol.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	public final static String TABLE_ROUTER = "Routers";
	
	public DBHelper(Context ctx) {
		super(ctx, "iptime.db", null, 8);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists " + TABLE_ROUTER +
				" ( " +
				"_id integer primary key autoincrement, " + 
				"serial text, " +
				"name text, " + 
				"lan_mac text, " + 
				"lan_ip text, " + 
				"lan_mask text, " + 
				"wl_mac text, " + 
				"wan_mac text, " + 
				"ddns_address text, " + 
				"remote_port text, " + 
				"username text, " + 
				"pass text, " + 
				"system_type text, " + 
				"firmware_version text, " + 
				"admin_port text default 80, " +
				"useHttps integer default 0, " +
				"useWanHttps integer default 0 )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The query is run only for its column list; the cursor reports every column name even
		// when no row matches.
		Cursor table = db.rawQuery("SELECT * FROM " + TABLE_ROUTER + " WHERE rowid = 0;", null);
		boolean exists = false;
		for (int i = 0; i < table.getColumnCount(); i++) {
			if (table.getColumnName(i).equals("admin_port")) {
				exists = true;
			}
		}
		table.close();
		// admin_port is checked by name rather than by version, so it is added only when absent.
		if (!exists) {
			db.execSQL("alter table " + TABLE_ROUTER + " add admin_port text default 80;");
		}
		// Upgrading from version 7, for example, adds both https columns with a default of 0,
		// which EFMRouter reads as false.
		if (oldVersion < 8) {
			db.execSQL("alter table " + TABLE_ROUTER + " add useHttps integer default 0;");
			db.execSQL("alter table " + TABLE_ROUTER + " add useWanHttps integer default 0;");
		}
	}
}
