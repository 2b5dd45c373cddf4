/*
 * Writes messages in NewMessageActivity and follows the intent it hands to ContactsActivity. A
 * public message (spinner 1) goes at once to every contact as type "2" with its category
 * normalized. A private one (spinner 0) waits until a contact is picked. A reply that carries a
 * contact id is sent straight away and opens the conversation. write asserts that the writer
 * finishes and returns the started contacts screen.
 */
package com.valdeto.messages;

import static com.valdeto.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.valdeto.R;
import com.valdeto.ValdeToActivity;
import com.valdeto.contacts.ContactBean;
import com.valdeto.contacts.ContactsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewMessageActivityTest {

	/** Writes the message, presses send and starts the contacts screen with the intent it hands over. */
	private static ContactsActivity write(Intent start, String text, String category, int privacy) {
		NewMessageActivity activity = Robolectric.buildActivity(NewMessageActivity.class, start).setup().get();
		((EditText) activity.findViewById(R.id.messaggioEdit)).setText(text);
		((EditText) activity.findViewById(R.id.editTextCategoria)).setText(category);
		((Spinner) activity.findViewById(R.id.spinnerPrivacy)).setSelection(privacy);
		activity.findViewById(R.id.buttonSend).performClick();
		// The tests wait on the server only after the contacts screen starts with this intent, so
		// the sending happens there.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		return Robolectric.buildActivity(ContactsActivity.class, next).setup().get();
	}

	/** The messages the user has sent, as the server keeps them. */
	private static List<JSONObject> sentBy(User user) throws Exception {
		// Collects every stored message whose from is the user, in the server's order.
		List<JSONObject> sent = new ArrayList<>();
		JSONArray all = state().getJSONArray("messages");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("from").equals(user.id)) sent.add(all.getJSONObject(i));
		}
		return sent;
	}

	@Test
	public void aPublicMessageGoesAtOnceToAllContacts() throws Exception {
		User me = loggedInApp("Mia");
		User bea = loggedIn("Bea"), cas = loggedIn("Cas");
		contacts(me, bea);
		contacts(me, cas);
		ContactsActivity contacts = write(ValdeToActivity.getiNewMessageActivity(), "Hello & all", "Big News", 1);
		idleUntil(() -> sentBy(me).size() == 2);
		for (JSONObject sent : sentBy(me)) {
			assertEquals("2", sent.getString("type"));
			// The "&" must survive unchanged, so the text is encoded properly on its way to the
			// server.
			assertEquals("Hello & all", sent.getString("msg"));
			// "Big News" is stored as "bignews": lower case with the space removed.
			assertEquals("bignews", sent.getString("cat"));
		}
		assertNotNull(find("messages", "to", bea.id));
		assertNotNull(find("messages", "to", cas.id));
		assertTrue(contacts.isFinishing());
	}

	@Test
	public void aPrivateMessageGoesToThePickedContactOnly() throws Exception {
		User me = loggedInApp("Mia");
		User bea = loggedIn("Bea"), cas = loggedIn("Cas");
		contacts(me, bea);
		contacts(me, cas);
		ContactsActivity contacts = write(ValdeToActivity.getiNewMessageActivity(), "Just you", "", 0);
		ListView list = contacts.findViewById(R.id.listViewContacts);
		idleUntil(() -> list.getAdapter().getCount() == 2);
		// The extra wait proves that nothing is sent before a contact is picked.
		idleFor(300);
		assertTrue(sentBy(me).isEmpty());
		// The second row is picked, so a send that went to row 0 regardless of the pick would
		// fail.
		String picked = ((ContactBean) list.getItemAtPosition(1)).getId();
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		idleUntil(() -> sentBy(me).size() == 1);
		assertEquals(picked, sentBy(me).get(0).getString("to"));
		assertEquals("Just you", sentBy(me).get(0).getString("msg"));
	}

	@Test
	public void aReplyGoesStraightToItsContactAndOpensTheConversation() throws Exception {
		User me = loggedInApp("Mia");
		User bea = loggedIn("Bea");
		contacts(bea, me);
		Intent reply = ValdeToActivity.getiNewMessageActivity().putExtra("id_contatto", bea.id)
				.putExtra("id_name_contatto", "Bea").putExtra("codeCliente", bea.code);
		ContactsActivity contacts = write(reply, "Sure", "", 0);
		// The conversation is started by the contacts screen once the send completes, so the test
		// waits for it.
		idleUntil(() -> shadowOf(contacts).peekNextStartedActivity() != null);
		Intent conversation = shadowOf(contacts).getNextStartedActivity();
		assertEquals(MyMessegeSmsDetailActivity.class.getName(), conversation.getComponent().getClassName());
		assertEquals(bea.id, conversation.getStringExtra("id_contatto"));
		JSONObject sent = find("messages", "to", bea.id);
		assertEquals(me.id, sent.getString("from"));
		assertEquals("Sure", sent.getString("msg"));
	}
}
