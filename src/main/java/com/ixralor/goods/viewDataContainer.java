/*
 * Stores objects keyed by the keysData enum in a HashMap. A second put for a key replaces its
 * value, and get returns null for absent keys.
 */
package com.ixralor.goods;

import java.util.HashMap;

public class viewDataContainer {

    private final HashMap<keysData, Object> m_data = new HashMap<>();
    enum keysData {
        CONTAINER,
        VIEW_TYPE
    }

    enum viewType {
        ATTR
    };

    public void put(keysData key, Object data) {
        m_data.put(key, data);
    }
    public Object get(keysData key) {
        return m_data.get(key);
    }
}
