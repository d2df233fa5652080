/*
 * Robolectric tests of entering, listing, reordering and removing a medicine's doses, of its
 * ailment, and of dose text kept by old databases. The UI tests build a profile and start the card
 * with AppStart.accepted. They open the medicines editor with open(card, 3) and a fill screen,
 * then drive DoseActivity through dose and chooseTime. doseText checks formatting directly, and
 * the last test seeds a version 12 database and reads the resulting dose records back through
 * times.
 */
package com.brimerio.ice;

import static com.brimerio.ice.DatafieldTest.back;
import static com.brimerio.ice.DatafieldTest.drag;
import static com.brimerio.ice.DatafieldTest.field;
import static com.brimerio.ice.DatafieldTest.next;
import static com.brimerio.ice.DatafieldTest.open;
import static com.brimerio.ice.DatafieldTest.profile;
import static com.brimerio.ice.DatafieldTest.rows;
import static com.brimerio.ice.DatafieldTest.tap;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.brimerio.ice.data.DoseData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Doses of a medicine, its ailment, and doses kept as text by old databases. */
@RunWith(RobolectricTestRunner.class)
public class DoseTest {

	/** Chooses a time in DoseActivity's TimeForDoseDialog: a part of the day (2..4, which closes it) or, with 0, a clock time. */
	static void chooseTime(DoseActivity d, int dayPart, int hour, int minute) {
		// Idling runs the pending fragment transaction, so findFragmentByTag can find the dialog
		// the click opened.
		d.findViewById(R.id.editTime).performClick();
		AppStart.idle();
		TimeForDoseDialog t = (TimeForDoseDialog) d.getSupportFragmentManager().findFragmentByTag("dose_time");
		TimePicker picker = (TimePicker) t.getDialog().findViewById(R.id.timePicker);
		picker.setHour(hour);
		picker.setMinute(minute);
		// A part of day needs no OK click: dayPart 2 ticks the box and picks spinner position 1,
		// which dosesOfMedicine reads back as afternoon.
		if (dayPart > 0) {
			((CheckBox) t.getDialog().findViewById(R.id.checkBox)).setChecked(true);
			((Spinner) t.getDialog().findViewById(R.id.spinnerPartsOfDay)).setSelection(dayPart - 1);
		} else {
			// With dayPart 0 the clock time is committed by OK, so hour 7 and minute 5 show as
			// 07:05.
			t.getDialog().findViewById(R.id.buttonOK).performClick();
		}
		AppStart.idle();
		// Either way the dialog must have closed itself.
		assertFalse(t.isAdded());
	}

	/**
	 * Opens DoseActivity from the fill screen and fills it; type is a unit spinner position, where
	 * 0 shows as pcs and 5 as puffs in dosesOfMedicine.
	 */
	static DoseActivity dose(DatafieldFillActivity f, String amount, int type, int... days) {
		f.findViewById(R.id.buttonDose).performClick();
		DoseActivity d = next(f, DoseActivity.class);
		((EditText) d.findViewById(R.id.editDose)).setText(amount);
		((Spinner) d.findViewById(R.id.spinnerDose)).setSelection(type);
		// Every day starts ticked; the first click unticks it so that weekday buttons can be
		// pressed, and with no ids the dose stays every day.
		if (days.length > 0)
			d.findViewById(R.id.checkEveryDay).performClick();
		for (int id : days)
			d.findViewById(id).performClick();
		return d;
	}

	@Test
	public void dosesOfMedicine() throws Exception {
		KProfile p = profile();
		long med = KData.createMedicine(p, "Ventolin", "", "salbutamol", "0");
		ICECardActivity card = AppStart.accepted();
		// Mode 3 opens the medicines editor, and row 0 is the medicine just created.
		DatafieldModifyActivity m = open(card, 3);
		tap(m, R.id.listViewDLL, 0);
		DatafieldFillActivity f = next(m, DatafieldFillActivity.class);

		DoseActivity d = dose(f, "2", 5, R.id.ButtonMon, R.id.ButtonWed);
		chooseTime(d, 2, 0, 0);
		assertEquals("afternoon", ((EditText) d.findViewById(R.id.editTime)).getText().toString());
		d.findViewById(R.id.buttonOK).performClick();
		back(f, d);
		d = dose(f, "1,5", 0);
		chooseTime(d, 0, 7, 5);
		d.findViewById(R.id.buttonOK).performClick();
		back(f, d);
		ListView list = (ListView) f.findViewById(R.id.listView);
		// Rows keep the order in which they were added, and the amount keeps its comma as typed.
		assertEquals(asList("2 puffs in the afternoon (Mon Wed )", "1,5 pcs at 07:05 (every day)"), rows(list, R.id.textName));

		drag(f, R.id.listView, 1, 0);
		assertEquals("1,5 pcs at 07:05 (every day)", rows(list, R.id.textName).get(0));
		// Laying the list out creates its child views, without which getChildAt(0) would return
		// null.
		list.measure(0, 0);
		list.layout(0, 0, 300, 300);
		list.getChildAt(0).findViewById(R.id.buttonRemove).performClick();
		assertEquals(asList("2 puffs in the afternoon (Mon Wed )"), rows(list, R.id.textName));
		// The removal is already stored before the fill screen is left.
		assertEquals(1, KData.getDoseArrayForMed(med).size());

		f.onBackPressed();
		back(m, f);
		m.finish();
		back(card, m);
		assertEquals(asList("1.   2 puffs in the afternoon (Mon Wed )"), rows(card.listMedicines, R.id.textView3_MLI));
	}

	@Test
	public void doseFormRules() throws Exception {
		KProfile p = profile();
		KData.createMedicine(p, "Ventolin", "", "", "0");
		ICECardActivity card = AppStart.accepted();
		DatafieldModifyActivity m = open(card, 3);
		tap(m, R.id.listViewDLL, 0);
		DatafieldFillActivity f = next(m, DatafieldFillActivity.class);
		DoseActivity d = dose(f, "", 0);
		// An empty, non-numeric, zero or negative amount is each refused, and the screen stays
		// open.
		for (String amount : asList("", "abc", "0", "-1")) {
			((EditText) d.findViewById(R.id.editDose)).setText(amount);
			d.findViewById(R.id.buttonOK).performClick();
			assertFalse(d.isFinishing());
		}
		// the time first shown is the morning, and taken as such
		((EditText) d.findViewById(R.id.editDose)).setText("1");
		d.findViewById(R.id.checkEveryDay).performClick();
		d.findViewById(R.id.buttonSun).performClick();
		// Ticking every day again disables the weekday buttons and drops the Sunday press, so
		// daysInWeek comes back as 0.
		d.findViewById(R.id.checkEveryDay).performClick();
		assertFalse(d.findViewById(R.id.buttonSun).isEnabled());
		d.findViewById(R.id.buttonOK).performClick();
		Intent r = shadowOf(d).getResultIntent();
		assertEquals(1, r.getIntExtra("day_part", -1));
		// A dose sent with a day part carries the time 00:00.
		assertEquals("00:00", r.getStringExtra("time"));
		assertEquals(0, r.getIntExtra("daysInWeek", -1));
		// a ticked part-of-day box sends nothing by itself when the screen turns
		ActivityController<DoseActivity> c = Robolectric.buildActivity(DoseActivity.class, d.getIntent()).setup();
		c.get().findViewById(R.id.editTime).performClick();
		AppStart.idle();
		TimeForDoseDialog t = (TimeForDoseDialog) c.get().getSupportFragmentManager().findFragmentByTag("dose_time");
		((CheckBox) t.getDialog().findViewById(R.id.checkBox)).setChecked(true);
		c.recreate();
		AppStart.idle();
		// After recreate the dialog is restored with the new activity instead of being closed by
		// its ticked box.
		assertTrue(c.get().getSupportFragmentManager().findFragmentByTag("dose_time").isAdded());
	}

	@Test
	public void doseText() throws Exception {
		// Here 8 reads as mcg, 4 as the night, and days 0 as every day.
		assertEquals("1 mcg in the night (every day)", new DoseData(0, "1", 8, 4, "00:00", 0, 0).getMedicineDoseText());
		// Day part 0 shows the clock time, and 64 | 128 reads as Sunday alone rather than as every
		// day.
		assertEquals("2 ml at 21:30 (Sun )", new DoseData(0, "2", 1, 0, "21:30", 64 | 128, 0).getMedicineDoseText());
		assertEquals("every day", KData.getDaysString(128));
		assertEquals("Mon Tue Wed Thu Fri Sat Sun ", KData.getDaysString(127));
		// The '#' fields are times a day, days, amount and unit, and 5 is 1 | 4, read as Mon Wed;
		// a days field that is no number reads as every day, and text without '#' gives an empty
		// string.
		assertEquals("3 times a day\nMon Wed \n2 mg", KData.getDoseString("3#5#2#mg", AppStart.app()));
		assertEquals("3 times a day\nevery day", KData.getDoseString("3#x", AppStart.app()));
		assertEquals("", KData.getDoseString("3", AppStart.app()));
	}

	@Test
	public void ailmentOfMedicine() throws Exception {
		KProfile p = profile();
		long asthma = KData.createDisease(p, "Asthma", "", "", "");
		long pollen = KData.createAllergy(p, "Pollen", "", "", "");
		ICECardActivity card = AppStart.accepted();
		DatafieldModifyActivity m = open(card, 3);
		// button1 starts a new medicine, which is then named Zyrtec.
		m.findViewById(R.id.button1).performClick();
		DatafieldFillActivity f = next(m, DatafieldFillActivity.class);
		Spinner s = (Spinner) f.findViewById(R.id.spinnerAilment);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < s.getCount(); i++)
			items.add(((Cursor) s.getItemAtPosition(i)).getString(1));
		// Column 1 holds the name: the none label comes first, then here the disease and the
		// allergy.
		assertEquals(asList(card.getString(R.string.labelNone), "Asthma", "Pollen"), items);
		DatafieldTest.type(f, "Zyrtec");
		s.setSelection(2);
		AppStart.idle();
		f.onBackPressed();
		back(m, f);
		m.finish();
		back(card, m);
		// The card row joins the medicine name and the chosen ailment with the labelFor_Ailment
		// string.
		assertEquals(asList("Zyrtec " + card.getString(R.string.labelFor_Ailment) + " Pollen"), rows(card.listMedicines, R.id.textView1_MLI));

		m = open(card, 3);
		tap(m, R.id.listViewDLL, 0);
		f = next(m, DatafieldFillActivity.class);
		s = (Spinner) f.findViewById(R.id.spinnerAilment);
		// Reopening preselects the stored ailment by its row id.
		assertEquals(pollen, s.getSelectedItemId());
		s.setSelection(1);
		AppStart.idle();
		f.onBackPressed();
		back(m, f);
		// fieldD keeps the chosen ailment's id as a string.
		assertEquals(String.valueOf(asthma), field(KData.findMedicineByName("Zyrtec", p.mID), "fieldD"));
	}

	@Test
	public void oldDatabaseDoseTextBecomesDoses() throws Throwable {
		// Medicines are table_datasets rows tagged medicine, with dose text in fieldD; ids follow
		// insert order, so M0 is medicine 1 and M1 is medicine 2.
		StartTest.oldDatabase(12, db -> {
			db.execSQL("create table table_profiles (_id integer primary key autoincrement, name text, surname text, birthday text,"
					+ " weight integer, height integer, bloodtype text, photopath text, user_string text, address text, position integer)");
			db.execSQL("create table table_datasets (_id integer primary key autoincrement, profile_id integer not null,"
					+ " fieldA text, fieldB text, fieldC text, fieldD text, tag text, position integer)");
			db.execSQL("insert into table_profiles (name, surname, birthday, weight, height, bloodtype, photopath, user_string, address, position)"
					+ " values ('Anna', 'Nowak', '1980-03-15', 154, 170, 'A+', '', '', '', 1)");
			String[] doses = { "2#5#1#mg", "4#0#2#xyz", "5#0", "3#0", "x#0", "1" };
			for (int i = 0; i < doses.length; i++)
				db.execSQL("insert into table_datasets (profile_id, fieldA, fieldB, fieldC, fieldD, tag, position) values (1, ?, '', '', ?, 'medicine', ?)",
						new Object[] { "M" + i, doses[i], i });
		});

		ICECardActivity card = AppStart.accepted();
		List<String> shown = rows(card.listMedicines, R.id.textView3_MLI);
		// '2#5#1#mg' became two doses, morning and evening, of 1 mg on Mon and Wed.
		assertEquals("1.   1 mg in the morning (Mon Wed )\n2.   1 mg in the evening (Mon Wed )", shown.get(0));
		assertEquals(asList("M0", "M1", "M2", "M3", "M4", "M5"), rows(card.listMedicines, R.id.textView1_MLI));
		// Four a day became clock times from 06:00 to 22:00, and the unknown unit xyz shows as
		// pcs.
		assertEquals(asList("06:00", "11:00", "16:00", "22:00"), times(2));
		assertEquals("2 pcs at 06:00 (every day)", KData.getDoseArrayForMed(2).get(0).getMedicineDoseText());
		// Five a day became times four hours apart, while three a day became day parts 1 to 3.
		assertEquals(asList("06:00", "10:00", "14:00", "18:00", "22:00"), times(3));
		assertEquals(asList("1", "2", "3"), times(4));
		// 'x#0' and '1' yield no doses, and medicine 1's dose text is replaced by 0.
		assertEquals(asList(), times(5));
		assertEquals(asList(), times(6));
		assertEquals("0", field(1, "fieldD"));
	}

	/** Clock times of a medicine's doses, or their day parts. */
	static List<String> times(long med) {
		List<String> out = new ArrayList<String>();
		for (DoseData d : KData.getDoseArrayForMed(med))
			out.add(d.day_part > 0 ? String.valueOf(d.day_part) : d.time);
		return out;
	}
}
