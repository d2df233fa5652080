/*
 * Robolectric tests of the address screens: editing a profile's address through
 * ModifyDataActivity, placing it on a map, and the two read-only address views. Geo replaces the
 * platform geocoder with a fixed list of answers. setUp runs each AsyncTask on its own thread
 * while the caller waits, so geocoding happens off the main thread and its background part has
 * finished when the test goes on. markers reads where a map drew its markers from a recording
 * canvas.
 */
package com.brimerio.ice;

import static com.brimerio.ice.PersonalDataTest.open;
import static com.brimerio.ice.PersonalDataTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddressTest.Geo.class)
public class AddressTest {

	static final String ADDRESS = "Marszalkowska 1, Warszawa";

	/** Android's Geocoder, answering every look-up with the addresses a test put in found. */
	@Implements(Geocoder.class)
	public static class Geo {
		/**
		 * All look-ups share this list, and setUp empties it before each test; an empty list
		 * stands for an address the geocoder can't find.
		 */
		static List<Address> found = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			// a look-up on the main thread would freeze the screen on a slow network
			assertFalse(Looper.getMainLooper().isCurrentThread());
			// max is ignored, and the same list is returned for any name.
			return found;
		}
	}

	@Before
	public void setUp() {
		Geo.found.clear();
		// join makes execute return only after the background work has run, leaving just the
		// main-thread part for the tests to idle through.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			Thread t = new Thread(r);
			t.start();
			try {
				t.join();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
	}

	static void find(double latitude, double longitude) {
		Address a = new Address(Locale.US);
		a.setLatitude(latitude);
		a.setLongitude(longitude);
		Geo.found.add(a);
	}

	/** The centres of the markers a map draws, laid out at 320x400. */
	static List<Point> markers(MapView map) {
		final List<Point> points = new ArrayList<Point>();
		map.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 320, 400);
		// The canvas has no bitmap and drawColor is ignored; for each bitmap drawn it records the
		// centre, so a 20x30 marker at (150,185) gives (160,200).
		map.draw(new Canvas() {
			@Override
			public void drawColor(int color) {
			}

			@Override
			public void drawBitmap(Bitmap b, float x, float y, Paint paint) {
				points.add(new Point((int) x + (b.getWidth() >> 1), (int) y + (b.getHeight() >> 1)));
			}
		});
		return points;
	}

	static void assertCentredOnFound(MapView map) {
		// There must be exactly one marker, at the centre of the 320x400 layout, and the map point
		// there must equal the found address in microdegrees: 52.2297 becomes 52229700.
		assertEquals(Arrays.asList(new Point(160, 200)), markers(map));
		GeoPoint centre = map.getProjection().fromPixels(160, 200);
		assertEquals(52229700, centre.getLatitudeE6());
		assertEquals(21012200, centre.getLongitudeE6());
	}

	@Test
	public void editAddressMenuOpensAddressAndItsMapAndProfileKeepsIt() throws Exception {
		find(52.2297, 21.0122);
		ICECardActivity card = AppStart.accepted();
		ModifyDataActivity m = PersonalDataTest.edit(card);
		m.invalidateOptionsMenu();
		AppStart.idle();
		Menu menu = shadowOf(m).getOptionsMenu();
		// The edit screen's menu holds only the address entry.
		assertEquals(1, menu.size());
		assertEquals(m.getString(R.string.menuEditAddress), menu.getItem(0).getTitle().toString());
		shadowOf(m).clickMenuItem(menu.getItem(0).getItemId());
		AddressActivity a = open(m, AddressActivity.class);
		PersonalDataTest.type(a, R.id.editAddressStreet, ADDRESS);
		a.findViewById(R.id.buttonMap).performClick();
		AddressMapActivity map = open(a, AddressMapActivity.class);
		AppStart.idle();

		// The map screen receives the typed street as its address extra.
		assertEquals(ADDRESS, map.getIntent().getStringExtra("address"));
		MapView view = (MapView) map.findViewById(R.id.mapView);
		assertCentredOnFound(view);
		// Releasing a touch at (200,150) moves the only marker there.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 150, 0));
		assertEquals(Arrays.asList(new Point(200, 150)), markers(view));
		a.onBackPressed();
		PersonalDataTest.handBack(a, m);
		PersonalDataTest.fill(m, "Ewa", "70", "165");
		m.onBackPressed();
		// The address is kept once the personal fields are filled and the edit is saved with back.
		assertEquals(ADDRESS, KData.fetchCurrentProfile().mAddress);
	}

	@Test
	public void addressViewsShowFirstProfilesAddress() throws Exception {
		find(52.2297, 21.0122);
		KData.createProfile("Anna", "Nowak", "1980-03-15", 154, 170, "A+", "", "", ADDRESS);
		// The second profile has a different address, so the views must pick the first profile's.
		KData.createProfile("Jan", "Nowak", "1982-03-15", 176, 180, "0+", "", "", "Elsewhere 2");

		AddressViewNoMapActivity plain = Robolectric.buildActivity(AddressViewNoMapActivity.class).setup().get();
		assertEquals("Anna Nowak", text(plain, R.id.textProfile));
		assertEquals(ADDRESS, text(plain, R.id.textAddress));
		AddressViewMapActivity map = Robolectric.buildActivity(AddressViewMapActivity.class).setup().get();
		// The map view puts the label, the name and the address on separate lines.
		assertEquals(map.getString(R.string.labelAddress) + "\nAnna Nowak\n" + ADDRESS, text(map, R.id.textAddress));
		assertCentredOnFound((MapView) map.findViewById(R.id.mapView));
	}

	@Test
	public void addressViewsCloseWithoutProfileAndTellAnUnknownAddress() throws Exception {
		// With no profile, both views close at once.
		assertTrue(Robolectric.buildActivity(AddressViewNoMapActivity.class).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(AddressViewMapActivity.class).setup().get().isFinishing());

		KData.createProfile("Anna", "Nowak", "1980-03-15", 154, 170, "A+", "", "", "Nowhere 0");
		// found is empty here, so the look-up finds nothing; the map screen stays open and shows
		// the not-found toast.
		AddressViewMapActivity map = Robolectric.buildActivity(AddressViewMapActivity.class).setup().get();
		assertFalse(map.isFinishing());
		assertEquals(map.getString(R.string.errorAddressNotFound), ShadowToast.getTextOfLatestToast());
	}
}
