/*
 * Works out, by reflection, and caches for each Storable subclass which fields are stored, what
 * their column and query names are, what HasOne/HasMany associations it declares, its table name
 * and whether any association is dependent. Two hierarchy walks, getDbFieldsForClass and
 * getSiloFieldsForClass, feed every other field list: BelongsTo fields are filtered from the
 * first, HasOne and HasMany fields from the second. Column names come from the db fields, and
 * query names add one sub-select per HasOne field to those columns. Every getter looks in its own
 * static map first and computes and stores on a miss, so later calls for the same class return the
 * same array.
 */
package com.melvatra.silo;

import android.util.Log;

import com.melvatra.silo.associations.BelongsTo;
import com.melvatra.silo.associations.DatabaseField;
import com.melvatra.silo.associations.HasMany;
import com.melvatra.silo.associations.HasOne;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

class StorableInfo {
	/**
	 * Each map holds one result per class. Entries are added on first request and never removed.
	 * The maps have no locking, so two threads asking at once may both compute and store a result.
	 */
	private static HashMap<Class<? extends Storable>, String> cachedTableNames = new HashMap<Class<? extends Storable>, String>();
	private static HashMap<Class<? extends Storable>, String[]> cachedDbFieldNames = new HashMap<Class<? extends Storable>, String[]>();
	private static HashMap<Class<? extends Storable>, Field[]> cachedDbFields = new HashMap<Class<? extends Storable>, Field[]>();
	private static HashMap<Class<? extends Storable>, String[]> cachedQueryFieldNames = new HashMap<Class<? extends Storable>, String[]>();
	private static HashMap<Class<? extends Storable>, Field[]> cachedSiloFields = new HashMap<Class<? extends Storable>, Field[]>();
	private static HashMap<Class<? extends Storable>, Field[]> cachedHasManyFields = new HashMap<Class<? extends Storable>, Field[]>();
	private static HashMap<Class<? extends Storable>, Field[]> cachedHasOneFields = new HashMap<Class<? extends Storable>, Field[]>();
	private static HashMap<Class<? extends Storable>, Field[]> cachedBelongsToFields = new HashMap<Class<? extends Storable>, Field[]>();
	
	private static HashMap<Class<? extends Storable>, Boolean> cachedHasDependents =
			new HashMap<Class<? extends Storable>, Boolean>();
	
	private static HashMap<Class<? extends Storable>, AnnotationData[]>
				cachedHasManyFieldAnnotations = new HashMap<Class<? extends Storable>, AnnotationData[]>();
	private static HashMap<Class<? extends Storable>, AnnotationData[]>
			cachedHasOneFieldAnnotations = new HashMap<Class<? extends Storable>, AnnotationData[]>();

	/**
	 * Walks hasOneFields backwards, so result[j] describes hasOneFields[length - 1 - j]. The
	 * target class is the field's own declared type, and foreignField and dependent are copied
	 * from the HasOne annotation.
	 */
	static AnnotationData[] getHasOneFieldAnnotationsForClass(Class<? extends Storable> klass) {
		AnnotationData[] result = cachedHasOneFieldAnnotations.get(klass);
		if (result != null) {
			return result;
		}
		
		Field[] hasOneFields = getHasOneFieldsForClass(klass);
		ArrayList<AnnotationData> hasOneAnnotations = new ArrayList<AnnotationData>();
		
		for (int i = hasOneFields.length - 1; i >= 0; i--) {
			AnnotationData data = new AnnotationData();
			HasOne hasOne = hasOneFields[i].getAnnotation(HasOne.class);
			data.foreignField = hasOne.foreignField();
			data.dependent = hasOne.dependent();
			data.klass = (Class<? extends Storable>) hasOneFields[i].getType(); 
			hasOneAnnotations.add(data);
		}
		
		result = hasOneAnnotations.toArray(new AnnotationData[hasOneAnnotations.size()]);
		cachedHasOneFieldAnnotations.put(klass, result);
		
		return result;
	}

	/**
	 * Keeps the silo fields that carry HasOne. The backward loop reverses their order relative to
	 * getSiloFieldsForClass.
	 */
	static Field[] getHasOneFieldsForClass(Class<? extends Storable> klass) {
		Field[] fieldsArray = cachedHasOneFields.get(klass);
		if (fieldsArray != null) {
			return fieldsArray;
		}
		
		ArrayList<Field> fields = new ArrayList<Field>();
		
		Field[] siloFields = getSiloFieldsForClass(klass);
		for (int i = siloFields.length - 1; i >= 0; i--) {
			if (siloFields[i].isAnnotationPresent(HasOne.class)) {
				fields.add(siloFields[i]);
			}
		}
		
		fieldsArray = fields.toArray(new Field[fields.size()]);
		cachedHasOneFields.put(klass, fieldsArray);
		
		return fieldsArray;
	}

	/**
	 * Unlike the HasOne case, the target class comes from the annotation's klass attribute rather
	 * than the field type. The backward loop again reverses the order relative to
	 * getHasManyFieldsForClass.
	 */
	static AnnotationData[] getHasManyFieldAnnotationsForClass(Class<? extends Storable> klass) {
		AnnotationData[] result = cachedHasManyFieldAnnotations.get(klass);
		if (result != null) {
			return result;
		}
		
		Field[] hasManyFields = getHasManyFieldsForClass(klass);
		ArrayList<AnnotationData> hasManyAnnotations = new ArrayList<AnnotationData>();
		
		for (int i = hasManyFields.length - 1; i >= 0; i--) {
			AnnotationData data = new AnnotationData();
			HasMany hasMany = hasManyFields[i].getAnnotation(HasMany.class);
			data.klass = hasMany.klass();
			data.foreignField = hasMany.foreignField();
			data.dependent = hasMany.dependent();
			hasManyAnnotations.add(data);
		}
		
		result = hasManyAnnotations.toArray(new AnnotationData[hasManyAnnotations.size()]);
		cachedHasManyFieldAnnotations.put(klass, result);
		
		return result;
	}

	/**
	 * Gives one column name per db field, at the same index as in getDbFieldsForClass, so names[i]
	 * is the column for fields[i]. Names are lowercased, and BelongsTo fields get "_id" appended:
	 * "firstName" becomes "firstname", and a BelongsTo field "Owner" becomes "owner_id".
	 */
	static String[] getDbFieldNamesForClass(Class<? extends Storable> klass) {
		String[] result = cachedDbFieldNames.get(klass);
		if (result != null) {
			return result;
		}
		
		ArrayList<String> names = new ArrayList<String>();
		
		Field[] fields = getDbFieldsForClass(klass);
		
		for (int i = 0; i < fields.length ; i++) {
			Field field = fields[i];
			if (StorableInfo.isBelongsToFieldInClass(klass, field)) {
				names.add(field.getName().toLowerCase() + "_id");
			}	else {
				names.add(field.getName().toLowerCase());
			}
		}
		
		result = names.toArray(new String[names.size()]);
		cachedDbFieldNames.put(klass, result);
		
		return result;
	}
	
	/**
	 * Lists the column names first, then one sub-select per HasOne field, so a class with two
	 * HasOne fields gets two entries beyond its columns. With no HasOne fields the result equals
	 * the column names.
	 */
	static String[] getQueryFieldNamesForClass(Class<? extends Storable> klass) {
		String[] result = cachedQueryFieldNames.get(klass);
		if (result != null) {
			return result;
		}
		
		ArrayList<String> names = new ArrayList<String>();
		
		String[] fieldNames = getDbFieldNamesForClass(klass);
		for (int i = 0; i < fieldNames.length ; i++) {
			names.add(fieldNames[i]);
		}
		
		Field[] hasOneFields = StorableInfo.getHasOneFieldsForClass(klass);
		AnnotationData[] annotations = StorableInfo.getHasOneFieldAnnotationsForClass(klass);
		String tableName = null;
		for (int i = 0; i < hasOneFields.length; i++) {
			Field field = hasOneFields[i];
			// With table "addresses", foreignField "person" and this table "people", this gives
			// "(select id from addresses where person_id=people.id)". The names are spliced into
			// SQL unquoted. The annotations are in reverse order of the fields.
			tableName = getTableNameForClass( (Class<? extends Storable>) field.getType());
			names.add("(select id from " + tableName + " where " +
							annotations[hasOneFields.length - 1 - i].foreignField + "_id=" +
							StorableInfo.getTableNameForClass(klass) + ".id)");
		}
		
		result = names.toArray(new String[names.size()]);
		cachedQueryFieldNames.put(klass, result);
		
		return result;
	}
	
	/**
	 * Climbs from klass up to, but not including, Object, reading each class's declared fields in
	 * reverse. Subclass fields therefore come before superclass fields. Only BelongsTo and
	 * DatabaseField fields are kept, and setAccessible lets private ones be read and written
	 * through reflection.
	 */
	static Field[] getDbFieldsForClass(Class<? extends Storable> klass) {
		Field[] fieldsArray = cachedDbFields.get(klass);
		if (fieldsArray != null) {
			return fieldsArray;
		}
		
		ArrayList<Field> fields = new ArrayList<Field>();
		Class<?> current = klass;
		while (!current.equals(Object.class)) {
			Field[] declaredFields = current.getDeclaredFields();
			for (int i = declaredFields.length - 1; i >= 0; i--) {
				Field field = declaredFields[i];
				if (isDbField(field)) {
					field.setAccessible(true);
					if ("id".equals(field.getName())) {
						// Inserting at index 0 puts the id column first. If several classes in the
						// hierarchy declare "id", the one nearest Object is reached last and ends
						// up in front.
						fields.add(0, field);
					} else {
						fields.add(field);
					}
				}
			}
			current = current.getSuperclass();
		}
		
		fieldsArray = fields.toArray(new Field[fields.size()]);
		cachedDbFields.put(klass, fieldsArray);
		
		return fieldsArray;
	}
	
	/**
	 * Filters the db fields, not the silo fields, and the backward loop reverses their order.
	 */
	static Field[] getBelongsToFieldsForClass(Class<? extends Storable> klass) {
		Field[] fieldsArray = cachedBelongsToFields.get(klass);
		if (fieldsArray != null) {
			return fieldsArray;
		}
		
		ArrayList<Field> fields = new ArrayList<Field>();
		
		Field[] dbFields = StorableInfo.getDbFieldsForClass(klass);
		for (int i = dbFields.length - 1; i >= 0; i--) {
			if (dbFields[i].isAnnotationPresent(BelongsTo.class)) {
				fields.add(dbFields[i]);
			}
		}
		
		fieldsArray = fields.toArray(new Field[fields.size()]);
		cachedBelongsToFields.put(klass, fieldsArray);
		
		return fieldsArray;
	}

	static Field[] getHasManyFieldsForClass(Class<? extends Storable> klass) {
		Field[] fieldsArray = cachedHasManyFields.get(klass);
		if (fieldsArray != null) {
			return fieldsArray;
		}
		
		ArrayList<Field> fields = new ArrayList<Field>();
		
		Field[] siloFields = getSiloFieldsForClass(klass);
		for (int i = siloFields.length - 1; i >= 0; i--) {
			if (siloFields[i].isAnnotationPresent(HasMany.class)) {
				fields.add(siloFields[i]);
			}
		}
		
		fieldsArray = fields.toArray(new Field[fields.size()]);
		cachedHasManyFields.put(klass, fieldsArray);
		
		return fieldsArray;
	}

	/**
	 * Walks the same hierarchy as getDbFieldsForClass but keeps fields with any of the four
	 * annotations, and does not move "id" to the front.
	 */
	static Field[] getSiloFieldsForClass(Class<? extends Storable> klass) {
		Field[] fieldsArray = cachedSiloFields.get(klass);
		if (fieldsArray != null) {
			return fieldsArray;
		}
		
		ArrayList<Field> fields = new ArrayList<Field>();
		Class<?> current = klass;
		
		while (!current.equals(Object.class)) {
			Field[] declaredFields = current.getDeclaredFields();
			for (int i = declaredFields.length - 1; i >= 0; i--) {
				Field field = declaredFields[i];
				if (isSiloField(field)) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
			
			current = current.getSuperclass();
		}
		
		fieldsArray = fields.toArray(new Field[fields.size()]);
		cachedSiloFields.put(klass, fieldsArray);
		
		return fieldsArray;
	}
	
	
	/**
	 * Gets the name by building a throwaway instance through the no-argument constructor and
	 * calling getTableName on it. Instantiation and access failures are logged and rethrown as
	 * SiloInternalException. A null name is not cached, so the class is constructed again on the
	 * next call.
	 */
	public static String getTableNameForClass(Class<? extends Storable> klass) {
		String tableName = cachedTableNames.get(klass);
		if (tableName != null) {
			return tableName;
		}
		else {
			try {
				tableName = klass.newInstance().getTableName();
				cachedTableNames.put(klass, tableName);
				return tableName;
			} catch (InstantiationException e) {
				Log.e(Silo.getLogIdent(), "Instantiation exception", e);
				throw new SiloInternalException("Instantiation exception");
			} catch (IllegalAccessException e) {
				Log.e(Silo.getLogIdent(), "Illegal access exception", e);
				throw new SiloInternalException("Illegal access");
			}
		}
	}
	
	/**
	 * Returns true as soon as any HasMany annotation, checked first, or any HasOne annotation has
	 * dependent set. The answer is cached as a Boolean, so the lookup for a class happens once.
	 */
	public static boolean hasDependentsForClass(Class<? extends Storable> klass) {
		Boolean result = cachedHasDependents.get(klass);
		if (result != null) {
			return result;
		}
		
		AnnotationData[] hasManyAnnotations = StorableInfo.getHasManyFieldAnnotationsForClass(klass);
		AnnotationData[] hasOneAnnotations = StorableInfo.getHasOneFieldAnnotationsForClass(klass);
		
		int len = hasManyAnnotations.length;
		for (int i = len - 1; i >= 0 ; i--) {
			if (hasManyAnnotations[i].dependent) {
				cachedHasDependents.put(klass, true);
				return true;
			}
		}
		
		len = hasOneAnnotations.length;
		for (int i = len - 1; i >= 0 ; i--) {
			if (hasOneAnnotations[i].dependent) {
				cachedHasDependents.put(klass, true);
				return true;
			}
		}
		
		cachedHasDependents.put(klass, false);
		return false;
	}

	private static boolean isSiloField(Field field) {
		return (field.isAnnotationPresent(DatabaseField.class) ||
				field.isAnnotationPresent(BelongsTo.class) ||
				field.isAnnotationPresent(HasMany.class) ||
				field.isAnnotationPresent(HasOne.class));
	}

	/**
	 * A subset of isSiloField: HasMany and HasOne fields get no column of their own.
	 */
	private static boolean isDbField(Field field) {
		return (field.isAnnotationPresent(BelongsTo.class) ||
				field.isAnnotationPresent(DatabaseField.class));
	}

	static boolean isBelongsToFieldInClass(Class<? extends Storable> klass, Field field) {
		Field[] belongsToFields = getBelongsToFieldsForClass(klass);
		return isTypeOfField(belongsToFields, field);
	}
	
	static boolean isHasManyFieldInClass(Class<? extends Storable> klass, Field field) {
		Field[] hasManyFields = getHasManyFieldsForClass(klass);
		return isTypeOfField(hasManyFields, field);
	}
	
	static boolean isHasOneFieldInClass(Class<? extends Storable> klass, Field field) {
		Field[] hasOneFields = getHasOneFieldsForClass(klass);
		return isTypeOfField(hasOneFields, field);
	}
	
	/**
	 * Matches on field name only, not on declaring class or type, so a same-named field from
	 * another class also counts as a match.
	 */
	private static boolean isTypeOfField(Field[] fields, Field field) {
		for (int i = fields.length - 1; i >= 0; i--) {
			if (field.getName().equals(fields[i].getName())) {
				return true;
			}
		}
		return false;
	}

}
