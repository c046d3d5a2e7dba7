package com.ixralor.goods.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixralor.goods.ActivityShowcase;
import com.ixralor.goods.ZBarConstants;

import device.camera.BarcodeReader;

/**
 * Reads one barcode from the camera and returns it with its type (request 6557). Started without
 * a root activity (home-screen widget), it opens the showcase with the result instead.
 */
public class BarcodeCaptureActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String code = BarcodeReader.read(this);
        if (code == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            result.putExtra(ZBarConstants.SCAN_RESULT, code);
            result.putExtra(ZBarConstants.SCAN_RESULT_TYPE, BarcodeReader.getType());
            setResult(RESULT_OK, result);
            if (getIntent().getBooleanExtra("without_root", false))
                startActivity(new Intent(this, ActivityShowcase.class).putExtras(result));
        }
        finish();
    }
}
