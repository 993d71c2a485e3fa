/*
 * Tests a single record's life cycle: inserting and then updating only the changed fields, refused
 * and dirty saves, loading every field type, loading associations, deletes that cascade down to
 * grandchildren, and round trips through a Bundle. fullSample gives every field a value, and
 * assertSameFields compares them all as one list, so a failure shows every field at once.
 */
package com.melvatra.silo.app;

import static org.junit.Assert.*;

import com.melvatra.silo.Silo;
import com.melvatra.silo.SiloRuntimeException;
import com.melvatra.silo.StorableCollection;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

public class RecordTest extends Models {

	private static Sample fullSample() {
		Sample sample = new Sample();
		sample.title = "all";
		sample.whole = 7;
		// 1L << 40 is 1099511627776, beyond int range, so the long column is tested at full width.
		sample.big = 1L << 40;
		sample.small = (short) -3;
		sample.tiny = (byte) 12;
		sample.single = 1.5f;
		sample.number = 2.25;
		sample.flag = true;
		sample.letter = 'z';
		sample.moment = new Date(1234567890123L);
		return sample;
	}

	private static void assertSameFields(Sample expected, Sample actual) {
		assertEquals(Arrays.asList(expected.title, expected.whole, expected.big, expected.small, expected.tiny, expected.single,
				expected.number, expected.flag, expected.letter, expected.moment),
				Arrays.asList(actual.title, actual.whole, actual.big, actual.small, actual.tiny, actual.single,
				actual.number, actual.flag, actual.letter, actual.moment));
	}

	@Test
	public void saveInsertsThenUpdatesOnlyChanges() {
		Sample sample = fullSample();
		assertTrue(sample.save());
		assertTrue(sample.getId() > 0);
		assertEquals(Arrays.asList("beforeSave", "afterSave true"), sample.calls);

		Silo.startQueryTracing();
		// Saving unchanged fields runs no query; after one field changes, exactly one query runs,
		// and it is counted in the update position.
		assertTrue(sample.save());
		assertEquals(0, Silo.getQueryCount());
		sample.title = "changed";
		assertTrue(sample.save());
		assertTrue(Silo.checkQueryCount(0, 1, 0, 0, 0));
		Silo.stopQueryTracing();
		assertEquals("changed", new Sample(sample.getId()).<Sample>l().title);

		// quickInsert adds a second row, so the count becomes 2.
		assertTrue(fullSample().quickInsert());
		assertEquals(2, sample.getCount());

		Sample loaded = new Sample(sample.getId()).l();
		assertTrue(loaded.quickInsert());
		assertTrue(loaded.delete());
		assertTrue(loaded.save());
		// Rows after the first two can come only from the loaded record, so each must carry its
		// changed title.
		for (Sample copy : new StorableCollection(Sample.class).where("id > 2").<Sample>toArrayList())
			assertEquals("changed", copy.title);
	}

	@Test
	public void refusedSaveWritesNothing() {
		Sample sample = fullSample();
		sample.refuse = true;
		assertFalse(sample.save());
		assertEquals(0, sample.getCount());
	}

	@Test
	public void dirtyRecordIsSavedWhole() {
		Sample sample = fullSample();
		sample.save();
		// Changing the Date in place does not assign the field, so markDirty is what makes the
		// next save write the record whole.
		sample.moment.setTime(5000L);
		sample.markDirty();
		assertTrue(sample.save());
		assertEquals(new Date(5000L), new Sample(sample.getId()).<Sample>l().moment);
	}

	@Test
	public void withoutDirtyDetectionOnlySetDirtyUpdates() {
		// With detection off, assigning null is not written until markDirty; the finally block
		// restores the global setting for other tests.
		Silo.setDetectDirty(false);
		try {
			Sample sample = fullSample();
			sample.save();
			sample.title = null;
			sample.save();
			assertEquals("all", new Sample(sample.getId()).<Sample>l().title);
			sample.markDirty();
			sample.save();
			assertNull(new Sample(sample.getId()).<Sample>l().title);
		} finally {
			Silo.setDetectDirty(true);
		}
	}

	@Test
	public void loadFillsEveryFieldType() {
		Sample saved = fullSample();
		saved.save();
		Sample stub = new Sample(saved.getId());
		assertNull(stub.title);
		assertTrue(stub.load());
		assertSameFields(saved, stub);
		assertEquals(Arrays.asList("beforeLoad", "afterLoad true"), stub.calls);

		// An id 100 past the saved row has no row, so reload reports false to afterLoad, and
		// delete also returns false.
		Sample none = new Sample(saved.getId() + 100);
		assertFalse(none.reload());
		assertEquals(Arrays.asList("beforeLoad", "afterLoad false"), none.calls);
		assertFalse(none.delete());
	}

	/** Ann, with a novel of one chapter, two poems, a desk and a pen. */
	private static Writer saveWriterWithWorks() {
		Writer writer = new Writer("Ann");
		writer.save();
		Novel novel = new Novel("Dune", 9.5, writer);
		novel.save();
		new Chapter("One", novel).save();
		new Poem("Ode", writer).save();
		new Poem("Elegy", writer).save();
		Desk desk = new Desk();
		desk.owner = writer;
		desk.save();
		Pen pen = new Pen();
		pen.holder = writer;
		pen.save();
		return writer;
	}

	@Test
	public void associationsLoadTheirOwnRows() {
		Writer writer = saveWriterWithWorks();

		Writer loaded = new Writer(writer.getId()).l();
		assertEquals("Ann", loaded.name);
		assertEquals("novel", loaded.novels.getTableName());
		assertEquals(1, loaded.novels.getCount());
		assertEquals(2, loaded.poems.getCount());
		assertEquals(writer.getId(), loaded.desk.<Desk>l().owner.getId());
		assertEquals(writer.getId(), loaded.pen.<Pen>l().holder.getId());

		Novel novel = loaded.novels.getFirst();
		assertEquals(writer.getId(), novel.writer.getId());
		// A loaded belongs-to holds only the parent's id until l() loads its row.
		assertNull(novel.writer.name);
		assertEquals("Ann", novel.writer.<Writer>l().name);
	}

	@Test
	public void deleteRemovesDependentsDownToGrandchildren() {
		Writer writer = saveWriterWithWorks();
		Writer other = new Writer("Bo");
		other.save();
		new Poem("Kept", other).save();

		assertTrue(writer.delete());
		// The row is already gone, so a second delete returns false.
		assertFalse(writer.delete());
		// Bo and his poem survive, and the pen stays because that HasOne is not dependent; the
		// novel, its chapter, both of Ann's poems and the desk are deleted.
		assertEquals(Arrays.asList(1, 0, 0, 1, 0, 1), Arrays.asList(new Writer().getCount(), new Novel().getCount(),
				new Chapter().getCount(), new Poem().getCount(), new Desk().getCount(), new Pen().getCount()));

		Sample sample = fullSample();
		sample.save();
		sample.refuse = true;
		assertFalse(sample.delete());
		sample.refuse = false;
		assertTrue(sample.delete());
		// The refused delete logs beforeDelete only; afterDelete runs just for the delete that
		// went ahead.
		assertEquals(Arrays.asList("beforeSave", "afterSave true", "beforeDelete", "beforeDelete", "afterDelete true"), sample.calls);
		assertEquals(0, sample.getCount());
	}

	@Test
	public void bundleCarriesFieldsFlagsAndBelongsTo() {
		Sample saved = fullSample();
		saved.save();
		Sample copy = new Sample();
		copy.loadBundle(saved.toBundle());
		// The bundle carries the id, so the copy deletes the saved row.
		assertEquals(saved.getId(), copy.getId());
		assertSameFields(saved, copy);
		assertTrue(copy.delete());

		Writer writer = new Writer("Ann");
		writer.save();
		Novel novel = new Novel();
		// Even an unsaved novel's bundle carries its writer's id, and saving the copy inserts a
		// row with that writer_id.
		novel.loadBundle(new Novel("Dune", 9.5, writer).toBundle());
		assertEquals(writer.getId(), novel.writer.getId());
		assertTrue(novel.save());
		assertEquals(1, new StorableCollection(Novel.class).where("writer_id = ?", new String[]{"" + writer.getId()}).getCount());

		try {
			copy.loadBundle(null);
			fail();
		} catch (SiloRuntimeException expected) {
		}
	}
}
