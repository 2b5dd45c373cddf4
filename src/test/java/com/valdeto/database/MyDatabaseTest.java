/*
 * Checks MyDatabase's offline contact queue. Inserting the same code twice leaves one row, under
 * the second id. Deleting by the stale first id returns false, while deleting by the current id
 * returns true and empties the queue. The database is opened before use and closed at the end.
 */
package com.valdeto.database;

import static com.valdeto.TestSupport.app;
import static org.junit.Assert.*;

import com.valdeto.selfie.SelfieBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MyDatabaseTest {

	@Test
	public void theSameContactCodeTwiceKeepsOneRowUnderANewId() {
		String code = "ab12cd34ef56ab12cd34ef56ab12cd34ef56ab12cd34ef56ab12cd34ef56ab12";
		MyDatabase db = new MyDatabase(app());
		db.open();
		long first = db.insertContact(code);
		long second = db.insertContact(code);
		assertNotEquals(first, second);
		ArrayList<SelfieBean> queued = new ArrayList<>();
		db.getContactOffline(queued);
		assertEquals(1, queued.size());
		// The queued bean carries the row id as a string, so the second insert's id is the one
		// that survives.
		assertEquals(String.valueOf(second), queued.get(0).getId());
		assertEquals(code, queued.get(0).getCodeCliente());

		assertFalse(db.delContactOffline(String.valueOf(first)));
		assertTrue(db.delContactOffline(String.valueOf(second)));
		queued.clear();
		db.getContactOffline(queued);
		assertTrue(queued.isEmpty());
		db.close();
	}
}
