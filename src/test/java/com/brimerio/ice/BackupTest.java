/*
 * Checks saving the database to an .ice XML file on external storage and loading one back, both
 * through the Settings screen's save and load buttons and from a file opened with a view intent.
 * The static helpers drive the real dialogs through Robolectric shadows. save types a name into
 * the save dialog and confirms it, load marks storage as mounted and clicks the matching entry in
 * the file list, and each outcome is read from the latest toast. Data is set up and checked
 * directly through KData's static methods, so the tests share that state with the screens they
 * open.
 */
package com.brimerio.ice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	/**
	 * Test files sit in the root of external storage, and save and load names are relative to that
	 * folder: saving "backup" is later read back as file("backup.ice").
	 */
	static File file(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/**
	 * Creates any missing parent folders first, so a name may contain subfolders; an existing file
	 * is overwritten.
	 */
	static File write(String name, String xml) throws Exception {
		File f = file(name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), xml.getBytes("UTF-8"));
		return f;
	}

	/**
	 * Only the latest toast can be seen, so each check has to follow the action that showed it,
	 * before another toast replaces it.
	 */
	static String toast() {
		return ShadowToast.getTextOfLatestToast().toString();
	}

	/**
	 * The save dialog's only view is taken as the EditText for the name. The positive button
	 * starts the save, and idling the main looper lets posted work and its toast run before the
	 * caller checks.
	 */
	static void save(SettingsActivity s, String name) {
		s.findViewById(R.id.buttonSaveDatabase).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(name);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.idle();
	}

	/** Picks the file by name from the list that buttonLoadDatabase shows. */
	static void load(SettingsActivity s, String name) {
		// Storage is set to mounted before the click that builds the file list.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		s.findViewById(R.id.buttonLoadDatabase).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = d.getListView().getAdapter();
		// Every entry whose text equals name is clicked. If none matches, nothing is clicked, and
		// the toast checked next is whatever was shown before.
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().equals(name)) {
				shadowOf(d).clickOnItem(i);
			}
		}
		AppStart.idle();
	}

	/**
	 * Counts rows through a cursor and closes it, so repeated counts leave no cursor open.
	 */
	static int profiles() {
		Cursor c = KData.fetchAllProfiles();
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void savedFileLoadsBackToTheSameData() throws Exception {
		KUserData u = new KUserData();
		u.isSmoking = true;
		u.isImplant = true;
		u.implantString = "pacemaker";
		// The string from formAdditionalDataString is stored with the profile, so the smoking and
		// implant flags also go through the save and the load.
		long id = KData.createProfile("Anna", "Nowak", "1980-03-15", 154, 170, "A+", "", KData.formAdditionalDataString(u), "");
		KProfile prof = KData.fetchProfile(id);
		KData.createContact(prof, "Jan", "555123");
		long asthma = KData.createDisease(prof, "Asthma", "mild", "Dr Smith", "555777");
		KData.createAllergy(prof, "Penicillin", "rash", "", "");
		// The medicine's last field holds the disease row id as text, which links Ventolin to
		// Asthma; the saved file names the ailment instead, as the contains check below shows.
		long med = KData.createMedicine(prof, "Ventolin", "inhaler", "salbutamol", String.valueOf(asthma));
		KData.createDose(med, "2", 5, 1, "00:00", 0);
		KData.updateProfilePicturesData(new byte[] {1, 2, 3}, id);
		KData.setPhoneNumber("112");
		KData.setTextAlarm("Help me");
		KData.setIsUseUSunits(true);
		KData.setShowNotificationIcon(true);

		SettingsActivity s = SettingsTest.open().get();
		save(s, "backup");
		assertEquals(s.getString(R.string.xmlSaveOK), toast());
		String saved = read(file("backup.ice"));
		assertTrue(saved.contains("<ailment>Asthma</ailment>"));

		// everything gone, as on a new phone
		KData.deleteProfile(id);
		// Both boxes were switched on above, so one click each turns them off. The edit fields are
		// emptied, so after loading, a checked box and the number 112 can only have come from the
		// file.
		s.findViewById(R.id.checkUnits).performClick();
		s.findViewById(R.id.checkIcon_S).performClick();
		SettingsTest.type(s, R.id.editPhone, "");
		SettingsTest.type(s, R.id.editTextAlarm, "");
		assertEquals(0, profiles());
		assertFalse(KData.isUseUSunits(s));

		load(s, "backup.ice");
		assertEquals(s.getString(R.string.parseOK), toast());
		assertTrue(((CheckBox) s.findViewById(R.id.checkIcon_S)).isChecked());
		assertEquals("112", SettingsTest.text(s, R.id.editPhone));
		// Settings is left with the back key before the second save, and the second file must
		// equal the first byte for byte; serializeDatabase returns 0 when it succeeds.
		s.onBackPressed();
		assertEquals(0, KData.serializeDatabase(file("again.ice").getPath(), s));
		assertEquals(saved, read(file("again.ice")));
	}

	@Test
	public void loadedProfileGetsItsOwnRowsAndLeavesOthers() throws Exception {
		// Ewa has a contact named Jan and a disease named Crohn's, the same names the file gives
		// Anna, so matching by name must stay within one profile.
		long ewa = KData.createProfile("Ewa", "Nowak", "", 0, 0, "", "", "", "");
		long jan = KData.createContact(KData.fetchProfile(ewa), "Jan", "999");
		KData.createDisease(KData.fetchProfile(ewa), "Crohn's", "", "", "");
		write("anna.ice", "<ice><profile><personal><first>Anna</first><second>Nowak</second>"
				+ "<contact><name>Jan</name><phone>222</phone></contact></personal>"
				+ "<diseases><entry_d><name>Crohn's</name></entry_d></diseases>"
				+ "<medicines><entry_m><name>Pentasa</name><ailment>Crohn's</ailment></entry_m></medicines></profile></ice>");
		SettingsActivity s = SettingsTest.open().get();
		load(s, "anna.ice");
		assertEquals(s.getString(R.string.parseOK), toast());
		// Ewa's Jan keeps phone 999, although the file gives a contact named Jan the number 222.
		assertEquals("999", DatafieldTest.field(jan, "fieldB"));
		KProfile anna = KData.fetchProfile(KData.findProfileByName("Anna", "Nowak"));
		Cursor c = KData.fetchAllContacts(anna);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("222", c.getString(c.getColumnIndex("fieldB")));
		c.close();
		c = KData.fetchAllDiseases(anna);
		c.moveToFirst();
		String crohn = c.getString(c.getColumnIndex("_id"));
		c.close();
		c = KData.fetchAllMedicines(anna);
		c.moveToFirst();
		// The medicine's ailment name is stored as the id of Anna's own Crohn's row, not Ewa's.
		assertEquals(crohn, c.getString(c.getColumnIndex("fieldD")));
		c.close();
	}

	@Test
	public void saveShowsItsErrors() throws Exception {
		SettingsActivity s = SettingsTest.open().get();
		// With no profiles, the save stops with its own message and writes no file.
		save(s, "empty");
		assertEquals(s.getString(R.string.xmlErrorNoProfiles), toast());
		assertFalse(file("empty.ice").exists());

		KData.createProfile("Anna", "Nowak", "", 0, 0, "", "", "", "");
		// The name contains folders that don't exist; the save reports an IO error rather than
		// creating them.
		save(s, "no/such/folder");
		assertEquals(s.getString(R.string.xmlErrorIO), toast());
	}

	@Test
	public void foreignOrBrokenFileShowsReasonAndChangesNothing() throws Exception {
		// One existing profile lets the last assertion show that none of the three files added a
		// profile.
		KData.createProfile("Anna", "Nowak", "", 0, 0, "", "", "", "");
		write("notes.ice", "<?xml version=\"1.0\"?><notes><first>Eve</first></notes>");
		write("broken.ice", "<ice><profile><personal><first>Eve</second></personal></profile></ice>");
		write("weight.ice", "<ice><profile><personal><first>Eve</first><weight>heavy</weight></personal></profile></ice>");
		SettingsActivity s = SettingsTest.open().get();
		// Each failure toast is parseError, then a newline, then the reason.
		String error = s.getString(R.string.parseError) + "\n";

		// notes.ice is well-formed XML with a root other than ice, broken.ice has a mismatched
		// closing tag, and weight.ice has a non-numeric weight; each gives a different reason.
		load(s, "notes.ice");
		assertEquals(error + s.getString(R.string.parseErrorNotICEFile), toast());
		load(s, "broken.ice");
		assertEquals(error + s.getString(R.string.parseErrorParserError), toast());
		load(s, "weight.ice");
		assertEquals(error + s.getString(R.string.parseErrorNumberFormat), toast());
		assertEquals(1, profiles());
	}

	@Test
	public void openedFileUpdatesProfilesAndRowsByName() throws Exception {
		// Anna and her contact Jan already exist. The file carries Anna again with a new weight,
		// Jan with a new phone, a new contact Ola and one setting.
		long anna = KData.createProfile("Anna", "Nowak", "1980-03-15", 60, 170, "A+", "", "", "");
		long jan = KData.createContact(KData.fetchProfile(anna), "Jan", "111");
		KData.createProfile("Ewa", "Nowak", "", 0, 0, "", "", "", "");
		// The file name contains a space; the dialog message is checked only for ending in a space
		// followed by the full path.
		File f = write("Karta Ewy.ice", "<ice><profile><personal><first>Anna</first><second>Nowak</second><weight>65</weight>"
				+ "<contact><name>Jan</name><phone>222</phone></contact><contact><name>Ola</name><phone>333</phone></contact>"
				+ "</personal></profile><settings><us_units>true</us_units></settings></ice>");

		// The activity is started the way another app would open the file: a view intent with a
		// file URI.
		FileLoaderActivity a = Robolectric.buildActivity(FileLoaderActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).setup().get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().endsWith(" " + f.getPath()));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.idle();

		assertEquals(a.getString(R.string.parseOK), toast());
		// The activity finishes itself after a load.
		assertTrue(a.isFinishing());
		// There are still two profiles: Anna was matched by first and last name and updated, and
		// Ewa was left alone.
		assertEquals(2, profiles());
		assertEquals(65, KData.fetchProfile(anna).mWeight);
		assertTrue(KData.isUseUSunits(a));
		Cursor c = KData.fetchAllContacts(KData.fetchProfile(anna));
		assertEquals(2, c.getCount());
		c.moveToFirst();
		// Jan keeps his row id and gets the new number, and Ola is added after him.
		assertEquals(jan, c.getLong(c.getColumnIndex("_id")));
		assertEquals("222", c.getString(c.getColumnIndex("fieldB")));
		c.moveToNext();
		assertEquals("Ola", c.getString(c.getColumnIndex("fieldA")));
		c.close();
	}
}
