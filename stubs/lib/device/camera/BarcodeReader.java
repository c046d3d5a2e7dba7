// Stand-in for the device camera's barcode reading: gives the code a test or the start command set with setNext.
package device.camera;

import android.app.Activity;

public class BarcodeReader
{
    private static String s_code, s_type;

    public static synchronized void setNext(String code, String type)
    {
        s_code = code;
        s_type = type;
    }

    // The code set last, once; null when none is waiting (the scan is cancelled).
    public static synchronized String read(Activity act)
    {
        String code = s_code;
        s_code = null;
        return code;
    }

    public static synchronized String getType()
    {
        return s_type;
    }
}
