// Stands in for the map renderer of play-services-maps under Robolectric: getMapAsync hands over a map that draws nothing.
package maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The served MapView stays (it shows its "no Google Play services" notice); only the map it would
 * load from Play services is replaced by delegates that accept every call and keep nothing, as
 * MapsInitializer would install them. Markers, camera moves and listeners stay the app's calls.
 */
@Implements(MapView.class)
public class ShadowMapView extends ShadowViewGroup {
	@Implementation
	public void getMapAsync(final OnMapReadyCallback cb) throws Exception {
		for (Class<?> c : new Class<?>[]{CameraUpdateFactory.class, BitmapDescriptorFactory.class})
			for (Method m : c.getMethods())
				if (Modifier.isStatic(m.getModifiers()) && 1 == m.getParameterCount() && m.getParameterTypes()[0].isInterface())
					m.invoke(null, delegate(m.getParameterTypes()[0]));
		new Handler(Looper.getMainLooper()).post(() -> cb.onMapReady(new GoogleMap((IGoogleMapDelegate) delegate(IGoogleMapDelegate.class))));
	}

	/** Interface results are delegates again; other results their type's zero. */
	static Object delegate(Class<?> type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
			Class<?> r = m.getReturnType();
			switch (m.getName()) {
				case "equals": return p == a[0];
				case "hashCode": return System.identityHashCode(p);
				case "toString": return type.getSimpleName();
			}
			return r.isInterface() ? delegate(r) : r.isPrimitive() && void.class != r ? Array.get(Array.newInstance(r, 1), 0) : null;
		});
	}
}
