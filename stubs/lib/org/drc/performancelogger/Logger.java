// Stand-in for org.drc.performancelogger.Logger (not served): times named sections and logs them.
package org.drc.performancelogger;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Logger
{
	private static final String TAG = "PerfLogger";
	private final Map<String, Long> m_started = new HashMap<String, Long>();

	public synchronized void start(String name, String group)
	{
		m_started.put(group + "/" + name, System.nanoTime());
	}

	public synchronized void stop(String name, String group)
	{
		Long started = m_started.remove(group + "/" + name);

		if (null != started) Log.d(TAG, String.format("%s/%s: %.3f ms", group, name, (System.nanoTime() - started) / 1e6));
	}
}
