package com.ixralor.goods;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@BeforeClass
	public static void local() throws Exception {
		phone.server();
	}

	@Test
	public void registersThenSignsIn() throws Exception {
		ActivityShowcase sc = phone.signIn("ann@mail.example", "secret77");
		assertTrue(phone.texts(sc).contains("Сканировать"));
		assertTrue(protocol.getKToken() != null);
	}
}
