package com.ixralor.goods;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/**
 * The application under test (robolectric.properties): when a test ends, so does its process, before
 * the main looper is cleared; a worker left running would post its reply into the next test's start.
 */
public class TestAppGoods extends AppGoods implements TestLifecycleApplication {
	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		try {
			phone.stopWorkers();
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t instanceof controller.worker)
					t.join(1000);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
