/*
 * Holds manual test routines: sending a test mail on a background thread, timing a round trip
 * through util's encodeStr and decodeStr, and logging the parts of a product URI built by
 * protocol.getUriProduct. These routines are private and are not called inside this class, and go1
 * and initTest have empty bodies.
 */
package com.ixralor.goods;

import android.content.Context;
import android.net.Uri;

import java.util.List;
import java.util.UUID;

public class tests {
    private static void sendMailTest() {
        // The send runs on its own thread and its outcome is only logged, so the caller gets no
        // result.
        new Thread() {
            @Override
            public void run() {
                mailSender sender = new mailSender();
                try {
                    sender.sendMail("test subject", "test body \nnew line",
                            "sender@mail.example");
                    logger.d(String.format("MAIL SENT SUCCESSFULLY!"), true);
                } catch (Exception e) {
                    logger.e(String.format("MAIL NOT SENT!"), true);
                    e.printStackTrace();

                }
            }
        }.start();

    }

    private static void cryptTest(String str) {
        // Each duration is the util.now difference around a single call, reported in milliseconds.
        long ms1 = util.now();
        String Estr = util.encodeStr(str);
        long msEncryption = util.now() - ms1;

        ms1 = util.now();
        String Dstr = util.decodeStr(Estr);
        long msDecryption = util.now() - ms1;

        logger.d(String.format("CRYPT TEST: \n " +
                "ORIGINAL: %s\n ENCRYPTED: %s\n DECRYPTED: %s\n " +
                "encryption: %d ms\n decryption: %d ms", str, Estr, Dstr, msEncryption, msDecryption), true);
    }

    private static void uriTest() {
        // A random UUID serves as the product id, so each run logs a different URI.
        String mid = UUID.randomUUID().toString();
        android.net.Uri uri = protocol.getUriProduct("LANG", mid, protocol.uriType.INT);
        String uriDefault = uri.toString();
        List<String> pathSegments = uri.getPathSegments();
        StringBuilder str = new StringBuilder();
        // The counter labels each path segment in the log as seg0, seg1 and so on.
        int i = 0;
        for (String s: pathSegments) {
            str.append("\n   seg" +  i + " " + s);
            ++i;
        }

        logger.e(String.format("android.net.Uri TEST: goods uri: %s", uriDefault));
        logger.e(String.format("\n   scheme: %s\n   scheme-specific part: %s\n   path: %s\n   segments: %s",
                    uri.getScheme(), uri.getSchemeSpecificPart(), uri.getPath(), str.toString()));

    }

    static void go1(Context ctx) {

    }

    static void initTest() {
    }
}
