package com.melvatra.silo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.os.Bundle;
import android.util.Log;

import com.melvatra.silo.associations.DatabaseField;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;

/**
 * Represents a record in a database table.
 */
public class Storable {
	@DatabaseField
	protected Integer id = -1;
	
	protected boolean isStub = true;
	protected boolean isDirty = false;
	protected boolean isInDatabase = false;

	protected String tableName = null;

	/**
	 * The map is filled only when dirty detection is on. It holds the values as of the last
	 * construction, load or save.
	 */
	private HashMap<Field, Object> originalValues = new HashMap<Field, Object>();
	
	/**
	 * Constructs a new empty storable.
	 * The storable hasn't been stored yet to the database (needs to be saved before being able to perform particular operations).
	 */
	public Storable() {
		// A new object is not a stub but has no row yet. id stays -1 until insert.
		isStub = false;
		// This runs before any subclass field initializers, so subclass fields are recorded with
		// their default null values.
		if(Silo.getDetectDirty())
			storeOriginalValues();
	}

	/**
	 * Constructs a new stub storable with given id.
	 * The storable hasn't been loaded yet from the database (needs to be loaded with reload() or l() methods).
	 * 
	 * @param id id of the loaded storable
	 */
	public Storable(int id) {
		this.id = id;
		// The row is assumed to exist. isStub stays true until l(), load() or reload() runs.
		isInDatabase = true;
		if(Silo.getDetectDirty())
			storeOriginalValues();
		// This builds has-many collections filtered by the given id before any load.
		idHasChanged();
	}

	void setIsInDatabase(boolean isInDatabase) {
		this.isInDatabase = isInDatabase;
	}

	void setIsStub(boolean isStub) {
		this.isStub = isStub;
	}
	
	/**
	 * @return the id of the record in the database
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets id of the record in the database. Sets isStub as true, which means the object wasn't loaded from the database.
	 * Use l() or reload() to load other fields.
	 * 
	 * @param id the id of a record in the database
	 */
	public void setId(int id) {
		this.id = id;
		// Other fields keep their values until a reload replaces them.
		isStub = true;
		idHasChanged();
	}

	/**
	 * Marks this object as dirty.
	 * A dirty object will always be saved to the database.
	 */
	protected void setDirty() {
		isDirty = true;
	}
	
	/**
	 * Verifies a storable class.
	 * Checks if all fields have supported types and all associations point to valid storables.
	 */
	void verifyClass() {
		Field[] fields = getSiloFields();
		AnnotationData[] hasManyAnnotations = getHasManyFieldAnnotations();
		AnnotationData[] hasOneAnnotations = getHasOneFieldAnnotations();
		int hasManyFieldNumber = 0;
		int hasOneFieldNumber = 0;

		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];

			if (isBelongsToField(field))
				checkStorableClass(field.getType());
			else
				if (isHasManyField(field)) {
					// The annotation arrays are indexed by a separate counter. This assumes their
					// order matches the order of has-many and has-one fields in getSiloFields().
					checkStorableClass(hasManyAnnotations[hasManyFieldNumber].klass);
					checkForeignField(hasManyAnnotations[hasManyFieldNumber].klass, hasManyAnnotations[hasManyFieldNumber].foreignField);
					hasManyFieldNumber++;
				}
				else
					if (isHasOneField(field)) {
						checkStorableClass(field.getType());
						checkForeignField((Class<Storable>) field.getType(), hasOneAnnotations[hasOneFieldNumber].foreignField);
						hasOneFieldNumber++;
					}
					else {
						// check here if all DatabaseField are convertible to a Java SQL equivalents
						Class<?> t = field.getType();
						// Only these boxed types pass. Primitive fields such as int.class are
						// rejected.
						if (!(t == Integer.class || t == String.class || t == Float.class || t == Double.class || t == Boolean.class
								|| t == java.util.Date.class || t == Byte.class || t == Long.class || t == Short.class || 
								t == Character.class))
							throw new SiloRuntimeException("Field '" + field.getName() + "' in class '" + getClass().getSimpleName() + "'"
									+ "has unsupported type '" + t.getSimpleName() + "'");
					}

		}
	}

	private void checkStorableClass(Class<?> klass) {
		if (!checkStorableInheritance(klass))
			throw new SiloRuntimeException("Class '" + klass.getSimpleName() + "' isn't a subclass of Storable");

		// create object to check other errors than lack of being a child of storable
		StorableFactory.createStorable(klass);
	}

	private void checkForeignField(Class<? extends Storable> klass, String field) {
		// A foreign key column is the field name plus "_id". For example, "author" becomes
		// "author_id", and it must be declared "integer", in any case.
		String dbfield = field + "_id";
		String table = StorableFactory.createStorable(klass).getTableName();

		Cursor cur = Silo.query("PRAGMA table_info(" + table + ")", null);

		String column_name;
		String column_type;
		while (cur.moveToNext()) {
			column_name = cur.getString(1).toLowerCase();
			column_type = cur.getString(2);

			if (column_name.equals(dbfield)) {
				if (column_type.equalsIgnoreCase("integer")) {
					cur.close();
					return;
				}
			}
		}
		cur.close();
		// This throws when the column is missing or not declared "integer".
		throw new SQLiteDatabaseCorruptException("Column '" + dbfield + "' " + "in table '" + table + "' which is required by '" + getClass().getSimpleName() +
				"' class doesn't exist or has wrong type");
	}

	private boolean checkStorableInheritance(Class<?> klass) {
		// This walks the superclass chain until Object.
		while (!klass.equals(Object.class)) {
			if (klass.equals(Storable.class))
				return true;

			klass = klass.getSuperclass();
		}			
		return false;
	}

	/**
	 * Verifies the table in the database against a storable class.
	 */
	void verifyDatabase() {
		String tableName = getTableName();
		Cursor cur = Silo.query("PRAGMA table_info(" + tableName + ")", null);

		String column_name;
		String column_type;

		// The array is cloned because matched entries are blanked below. Blanking the shared array
		// would corrupt later lookups.
		String[] fieldNames = getDbFieldNames().clone();
		Field[] fields = getDbFields();

		while (cur.moveToNext()) {
			column_name = cur.getString(1).toLowerCase();
			column_type = cur.getString(2);

			boolean found = false;

			for (int i = 0; i < fieldNames.length; ++i) {
				if (column_name.equals(fieldNames[i])) {
					found = true;
				} else {
					continue;
				}

				// A blank entry marks the column as found. Any name still non-blank after the loop
				// is a missing column.
				fieldNames[i] = "";

				String expect = "unknown field type";

				Class<?> t = fields[i].getType();

				if (t == Integer.class || t == java.util.Date.class || isBelongsToField(fields[i]) ||
						t == Boolean.class  || t == Long.class || t == Short.class || t == Byte.class) {
					expect = "integer";
				}

				if (t == Float.class || t == Double.class)
					expect = "real";

				if (t == String.class || t == Character.class)
					expect = "text";

				// The declared column type must match the expected type, ignoring case. For example,
				// "INTEGER" passes against "integer".
				if (!column_type.equalsIgnoreCase(expect)) {
					cur.close();
					throw new SQLiteDatabaseCorruptException("Column '" + column_name +
							"' is of type '" + column_type + "', but should be '" + expect + "'");
				}
			}
			// Extra table columns only log a warning. Missing or mistyped columns throw.
			if (!found)
				Log.w(Silo.getLogIdent(), "Column '" + column_name + "' in table '" + tableName + "' doesn't match any field in class '" + getClass().getSimpleName() + "'");
		}

		cur.close();

		for (int i = 0; i < fieldNames.length; ++i)
			if (!fieldNames[i].equals(""))
				throw new SQLiteDatabaseCorruptException("Column '" + fieldNames[i] + "' not found");
	}

	boolean hasDependents() {
		return StorableInfo.hasDependentsForClass(getClass());
	}

	/**
	 * @return name of the table for a storable
	 */
	public String getTableName() {
		// The table name is the lowercased simple class name. For example, "UserNote" becomes
		// "usernote".
		return getClass().getSimpleName().toLowerCase();
	}

	Field[] getSiloFields() {
		return StorableInfo.getSiloFieldsForClass(getClass());
	}

	Field[] getDbFields() {
		return StorableInfo.getDbFieldsForClass(getClass());
	}

	String[] getQueryFieldNames() {
		return StorableInfo.getQueryFieldNamesForClass(getClass());
	}

	Field[] getBelongsToFields() {
		return StorableInfo.getBelongsToFieldsForClass(getClass());
	}

	Field[] getHasManyFields() {
		return StorableInfo.getHasManyFieldsForClass(getClass());
	}

	Field[] getHasOneFields() {
		return StorableInfo.getHasOneFieldsForClass(getClass());
	}

	AnnotationData[] getHasManyFieldAnnotations() {
		return StorableInfo.getHasManyFieldAnnotationsForClass(getClass());
	}

	AnnotationData[] getHasOneFieldAnnotations() {
		return StorableInfo.getHasOneFieldAnnotationsForClass(getClass());
	}

	String[] getDbFieldNames() {
		return StorableInfo.getDbFieldNamesForClass(getClass());
	}

	void setFieldsFromCursor(Cursor cursor) {
		int count = cursor.getColumnCount();
		// The old id is kept so has-many collections are re-pointed only when the loaded id
		// differs.
		int old_id = id;

		Field[] dbFields = getDbFields();
		Field[] hasOneFields = getHasOneFields();
		try {
			for (int i = 0; i < count; ++i) {
				// Cursor columns past the plain db fields are read as has-one ids, in the same
				// order as getHasOneFields().
				if (i >= dbFields.length) {
					// has_one
					Field field = hasOneFields[i - dbFields.length];
					Storable s = StorableFactory.createStorable(field.getType());
					s.setId(cursor.getInt(i));
					field.set(this, s);
				} else {
					Field field = dbFields[i];
					Class<?> t = field.getType();

					// A NULL column gives a null field whatever the field type.
					if (cursor.isNull(i))
						field.set(this, null);
					else if (t == String.class)
						field.set(this, cursor.getString(i));
					else if (t == Character.class) {
						String string = cursor.getString(i);
						if (string != null)
							field.set(this, string.toCharArray()[0]);
					}
					else if (t == Float.class)
						field.set(this, cursor.getFloat(i));
					else if (t == Double.class)
						field.set(this, cursor.getDouble(i));
					else if (t == Boolean.class)
						field.set(this, cursor.getInt(i) == 1);
					else if (t == Integer.class) {
						field.set(this, cursor.getInt(i));
					} else if (t == Long.class) {
						field.set(this, cursor.getLong(i));
					} else if  (t == Short.class) {
						field.set(this, cursor.getShort(i));
					} else if (t == Byte.class) {
						// The cast keeps the low 8 bits. For example, a stored 300 becomes 44.
						field.set(this, (byte)cursor.getInt(i));
					} else if (t == Date.class) {
						long milis = cursor.getLong(i);
						field.set(this, new Date(milis));
					} else if (isBelongsToField(field)){
						// belongs to
						Storable s = StorableFactory.createStorable(field.getType());
						// The associated object is a stub holding only its id. Call l() or
						// reload() to fill it.
						s.setId(cursor.getInt(i));
						field.set(this, s);
					} else {
						throw new SiloInternalException("Field type " + t.getSimpleName() + " unsupported, but passed verification");
					}
				}
			}
		} catch (IllegalAccessException e) {
			Log.e(Silo.getLogIdent(), "Field access exception", e);
			throw new SiloInternalException("Illegal access");
		}
		if (this.id != old_id)
			idHasChanged();
		// The loaded values become the baseline, so they do not count as changes, and a field
		// later set to null does.
		if(Silo.getDetectDirty())
			storeOriginalValues();
	}

	private ContentValues getContentValues(boolean update) {
		ContentValues result = new ContentValues();

		Field[] fields = getDbFields();

		for (int i = 0; i < fields.length; ++i) {
			Field field = fields[i];

			// id is never written as a value. insert assigns it and update uses it in the WHERE
			// clause.
			if (field.getName().equals("id"))
				continue;

			// skip values that haven't changed since they were stored, unless the record is dirty;
			// a new row has nothing stored, so an insert skips only null values
			try {
				// This compares references, not equals(). A field reassigned to an equal but
				// distinct boxed object still counts as changed and is written. An unchanged
				// reference is left out of the update of a record that is not dirty.
				if (!isDirty && field.get(this) == (update ? originalValues.get(field) : null))
					continue;
			} catch (IllegalArgumentException e) {
				Log.e(Silo.getLogIdent(), "Illegal argument exception", e);
				throw new SiloInternalException("Illegal argument");
			} catch (IllegalAccessException e) {
				Log.e(Silo.getLogIdent(), "Illegal access exception", e);
				throw new SiloInternalException("Illegal access");
			}

			Class<?> t = field.getType();
			try {
				Object o = field.get(this);

				if (o == null)
					result.put(field.getName(), (String) null);
				else if (t == Integer.class)
					result.put(field.getName(), (Integer) o);
				else if (t == Long.class)
					result.put(field.getName(), (Long) o);
				else if (t == Short.class)
					result.put(field.getName(), (Short) o);
				else if  (t == Byte.class)
					result.put(field.getName(), (Byte) o);
				else if (t == String.class) {
					result.put(field.getName(), (String) o);
				} else if (t == Character.class) {
					result.put(field.getName(), ((Character) o).toString()); 
				} else if (t == Float.class) {
					result.put(field.getName(), (Float) o);
				} else if (t == Double.class) {						
					result.put(field.getName(), (Double) o);
				} else if (t == Boolean.class) {
					result.put(field.getName(), (Boolean) o ? 1 : 0);							
				} else if (t == Date.class) {
					Date d = (Date) o;
					// Dates are stored as milliseconds since the epoch.
					result.put(field.getName(), dateToMilis(d));							
				} else if (isBelongsToField(field)) {

					// belongs to
					Storable s = (Storable) o;
					if (s == null)
						throw new SiloInternalException("Couldn't cast to Storable, but passed verification");
					// The column name is the lowercased field name plus "_id". For example, field
					// "Owner" becomes "owner_id".
					result.put(field.getName().toLowerCase() + "_id", s.getId());						
				} else {
					throw new SiloInternalException("Field type " + t.getSimpleName() + " unsupported, but passed verification");
				}

			} catch (IllegalAccessException e) {
				Log.e(Silo.getLogIdent(), "Illegal access exception", e);
				throw new SiloInternalException("Illegal access");
			}			
		}

		return result;
	}

	private void storeOriginalValues() {
		Field[] fields = getDbFields();
		for (int i = fields.length - 1; i >= 0; --i) {
			try {
				originalValues.put(fields[i], fields[i].get(this));
			} catch (IllegalArgumentException e) {
				Log.e(Silo.getLogIdent(), "Illegal argument exception", e);
				throw new SiloInternalException("Illegal argument");
			} catch (IllegalAccessException e) {
				Log.e(Silo.getLogIdent(), "Illegal access exception", e);
				throw new SiloInternalException("Illegal access");
			}
		}
	}

	private boolean checkDirty() {
		// An explicit setDirty() forces saving, whatever the stored originals show.
		if(isDirty)
			return true;
		
		Field[] fields = getDbFields();
		for (int i = fields.length - 1; i >= 0; --i) {
			Field field = fields[i];
			try {
				// This is also a reference comparison. A changed id alone never marks the object
				// dirty.
				if (originalValues.get(field) != field.get(this)) {
					if(field.getName().equals("id"))
						continue;
					
					return true;
				}
			} catch (IllegalArgumentException e) {
				Log.e(Silo.getLogIdent(), "Illegal argument exception", e);
				throw new SiloInternalException("Illegal argument");
			} catch (IllegalAccessException e) {
				Log.e(Silo.getLogIdent(), "Illegal access exception", e);
				throw new SiloInternalException("Illegal access");
			}
		}
		
		return false;
	}
	
	private boolean needsSaving() {
		// A record not yet in the database always needs an insert.
		if(isDirty || !isInDatabase) // Object is dirty or hasn't been saved yet
			return true;
		
		// Without dirty detection, only setDirty() causes an update of an existing record.
		if(Silo.getDetectDirty() == false)
			return false;

		return checkDirty();
	}

	private void idHasChanged() {
		updateHasFields();
	}

	/**
	 * @return count of all records in a database table represented by the storable
	 */
	public int getCount() {
		// count(*) always yields one row, so moveToFirst is expected to succeed.
		Cursor c = Silo.select(getTableName(), new String[]{"count(*)"}, null, null, null, null, null, null);
		c.moveToFirst();
		int result = c.getInt(0);
		c.close();
		return result;
	}

	/**
	 * Loads only if the storable is a stub.
	 * If loading failed storable is still a stub.
	 * 
	 * @return this object
	 * @see reload()
	 */
	public <T extends Storable> T l() {
		if (isStub)
			reload();
		
		return (T) this;
	}

	/**
	 * Loads only if the storable is a stub.
	 * 
	 * @return true if already loaded or succesful loading, false if failed to load
	 * @see reload()
	 */
	public boolean load() {
		if (!isStub)
			return true;
		else
			return reload();
	}

	/**
	 * Loads itself from database (erasing possible unsaved changes).
	 * 
	 * @return true if succesfully loaded itself from database, false if no record found in the database with specified id
	 */
	public boolean reload() {

		// When the hook refuses, the object is left untouched and afterLoad is not called.
		if (!beforeLoad())
			return false;		

		String selectionArgs[] = { String.valueOf(getId()) };
		// The query is limited to one row by id.
		Cursor cursor = Silo.select(getTableName(), getQueryFieldNames(), "id = ?", selectionArgs, null, null, null, "1");

		if (cursor.moveToFirst()) {
			setFieldsFromCursor(cursor);
			isInDatabase = true;
			isStub = false;
			cursor.close();

			afterLoad(true);
			return true;
		} else {
			cursor.close();

			// With no matching row, isStub stays as it was and the record is treated as unsaved.
			isInDatabase = false;
			afterLoad(false);
			return false;
		}
	}

	/**
	 * A quick insert ignoring any callbacks (before, after) and configuration options (setDetectDirty)
	 */
	public boolean quickInsert() {
		// The id, isInDatabase and the dirty baseline are not updated here, so a later save()
		// inserts again.
		int id = Silo.insert(getTableName(), getContentValues(false));
		if(id != -1)
			return true;
		return false;
	}
	
	/**
	 * Saves the record to the database if it needs saving.
	 * 
	 * @return true if saved or no saving was needed, false if failed to save
	 */
	public boolean save() {
		// When nothing needs saving, no hooks run and true is returned.
		if(!needsSaving())
			return true;
		
		if (!beforeSave())
			return false;

		if (isInDatabase) {
			if (!update()) {
				afterSave(false);
				return false;
			}
		} else {
			if (!insert()) {
				afterSave(false);
				return false;
			} else {
				isInDatabase = true;
			}
		}

		// After a successful write, the dirty flag is cleared and the current values become the
		// new baseline.
		isDirty = false;
		if(Silo.getDetectDirty())
			storeOriginalValues();

		afterSave(true);
		return true;
	}

	/**
	 * Deletes a record from the database and all dependent records.
	 * 
	 * @return true if the record was deleted, false otherwise
	 */
	public boolean delete() {
		// A record that was never saved or already deleted cannot be deleted.
		if (!isInDatabase)
			return false;

		if (!beforeDelete())
			return false;

		// Dependent rows must be removed before this row, because the child conditions select
		// parent ids with a subquery on this table. Deleting the parent first would leave that
		// subquery empty, so no children would match.
		if (hasDependents())
			destroyChildren(getClass(), "id = " + id, null);

		// result is false when the row was already gone.
		boolean result = Silo.delete(getTableName(), "id = " + id, null) == 1;
		isInDatabase = false;

		afterDelete(result);
		return result;
	}

	static void destroyChildren(Class<? extends Storable> klass, String where, String[] whereArgs) {
		Field[] fields = StorableInfo.getHasManyFieldsForClass(klass);
		AnnotationData[] annotations = StorableInfo.getHasManyFieldAnnotationsForClass(klass);
		for (int i = fields.length - 1; i >= 0;  --i) {
			AnnotationData annotation = annotations[i];
			
			if (annotation.dependent) {
				// Children are matched through a subquery on the parent table. For example, with
				// where "id = 5" on class Author and a has-many foreign field "author", this gives
				// "author_id in (select id from author where id = 5)".
				String new_where = annotation.foreignField + "_id in (select id from " + StorableInfo.getTableNameForClass(klass) + 
									(where != null ? " where " + where : "") + ")";
				// Grandchildren go first for the same reason: their condition selects from this
				// child table, which must still hold its rows.
				if (StorableInfo.hasDependentsForClass(annotation.klass))
					destroyChildren(annotation.klass, new_where, whereArgs);
							   
				Silo.delete(StorableInfo.getTableNameForClass(annotation.klass), new_where, whereArgs);
			}

		}

		fields = StorableInfo.getHasOneFieldsForClass(klass);
		annotations = StorableInfo.getHasOneFieldAnnotationsForClass(klass);
		for (int i = fields.length - 1; i >= 0;  --i) {
			AnnotationData annotation = annotations[i];
			
			if (annotation.dependent) {
				String new_where = annotation.foreignField + "_id in (select id from " + StorableInfo.getTableNameForClass(klass) + 
									(where != null ? " where " + where : "") + ")";
				if (StorableInfo.hasDependentsForClass(annotation.klass))
					destroyChildren(annotation.klass, new_where, whereArgs);
							   
				Silo.delete(StorableInfo.getTableNameForClass(annotation.klass), new_where, whereArgs);
			}
		}
	}

	/**
	 * Loads itself from bundle.
	 * 
	 * @param bundle Bundle to load from
	 * @return true if succesfully loaded itself from bundle
	 */
	public boolean loadBundle(Bundle bundle) {
		if (!beforeLoadBundle())
			return false;
		// beforeLoadBundle runs before the null check, so the hook sees a possibly null bundle.
		if (bundle == null)
			throw new SiloRuntimeException( "Provided bundle in null" );

		isStub = bundle.getBoolean("isStub");
		isDirty = bundle.getBoolean("isDirty");
		isInDatabase = bundle.getBoolean("isInDatabase");

		Field[] fields = getDbFields();

		for (int i = fields.length - 1; i >= 0; --i) {
			Field field = fields[i];

			try {
				// A missing key or null value leaves the field unchanged. A field saved as null
				// therefore keeps its current value on load.
				if (bundle.get(field.getName()) != null) {
					Class<?> t = field.getType();
					if (t == String.class)
						field.set(this, bundle.getString(field.getName()));
					else if (t == Character.class)
						field.set(this, bundle.getChar(field.getName()));
					else if (t == Integer.class) {
						field.set(this, bundle.getInt(field.getName()));
						// Has-many collections are re-filtered after the id is restored.
						if (field.getName().equals("id"))
							idHasChanged();
					} else if (t == Long.class) {
						field.set(this, bundle.getLong(field.getName()));
					} else if (t == Short.class) {
						field.set(this, bundle.getShort(field.getName()));
					} else if (t == Byte.class) {
						field.set(this, bundle.getByte(field.getName()));
					} else if (t == Float.class) {
						field.set(this, bundle.getFloat(field.getName()));
					} else if (t == Double.class) {
						field.set(this, bundle.getDouble(field.getName()));
					} else if (t == Boolean.class) {
						field.set(this, bundle.getBoolean(field.getName()));
					} else if (t == Date.class) {
						long milis = bundle.getLong(field.getName());
						field.set(this, milisToDate(milis));
					} else if (isBelongsToField(field)) {
						// A belongs-to is restored as a stub holding only its id.
						Storable value = StorableFactory.createStorable(t);
						value.setId(bundle.getInt(field.getName()));
						field.set(this, value);
					} else {
						throw new SiloInternalException("Field type " + t.getSimpleName() + " unsupported, but passed verification");
					}
				}
			} catch (IllegalAccessException e) {
				Log.e(Silo.getLogIdent(), "Illegal access exception", e);
				throw new SiloInternalException("Illegal access");
			}
		}
		afterLoadBundle(true);
		return true;
	}

	/**
	 * Saves elements (i.e. fields, ids) to the Bundle.
	 * 
	 * @return the bundle or null if it failed at saving
	 */
	public Bundle toBundle() {
		if (!beforeSaveToBundle())
			return null;

		Bundle result = new Bundle();

		result.putBoolean("isStub", isStub);
		result.putBoolean("isDirty", isDirty);
		result.putBoolean("isInDatabase", isInDatabase);

		Field[] fields = getDbFields();

		for (int i = fields.length - 1; i >= 0; --i) {
			Field field = fields[i];
			try {
				Class<?> t = field.getType();

				Object o = field.get(this);

				// Null is stored as a null string for every type, so loadBundle skips it.
				if (o == null)
					result.putString(field.getName(), null);
				else if (t == String.class)
					result.putString(field.getName(), (String) o);
				else if (t == Character.class)
					result.putChar(field.getName(), (Character) o);
				else if (t == Integer.class) {
					result.putInt(field.getName(), (Integer) o);
				} else if (t == Long.class) {
					result.putLong(field.getName(), (Long)o);
				} else if (t == Short.class) {
					result.putShort(field.getName(), (Short)o);
				} else if (t == Byte.class) {
					result.putByte(field.getName(), (Byte)o);
				} else if (t == Float.class) {
					result.putFloat(field.getName(), (Float)o);
				} else if (t == Double.class) {
					result.putDouble(field.getName(), (Double)o);
				} else if (t == Boolean.class) {
					result.putBoolean(field.getName(), (Boolean)o);
				} else if (t == Date.class) {
					Date d = (Date) o;
					result.putLong(field.getName(), dateToMilis(d));							
				} else if (isBelongsToField(field)) {
					// Only the id of the associated object is saved. loadBundle restores it as a
					// stub.
					result.putInt(field.getName(), ((Storable) o).getId());
				} else {
					throw new SiloInternalException("Field type " + t.getSimpleName() + " unsupported, but passed verification");
				}
			} catch (IllegalAccessException e) {
				Log.e(Silo.getLogIdent(), "Illegal access exception", e);
				throw new SiloInternalException("Illegal access");
			}
		}

		afterSaveToBundle(true);

		return result;
	}

	protected boolean beforeSave() { return true; }
	protected void afterSave(boolean result) {}

	protected boolean beforeDelete() { return true; }
	protected void afterDelete(boolean result) {}

	protected boolean beforeLoad() { return true; }
	protected void afterLoad(boolean result) {}

	protected boolean beforeSaveToBundle() { return true; }
	protected void afterSaveToBundle(boolean result) {}

	protected boolean beforeLoadBundle() { return true; }
	protected void afterLoadBundle(boolean result) {}

	/**
	 * Inserts the record to the database.
	 * Fills the id field of the object.
	 * 
	 * @return true if the insert has succeded, false otherwise
	 */
	private boolean insert() {
		// On failure, id becomes -1 and collections keep their previous filter.
		id = Silo.insert(getTableName(), getContentValues(false));
		if (id != -1) {
			idHasChanged();
		}
		if (id != -1)
			return true;
		else
			return false;
	}

	/**
	 * Updates the record in the database.
	 * 
	 * @return true if updated, false on error
	 */
	private boolean update() {  
		// Success requires exactly one changed row. Zero rows means the record no longer exists.
		int r = Silo.update(getTableName(), getContentValues(true), " id = " + String.valueOf(getId()), null);
		// assuming 1 updated record
		if (r == 1)
			return true;
		else
			return false;
	}


	@SuppressWarnings("unchecked")
	private void updateHasFields() {
		Field[] hasManyFields = getHasManyFields();
		AnnotationData[] annotations = getHasManyFieldAnnotations();

		for (int i = hasManyFields.length - 1; i >= 0; --i) {
			StorableCollection result = null;
			Field field = hasManyFields[i];
			// The annotations are in reverse order of the fields.
			AnnotationData annotation = annotations[hasManyFields.length - 1 - i];

			try {
				result = (StorableCollection) field.get(this);
			} catch (IllegalArgumentException e) {
				Log.e(Silo.getLogIdent(), "Illegal argument exception", e);
				throw new SiloInternalException("Illegal argument");
			} catch (IllegalAccessException e) {
				Log.e(Silo.getLogIdent(), "Illegal access exception", e);
				throw new SiloInternalException("Illegal access");
			}

			// An existing collection is reused, but its old condition is cleared so it matches
			// only the new id.
			if (result == null)
				result = new StorableCollection(annotation.klass);
			else
				result.clearWhere();

			// Child rows are selected by foreign field plus "_id" equal to this id.
			result.whereInPlace(annotation.foreignField + "_id = ?", new String[]{String.valueOf(getId())});

			try {
				field.set(this, result);
			} catch (IllegalArgumentException e) {
				Log.e(Silo.getLogIdent(), "Illegal argument exception", e);
				throw new SiloInternalException("Illegal argument");
			} catch (IllegalAccessException e) {
				Log.e(Silo.getLogIdent(), "Illegal access exception", e);
				throw new SiloInternalException("Illegal access");
			}
		}
	}

	private boolean isBelongsToField(Field field) {
		return StorableInfo.isBelongsToFieldInClass(getClass(), field);
	} 

	private boolean isHasManyField(Field field) {
		return StorableInfo.isHasManyFieldInClass(getClass(), field);
	}

	private boolean isHasOneField(Field field) {
		return StorableInfo.isHasOneFieldInClass(getClass(), field);
	}

	private long dateToMilis(Date date) {
		return date.getTime();
	}
	
	private Date milisToDate(long millis) {
		return new Date(millis);
	}
}
