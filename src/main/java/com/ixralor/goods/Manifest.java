/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.ixralor.goods;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ixralor.goods.permission.C2D_MESSAGE";
    }
}
