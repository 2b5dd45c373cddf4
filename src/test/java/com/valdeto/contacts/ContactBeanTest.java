/*
 * Checks ContactBean's parsing of JSON rows. Parsing stops at the first row that fails (the second
 * lacks "nam") but keeps the rows read before it. The two-argument form appends to the given list
 * and returns that same list. Text that is not JSON, or that has no "rows", adds nothing.
 */
package com.valdeto.contacts;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ContactBeanTest {

	@Test
	public void keepsTheRowsReadBeforeAnError() {
		String rows = "{\"rows\":[{\"id\":\"1\",\"nam\":\"Ann\",\"img\":\"\"},{\"id\":\"2\",\"img\":\"\"},"
				+ "{\"id\":\"3\",\"nam\":\"Cas\",\"img\":\"\"}]}";
		ArrayList<ContactBean> read = ContactBean.getContactItem(rows);
		assertEquals(1, read.size());
		assertEquals("Ann", read.get(0).getNome());

		ArrayList<ContactBean> list = new ArrayList<>();
		list.add(new ContactBean("9", "Zed", ""));
		// Appending after the existing entry puts the parsed row with id "1" at index 1.
		assertSame(list, ContactBean.getContactItem(list, rows));
		assertEquals(2, list.size());
		assertEquals("1", list.get(1).getId());

		assertTrue(ContactBean.getContactItem("not json").isEmpty());
		assertEquals(2, ContactBean.getContactItem(list, "{\"page\":\"1\"}").size());
	}
}
