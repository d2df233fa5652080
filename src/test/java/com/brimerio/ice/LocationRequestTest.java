/*
 * Robolectric tests of location requests sent by SMS, using AlarmTest's SMS and GPS shadows and
 * its setup. pdu builds a raw SMS-DELIVER, and receive broadcasts it and returns the AlarmService
 * start it caused. The tests check which senders and texts start a request, and that running it
 * texts the fix back to the asker alone.
 */
package com.brimerio.ice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** A contact's "ice" SMS asks for the location; SMSReceiver reads it from the platform's PDUs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AlarmTest.Sms.class, AlarmTest.Gps.class })
public class LocationRequestTest {

	@Before
	public void setUp() {
		new AlarmTest().setUp();
	}

	/** A 3GPP SMS-DELIVER PDU: no SMSC, the sender, GSM 7-bit text. */
	static byte[] pdu(String from, String text) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		String digits = from.replace("+", "");
		b.write(0);
		b.write(4);
		b.write(digits.length());
		// Type of address: 0x91 marks an international number, 0x81 one of unknown type.
		b.write(from.startsWith("+") ? 0x91 : 0x81);
		// Digits go two per byte, low nibble first, padded with F when odd, so 48 becomes 0x84.
		String d = digits.length() % 2 == 1 ? digits + "F" : digits;
		for (int i = 0; i < d.length(); i += 2)
			b.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
		// Protocol id and data coding scheme 0 (GSM 7-bit), then the seven-octet timestamp field.
		b.write(0);
		b.write(0);
		b.write(new byte[] { 0x52, 0x50, 0x21, 0x21, 0x43, 0x65, 0x00 }, 0, 7);
		b.write(text.length());
		int bits = 0, acc = 0;
		// Septets are packed low bits first and each full byte is written: ICE's 21 bits give
		// 0xC9, 0x61 and the 5-bit rest 0x11.
		for (char c : text.toCharArray()) {
			acc |= c << bits;
			for (bits += 7; bits >= 8; bits -= 8, acc >>= 8)
				b.write(acc & 0xFF);
		}
		if (bits > 0)
			b.write(acc);
		return b.toByteArray();
	}

	/** Delivers an SMS as the platform does; returns the service intent it led to, if any. */
	static Intent receive(String from, String text) {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu(from, text) });
		AlarmTest.app().sendBroadcast(sms);
		AppStart.idle();
		return shadowOf(AlarmTest.app()).getNextStartedService();
	}

	@Test
	public void contactAskingIceGetsLocationOnlyThem() throws Exception {
		AlarmTest.contacts("600-100-200");
		KData.setIsAllowSMS(true);
		Intent request = receive("+48600100200", "ICE");
		assertEquals("request", request.getStringExtra("command"));
		assertEquals(Arrays.asList("+48600100200"), request.getStringArrayListExtra("asking_numbers"));

		// The service runs the request with a GPS fix and replies to the asking number alone,
		// opening no screen and stopping itself.
		AlarmTest.location(AlarmTest.app(), true).setLastKnownLocation(LocationManager.GPS_PROVIDER, AlarmTest.fix(52.25, 21.0, 10));
		ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, request).create().startCommand(0, 1);
		AlarmTest.idleFor(15000);
		assertEquals(Arrays.asList("+48600100200: " + AlarmTest.where(52.25, 21.0)), AlarmTest.Sms.sent);
		assertNull(shadowOf(service.get()).getNextStartedActivity());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void onlyContactsEndingNumberWithIceOrEmptyTextAndSettingOn() throws Exception {
		AlarmTest.contacts("600-100-200", "600 100 300");
		KData.setPhoneNumber("112");
		// With SMS answers off, even a contact's ice starts nothing.
		assertNull(receive("+48600100200", "ice"));
		KData.setIsAllowSMS(true);
		assertNotNull(receive("+48600100200", ""));
		// Empty text and any case of ice count, and a contact matches with or without the country
		// code and separators.
		assertNotNull(receive("600100300", "Ice"));
		assertNull(receive("+48600100200", "hello"));
		assertNull(receive("+48600100201", "ice"));
		// A sender ending in the alarm number 112 is still refused, since it is no contact.
		assertNull(receive("+48500600112", "ice"));
	}
}
