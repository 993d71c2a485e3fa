/*
 * Declares the storable models and the schema that the tests share, and opens the database before
 * each test and closes it after. Tables are named after the classes, and each BelongsTo field is
 * stored in a column of its name plus _id, which the HasMany and HasOne foreignField values name.
 * Sample covers every supported field type and records its hook calls.
 */
package com.melvatra.silo.app;

import com.melvatra.silo.Silo;
import com.melvatra.silo.Storable;
import com.melvatra.silo.StorableCollection;
import com.melvatra.silo.associations.BelongsTo;
import com.melvatra.silo.associations.DatabaseField;
import com.melvatra.silo.associations.HasMany;
import com.melvatra.silo.associations.HasOne;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

/**
 * Storable classes and their tables, declared as an app does; each test opens its own database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Models {
	/**
	 * Each statement is one version step, applied in order when the database opens.
	 */
	static final String[] MIGRATIONS = {
		"create table writer (id integer primary key autoincrement, name text)",
		"create table novel (id integer primary key autoincrement, title text, price real, writer_id integer)",
		"create table chapter (id integer primary key autoincrement, title text, novel_id integer)",
		"create table poem (id integer primary key autoincrement, title text, poet_id integer)",
		"create table desk (id integer primary key autoincrement, owner_id integer)",
		"create table pen (id integer primary key autoincrement, holder_id integer)",
		"create table sample (id integer primary key autoincrement, title text, whole integer, big integer, small integer,"
			+ " tiny integer, single real, number real, flag integer, letter text, moment integer, extra text)",
	};

	@Before
	public void openDatabase() {
		// The boolean result is ignored here; a failed open shows up as failures in the tests.
		Silo.open(RuntimeEnvironment.getApplication(), "test.db", MIGRATIONS, Silo.RunningMode.DEVELOPMENT);
	}

	@After
	public void closeDatabase() {
		Silo.close();
	}

	public static class Writer extends Storable {
		@DatabaseField public String name;
		/**
		 * dependent = true makes deleting a writer also delete its novels and poems.
		 */
		@HasMany(klass = Novel.class, foreignField = "writer", dependent = true) public StorableCollection novels;
		@HasMany(klass = Poem.class, foreignField = "poet", dependent = true) public StorableCollection poems;
		@HasOne(foreignField = "owner", dependent = true) public Desk desk;
		/**
		 * Not dependent, so a pen stays when its holder is deleted.
		 */
		@HasOne(foreignField = "holder") public Pen pen;
		public Writer() {}
		/**
		 * The id constructor makes an unloaded stub that load or l() fills from its row.
		 */
		public Writer(int id) { super(id); }
		public Writer(String name) { this.name = name; }
	}

	public static class Novel extends Storable {
		@DatabaseField public String title;
		@DatabaseField public Double price;
		@BelongsTo public Writer writer;
		/**
		 * Chapters are dependent, so a writer's delete reaches them through its novels.
		 */
		@HasMany(klass = Chapter.class, foreignField = "novel", dependent = true) public StorableCollection chapters;
		public Novel() {}
		public Novel(int id) { super(id); }
		public Novel(String title, Double price, Writer writer) { this.title = title; this.price = price; this.writer = writer; }
	}

	public static class Chapter extends Storable {
		@DatabaseField public String title;
		@BelongsTo public Novel novel;
		public Chapter() {}
		public Chapter(String title, Novel novel) { this.title = title; this.novel = novel; }
	}

	public static class Poem extends Storable {
		@DatabaseField public String title;
		@BelongsTo public Writer poet;
		public Poem() {}
		public Poem(String title, Writer poet) { this.title = title; this.poet = poet; }
	}

	public static class Desk extends Storable {
		@BelongsTo public Writer owner;
		public Desk() {}
	}

	public static class Pen extends Storable {
		@BelongsTo public Writer holder;
		public Pen() {}
	}

	/** Every supported field type, and hooks that record their calls. */
	public static class Sample extends Storable {
		@DatabaseField public String title;
		@DatabaseField public Integer whole;
		@DatabaseField public Long big;
		@DatabaseField public Short small;
		@DatabaseField public Byte tiny;
		@DatabaseField public Float single;
		@DatabaseField public Double number;
		@DatabaseField public Boolean flag;
		@DatabaseField public Character letter;
		@DatabaseField public Date moment;
		/**
		 * When set, every before hook returns false, which cancels the save, load or delete.
		 */
		public boolean refuse;
		public ArrayList<String> calls = new ArrayList<String>();
		public Sample() {}
		public Sample(int id) { super(id); }
		/**
		 * setDirty is protected, so tests reach it through this method.
		 */
		public void markDirty() { setDirty(); }
		@Override protected boolean beforeSave() { calls.add("beforeSave"); return !refuse; }
		@Override protected void afterSave(boolean result) { calls.add("afterSave " + result); }
		@Override protected boolean beforeLoad() { calls.add("beforeLoad"); return !refuse; }
		@Override protected void afterLoad(boolean result) { calls.add("afterLoad " + result); }
		@Override protected boolean beforeDelete() { calls.add("beforeDelete"); return !refuse; }
		@Override protected void afterDelete(boolean result) { calls.add("afterDelete " + result); }
	}
}
