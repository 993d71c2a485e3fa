/*
 * Tests StorableCollection against a fixed set of rows that is saved before each test: two
 * writers, three novels priced 10, 20 and 30, a chapter, a poem and a desk. It covers chained
 * queries, in-place changes, iteration, aggregates, parent and child navigation, and deletes that
 * cascade. Ann owns Dune and Emma, and Bo owns Ivanhoe, the poem and the desk.
 */
package com.melvatra.silo.app;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.melvatra.silo.StorableCollection;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class CollectionTest extends Models {
	private Writer ann;
	private Writer bo;

	@Before
	public void saveNovels() {
		ann = new Writer("Ann");
		ann.save();
		bo = new Writer("Bo");
		bo.save();
		new Novel("Dune", 10.0, ann).save();
		new Novel("Emma", 20.0, ann).save();
		new Novel("Ivanhoe", 30.0, bo).save();
		// Novel(1) is a stub that carries only an id, so the chapter is stored with novel_id 1,
		// which is Dune, the first novel saved.
		new Chapter("One", new Novel(1)).save();
		new Poem("Ode", bo).save();
		Desk desk = new Desk();
		desk.owner = bo;
		desk.save();
	}

	private static ArrayList<String> titles(StorableCollection collection) {
		ArrayList<String> result = new ArrayList<String>();
		for (Novel novel : collection.<Novel>toArrayList())
			result.add(novel.title);
		return result;
	}

	@Test
	public void queriesReturnCopiesUnlessInPlace() {
		StorableCollection all = new StorableCollection(Novel.class);
		// where and orderBy return new collections and leave all unfiltered, which is why its
		// count stays 3 below. Prices under 25 in descending order give Emma (20), then Dune (10).
		StorableCollection cheap = all.where("price < ?", new String[]{"25"}).orderBy("price desc");
		assertEquals(Arrays.asList("Emma", "Dune"), titles(cheap));
		// The conditions combine into one query, so the limit applies after the title filter: of
		// Emma and Dune only Dune matches D%, and limit 1 keeps it.
		assertEquals(Arrays.asList("Dune"), titles(cheap.limit("1").where("title like ?", new String[]{"D%"})));
		assertEquals(3, all.getCount());
		assertEquals("Emma", cheap.<Novel>getFirst().title);
		assertNull(all.where("price > 100").getFirst());

		// Grouping by writer_id leaves Ann with two novels and Bo with one, so only Ann's group
		// passes count(*) > 1.
		StorableCollection byWriter = new StorableCollection(Novel.class).groupBy("writer_id").having("count(*) > 1");
		assertEquals(Arrays.asList("Ann"), Arrays.asList(byWriter.<Novel>getFirst().writer.<Writer>l().name));

		// The InPlace variants change all itself; null group and having clauses are expected to
		// give plain rows, here the two novels over 15 in title order.
		all.whereInPlace("price > 15").orderByInPlace("title").limitInPlace("5").groupByInPlace(null).havingInPlace(null);
		assertEquals(Arrays.asList("Emma", "Ivanhoe"), titles(all));

		all.iterate();
		assertEquals("Emma", all.<Novel>next().title);
		assertEquals("Ivanhoe", all.<Novel>next().title);
		assertNull(all.next());

		Cursor cursor = all.getCursor();
		assertTrue(cursor.moveToFirst());
		assertEquals(2, cursor.getCount());
		// Emma was the second novel saved, so its id is 2.
		assertEquals(2, cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
		cursor.close();

		// After the finished pass and getCursor, next is expected to yield Emma again, as the
		// renamed titles below confirm.
		Novel emma = all.next();
		emma.title = "Emma II";
		assertTrue(emma.save());
		assertEquals(Arrays.asList("Emma II", "Ivanhoe"), titles(all));
		emma = all.getFirst();
		emma.price = null;
		assertTrue(emma.save());
		// Assigning null and saving must write NULL, which a fresh load of the same id reads back.
		assertNull(new Novel(emma.getId()).<Novel>l().price);
	}

	@Test
	public void countsAndAggregates() {
		StorableCollection novels = new StorableCollection(Novel.class);
		assertEquals(3, new Novel().getCount());
		assertEquals(2, novels.where("writer_id = ?", new String[]{"" + ann.getId()}).getCount());
		assertEquals(30.0, novels.getMax("price"), 0);
		assertEquals(10.0, novels.getMin("price"), 0);
		assertEquals(60.0, novels.getSum("price"), 0);
		assertEquals(20.0, novels.getAverage("price"), 0);
		// With no column the expected 3.0 equals the largest of the ids 1 to 3.
		assertEquals(3.0, novels.getMax(), 0);
		// A sum over no rows is expected to be null, not 0.
		assertNull(novels.where("price > 100").getSum("price"));
	}

	@Test
	public void childrenAndParents() {
		StorableCollection writers = new StorableCollection(Writer.class).where("name = ?", new String[]{"Ann"});
		assertEquals(Arrays.asList("Dune", "Emma"), titles(writers.children(Novel.class, "writer").orderBy("title")));
		StorableCollection expensive = new StorableCollection(Novel.class).where("price > 25");
		assertEquals("Bo", expensive.parents(Writer.class, "writer").<Writer>getFirst().name);
		// Children of every writer are all three novels.
		assertEquals(3, new StorableCollection(Writer.class).children(Novel.class, "writer").getCount());
	}

	@Test
	public void deleteRemovesDependentsWithOrWithoutWhere() {
		// Deleting Ann cascades to her two novels and, through Dune, to its chapter; Bo, Ivanhoe
		// and the poem remain, giving counts 1, 1, 0, 1.
		new StorableCollection(Writer.class).where("name = ?", new String[]{"Ann"}).delete();
		assertEquals(Arrays.asList(1, 1, 0, 1), Arrays.asList(new Writer().getCount(), new Novel().getCount(),
				new Chapter().getCount(), new Poem().getCount()));

		// A delete with no where clause removes every writer, and the dependent associations take
		// their novels, poems and desks with them.
		new StorableCollection(Writer.class).delete();
		assertEquals(Arrays.asList(0, 0, 0, 0), Arrays.asList(new Writer().getCount(), new Novel().getCount(), new Poem().getCount(),
				new Desk().getCount()));
	}
}
