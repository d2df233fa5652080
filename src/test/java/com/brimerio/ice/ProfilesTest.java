/*
 * Walks the profiles list opened from the card. Opening an existing row and adding a profile both
 * run ModifyDataActivity for a result from ProfilesActivity, and OK hands the chosen profile back
 * to the card. It reuses PersonalDataTest's start, open and handBack, so each started screen is
 * popped and answered in the order the clicks start them.
 */
package com.brimerio.ice;

import static com.brimerio.ice.PersonalDataTest.handBack;
import static com.brimerio.ice.PersonalDataTest.open;
import static com.brimerio.ice.PersonalDataTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

	/** The profiles list, opened as the card's "manage profiles" menu entry opens it. */
	static ProfilesActivity profiles(ICECardActivity card) {
		// Puts the current profile's id into the card's lastID before the list opens, as that menu
		// entry does.
		card.lastID = KData.mCurrentID;
		return start(card, new Intent(card, ProfilesActivity.class), ICECardActivity.MANAGE_PROFILES, ProfilesActivity.class);
	}

	@Test
	public void addEditAndDeleteProfiles() throws Exception {
		long first = KData.createProfile("Anna", "Nowak", "1980-03-15", 154, 170, "A+", "", "", "");
		ICECardActivity card = AppStart.accepted();
		ProfilesActivity p = profiles(card);
		ListView list = (ListView) p.findViewById(R.id.listProfiles_P);
		assertEquals(1, list.getCount());
		// A row click opens the editor on that profile; this editor is left open and never handed
		// back.
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		ModifyDataActivity m = open(p, ModifyDataActivity.class);
		assertEquals("Anna", PersonalDataTest.text(m, R.id.editNameMPD));

		// button1 adds a profile: the editor gets new_profile set, and saving it makes the new
		// profile current.
		p.findViewById(R.id.button1).performClick();
		m = open(p, ModifyDataActivity.class);
		assertTrue(m.getIntent().getBooleanExtra("new_profile", false));
		PersonalDataTest.fill(m, "Jan", "80", "180");
		m.onBackPressed();
		handBack(m, p);
		assertEquals(2, list.getCount());
		long second = KData.mCurrentID;
		assertNotEquals(first, second);
		p.findViewById(R.id.buttonOK_P).performClick();
		handBack(p, card);
		assertTrue(PersonalDataTest.card(card).contains("Jan"));

		p = profiles(card);
		list = (ListView) p.findViewById(R.id.listProfiles_P);
		// button2 enters delete mode and shows the bar whose first child deletes the checked rows.
		p.findViewById(R.id.button2).performClick();
		ViewGroup bar = (ViewGroup) p.findViewById(R.id.linearLayout);
		assertEquals(View.VISIBLE, bar.getVisibility());
		list.setItemChecked(0, true);
		list.setItemChecked(1, true);
		bar.getChildAt(0).performClick();

		// With both rows checked, only the new profile goes. The first one is the main profile: it
		// stays listed and becomes current again, and the card then shows Anna.
		assertEquals(p.getString(R.string.messageCannotDeleteMainProfile), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getCount());
		assertEquals(first, list.getItemIdAtPosition(0));
		assertEquals(first, KData.mCurrentID);
		p.findViewById(R.id.buttonOK_P).performClick();
		handBack(p, card);
		assertTrue(PersonalDataTest.card(card).contains("Anna"));
	}
}
