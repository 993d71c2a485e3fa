/*
 * Tests opening, migrating and closing the database, checking model classes against their tables,
 * raw queries, and query tracing. The nested storables are each wrong in one way, so that
 * initializeClass can be shown to reject them; each test starts from the database opened by
 * Models.
 */
package com.melvatra.silo.app;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import com.melvatra.silo.Silo;
import com.melvatra.silo.SiloRuntimeException;
import com.melvatra.silo.Storable;
import com.melvatra.silo.StorableCollection;
import com.melvatra.silo.associations.BelongsTo;
import com.melvatra.silo.associations.DatabaseField;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

public class DatabaseTest extends Models {

	/**
	 * Its table is created in the test without an age column.
	 */
	public static class Missing extends Storable {
		@DatabaseField public String name;
		@DatabaseField public Integer age;
	}

	/**
	 * Its table declares age as text although the field is an Integer.
	 */
	public static class Mistyped extends Storable {
		@DatabaseField public Integer age;
	}

	public static class Primitive extends Storable {
		@DatabaseField public int count;
	}

	public static class Orphan extends Storable {
		@BelongsTo public String owner;
	}

	public abstract static class Vague extends Storable {
	}

	public static class Dangling extends Storable {
		@BelongsTo public Vague vague;
	}

	@Test
	public void openRunsMigrationsAndCloses() {
		assertTrue(Silo.isOpened());
		assertTrue(Silo.isWritable());
		assertEquals("test.db", Silo.getName());
		assertSame(MIGRATIONS, Silo.getMigrations());
		assertSame(RuntimeEnvironment.getApplication(), Silo.getContext());
		// The version equals the number of migrations, so each statement counts as one version
		// step.
		assertEquals(MIGRATIONS.length, Silo.getDatabase().getVersion());
		assertEquals(0, new Sample().getCount());

		Silo.close();
		assertFalse(Silo.isOpened());
		assertFalse(Silo.isWritable());
		// Reopening with null migrations in production mode is still expected to succeed.
		assertTrue(Silo.open(RuntimeEnvironment.getApplication(), "empty.db", null, Silo.RunningMode.PRODUCTION));
	}

	@Test
	public void longerMigrationsRunOnlyTheNewOnes() {
		Silo.close();
		String[] more = Arrays.copyOf(MIGRATIONS, MIGRATIONS.length + 1);
		more[MIGRATIONS.length] = "create table later (id integer primary key)";
		// the first migrations would fail if they ran again on their tables
		assertTrue(Silo.open(RuntimeEnvironment.getApplication(), "test.db", more, Silo.RunningMode.DEVELOPMENT));
		// The count query succeeds only if the added migration created the table.
		Cursor cursor = Silo.query("select count(*) from later", null);
		assertTrue(cursor.moveToFirst());
		cursor.close();
	}

	@Test
	public void rejectedMigrationFailsOpen() {
		Silo.close();
		// The misspelled statement makes open return false and leaves the database closed.
		assertFalse(Silo.open(RuntimeEnvironment.getApplication(), "bad.db", new String[]{"create tabel oops"}, Silo.RunningMode.PRODUCTION));
		assertFalse(Silo.isOpened());
	}

	@Test
	public void initializeClassPassesCorrectClassesAfterGetCursor() {
		// Running a query first must not keep the model classes from being initialized afterwards.
		new StorableCollection(Novel.class).getCursor().close();
		for (Class<? extends Storable> klass : Arrays.asList(Writer.class, Novel.class, Chapter.class, Poem.class, Desk.class, Pen.class, Sample.class))
			Silo.initializeClass(klass);
	}

	@Test
	public void initializeClassRejectsWrongClassOrTable() {
		// The tables are created directly so that only the class definitions differ from them.
		Silo.getDatabase().execSQL("create table missing (id integer primary key, name text)");
		Silo.getDatabase().execSQL("create table mistyped (id integer primary key, age text)");
		for (Class<? extends Storable> klass : Arrays.asList(Missing.class, Mistyped.class))
			try {
				Silo.initializeClass(klass);
				fail(klass.getSimpleName());
			} catch (SQLiteDatabaseCorruptException expected) {
			}
		// A primitive int field, a BelongsTo on a String and a BelongsTo on an abstract class are
		// expected to fail with SiloRuntimeException rather than with a database error.
		for (Class<? extends Storable> klass : Arrays.asList(Primitive.class, Orphan.class, Dangling.class))
			try {
				Silo.initializeClass(klass);
				fail(klass.getSimpleName());
			} catch (SiloRuntimeException expected) {
			}
	}

	@Test
	public void rawQuery() {
		new Writer("Ann").save();
		Cursor cursor = Silo.query("select name from writer where name = ?", new String[]{"Ann"});
		assertTrue(cursor.moveToFirst());
		assertEquals("Ann", cursor.getString(0));
		cursor.close();
	}

	@Test
	public void queryTracingCountsEachType() {
		assertFalse(Silo.isQueryTracing());
		Silo.setLogIdent("Shelf");
		Silo.startQueryTracing();
		assertTrue(Silo.isQueryTracing());
		// While tracing is on there is one insert, one update, one load, one raw select and one
		// delete, five in all; the writer saved after tracing stops is not counted.
		Sample sample = new Sample();
		sample.title = "new";
		sample.save();
		sample.title = "changed";
		sample.save();
		new Sample(sample.getId()).l();
		Silo.query("select 1", null).close();
		sample.delete();
		Silo.stopQueryTracing();
		new Writer("Ann").save();

		assertFalse(Silo.isQueryTracing());
		assertEquals(1, Silo.getQueryCount(Silo.QueryType.UPDATE));
		assertEquals(5, Silo.getQueryCount());
		assertTrue(Silo.checkQueryCount(1, 1, 1, 1, 1));
		// Every expected count must match, so a single wrong type fails the check.
		assertFalse(Silo.checkQueryCount(1, 1, 1, 2, 0));
		assertFalse(ShadowLog.getLogsForTag("Shelf").isEmpty());
		// The log ident is static state shared across tests, so it is set back here.
		Silo.setLogIdent("Silo");
	}
}
