package com.ixralor.goods;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prepares a photo before it is sent: takes SRC_FILE and returns DST_FILE as a file: Uri. The
 * editing itself is a plain pass-through; a different destination gets a copy of the source.
 */
public class activityImgEdit extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String src = getIntent().getStringExtra("SRC_FILE");
        String dst = getIntent().getStringExtra("DST_FILE");
        try {
            if (!src.equals(dst)) {
                try (InputStream in = new FileInputStream(src);
                     OutputStream out = new FileOutputStream(dst)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; )
                        out.write(buf, 0, n);
                }
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(new File(dst))));
        } catch (IOException e) {
            logger.e(String.format("activityImgEdit: %s", e));
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
