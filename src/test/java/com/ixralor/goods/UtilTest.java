/*
 * Exercises util's static helpers directly: e-mail and EAN validation, util.crypt's keyed
 * encryption and the encodeStr round trip, JSON path reads with defaults and type checks, date
 * formatting, and finding views by class and index across nested layouts. util.crypt keeps the key
 * set by its last genKey call, so each step here calls genKey before the encrypt or decrypt it
 * depends on.
 */
package com.ixralor.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	@Test
	public void emailsAndEans() {
		util.EmailValidator v = new util.EmailValidator();
		assertTrue(v.isValid("ann.lee@mail.example"));
		assertFalse(v.isValid("ann.lee@"));
		assertFalse(v.isValid("ann lee@mail.example"));
		assertFalse(v.isValid(""));
		// Under the standard EAN check, the first 12 digits of 4006381333931 weighted 1,3,1,3… sum
		// to 89, which gives check digit 1. The same code ending in 2 is rejected.
		assertTrue(util.barcodeChecker.checkEan("4006381333931"));
		assertFalse(util.barcodeChecker.checkEan("4006381333932"));
		assertTrue(util.barcodeChecker.checkEan("96385074"));
		assertTrue(util.barcodeChecker.checkEan("036000291452"));
		// A letter among the digits and a five-digit code are both rejected.
		assertFalse(util.barcodeChecker.checkEan("40063813339a1"));
		assertFalse(util.barcodeChecker.checkEan("12345"));
	}

	@Test
	public void storedValuesReadBackWithTheSameDeskOnly() {
		// Encrypting with one key and decrypting after genKey with the same string must give the
		// text back. A different string must not.
		util.crypt.genKey("desk-0123456789abcdef0123456789abcdef0123456789ab");
		String stored = util.crypt.encryptStr("fq-secret");
		assertNotEquals("fq-secret", stored);
		util.crypt.genKey("desk-0123456789abcdef0123456789abcdef0123456789ab");
		assertEquals("fq-secret", util.crypt.decryptStr(stored));
		util.crypt.genKey("another desk");
		assertNotEquals("fq-secret", util.crypt.decryptStr(stored));
		// encodeStr and decodeStr must round-trip a plain string.
		assertEquals("cmd", util.decodeStr(util.encodeStr("cmd")));
	}

	@Test
	public void jsonPathsAndDates() throws Exception {
		// g holds nested values, u holds a "$date" object in milliseconds, and x is JSON null.
		JSONObject o = new JSONObject("{\"g\":{\"ean\":4006381333931,\"n\":\"Tea\",\"u\":{\"$date\":86400000}},\"x\":null}");
		// Paths are separated by "/" and walk the nested objects.
		assertEquals("Tea", util.getStringFromShit(o, "g/n"));
		assertEquals(4006381333931L, util.getLongFromJsonObj(o, "g/ean", -1));
		// The EAN does not fit in an int, so getIntFromJsonObj gives the default -1.
		assertEquals(-1, util.getIntFromJsonObj(o, "g/ean", -1));
		// A missing path gives the default, returned as the requested Double.
		assertEquals(-1.0, util.getShitFromJsonObj(o, "g/none", Double.class, -1), 0);
		assertNull(util.getStrFromJsonObj(o, "x", null));
		// The string "1" under b is not read as a Boolean; the result is false.
		assertEquals(false, util.getShitFromJsonObj(new JSONObject("{\"b\":\"1\"}"), "b", Boolean.class, false));
		Context c = RuntimeEnvironment.getApplication();
		// The "$date" object must format the same as its millisecond value does.
		assertEquals(util.getFormattedDateMs(86400000L, c), util.dateToDateStr(util.getJsonFromJsonObj(o, "g/u", null), c));
	}

	@Test
	public void viewsByClassAndPositionSkipDividers() {
		Context c = RuntimeEnvironment.getApplication();
		LinearLayout root = new LinearLayout(c), inner = new LinearLayout(c);
		TextView t0 = new TextView(c), t1 = new TextView(c);
		ImageView i0 = new ImageView(c);
		root.addView(t0);
		// The divider is placed between t0 and inner and must not disturb the count by class.
		util.insertListDivider(c, root);
		root.addView(inner);
		inner.addView(i0);
		inner.addView(t1);
		// Matches of a class are counted in depth-first order across nested layouts, starting at
		// 0.
		assertSame(t0, util.getViewByClass(root, TextView.class, 0));
		assertSame(t1, util.getViewByClass(root, TextView.class, 1));
		assertSame(i0, util.getViewByClass(root, ImageView.class, 0));
		// Only two TextViews exist, so index 2 gives null.
		assertNull(util.getViewByClass(root, TextView.class, 2));
	}
}
