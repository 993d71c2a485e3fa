/*
 * Builds a select over one Storable class's table and runs it through Silo. Plain clause setters
 * return a modified copy made by cloneThis, while the InPlace ones change this object, so chains
 * can mix both. toArrayList and getFirst build fresh instances, next walks a cursor kept between
 * calls, getCursor returns a raw cursor, and the aggregates and delete reuse the same filter.
 * children and parents turn the filter into a subquery for a related class.
 */
package com.melvatra.silo;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;

/**
 * StorableCollection is a query builder and collection of Storables at the same time. 
 */
public class StorableCollection {
	/**
	 * Null means no filter; otherwise it holds parenthesized clauses joined with and.
	 */
	protected String where = null;
	/**
	 * Values for the ? placeholders, in the order their clauses were added.
	 */
	protected ArrayList<String> whereArgs = new ArrayList<String>();
	protected String groupBy = null;
	protected String having = null;
	protected String orderBy = null;
	protected String limit = null;
	
	private Class<? extends Storable> klass;
	
	/**
	 * Iteration state for next; iterate and finalize close or clear it.
	 */
	private Storable iterationInstance = null;
	private Cursor iterationCursor = null;
	

	public StorableCollection(Class<? extends Storable> klass) {
		this.klass = klass;
	}
	
	/**
	 * Closes a cursor left open by an iteration that stopped before next returned null.
	 */
	@Override
	public void finalize() {
		if (iterationCursor != null)
			iterationCursor.close();
	}
	
	/**
	 * Each row becomes a new instance marked as stored and not a stub.
	 */
	public <T extends Storable> ArrayList<T> toArrayList() {
		ArrayList<T> result = new ArrayList<T>();
	
		Cursor cursor = Silo.select(getTableName(), StorableInfo.getQueryFieldNamesForClass(klass), where, getWhereArgsArray(), groupBy, having, orderBy, limit);
	
		while (cursor.moveToNext()) {
			T s = StorableFactory.createStorable(klass);
			
			s.setFieldsFromCursor(cursor);
			s.setIsInDatabase(true);
			s.setIsStub(false);
			result.add(s);
		}
		
		cursor.close();

		return result;
	}

	/**
	 * Drops any running iteration, so the following next runs the query again from the first row.
	 */
	public void iterate() {
		if (iterationCursor != null)
			iterationCursor.close();
	
		iterationCursor = null;
		iterationInstance = null;
	}
	
	/**
	 * Every call returns the same instance, overwritten from the next row, so callers that keep
	 * rows must copy them. At the end it closes the cursor and returns null, and a further call
	 * starts over.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Storable> T next() {
		
		if (iterationCursor == null)
			iterationCursor = Silo.select(getTableName(), getDbFieldNames(), where, getWhereArgsArray(), groupBy, having, orderBy, limit);
		
		if (iterationCursor.moveToNext()) {
			
			// the same instance is reused for every row
			if (iterationInstance == null)
				iterationInstance = StorableFactory.createStorable(klass);

			iterationInstance.setFieldsFromCursor(iterationCursor);
			iterationInstance.setIsInDatabase(true);
	
			return (T) iterationInstance;
		} else {
			iterationCursor.close();
			iterationCursor = null;
			return null;
		}
	}

	/**
	 * The limit is forced to 1 whatever was set; returns null when no row matches.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Storable> T getFirst() {
		T result = null;
		
		Cursor cursor = Silo.select(getTableName(), StorableInfo.getQueryFieldNamesForClass(klass), where, getWhereArgsArray(), groupBy, having, orderBy, "1");
		
		if (cursor.moveToNext()) {
			result = StorableFactory.createStorable(klass);
			
			result.setFieldsFromCursor(cursor);
			result.setIsInDatabase(true);
			result.setIsStub(false);
		}
		
		cursor.close();
		
		return result;
	}
	
	
	
	/**
	 * Renames id to _id, the name Android's CursorAdapter needs, e.g. {id, name} becomes {id as
	 * _id, name}.
	 */
	public Cursor getCursor() {
		// A copy: the cached array of the class must not change.
		String fields[] = getDbFieldNames().clone();
	
		for (int i = fields.length - 1; i>=0; i --) {
			if (fields[i].equals("id"))
				fields[i] = "id as _id";
		}

		return Silo.select(getTableName(), fields, where, getWhereArgsArray(), groupBy, having, orderBy, limit);
	}
	

	public String getTableName() {
		return StorableInfo.getTableNameForClass(klass);
	}

	private String[] getDbFieldNames() {
		return StorableInfo.getDbFieldNamesForClass(klass);
	}

	private String[] getWhereArgsArray() {
		return whereArgs.toArray(new String[whereArgs.size()]);
	}

	/**
	 * Selects one expression such as count(*) under all current clauses and returns the first
	 * column of the first row as a string, or null for SQL NULL.
	 */
	private String getFunction(String function, String args) {
		String query = SQLiteQueryBuilder.buildQueryString(	false, getTableName(),
															new String[] { function+"("+args+")" }, where,
															groupBy, having, orderBy, limit);
		
		return DatabaseUtils.stringForQuery(Silo.getDatabase(), query, getWhereArgsArray());
	}
	
	public Double getMax() { return getMax(null); }
	
	public Double getMax(String field) {
		// Without a field the aggregate is taken over id, the one column every table has.
		if (field == null)
			field = "id";
		
		String r = getFunction("max", field);
		// An aggregate over no rows is NULL, given as null.
		return r == null ? null : Double.valueOf(r);
	}
	
	public Double getMin() { return getMin(null); }
	
	public Double getMin(String field) {
		if (field == null)
			field = "id";
		
		String r = getFunction("min", field);
		return r == null ? null : Double.valueOf(r);
	}
	
	public Double getSum() { return getSum(null); }
	
	public Double getSum(String field) {
		if (field == null)
			field = "id";
		
		String r = getFunction("sum", field);
		return r == null ? null : Double.valueOf(r);
	}
	
	public Double getAverage() { return getAverage(null); }
	
	public Double getAverage(String field) {
		if (field == null)
			field = "id";

		String r = getFunction("avg", field);
		return r == null ? null : Double.valueOf(r);
	}
	
	public int getCount() { return getCount(null); }
	
	/**
	 * count(*) counts rows, count(field) skips NULL values; count is never NULL, so the parse gets
	 * a number.
	 */
	public int getCount(String field) {
		if (field == null)
			field = "*";
		
		return Integer.valueOf(getFunction("count", field));
	}
	
	
	
	/**
	 * Dependent children go first, through the same filter, while the matching rows still exist.
	 */
	public void delete() {
		if (StorableInfo.hasDependentsForClass(klass)) {
			Storable.destroyChildren(klass, where, getWhereArgsArray());
		}
		
		Silo.delete(getTableName(), where, getWhereArgsArray());
	}
	
	public StorableCollection whereInPlace(String where) { return whereInPlace(where, null); }
	public StorableCollection where(String where) { return where(where, null); }
	
	/**
	 * Appends to any existing filter: where (a=?) plus whereInPlace("b=?", {"2"}) gives (a=?) and
	 * (b=?), with "2" added after a's argument. Null args adds none.
	 */
	public StorableCollection whereInPlace(String where, String []whereArgs)  {
		if (this.where != null) {
			this.where += " and ("+where+")";
		} else {
			this.where = "("+where+")";
		}
		
		if (whereArgs != null) {
			for (int i = 0; i < whereArgs.length; i ++) {
				this.whereArgs.add(whereArgs[i]);
			}
			return this;
		} else {
			return this;
		}
	}
	
	/**
	 * Same as whereInPlace, but on a copy, so this collection keeps its filter.
	 */
	public StorableCollection where(String where, String []whereArgs) {
		StorableCollection result = cloneThis();
		
		return result.whereInPlace(where, whereArgs);
	}
	
	void clearWhere() {
		where = null;
	    whereArgs = new ArrayList<String>();
	}
	
	/**
	 * Replaces any earlier group by on a copy; having, orderBy and limit follow the same pattern.
	 */
	public StorableCollection groupBy(String groupBy) {
		StorableCollection result = cloneThis();
		result.groupBy = groupBy;
		
		return result;
	}
	
	public StorableCollection groupByInPlace(String groupBy) {
		this.groupBy = groupBy;

		return this;
	}
	
	public StorableCollection having(String having) {
		StorableCollection result = cloneThis();
		result.having = having;
		
		return result;
	}
	
	public StorableCollection havingInPlace(String having) {
		this.having = having;

		return this;
	}
	
	public StorableCollection orderBy(String orderBy) {
		StorableCollection result = cloneThis();
		result.orderBy = orderBy;
		
		return result;
	}
	
	public StorableCollection orderByInPlace(String orderBy) {
		this.orderBy = orderBy;

		return this;
	}
	
	public StorableCollection limit(String limit) {
		StorableCollection result = cloneThis();
		result.limit = limit;
		
		return result;
	}

	public StorableCollection limitInPlace(String limit) {
		this.limit = limit;
		
		return this;
	}

	
	/**
	 * Rows of klass whose foreignField_id points into this filtered set: foreignField post with
	 * where (a=?) gives post_id in (select id from T where (a=?)), T being this table. Arguments
	 * are copied so placeholders still bind; grouping, order and limit are not carried over.
	 */
	public StorableCollection children(Class <? extends Storable> klass, String foreignField) {
		StorableCollection result = new StorableCollection(klass);

		result.where = foreignField+"_id in (select id from "+getTableName();
		if (this.where != null)
			result.where += " where "+this.where;
		
		result.where += ")";
		
		result.whereArgs = new ArrayList<String>(this.whereArgs);
		
		return result;
	}
	
	/**
	 * Reverse of children: rows of klass whose id appears as field_id in this filtered set.
	 */
	public StorableCollection parents(Class <? extends Storable> klass, String field) {
		StorableCollection result = new StorableCollection(klass);

		result.where = "id in (select "+field+"_id from "+getTableName();
		if (this.where != null)
			result.where += " where "+this.where;
		
		result.where += ")";
		
		result.whereArgs = new ArrayList<String>(this.whereArgs);
		
		return result;
	}

	
	
	/**
	 * The copy gets its own argument list, so adding arguments to one never affects the other;
	 * iteration state is not copied.
	 */
	private StorableCollection cloneThis() {
		StorableCollection result = new StorableCollection(klass);
		result.groupBy = groupBy;
		result.having = having;

		result.where = where;
		result.whereArgs = new ArrayList<String>(whereArgs);
		result.orderBy = orderBy;
		result.limit = limit;
		
		return result;
	}
	
}
