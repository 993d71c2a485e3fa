/*
 * Shows an app's use of Silo: open a database with migrations, initialize the model classes, save
 * an author and three books, then load them back through ids, the belongs-to and the has-many
 * collection. Results are printed rather than asserted.
 */
package com.melvatra.silo.example;

import com.melvatra.silo.Silo;
import com.melvatra.silo.Storable;
import com.melvatra.silo.StorableCollection;
import com.melvatra.silo.associations.BelongsTo;
import com.melvatra.silo.associations.DatabaseField;
import com.melvatra.silo.associations.HasMany;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with Silo: run it with mvn -B test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

	public static class Author extends Storable {
		@DatabaseField public String name;
		@HasMany(klass = Book.class, foreignField = "author", dependent = true) public StorableCollection books;
		public Author() {}
		public Author(int id) { super(id); }
	}

	public static class Book extends Storable {
		@DatabaseField public String title;
		@DatabaseField public Double price;
		@BelongsTo public Author author;
		public Book() {}
		public Book(int id) { super(id); }
	}

	@Test
	public void run() {
		Silo.open(RuntimeEnvironment.getApplication(), "library.db", new String[] {
			"create table author (id integer primary key autoincrement, name text)",
			"create table book (id integer primary key autoincrement, title text, price real, author_id integer)"
		}, Silo.RunningMode.DEVELOPMENT);
		// Each model class is initialized after the database is open.
		Silo.initializeClass(Author.class);
		Silo.initializeClass(Book.class);

		Author author = new Author();
		author.name = "Mary Shelley";
		author.save();
		String[][] books = {{"Frankenstein", "9.5"}, {"The Last Man", "12.0"}, {"Mathilda", "7.25"}};
		for (String[] row : books) {
			Book book = new Book();
			book.title = row[0];
			book.price = Double.valueOf(row[1]);
			book.author = author;
			book.save();
			System.out.println("saved book " + book.getId() + ": " + book.title);
		}

		// When the tables start empty, id 2 is the second book saved, The Last Man.
		Book loaded = new Book(2).l();
		System.out.println("loaded book 2: " + loaded.title + " by " + loaded.author.<Author>l().name);
		Author writer = new Author(author.getId()).l();
		System.out.println(writer.name + " has " + writer.books.getCount() + " books");
		// Of the author's books, those under 10 in price order are Mathilda (7.25), then
		// Frankenstein (9.5).
		for (Book book : writer.books.where("price < ?", new String[] {"10"}).orderBy("price").<Book>toArrayList())
			System.out.println("under 10: " + book.title + " at " + book.price);
		// Closing releases the database so later tests can open their own.
		Silo.close();
	}
}
