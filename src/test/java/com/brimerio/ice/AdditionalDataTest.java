/*
 * Robolectric tests of the additional-data form reached from the card. They cover saving ticked
 * flags and texts into the current profile, reading stored flags back into the card and the form,
 * and refusing to save when a ticked box has an empty text. Launching the form and returning its
 * result to the card go through PersonalDataTest helpers.
 */
package com.brimerio.ice;

import static com.brimerio.ice.PersonalDataTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdditionalDataTest {

	/** The additional data form, opened as the card's menu entry on the additional tab opens it. */
	static AdditionalDataActivity additional(ICECardActivity card) {
		return PersonalDataTest.start(card, new Intent(card, AdditionalDataActivity.class), ICECardActivity.MODIFY_ADDITIONAL, AdditionalDataActivity.class);
	}

	/**
	 * setChecked also fires any change listener on the box, and the form relies on this to enable
	 * its matching text field.
	 */
	static void tick(AdditionalDataActivity a, int id) {
		((CheckBox) a.findViewById(id)).setChecked(true);
	}

	@Test
	public void backSavesIntoProfileAndCardShowsIt() throws Exception {
		KData.createProfile("Anna", "Nowak", "1980-03-15", 154, 170, "A+", "", "", "");
		ICECardActivity card = AppStart.accepted();
		AdditionalDataActivity a = additional(card);
		EditText implants = (EditText) a.findViewById(R.id.editImplants_AL);
		// The implants text stays disabled until its box is ticked.
		assertFalse(implants.isEnabled());
		tick(a, R.id.checkSmoking_AL);
		tick(a, R.id.checkImplants_AL);
		assertTrue(implants.isEnabled());
		implants.setText("Pacemaker");
		tick(a, R.id.checkPermission_AL);
		// A back press with valid input saves and confirms with a toast.
		a.onBackPressed();

		assertEquals(a.getString(R.string.messageSaveOK), ShadowToast.getTextOfLatestToast());
		PersonalDataTest.handBack(a, card);
		// After button5 the card's _MA views show the saved values: alcohol was left unticked and
		// reads NO, and the ticked checkPermission_AL shows as the donor value.
		card.findViewById(R.id.button5).performClick();
		assertEquals(card.getString(R.string.stringYES), text(card, R.id.textSmoking_MA));
		assertEquals(card.getString(R.string.stringNO), text(card, R.id.textAlcohol_MA));
		assertEquals("Pacemaker", text(card, R.id.textImplants_MA));
		assertEquals(card.getString(R.string.stringYES), text(card, R.id.textDonor_MA));
	}

	@Test
	public void storedDataWithEmptyLastTextKeepsItsFlags() throws Exception {
		KUserData u = new KUserData();
		u.isSmoking = true;
		u.isDonor = true;
		u.userDataString = "";
		// The stored string comes from the app's own formatter, with an empty user text, so the
		// flags stored with it must still read back.
		KData.createProfile("Anna", "Nowak", "1980-03-15", 154, 170, "A+", "", KData.formAdditionalDataString(u), "");
		ICECardActivity card = AppStart.accepted();
		card.findViewById(R.id.button5).performClick();
		assertEquals(card.getString(R.string.stringYES), text(card, R.id.textSmoking_MA));
		assertEquals(card.getString(R.string.stringYES), text(card, R.id.textDonor_MA));
		// A form opened afterwards also starts from the stored flags.
		assertTrue(((CheckBox) additional(card).findViewById(R.id.checkSmoking_AL)).isChecked());
	}

	@Test
	public void tickedBoxWithEmptyTextShowsItsMessageAndSavesNothing() throws Exception {
		KData.createProfile("Anna", "Nowak", "1980-03-15", 154, 170, "A+", "", "", "");
		ICECardActivity card = AppStart.accepted();
		AdditionalDataActivity a = additional(card);
		tick(a, R.id.checkSmoking_AL);
		tick(a, R.id.checkImplants_AL);
		a.onBackPressed();
		// An empty implants text blocks saving and shows its own message.
		assertEquals(a.getString(R.string.msgInsertImplants), ShadowToast.getTextOfLatestToast());

		((EditText) a.findViewById(R.id.editImplants_AL)).setText("Pacemaker");
		tick(a, R.id.checkUser_AL);
		a.lastBackPress = 0; // the next press comes later than three seconds
		a.onBackPressed();
		assertEquals(a.getString(R.string.msgInsertUserData), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// Neither press saved: the form is still open and the profile's user data is still empty.
		assertEquals("", KData.fetchCurrentProfile().mUserData);
	}
}
