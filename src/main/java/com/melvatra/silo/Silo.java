package com.melvatra.silo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.SystemClock;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;

/**
 * Handles database connection and statement execution.
 */
public class Silo {
	
	/**
	 * Used to specify which type of query has been done.
	 * Used for query tracing.
	 *
	 */
	public static enum QueryType {SELECT, INSERT, UPDATE, DELETE, RAW};
	
	public static enum RunningMode {
		PRODUCTION, DEVELOPMENT, TEST
	}
	
    private static DatabaseHelper databaseHelper;
	private static SQLiteDatabase db;
	private static boolean opened;
	private static boolean writable;
	private static Context context;
	private static String name;
	private static String []migrations;
	private static RunningMode mode;
	private static boolean queryTracing = false;
	private static HashMap<QueryType, Integer> queryCount;
	private static String logIdent = "Silo";
	private static boolean detectDirty = true;
	
	/**
	 * Opens database.
	 * 
	 * @param context instance of the Application context
	 * @param name database name
	 * @param migrations array with SQL statements that will be executed on database upgrade.
	 * First in the array should statement responsible for upgrading from version 0 to 1, second from
	 * version 1 to version 2 and so on. You should always add upgrade SQL statements at the end of
	 * the array, never remove from the middle. 
	 * @return true if database was successfully open in writable or read only mode.
	 */
	public static boolean open(Context context, String name, String []migrations, RunningMode mode) {
		Silo.context = context;
		Silo.name = name;
		
		// The flags are cleared before opening, so a failed open leaves isOpened() false.
		opened = false;
		writable = false;
		
        Silo.migrations = migrations;
		Silo.mode = mode;

    	// A new helper is built on every open, and its version is taken from the length of
    	// migrations.
    	databaseHelper = new DatabaseHelper(context, name, null, migrations);
		
		try {
			db = databaseHelper.getWritableDatabase();
		} catch (SQLiteException write_exception) {
			// If a writable handle cannot be obtained, a read-only one is tried, and writable
			// stays false.
			try {
				db =  databaseHelper.getReadableDatabase();
			} catch (SQLiteException read_exception) {
				// Neither mode could be opened, so opened stays false.
				return false;
			}
			// Locking is turned off only on the read-only handle.
			db.setLockingEnabled(false);
			opened = true;
			return true;
		}
		
		opened = true;
		writable = true;
		return true;
	}
	
	/**
	 * Returns true if database is currently open. 
	 */
	public static boolean isOpened() {
		return opened;
	}
	
	/**
	 * Returns true if database is open in writable mode. 
	 */
	public static boolean isWritable() {
		return writable;
	}
	
	/**
	 * Returns SQLiteDatabase object.
	 */
	public static SQLiteDatabase getDatabase() {
		return db;
	}
	
	/**
	 * Returns SQLiteDatabase name.
	 */
	public static String getName() {
		return name;
	}
	
	public static String []getMigrations() {
		return migrations;
	}
	
	/**
	 * Return context used by Silo during database opening.
	 */
	public static Context getContext() {
		return context;
	}
	

	/**
	 * Closes database.
	 */
	public static void close() {
		// Calling close() twice, or before open(), does nothing.
		if (opened) {
			db.close();
			writable = false;
			opened = false;
		}
	}
	
	/**
	 * Sets identification string that will be used in debug and error logs produced by library.
	 * By default it is "Silo" string.
	 * 
	 * @param logIdent log identification string
	 */
	public static void setLogIdent(String logIdent) {
		Silo.logIdent = logIdent;
	}
	
	/**
	 * Returns log identification string.
	 */
	public static String getLogIdent() {
		return logIdent;
	}
	
	/**
	 * Sets whether Silo should monitor dirty (changed and not saved) fields.
	 * Monitoring is enabled by default.
	 */
	public static void setDetectDirty(boolean detect) {
		Silo.detectDirty = detect;
	}
	
	/**
	 * Returns flag is dirty fields should be monitored.
	 */
	static boolean getDetectDirty() {
		return detectDirty;
	}
		
	static SQLiteStatement compileStatement(String query) {
		return db.compileStatement(query);
	}
	
	public static void initializeClass(Class<? extends Storable> klass) {
		try {
			// The return values below are discarded. These calls run only for their effect on
			// per-class metadata, in this order.
			Storable s = klass.newInstance();
		
			StorableInfo.getTableNameForClass(klass);
			
			s.getDbFields();
			s.getSiloFields();
	
			// Class and database verification run only in DEVELOPMENT and TEST modes.
			if (mode == RunningMode.DEVELOPMENT || mode == RunningMode.TEST)
				s.verifyClass();
	
			s.getDbFieldNames();
			s.getQueryFieldNames();
			
			s.getBelongsToFields();
			s.getHasManyFields();
			s.getHasManyFieldAnnotations();
			s.getHasOneFields();
			s.getHasOneFieldAnnotations();
			s.hasDependents();

			if (mode == RunningMode.DEVELOPMENT || mode == RunningMode.TEST)
				s.verifyDatabase();
			
		} catch (IllegalAccessException e) {
			throw new SiloRuntimeException("Class '" + klass.getSimpleName() + "' can't be instantiated");
		} catch (InstantiationException e) {
			throw new SiloRuntimeException("Class '" + klass.getSimpleName() + "' can't be instantiated");
		}
		
	}

	/**
	 * Do not use this method outside Silo!
	 * SQLiteDatabase insert wrapper.
	 */
	public static int insert(String table, ContentValues values) {
		if (queryTracing) {
			// currentThreadTimeMillis counts this thread's running time, not wall-clock time, so
			// waiting on I/O is not included in the logged duration.
			long startTime = SystemClock.currentThreadTimeMillis();
			// SQLiteDatabase.insert returns -1 on failure. The row id is narrowed to int here.
			int result = (int) db.insert(table, null, values);
			long endTime = SystemClock.currentThreadTimeMillis();
			
			Log.d(Silo.getLogIdent(), "Insert query in table '"+table+"' with values ("+values.toString()+") executed in "+(endTime - startTime)+"ms");
			increaseQueryCount(QueryType.INSERT);
			return result;
		} else
			return (int) db.insert(table, null, values);
	}

	/**
	 * Do not use this method outside Silo!
	 * SQLiteDatabase update wrapper.
	 */
	public static int update(String table, ContentValues values, String where, String []whereArgs) {
		if (queryTracing) {
			long startTime = SystemClock.currentThreadTimeMillis();
			int result = db.update(table, values, where, whereArgs);
			long endTime = SystemClock.currentThreadTimeMillis();
			
			Log.d(Silo.getLogIdent(), "Update query in table '"+table+"' with values ("+values.toString()+") and where '"+where+"'"+" executed in "+(endTime - startTime)+"ms");
			increaseQueryCount(QueryType.UPDATE);
			return result;
		} else
			return db.update(table, values, where, whereArgs);
	}
	
	/**
	 * Do not use this method outside Silo!
	 * SQLiteDatabase delete wrapper.
	 */
	public static int delete(String table, String where, String []whereArgs) {
		if (queryTracing) {
			long startTime = SystemClock.currentThreadTimeMillis();
			int result = db.delete(table, where, whereArgs);
			long endTime = SystemClock.currentThreadTimeMillis();
			
			Log.d(Silo.getLogIdent(), "Delete query in table '"+table+"' with where '"+where+"' executed in "+(endTime - startTime)+"ms");
			increaseQueryCount(QueryType.DELETE);
			return result;
		} else
			return db.delete(table, where, whereArgs);
	}

	/**
	 * Do not use this method outside Silo!
	 * SQLiteDatabase select wrapper.
	 */
	public static Cursor select(String table, String columns[], String where, String []whereArgs, String groupBy, String having, String orderBy, String limit) {
		if (queryTracing) {
			long startTime = SystemClock.currentThreadTimeMillis();
			Cursor result = db.query(table, columns, where, whereArgs, groupBy, having, orderBy, limit);
			long endTime = SystemClock.currentThreadTimeMillis();
			
			String columnsString = "";
			// Joins the column names with commas for the log. For example, {"id","name"} becomes
			// "id,name".
			for (int i = 0; i < columns.length; i++) {
				if (i != 0)
					columnsString += ","; 
				columnsString +=  columns[i]; 
			}
			
			Log.d(Silo.getLogIdent(), "Select query in table '"+table+"' ("+columnsString+") with where '"+where+"' executed in "+(endTime - startTime)+"ms");
			increaseQueryCount(QueryType.SELECT);
			return result;
		} else
			return db.query(table, columns, where, whereArgs, groupBy, having, orderBy, limit);
	}

	/**
	 * Executes raw SQL query. 
	 */
	public static Cursor query(String query, String []queryArgs) {
		if (queryTracing) {
			long startTime = SystemClock.currentThreadTimeMillis();
			Cursor result = db.rawQuery(query, queryArgs);
			long endTime = SystemClock.currentThreadTimeMillis();
			
			Log.d(Silo.getLogIdent(), "Query "+query+" executed in "+(endTime - startTime)+"ms");
			
			increaseQueryCount(QueryType.RAW);
			return result;
		} else 
			return db.rawQuery(query, queryArgs);
	}
	
	public static void startQueryTracing() {
		// Starting tracing always resets every counter to empty.
		queryCount = new HashMap<Silo.QueryType, Integer>();
		queryTracing = true;
	}
	
	public static void stopQueryTracing() {
		// Counts are kept after tracing stops, so they can still be read.
		queryTracing = false;
	}
	
	public static boolean isQueryTracing() {
		return queryTracing;
	}
	
	private static void increaseQueryCount(QueryType queryType) {
		// The first query of a type starts its counter from 0.
		if (queryCount.get(queryType) == null)
			queryCount.put(queryType, 0);
		queryCount.put(queryType, queryCount.get(queryType) + 1);
	}
	
	public static int getQueryCount(QueryType queryType) {
		// -1 means tracing was never started. A type with no traced queries gives 0.
		if (queryCount == null)
			return -1;
		
		if (queryCount.get(queryType) != null)
			return queryCount.get(queryType);
		else
			return 0;
	}
	
	public static int getQueryCount() {
		if (queryCount == null)
			return -1;
		
		int  result = 0;
		Collection<Integer> values = queryCount.values();
		for (Integer i : values)
		{
			result += i;
		}
		return result;
	}
	
	public static boolean checkQueryCount(int insert, int update, int delete, int select, int raw) {
		// The total is checked first, then each type in turn. The method stops at the first
		// mismatch and logs it. If tracing was never started, the total is -1 and the check fails
		// for any non-negative arguments.
		int total = insert + update + delete + select + raw;
		
		if (getQueryCount() != total) {
			Log.e(Silo.getLogIdent(), "Total query count "+Silo.getQueryCount()+" but expected "+total);
			return false;
		}
		
		if (Silo.getQueryCount(QueryType.INSERT) != insert) {
			Log.e(Silo.getLogIdent(), "Insert query count "+Silo.getQueryCount(QueryType.INSERT)+" but expected "+insert);
			return false;
		}
		
		if (Silo.getQueryCount(QueryType.UPDATE) != update) {
			Log.e(Silo.getLogIdent(), "Update query count "+Silo.getQueryCount(QueryType.UPDATE)+" but expected "+update);
			return false;
		}
		
		if (Silo.getQueryCount(QueryType.DELETE) != delete) {
			Log.e(Silo.getLogIdent(), "Delete query count "+Silo.getQueryCount(QueryType.DELETE)+" but expected "+delete);
			return false;
		}
		
		if (Silo.getQueryCount(QueryType.SELECT) != select) {
			Log.e(Silo.getLogIdent(), "Select query count "+Silo.getQueryCount(QueryType.SELECT)+" but expected "+select);
			return false;
		}
		
		if (Silo.getQueryCount(QueryType.RAW) != raw) {
			Log.e(Silo.getLogIdent(), "Raw query count "+Silo.getQueryCount(QueryType.RAW)+" but expected "+raw);
			return false;
		}
		
		return true;
	}

}
