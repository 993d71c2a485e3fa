package com.melvatra.silo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class DatabaseHelper extends SQLiteOpenHelper {
	
	private String []migrations;
	
	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, String []migrations) {
		// The schema version is the number of migrations, so appending one migration causes
		// exactly one upgrade step on existing databases. With no migrations it is 1, the lowest
		// Android accepts, so a database first opened that way counts as holding the first one.
		super(context, name, factory, Math.max(1, (migrations!=null)?(migrations.length):(0)));
		if (migrations == null)
			migrations = new String[0];
		this.migrations = migrations;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		onUpgrade(db, 0, migrations.length);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(Silo.getLogIdent(), "Updating database version from "+String.valueOf(oldVersion)+" to "+String.valueOf(newVersion));
		// migrations[i - 1] moves version i - 1 to i. For example, going from 2 to 4 runs
		// migrations[2] and then migrations[3].
		for (int i = oldVersion + 1; i <= newVersion; i ++) {
			db.execSQL(migrations[i - 1]);
		}

	}

}
