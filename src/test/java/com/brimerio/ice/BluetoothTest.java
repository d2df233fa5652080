/*
 * Drives the Bluetooth connection screen on Robolectric's Bluetooth shadows. It covers listing
 * paired and found devices, refusing to run without an enabled adapter, connecting to the paired
 * device, sending the database as XML and loading XML received over the socket. The screen is
 * reached as a user would reach it: from the accepted card, through Settings and its connect
 * button. setUp gives the adapter one bonded device, and connect and feed reach the socket through
 * that device to write into what the app reads and to read what it writes. Results of the
 * connection appear only after some time, so waitFor polls views and toasts while idling the main
 * looper until a condition holds.
 */
package com.brimerio.ice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.brimerio.ice.connection.ICEConnectionActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	/**
	 * A fixed address, so list entries can be compared as the name, a newline and this address.
	 */
	static final String ADDR = "00:11:22:33:44:55";
	BluetoothAdapter adapter;
	BluetoothDevice device;

	@Before
	public void setUp() {
		// A static flag set before any screen is opened; it outlives the test, so tearDown clears
		// it again.
		SettingsActivity.ACTIVE_BLUETOOTH = true;
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(ADDR);
		shadowOf(device).setName("ICE Card");
		// The single bonded device becomes the first row of the paired list, which is the row
		// connect taps.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
	}

	@After
	public void tearDown() {
		SettingsActivity.ACTIVE_BLUETOOTH = false;
		// The support flag is static on the shadow and noBluetoothOrRefusalClosesScreen turns it
		// off, so it is set back here even when that test stops midway.
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
	}

	/** Card, Settings (as the card opens it), buttonConnect: the Intent Settings starts. */
	static Intent connectIntent() throws Exception {
		ICECardActivity card = AppStart.accepted();
		// Starts Settings with the card's own request code and builds it from the intent the card
		// recorded, so the chain matches the path a user takes.
		card.startActivityForResult(new Intent(card, SettingsActivity.class), ICECardActivity.SETTINGS);
		Intent settingsIntent = shadowOf(card).getNextStartedActivityForResult().intent;
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
		settings.findViewById(R.id.buttonConnect).performClick();
		// This is the intent Settings started on the connect click; the caller builds the
		// connection screen from it.
		return shadowOf(settings).getNextStartedActivityForResult().intent;
	}

	static ICEConnectionActivity open() throws Exception {
		return Robolectric.buildActivity(ICEConnectionActivity.class, connectIntent()).setup().get();
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls at most 1000 times, 10 ms apart, about ten seconds in all. Each round idles the
		// main looper so posted view updates and toasts run, and the final assert fails the test
		// when time runs out.
		for (int i = 0; i < 1000 && !done.call(); i++) {
			Thread.sleep(10);
			AppStart.idle();
		}
		assertTrue(done.call());
	}

	static void tap(Activity a, int list, int row) {
		ListView l = (ListView) a.findViewById(list);
		// A fresh row view is built from the adapter, and the row number is passed as both
		// position and id.
		l.performItemClick(l.getAdapter().getView(row, null, l), row, row);
	}

	/** Taps the paired device and waits for the connection; gives the socket's shadow. */
	ShadowBluetoothSocket connect(ICEConnectionActivity conn) throws Exception {
		tap(conn, R.id.listPaired, 0);
		waitFor(() -> conn.findViewById(R.id.buttonSend).isEnabled());
		// The device is asked for a socket again, and the returned socket's shadow is used as the
		// app's: its feeder supplies what the app reads, and its sink holds what the app writes.
		return shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
	}

	/** Writes each part once the app has read the one before, so that each comes in a read of its own. */
	void feed(ShadowBluetoothSocket socket, byte[]... parts) throws Exception {
		// The loop waits until this stream reports nothing unread, which means the app has taken
		// the part just written.
		InputStream in = device.createRfcommSocketToServiceRecord(UUID.randomUUID()).getInputStream();
		for (byte[] part : parts) {
			socket.getInputStreamFeeder().write(part);
			waitFor(() -> in.available() == 0);
		}
	}

	static String item(Activity a, int list, int row) {
		return (String) ((ListView) a.findViewById(list)).getAdapter().getItem(row);
	}

	static void found(Activity a, BluetoothDevice d) {
		// Sends the same broadcast the system sends when discovery finds a device.
		a.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		AppStart.idle();
	}

	@Test
	public void listsPairedSearchesOthersAndAsksDiscoverable() throws Exception {
		ICEConnectionActivity conn = open();
		// Paired rows show the name and the address on two lines. With nothing found, the
		// available list holds one placeholder row, and tapping it does not close the screen.
		assertEquals("ICE Card\n" + ADDR, item(conn, R.id.listPaired, 0));
		assertEquals(conn.getString(R.string.labelNoDevices), item(conn, R.id.listAvailable, 0));
		tap(conn, R.id.listAvailable, 0);
		assertFalse(conn.isFinishing());

		conn.findViewById(R.id.buttonSearch).performClick();
		assertTrue(adapter.isDiscovering());
		BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(other).setName("Phone");
		// The same device found twice and a bonded device found once leave a single row, so
		// duplicates and bonded devices are skipped.
		found(conn, other);
		found(conn, other);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		found(conn, device);
		ListView available = (ListView) conn.findViewById(R.id.listAvailable);
		assertEquals(1, available.getAdapter().getCount());
		assertEquals("Phone\n66:77:88:99:AA:BB", item(conn, R.id.listAvailable, 0));

		conn.findViewById(R.id.buttonDiscover).performClick();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(conn).getNextStartedActivity().getAction());
	}

	@Test
	public void noBluetoothOrRefusalClosesScreen() throws Exception {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// Only create runs, because the screen finishes during create when Bluetooth is
		// unsupported.
		ICEConnectionActivity conn = Robolectric.buildActivity(ICEConnectionActivity.class, connectIntent()).create().get();
		assertTrue(conn.isFinishing());
		assertEquals(conn.getString(R.string.msgBluetoothNotAvailable), ShadowToast.getTextOfLatestToast());

		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		shadowOf(adapter).setEnabled(false);
		conn = open();
		Intent ask = shadowOf(conn).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		// Refusing the enable request closes the screen and shows its own message.
		shadowOf(conn).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertTrue(conn.isFinishing());
		assertEquals(conn.getString(R.string.msgBluetoothNotEnabled), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappedDeviceConnectsUntilLost() throws Exception {
		ICEConnectionActivity conn = open();
		ShadowBluetoothSocket socket = connect(conn);
		assertEquals("ICE Card", ((TextView) conn.findViewById(R.id.textDeviceName)).getText().toString());
		// A complete ice document arriving enables the load button.
		socket.getInputStreamFeeder().write("<ice></ice>".getBytes());
		waitFor(() -> conn.findViewById(R.id.buttonLoad).isEnabled());

		// Closing the feeder ends the app's input stream, and the screen treats that as a lost
		// connection.
		socket.getInputStreamFeeder().close();
		waitFor(() -> !conn.findViewById(R.id.buttonSend).isEnabled());
		assertFalse(conn.findViewById(R.id.buttonLoad).isEnabled());
		assertEquals(conn.getString(R.string.msgBluetoothConnectionLost), ShadowToast.getTextOfLatestToast());
		assertEquals(conn.getString(R.string.labelNoDeviceConnected),
				((TextView) conn.findViewById(R.id.textDeviceName)).getText().toString());
	}

	@Test
	public void failedConnectionIsTold() throws Exception {
		ICEConnectionActivity conn = open();
		// The device's socket is closed before the tap, so the connection attempt fails.
		device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		tap(conn, R.id.listPaired, 0);
		waitFor(() -> conn.getString(R.string.msgBluetoothCantConnect).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(conn.findViewById(R.id.buttonSend).isEnabled());
	}

	@Test
	public void sendWritesDatabaseXml() throws Exception {
		KData.createProfile("Anna", "Nowak", "1980-03-15", 70, 170, "A+", "", "", "");
		ICEConnectionActivity conn = open();
		// The alarm text is set after the screen opened and contains a newline; it must still
		// arrive unchanged.
		KData.setTextAlarm("I have diabetes.\nCall my husband.");
		ShadowBluetoothSocket socket = connect(conn);
		conn.findViewById(R.id.buttonSend).performClick();
		InputStream sink = socket.getOutputStreamSink();
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// Each round drains the sink byte by byte, until the text ends with the closing ice tag.
		waitFor(() -> {
			while (sink.available() > 0)
				got.write(sink.read());
			return got.toString().endsWith("</ice>");
		});

		String file = conn.getCacheDir() + "/expected";
		assertEquals(0, KData.serializeDatabase(file, conn));
		// readAllLines drops line ends, so joining with newlines rebuilds the file with newline
		// breaks and no final one; the received text must equal that.
		assertEquals(String.join("\n", Files.readAllLines(Paths.get(file))), got.toString());
		assertTrue(got.toString().contains("<first>Anna</first>"));
		assertTrue(got.toString().contains("I have diabetes.\nCall my husband."));
	}

	@Test
	public void receivedXmlLoadsIntoDatabase() throws Exception {
		ICEConnectionActivity conn = open();
		ShadowBluetoothSocket socket = connect(conn);
		// A non-numeric weight makes the load fail, even though the document arrived in full.
		socket.getInputStreamFeeder().write("<ice><profile><personal><weight>x</weight></personal></profile></ice>".getBytes());
		waitFor(() -> conn.findViewById(R.id.buttonLoad).isEnabled());
		conn.findViewById(R.id.buttonLoad).performClick();
		waitFor(() -> conn.getString(R.string.msgDataLoadFail).equals(ShadowToast.getTextOfLatestToast()));

		// New data after a complete one starts a new buffer; a letter or the closing tag split
		// across two reads is joined again
		String head = "<ice><profile><personal><first>Ola</first><second>W";
		byte[] xml = (head + "ójcik</second><weight>60</weight><height>165</height></personal></profile></ice>")
				.getBytes(StandardCharsets.UTF_8);
		// head is 51 ASCII bytes and ó takes two bytes in UTF-8, so cutting at 52 leaves the
		// letter's first byte in the first part. tag cuts off the last three bytes, splitting
		// </ice> into </i and ce>.
		int letter = head.length() + 1, tag = xml.length - 3;
		feed(socket, Arrays.copyOfRange(xml, 0, letter));
		// Load turns off as soon as the first part arrives, before the rest is fed.
		waitFor(() -> !conn.findViewById(R.id.buttonLoad).isEnabled());
		feed(socket, Arrays.copyOfRange(xml, letter, tag), Arrays.copyOfRange(xml, tag, xml.length));
		waitFor(() -> conn.findViewById(R.id.buttonLoad).isEnabled());
		conn.findViewById(R.id.buttonLoad).performClick();
		waitFor(() -> conn.getString(R.string.msgDataLoadOK).equals(ShadowToast.getTextOfLatestToast()));
		// The joined name must come out as Wójcik, which shows the two halves of the letter were
		// decoded together.
		assertTrue(KData.findProfileByName("Ola", "Wójcik") > 0);
	}
}
