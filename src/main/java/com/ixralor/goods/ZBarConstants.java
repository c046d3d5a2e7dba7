/*
 * String keys naming a scan's result, result type, error info and scan modes.
 */
package com.ixralor.goods;

public interface ZBarConstants {
	public static final String SCAN_RESULT = "SCAN_RESULT";
    public static final String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
    public static final String ERROR_INFO = "ERROR_INFO";
    public static final String SCAN_MODES = "SCAN_MODES";
}
