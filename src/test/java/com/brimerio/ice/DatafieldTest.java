/*
 * Tests the editors for a profile's contacts, allergies, diseases and medicines: a list screen per
 * kind, started from the card, a form started from that list, and the way their results flow back
 * to the card. Robolectric does not run one activity from another, so next builds the activity a
 * screen started for a result, and back hands the finished one's result to its parent, in the
 * order the system would. Gesture helpers either call KDragList's drop listener directly or send
 * real touch events. A small content provider answers contact queries under the contacts authority
 * for the picker test. Rows are created and checked through KData's static methods.
 */
package com.brimerio.ice;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brimerio.library.kdraglist.KDragList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Contacts, allergies, diseases and medicines, edited from the card's menu entries. */
@RunWith(RobolectricTestRunner.class)
public class DatafieldTest {

	/**
	 * Creates one profile with fixed data and returns it, read back by the new id.
	 */
	static KProfile profile() {
		return KData.fetchProfile(KData.createProfile("Anna", "Nowak", "1980-03-15", 154, 170, "A+", "", "", ""));
	}

	/** The editor of one kind of data (0 contacts .. 3 medicines), started as the card's menu does. */
	static DatafieldModifyActivity open(ICECardActivity card, int mode) {
		Intent i = new Intent(card, DatafieldModifyActivity.class);
		i.putExtra("selected_mode", mode);
		// Each kind has its own request code, MODIFY_CONTACTS plus the mode; diseases, mode 2, use
		// MODIFY_CONTACTS + 2.
		card.startActivityForResult(i, ICECardActivity.MODIFY_CONTACTS + mode);
		return next(card, DatafieldModifyActivity.class);
	}

	/** Builds the activity that `from` started for a result. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Takes the oldest started-for-result intent not yet taken, checks that it targets cls,
		// and builds the activity from that same intent.
		Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Hands the finished `child`'s result to `parent`. */
	static void back(Activity parent, Activity child) {
		// The child must have finished itself. Its own intent is the one the parent started it
		// with, so receiveResult can match it to the request code, and the idle lets the parent's
		// handling run.
		assertTrue(child.isFinishing());
		ShadowActivity s = shadowOf(child);
		shadowOf(parent).receiveResult(child.getIntent(), s.getResultCode(), s.getResultIntent());
		AppStart.idle();
	}

	static void type(Activity f, String... fields) {
		int[] ids = { R.id.editFieldA, R.id.editFieldB, R.id.editFieldC, R.id.editFieldD };
		// Values go into fields A to D in order. Fewer values leave the remaining fields as they
		// are; more than four would run past the ids array.
		for (int i = 0; i < fields.length; i++)
			((EditText) f.findViewById(ids[i])).setText(fields[i]);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static List<String> rows(ListView list, int textId) {
		List<String> out = new ArrayList<String>();
		for (int p = 0; p < list.getAdapter().getCount(); p++)
			out.add(((TextView) list.getAdapter().getView(p, null, list).findViewById(textId)).getText().toString());
		return out;
	}

	static List<String> rows(Activity a, int listId) {
		// Uses the title view of the list screen's rows; the card's lists use other ids and go
		// through the other overload.
		return rows((ListView) a.findViewById(listId), R.id.viewTitleCAI);
	}

	static void tap(Activity a, int listId, int pos) {
		ListView l = (ListView) a.findViewById(listId);
		// Uses the laid-out child at pos, so pos must be a row that is on the screen.
		l.performItemClick(l.getChildAt(pos), pos, l.getItemIdAtPosition(pos));
	}

	/** Drops a dragged row as KDragList does when the finger is lifted. */
	static void drag(Activity a, int listId, int from, int to) throws Exception {
		// Reads the private drop listener by reflection and calls it with the from and to
		// positions, so the reorder happens without touch events; for rows A, B, C, drop(0, 2)
		// gives B, C, A.
		Field f = KDragList.class.getDeclaredField("mDropListener");
		f.setAccessible(true);
		((KDragList.DropListener) f.get(a.findViewById(listId))).drop(from, to);
	}

	/** A finger on list `listId` at x: down at height ys[0], held for a long press, moved through the other heights, lifted at the last. */
	static void finger(Activity a, int listId, int x, int... ys) {
		int[] at = new int[2];
		a.findViewById(listId).getLocationInWindow(at);
		// Sends ys.length + 1 events: a down at ys[0], a move for each later height, and an up at
		// the last height again. With one height, that is just a down and an up at the same spot.
		for (int i = 0; i <= ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Positions are offset by the list's top-left corner in the window, so x and ys are
			// coordinates within the list.
			a.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + ys[Math.min(i, ys.length - 1)], 0));
			// AlarmTest.idleFor is given 1000 after the down, for the long press, and 20 between
			// later events.
			AlarmTest.idleFor(i == 0 ? 1000 : 20);
		}
	}

	static String field(long row, String col) {
		// Reads any data row by its id through fetchContact; the tests use it for disease and
		// medicine rows too.
		Cursor c = KData.fetchContact(row);
		String v = c.getString(c.getColumnIndex(col));
		c.close();
		return v;
	}

	@Test
	public void addContactFromCard() throws Exception {
		profile();
		ICECardActivity card = AppStart.accepted();
		DatafieldModifyActivity m = open(card, 0);
		assertEquals(card.getString(R.string.labelContacts), text(m, R.id.viewLabel_DLL));
		// button1 opens an empty form for a new row.
		m.findViewById(R.id.button1).performClick();
		DatafieldFillActivity f = next(m, DatafieldFillActivity.class);
		type(f, "Jan", "");
		f.onBackPressed();
		// A contact needs a phone: while it is empty, the first back press only shows an error and
		// keeps the form open.
		assertEquals(card.getString(R.string.errorDataIncorrect), ShadowToast.getTextOfLatestToast());
		assertFalse(f.isFinishing());
		f.onBackPressed(); // a second press at once leaves without saving
		back(m, f);
		// Nothing was saved by the forced exit.
		assertEquals(asList(), rows(m, R.id.listViewDLL));

		m.findViewById(R.id.button1).performClick();
		f = next(m, DatafieldFillActivity.class);
		type(f, "Jan", "555123");
		f.onBackPressed();
		assertEquals(card.getString(R.string.messageSaveOK), ShadowToast.getTextOfLatestToast());
		back(m, f);
		assertEquals(asList("Jan"), rows(m, R.id.listViewDLL));

		// Confirming the list screen returns to the card, whose contact list then shows the name
		// and the phone.
		m.findViewById(R.id.buttonOK_DLL).performClick();
		back(card, m);
		assertEquals(asList("Jan"), rows(card.listContacts, R.id.viewTitleCSI));
		assertEquals(asList("555123"), rows(card.listContacts, R.id.viewNoteCSI));
	}

	@Test
	public void formRulesPerKind() throws Exception {
		profile();
		ICECardActivity card = AppStart.accepted();
		DatafieldModifyActivity m = open(card, 2);
		m.findViewById(R.id.button1).performClick();
		DatafieldFillActivity f = next(m, DatafieldFillActivity.class);
		// Disease forms show a fourth field and a button for picking the doctor's phone.
		assertEquals(View.VISIBLE, f.findViewById(R.id.editFieldD).getVisibility());
		assertEquals(card.getString(R.string.labelSelectDocPhone), text(f, R.id.buttonDose));
		type(f, "", "mild", "Dr Smith", "555777");
		f.onBackPressed();
		assertEquals(card.getString(R.string.errorDataIncorrect), ShadowToast.getTextOfLatestToast());
		assertFalse(f.isFinishing());
		// Calling finish, rather than pressing back a second time, leaves without saving.
		f.finish();
		back(m, f);

		m.findViewById(R.id.button1).performClick();
		f = next(m, DatafieldFillActivity.class);
		// An empty name was rejected, while an empty description is accepted here, so only the
		// name is required for a disease.
		type(f, "Asthma", "", "Dr Smith", "555777");
		f.onBackPressed();
		back(m, f);
		m.finish();
		back(card, m);
		assertEquals(asList("Asthma"), rows(card.listDiseases, R.id.textName));
		assertTrue(rows(card.listDiseases, R.id.textDoctorData).get(0).contains("Dr Smith"));

		m = open(card, 3);
		m.findViewById(R.id.button1).performClick();
		f = next(m, DatafieldFillActivity.class);
		// Medicine forms hide the fourth field, so only three values are typed.
		assertEquals(View.GONE, f.findViewById(R.id.editFieldD).getVisibility());
		type(f, "Ventolin", "", "salbutamol");
		f.onBackPressed();
		back(m, f);
		m.finish();
		back(card, m);
		// The card's medicine row shows the third field.
		assertEquals(asList("salbutamol"), rows(card.listMedicines, R.id.textView2_MLI));
	}

	@Test
	public void editRowKeepsItsId() throws Exception {
		KProfile p = profile();
		long id = KData.createDisease(p, "Asthma", "mild", "Dr Smith", "555777");
		ICECardActivity card = AppStart.accepted();
		DatafieldModifyActivity m = open(card, 2);
		// Tapping a row opens the form filled from that row.
		tap(m, R.id.listViewDLL, 0);
		DatafieldFillActivity f = next(m, DatafieldFillActivity.class);
		assertEquals("Asthma", text(f, R.id.editFieldA));
		assertEquals("555777", text(f, R.id.editFieldD));
		// Only fields A and B are retyped; C and D keep what the form loaded, as the fieldC check
		// below shows.
		type(f, "Asthma", "severe");
		f.onBackPressed();
		back(m, f);
		assertEquals(asList("severe"), rows((ListView) m.findViewById(R.id.listViewDLL), R.id.viewNoteCAI));
		// The same row id now holds the new description.
		assertEquals("severe", field(id, "fieldB"));
		assertEquals("Dr Smith", field(id, "fieldC"));
	}

	@Test
	public void deleteCheckedRows() throws Exception {
		KProfile p = profile();
		long d1 = KData.createDisease(p, "Asthma", "", "", "");
		KData.createDisease(p, "Gout", "", "", "");
		long a1 = KData.createAllergy(p, "Pollen", "", "", "");
		long m1 = KData.createMedicine(p, "Ventolin", "", "", String.valueOf(d1));
		long m2 = KData.createMedicine(p, "Zyrtec", "", "", String.valueOf(a1));
		ICECardActivity card = AppStart.accepted();
		DatafieldModifyActivity m = open(card, 2);
		// button2 switches the list into selection mode: the delete bar shows and the menu bar is
		// hidden.
		m.findViewById(R.id.button2).performClick();
		assertEquals(View.VISIBLE, m.findViewById(R.id.linearView_DLL).getVisibility());
		assertEquals(View.INVISIBLE, m.findViewById(R.id.menu_buttons_bar).getVisibility());
		tap(m, R.id.listViewDLL, 0);
		// Cancel leaves selection mode without deleting the checked row.
		m.findViewById(R.id.buttonCancel_DLL).performClick();
		assertEquals(asList("Asthma", "Gout"), rows(m, R.id.listViewDLL));

		m.findViewById(R.id.button2).performClick();
		tap(m, R.id.listViewDLL, 0);
		m.findViewById(R.id.buttonDelete_DLL).performClick();
		assertEquals(asList("Gout"), rows(m, R.id.listViewDLL));
		// The medicine linked to the deleted disease has its link set to 0, while the one linked
		// to an allergy keeps its link.
		assertEquals("0", field(m1, "fieldD"));
		assertEquals(String.valueOf(a1), field(m2, "fieldD"));
		m.finish();
		back(card, m);
		assertEquals(asList("Gout"), rows(card.listDiseases, R.id.textName));
	}

	@Test
	public void dragReordersRows() throws Exception {
		KProfile p = profile();
		KData.createContact(p, "A", "1");
		KData.createContact(p, "B", "2");
		KData.createContact(p, "C", "3");
		ICECardActivity card = AppStart.accepted();
		DatafieldModifyActivity m = open(card, 0);
		// The first reorder goes through the drop listener: A moves from 0 to 2.
		drag(m, R.id.listViewDLL, 0, 2);
		assertEquals(asList("B", "C", "A"), rows(m, R.id.listViewDLL));
		// Rows are 94 px with a 1 px divider: A is carried up to the top, then B, pressed near its
		// lower edge, is moved a little onto the next row.
		finger(m, R.id.listViewDLL, 100, 237, 227, 217, 207, 197, 187, 177, 167, 157, 147, 137, 127, 117, 107, 97, 87, 80);
		assertEquals(asList("A", "B", "C"), rows(m, R.id.listViewDLL));
		// Pressed at 85 in the first row, now A, and lifted at 100 in the second row, so A and B
		// swap.
		finger(m, R.id.listViewDLL, 100, 85, 100);
		assertEquals(asList("B", "A", "C"), rows(m, R.id.listViewDLL));
		m.finish();
		back(card, m);
		// The card shows the new order after the editor closes, so the order was stored.
		assertEquals(asList("B", "A", "C"), rows(card.listContacts, R.id.viewTitleCSI));
	}

	@Test
	public void longPressOnDoseAndLift() throws Exception {
		KProfile p = profile();
		long med = KData.createMedicine(p, "Ventolin", "", "salbutamol", "0");
		// Two doses, so the second check can see them swapped.
		KData.createDose(med, "1", 0, 2, "", 0);
		KData.createDose(med, "2", 0, 3, "", 0);
		ICECardActivity card = AppStart.accepted();
		DatafieldModifyActivity m = open(card, 3);
		tap(m, R.id.listViewDLL, 0);
		DatafieldFillActivity f = next(m, DatafieldFillActivity.class);
		ListView list = (ListView) f.findViewById(R.id.listView);
		List<String> doses = rows(list, R.id.textName);
		// held on the first row's remove button, then lifted without moving: the drag ends, nothing is removed
		finger(f, R.id.listView, 282, 30);
		// The pressed row is visible again after the lift.
		assertEquals(View.VISIBLE, list.getChildAt(0).getVisibility());
		assertEquals(doses, rows(list, R.id.textName));
		// A long press at 30 in the first row, dragged through 40 and lifted at 80, swaps the two
		// doses.
		finger(f, R.id.listView, 100, 30, 40, 80);
		assertEquals(asList(doses.get(1), doses.get(0)), rows(list, R.id.textName));
	}

	@Test
	public void moveShiftsPositions() throws Exception {
		KProfile p = profile();
		for (String n : asList("A", "B", "C", "D"))
			KData.createAllergy(p, n, "", "", "");
		// With 1 as the third argument the allergies are reordered: item 3 (D) moves to position 1
		// and the rows after it shift down one, so A, B, C, D becomes A, D, B, C.
		KData.moveItemDataset(3, 1, 1, p);
		assertEquals(asList("A", "D", "B", "C"), names(p));
		// Moving down: A goes from 0 to position 2, so D and B shift up and the order becomes D,
		// B, A, C.
		KData.moveItemDataset(0, 2, 1, p);
		assertEquals(asList("D", "B", "A", "C"), names(p));
		// Moving to the same position changes nothing, and a call with 7 as the third argument
		// leaves the allergies as they are too.
		KData.moveItemDataset(2, 2, 1, p);
		KData.moveItemDataset(0, 1, 7, p);
		assertEquals(asList("D", "B", "A", "C"), names(p));
	}

	static List<String> names(KProfile p) {
		List<String> out = new ArrayList<String>();
		Cursor c = KData.fetchAllAllergies(p);
		// Returns the allergies in the order fetchAllAllergies gives them, which the position
		// tests take as the stored order.
		while (c.moveToNext())
			out.add(c.getString(c.getColumnIndex("fieldA")));
		c.close();
		return out;
	}

	/** The phone's contacts: 1 Ann with one number, 2 Bob with two, 3 Cid with none. */
	public static class Contacts extends ContentProvider {
		/**
		 * Numbers per contact id; index 0 is unused, so ids 1 to 3 index the array directly.
		 */
		static final String[][] PHONES = { {}, { "111" }, { "222", "333" }, {} };

		@Override
		public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
			// A lookup of one contact by URI gives one row with the name, and has_phone_number is
			// 1 or 0 depending on whether PHONES holds numbers for that id.
			if (uri.getPath().startsWith("/contacts/")) {
				int id = Integer.parseInt(uri.getLastPathSegment());
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
				c.addRow(new Object[] { id, new String[] { "", "Ann", "Bob", "Cid" }[id], PHONES[id].length > 0 ? "1" : "0" });
				return c;
			}
			// Any other query is a number lookup. The contact id comes from the first selection
			// argument, or from the text after = in the selection when there are no arguments. For
			// id 2 it returns 222 with type 2 and 333 with type 3.
			int id = Integer.parseInt(args != null ? args[0] : sel.substring(sel.indexOf('=') + 1));
			MatrixCursor c = new MatrixCursor(new String[] { "data1", "data2", "data3" });
			for (int i = 0; i < PHONES[id].length; i++)
				c.addRow(new Object[] { PHONES[id][i], String.valueOf(2 + i), null });
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Answers the contact picker that `a` started with contact `id`. */
	static void pick(Activity a, Intent picker, int id) {
		// The result is the contact's URI, CONTENT_URI with the id appended, which the provider
		// answers through its first branch.
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id))));
		AppStart.idle();
	}

	static Intent picker(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		// Checks that the screen asked for a pick from the phone's contacts.
		assertEquals(Intent.ACTION_PICK, i.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, i.getData());
		return i;
	}

	static void chooseNumber(Activity a, int which) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.messageChooseNumber), shadowOf(d).getTitle().toString());
		// The number dialog lists both of Bob's numbers, and which picks the row.
		assertEquals(2, shadowOf(d).getItems().length);
		shadowOf(d).clickOnItem(which);
	}

	@Test
	public void pickContactsFromPhone() throws Exception {
		// Registers the provider under the contacts authority so the app's queries reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		profile();
		ICECardActivity card = AppStart.accepted();
		DatafieldModifyActivity m = open(card, 0);
		m.findViewById(R.id.button2).performClick();
		Intent picker = picker(m);
		// Ann has one number and is added directly. Bob has two, so a dialog asks which, and row 1
		// gives 333. Cid has none, so a toast is shown and nothing is added.
		pick(m, picker, 1);
		pick(m, picker, 2);
		chooseNumber(m, 1);
		pick(m, picker, 3);
		assertEquals(card.getString(R.string.messageNoPhone), ShadowToast.getTextOfLatestToast());
		assertEquals(asList("Ann", "Bob"), rows(m, R.id.listViewDLL));
		assertEquals(asList("111", "333"), rows((ListView) m.findViewById(R.id.listViewDLL), R.id.viewNoteCAI));

		// In mode 1 the form's pick button fills fields C and D with the contact's name and number
		// instead of adding a row.
		m = open(card, 1);
		m.findViewById(R.id.button1).performClick();
		DatafieldFillActivity f = next(m, DatafieldFillActivity.class);
		f.findViewById(R.id.buttonDose).performClick();
		picker = picker(f);
		pick(f, picker, 1);
		assertEquals("Ann", text(f, R.id.editFieldC));
		assertEquals("111", text(f, R.id.editFieldD));
		pick(f, picker, 2);
		// Row 0 of Bob's numbers gives 222.
		chooseNumber(f, 0);
		assertEquals("Bob", text(f, R.id.editFieldC));
		assertEquals("222", text(f, R.id.editFieldD));
	}
}
