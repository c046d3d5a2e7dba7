/*
 * Static helpers and state shared across the app: device ID caching, update and Play services
 * checks, barcode scanner launch, GCM registration with retries, network checks with a
 * rate-limited failure toast, relogin, a device clock check and crash reporting through ACRA. Most
 * UI-facing members take the current activity from contextManager.getActivity(), and when it is
 * null they skip the UI and only return or log. exceptionHandler.init installs exceptionHandler as
 * the default uncaught-exception handler and HockeySender as ACRA's report sender. From then on
 * SQLite exceptions go to handleSQLException, and all other exceptions go to ACRA's crash path.
 */
package com.ixralor.goods;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOutOfMemoryException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixralor.goods.listsprovider.ListProvider;
import com.ixralor.goods.scanner.BarcodeCaptureActivity;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import java.net.HttpURLConnection;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class global {
    private static final String TAG="global";
    
    /**
     * Limit in milliseconds for registerInLoop. Only the sleeps after failed attempts count toward
     * it, not the time spent inside the register calls.
     */
    static final long GCM_REG_TOTAL_MAX_TIME_TO_TRY=10000L;
    /**
     * Minimum gap in milliseconds between two toasts from onInternetConnectionFail.
     */
    private static final long s_internetFailMsgShowEach=30000L;
    static final String FLURRY_API_KEY="YOUR_FLURRY_API_KEY";
    private static final String GOOGLE_ANALYTICS_APPID="UA-XXXXXXXX-X";
    
    static final String url_ixralor_gp="https://plus.google.com/000000000000000000000/about";
    static final String url_ixralor_fb="https://www.facebook.com/sampleapp";
    static final String url_ixralor_vk="http://vk.com/sampleapp";
    static final String url_ixralor_tw="https://twitter.com/sampleapp";
    static final String url_ixralor_faq="http://app.example/faq";
    static final String fq_version_parameter="20150401";
    final static String url_ixralor_user_agreement="http://app.example/rules";
    final static String url_ixralor_appStore="https://play.google.com/store/apps/details?id=com.ixralor.goods";
    final static String url_ixralor_mail="info@app.example";
    final static String url_ixralor_policy="http://app.example/privacy";
    final static String url_ixralor_video_instruction="http://app.example/y_inst";
    final static String url_ixralor_news="http://app.example/blog";
    final static String url_ixralor_youtube_channel="http://www.youtube.com/sampleapp/videos";
    static final String URL_PRIVACY_POLICY="http://app.example/privacy/";
    
    static final String redirect_uri_fq="app://sampleappfs";
    /**
     * Cached Android ID, filled lazily by initdroidid and read through getDroidId.
     */
    private static String s_droidid;
    /**
     * Last result of isInternetAvailable(Context). It is returned unchanged when no context is
     * available to check again.
     */
    private static boolean s_connection_ok;
    /**
     * Time of the last failure toast, as given by util.now(). It starts at 0 and is compared
     * against s_internetFailMsgShowEach.
     */
    private static long s_internetFailMsgShownAt;
    
    /**
     * Gate for waitForInternet(long, condition). isOk() false stops the wait with false, and
     * doBreak() true before the wait starts makes it return false at once.
     */
    interface condition{
        public boolean isOk();
        public boolean doBreak();
    }
    
    /**
     * Non-blocking try-lock flag. lock() returns false instead of waiting when the flag is already
     * set, and unlock() clears it no matter who set it. All three methods synchronize on the
     * instance.
     */
    static class lockableObject{
        private boolean locked=false;
        synchronized boolean lock(){
            if(locked)return false;
            else{
                locked=true;
                return true;
            }
        }
        synchronized boolean unlock(){
            locked=false;
            return true;
        }
        synchronized boolean isLocked(){
            return locked;
        }
    }
    /**
     * Adds a value guarded by the same instance monitor. get and set do not look at the lock flag,
     * so callers that need exclusive use must call lock() themselves.
     */
    static class lockableContainer<T> extends lockableObject{
        private T data;
        synchronized T get(){
            return data;
        }
        synchronized void set(T data){
            this.data=data;
        }
    }
    
    /**
     * Process-wide choice of scanner backend. SCANDIT is the only type, so scanzor starts
     * BarcodeCaptureActivity with autofocus and request code info.ID_SCANDIT_SCANNER_REQUEST.
     */
    static class scanner{
        enum type{
            SCANDIT
        }
        public static final type DEFAULT_SCANNER=type.SCANDIT;
        private static type s_scanner=scanner.DEFAULT_SCANNER;
        /**
         * getScanner and setScanner synchronize on the scanner class, so a change made on one
         * thread is seen by scanzor on another.
         */
        static synchronized type getScanner(){
            return s_scanner;
        }
        static synchronized void setScanner(final type scanner){
            global.scanner.s_scanner=scanner;
        }
        static void scanzor(final Activity act){
            // Nothing is started and nothing is reported when the device lacks the camera feature.
            if(!isCameraAvailable(act))return;
            type cscanner=getScanner();
            switch(cscanner){
                case SCANDIT:{
                        Intent intent=new Intent(act,BarcodeCaptureActivity.class);
                        intent.putExtra("AutoFocus",true);
                        act.startActivityForResult(intent,info.ID_SCANDIT_SCANNER_REQUEST);
                    }
                    break;
                default:
                    break;
            }
        }
        
        /**
         * Starts the scanner through the host activity, so the result is delivered to that
         * activity's onActivityResult rather than the fragment's. It returns silently for a null
         * fragment, a detached fragment or a device without a camera.
         */
        static void scanzor(final Fragment frag){
            if(frag==null)return;
            final Activity acttmp=frag.getActivity();if(acttmp==null)return;
            if(!isCameraAvailable(acttmp))return;
            type cscanner=getScanner();
            switch(cscanner){
                case SCANDIT:{
                        Intent intent=new Intent(acttmp,BarcodeCaptureActivity.class);
                        intent.putExtra("AutoFocus",true);
                        acttmp.startActivityForResult(intent,info.ID_SCANDIT_SCANNER_REQUEST);
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Start-up initialisation; at present it only caches the device ID.
     */
    public static void init(final Context context){
        initdroidid(context);
    }
    
    /**
     * Reads Settings.Secure.ANDROID_ID into s_droidid. With a null context or content resolver,
     * the previous value is kept and still logged.
     */
    public static void initdroidid(final Context context){
        if(context!=null&&context.getContentResolver()!=null)s_droidid=Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        logger.d(String.format("#########droid id: %s",s_droidid),info.DEBUG_DROIDID);
    }
    
    public static String getDroidId(final Context context){
        // Lazy load. If the read leaves the value null, the next call tries again.
        if(s_droidid==null)initdroidid(context);
        return s_droidid;
    }
    
    /**
     * Returns true when the caller-supplied latest version code is higher than the installed one.
     * A code of -1 or lower means unknown and gives false. For example, latest 42 against
     * installed 40 gives true, while 40 against 40 gives false. The dialog appears at most once
     * per process through AppGoods.s_updateDlgShown, and only when showdlg is set and a context is
     * given.
     */
    public static boolean checkForUpdates(final Context ctx,final boolean showdlg,int latestVersionCode,final String latestVersionMessage){
        boolean ret=false;
        if(-1 >= latestVersionCode)return ret;
        int curversioncode=AppGoods.getVerCode();
        if(latestVersionCode > curversioncode){
            if(!AppGoods.s_updateDlgShown&&showdlg&&ctx!=null){
                AlertDialog.Builder builder=new AlertDialog.Builder(ctx);
                builder.setTitle(R.string.updateAvailableHdr);
                LinearLayout dlglay=new LinearLayout(ctx);
                TextView tv=new TextView(ctx);
                tv.setGravity(Gravity.CENTER);
                dlglay.addView(tv);
                String curversion=AppGoods.getVer();
                // Argument order: button label, current version name, current code, message (empty
                // when null), latest code. It must match the placeholders in
                // R.string.updateAvailableMsg.
                tv.setText(util.fromHtml(String.format(ctx.getString(R.string.updateAvailableMsg),ctx.getString(R.string.updateDo),curversion,curversioncode,(latestVersionMessage==null ? "":latestVersionMessage),latestVersionCode)));
                builder.setView(dlglay);
                builder.setPositiveButton(ctx.getString(R.string.updateDo),new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int which){
                        Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+ctx.getPackageName()));
                        if(!util.startActivityIfPossible(ctx,intent))util.showToast(ctx,R.string.errorPlayIntent,Toast.LENGTH_LONG);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(ctx.getString(R.string.cancel),new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int which){
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                // The flag is set right after the dialog is shown, so later calls in this process
                // only return true.
                AppGoods.s_updateDlgShown=true;
            }
            ret=true;
        }
        return ret;
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. For missing, update-required and disabled
     * services, the library's resolution dialog is shown with request code
     * info.REQUEST_GOOGLE_RESOLUTION. SERVICE_INVALID and any other code are logged or ignored
     * with no dialog.
     */
    public static boolean checkPlayServices(Activity act){
        if(act==null)return false;
        int resultcode=GooglePlayServicesUtil.isGooglePlayServicesAvailable(act);
        boolean isok=false;
        boolean showerr=true;
        switch(resultcode){
            case ConnectionResult.SUCCESS:
                logger.d("GooglePlayServices version check passed!",info.DEBUG_GOOGLEPLAYSERVICES);
                isok=true;
                showerr=false;
                break;
            case ConnectionResult.SERVICE_MISSING:
                logger.e("GooglePlayServices version check failed: service is missing!",info.DEBUG_GOOGLEPLAYSERVICES);
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                logger.e("GooglePlayServices version check failed: update needed!",info.DEBUG_GOOGLEPLAYSERVICES);
                break;
            case ConnectionResult.SERVICE_DISABLED:
                logger.e("GooglePlayServices version check failed: service disabled!",info.DEBUG_GOOGLEPLAYSERVICES);
                break;
            case ConnectionResult.SERVICE_INVALID:
                logger.e("GooglePlayServices version check failed: service invalid!",info.DEBUG_GOOGLEPLAYSERVICES);
                showerr=false;
                break;
            default:
                showerr=false;
                break;
        }
        if(showerr){
            final int requestcd=info.REQUEST_GOOGLE_RESOLUTION;
            Dialog dlg=GooglePlayServicesUtil.getErrorDialog(resultcode,act,requestcd);
            dlg.show();
        }
        return isok;
    }
    
    /**
     * GCM registration. regId (blocking) and registerInBackground (async) both end in
     * registerInLoop, which holds the gcm.class monitor while it runs. s_lastregid keeps the
     * latest result.
     */
    static final class gcm{
        public static synchronized String regId(final Context context){
            return registerInLoop(context);
        }

        /**
         * Performs the blocking network registration call. Any exception it throws is caught by
         * registerInLoop and counted as a failed attempt.
         */
        private static synchronized String doRegister(Context context)throws Exception{
            GoogleCloudMessaging gcm=GoogleCloudMessaging.getInstance(context);
            String new_regid=gcm.register(GCM_SENDER_ID);
            logger.d(String.format("NEW registration ID: \n%s",new_regid),info.DEBUG_GCM_REGISTRATION);

            return new_regid;
        }
        private static final String GCM_SENDER_ID="YOUR_GCM_SENDER_ID";
        private static String s_lastregid="";
        private final static int GMS_REQUEST_CODE=6666;
        /**
         * True while a registration loop runs; it is checked and set under the gcm.class monitor.
         */
        private static boolean s_isRegistering=false;
        /**
         * Runs registerInLoop on a worker thread. The callback runs in onPostExecute on the main
         * thread and receives s_lastregid, which is null after a timeout.
         */
        public synchronized static void registerInBackground(final Context context,final interfaces.callback cbk){
            AsyncTask<Context,Void,String> task=new AsyncTask<Context,Void,String>(){
                @Override
                protected String doInBackground(Context... p){
                    return registerInLoop(p[0]);
                }

                @Override
                protected void onPostExecute(String result){
                    logger.d(String.format("Registration complete, id: \n%s",s_lastregid),info.DEBUG_GCM_REGISTRATION);
                    logger.d(String.format("Registration complete, registration message: \n%s",result),info.DEBUG_GCM_REGISTRATION);
                    if(cbk!=null)cbk.call(s_lastregid);
                }
            };
            // THREAD_POOL_EXECUTOR runs the task in parallel instead of in AsyncTask's serial
            // queue. The two extra null params are ignored because only p[0] is read.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,context,null,null);
        }
        /**
         * Retries registration until a non-empty ID comes back or the accumulated sleep reaches
         * GCM_REG_TOTAL_MAX_TIME_TO_TRY. After each failure that throws, it sleeps 200, 240, 288,
         * 345, 414 ms and so on. Each sleep is 1.2 times the last, truncated to int. The sleeps
         * total 9658 ms after 13 failures, so a 14th attempt runs, and its 2127 ms sleep passes
         * the 10000 ms limit.
         */
        public static String registerInLoop(final Context context){
            synchronized(gcm.class){
                if(!s_isRegistering&&context!=null){
                    s_isRegistering=true;
                    // Cleared first so that a timed-out run leaves null, not an older ID.
                    s_lastregid=null;
                    long waitedms=0;
                    String regid=null;
                    boolean success=false;
                    int iterations=0;
                    int waitms=200;
                    while(!success){
                        logger.d(String.format("WAITING... %d",waitedms),true);
                        if(GCM_REG_TOTAL_MAX_TIME_TO_TRY > waitedms){
                            iterations++;
                            try{
                                regid=doRegister(context);
                                success=util.isStrNotEmpty(regid);
                            }catch(Exception e){
                                logger.w(String.format("Failed to get gcm regid (%d); message: %s",iterations,e.getMessage()),true);
                                try{
                                    // The compound *= with a float multiplies and then truncates
                                    // back to int. The growth stops once the delay reaches 10000
                                    // ms.
                                    Thread.sleep(waitms);waitedms+=waitms;if(10000 > waitms)waitms*=1.2f;
                                }catch(InterruptedException e1){
                                    e1.printStackTrace();
                                }
                            }
                        }else{
                            logger.e(String.format("GCM TIMEOUT (waited %d ms)!",GCM_REG_TOTAL_MAX_TIME_TO_TRY),true);
                            break;
                        }
                    }
                    // Stores the final result, which is null when the loop hit the timeout.
                    s_lastregid=regid;
                    s_isRegistering=false;
                }else{
                    while(s_isRegistering);
                }
                return s_lastregid;
            }
        }
    }
    
    /**
     * Blocks the calling thread until a connection is reported, checking once per waitTime
     * milliseconds.
     */
    public static void waitForInternet(final long waitTime){
        waitForInternet(waitTime,null);
    }
    /**
     * Returns true once isInternetAvailable() reports a connection. It returns false when the
     * condition fails before the wait, when isOk() turns false after a sleep, or when the thread
     * is interrupted. doBreak() is consulted only before the wait starts. Each poll without an
     * active network can also trigger the rate-limited failure toast.
     */
    public static boolean waitForInternet(final long waitTime,condition condition){
        boolean csnull=condition==null;
        if(!csnull&&!(condition.isOk()&&!condition.doBreak()))return false;
        boolean ret=true;
        while(!isInternetAvailable()){
            try{
                logger.d(1,"waitingForInternet; ret="+ret+", null="+csnull,info.DEBUG_NETCTRL);
                Thread.sleep(waitTime);
                if(condition!=null&&!condition.isOk()){
                    return false;
                }
            }catch(InterruptedException ex){
                ex.printStackTrace();
                // Hands the interruption to the current thread's uncaught-exception handler, so it
                // is reported without being thrown.
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),ex);
                return false;
            }
        }
        return ret;
    }
    
    /**
     * Uses the current activity. When there is none, it returns the cached s_connection_ok from
     * the last real check.
     */
    public static boolean isInternetAvailable(){
        return isInternetAvailable(contextManager.getActivity());
    }
    
    /**
     * Synchronized on global.class, so concurrent checks update s_connection_ok one at a time. An
     * active network counts as available when NetworkInfo.isAvailable() is true, even if it is not
     * yet connected. No active network sets false and triggers the failure toast.
     */
    public static synchronized boolean isInternetAvailable(Context act){
        if(act!=null){
            ConnectivityManager conman=(ConnectivityManager)act.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netinfo=conman.getActiveNetworkInfo();
            if(netinfo!=null){
                boolean connectedOK=netinfo!=null&&netinfo.isAvailable();
                s_connection_ok=connectedOK;
            }else{
                s_connection_ok=false;
                onInternetConnectionFail(act);
            }
        }
        return s_connection_ok;
    }
    
    
    /**
     * Rate-limits the toast. With the last toast at 60000 and now at 100000, the gap of 40000 is
     * at least 30000, so the toast shows and 100000 is recorded. At 70000 the gap would be only
     * 10000 and nothing shows. The toast is posted to the UI thread because callers may be
     * background threads. The time is recorded even when there is no current activity, so the next
     * toast still waits a full interval.
     */
    public static void onInternetConnectionFail(final Context ctx){
        logger.e(1,"Internet connection failure",info.DEBUG_INTERNET_CONNECTION_FAILURE);
        if(ctx!=null){
            long curtime=util.now();
            if(curtime-s_internetFailMsgShownAt >= s_internetFailMsgShowEach){
                if(contextManager.getActivity()!=null){
                    contextManager.getActivity().runOnUiThread(new Runnable(){
                        public void run(){
                            Toast.makeText(ctx,ctx.getString(R.string.globalMessageInternetConnectionFail),Toast.LENGTH_LONG).show();
                        }
                    });

                }
                s_internetFailMsgShownAt=curtime;
            }
        }
    }
    
    public static class networkInfo{
        public enum connectionType{
            UNKNOWN,TWOG,THREEG,FOURG,WIFI;
        }

        ;

        /**
         * Returns null for a null context or when no network is active.
         */
        public static NetworkInfo getNetworkInfo(Context context){
            NetworkInfo ret=null;
            if(context!=null){
                ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                ret=cm.getActiveNetworkInfo();
            }
            return ret;
        }

        public static boolean isConnectedWifi(Context context){
            NetworkInfo info=getNetworkInfo(context);
            return (info!=null&&info.isConnected()&&info.getType()==ConnectivityManager.TYPE_WIFI);
        }

        public static boolean isConnectedMobile(Context context){
            NetworkInfo info=getNetworkInfo(context);
            return (info!=null&&info.isConnected()&&info.getType()==ConnectivityManager.TYPE_MOBILE);
        }

        /**
         * Returns UNKNOWN unless the active network is connected; otherwise it classifies the
         * network's type and subtype.
         */
        public static connectionType getConnectionType(Context context){
            NetworkInfo info=getNetworkInfo(context);
            return (info!=null&&info.isConnected()) ? getConnectionType(info.getType(),info.getSubtype()):connectionType.UNKNOWN;
        }

        /**
         * Wi-Fi is decided by network type alone; every other type is classified by its mobile
         * subtype. For example, subtype LTE gives FOURG, HSPAP gives THREEG and EDGE gives TWOG. A
         * type whose subtype is NETWORK_TYPE_UNKNOWN falls to UNKNOWN.
         */
        public static connectionType getConnectionType(int netType,int subType){
            connectionType ret=connectionType.UNKNOWN;
            switch(netType){
                case ConnectivityManager.TYPE_WIFI:
                    ret=connectionType.WIFI;
                    break;
                default:
                    switch(subType){
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        {
                            ret=connectionType.TWOG;
                            break;
                        }
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        {
                            ret=connectionType.THREEG;
                            break;
                        }
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        {
                            ret=connectionType.FOURG;
                        }
                        break;
                        default:
                            ret=connectionType.UNKNOWN;
                            break;
                    }
                    break;
            }
            return ret;
        }
    }
    
    /**
     * Wipes the local session before asking for a new login: it clears the SQL cache, drops the
     * list database, logs out and clears the protocol token. The login screen and the optional
     * toast appear only when an activity is current. The data is wiped either way.
     */
    public static void relogin(final boolean showmsg){
        Activity ctx=contextManager.getActivity();
        sqlcontroller.clearCache();
        ListProvider.dropDB();
        sqlcontroller.logout();
        protocol.setKtoken(null);
        if(ctx!=null){
            if(showmsg)util.showToast(ctx,R.string.globalMessagePleaseRelogin,Toast.LENGTH_LONG);
            showLogin();
        }
    }
    
    public static void showLogin(){
        Activity ctx=contextManager.getActivity();
        // Does nothing when no activity is current.
        if(ctx!=null)ctx.startActivity(new Intent(ctx,ActivityLogin.class));
    }
    
    /**
     * PackageManager.FEATURE_CAMERA describes a camera facing away from the screen, so a device
     * with only a front camera gives false. A null context also gives false.
     */
    public static boolean isCameraAvailable(Context ctx){
        if(ctx!=null)return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        return false;
    }
    
    public static boolean isDateOk(final long currentTimeMs,boolean show){
        return isDateOk(contextManager.getActivity(),show,currentTimeMs,null);
    }
    
    /**
     * Compares the device clock with currentTimeMs and accepts up to 10 minutes of difference in
     * either direction. For example, device 12:00:00 against 12:09:59 differs by 599000 ms, which
     * passes. Against 12:10:01 it fails. On failure with show set and a context present, a dialog
     * shows the device time zone's short and long names and both times, formatted by
     * util.getFormattedDateTimeMs.
     */
    public static boolean isDateOk(Context ctx,boolean show,final long currentTimeMs,DialogInterface.OnDismissListener ondismiss){
        final long DATETIME_TOLERANCE_MS=10*60*1000L;
        Calendar calendarNow=Calendar.getInstance();
        calendarNow.setTimeZone(TimeZone.getTimeZone("GMT"));
        Calendar calendarCurrent=Calendar.getInstance();
        calendarCurrent.setTimeInMillis(currentTimeMs);
        long difference=Math.abs(calendarNow.getTimeInMillis()-calendarCurrent.getTimeInMillis());
        boolean ok=difference <= DATETIME_TOLERANCE_MS;
        if(show&&!ok){
            if(ctx!=null){
                TimeZone dflttz=TimeZone.getDefault();
                AlertDialog.Builder bldr=new AlertDialog.Builder(ctx);
                bldr.setTitle(ctx.getString(R.string.globalTitleWrongDate));
                bldr.setMessage(util.fromHtml(String.format(ctx.getString(R.string.globalMessageWrongDate),dflttz.getDisplayName(false,TimeZone.SHORT,Locale.getDefault()),dflttz.getDisplayName(false,TimeZone.LONG,Locale.getDefault()),util.getFormattedDateTimeMs(System.currentTimeMillis(),ctx),util.getFormattedDateTimeMs(currentTimeMs,ctx))));
                bldr.setPositiveButton(ctx.getString(R.string.OK),null);
                AlertDialog dlg=bldr.create();
                if(ondismiss!=null)dlg.setOnDismissListener(ondismiss);
                dlg.show();
            }
        }
        return ok;
    }
    
    /**
     * Process-wide uncaught-exception handler installed by init. It routes SQLite exceptions to
     * handleSQLException and all others to ACRA.
     */
    public static class exceptionHandler implements Thread.UncaughtExceptionHandler{
        /**
         * Maps thread IDs to the default handler captured for that thread. It is guarded by
         * s_defaultHandlersMutex and only changed by save and remove.
         */
        private static HashMap<Long,Thread.UncaughtExceptionHandler> s_defaultHandlers=new HashMap<>();
        private static Object s_defaultHandlersMutex=new Object();
        
        /**
         * Simple class names already reported through NOT_CRASHING_EXCEPTION_WITHUSERINTERACTION.
         * Each name is sent once per process.
         */
        private static List<String> s_sentExceptionLogsUserInteraction=new ArrayList<String>();
        private static Object s_sentExceptionLogsUserInteractionMutex=new Object();
        /**
         * Simple class names already reported through NOT_CRASHING_EXCEPTION_SILENT. This list is
         * separate from the user-interaction one, so one class can be sent once on each path.
         */
        private static List<String> s_sentExceptionLogsSilent=new ArrayList<String>();
        private static Object s_sentExceptionLogsSilentMutex=new Object();
        
        private static boolean s_initialized=false;

        /**
         * ACRA is initialised first. The default handler in place after that is saved for the
         * current thread, and then exceptionHandler replaces it as the default. HockeySender
         * becomes ACRA's report sender.
         */
        static void init(Application app){
            if(!s_initialized){
                ACRA.init(app);
                saveDefaultUncaughtExceptionHandler(Thread.currentThread());
                Thread.setDefaultUncaughtExceptionHandler(new exceptionHandler());
                ACRA.getErrorReporter().setReportSender(new HockeySender());
            }
        }

        /**
         * Keyed by thread ID. A null thread means the current thread, and a later save for the
         * same thread overwrites the earlier entry.
         */
        static void saveDefaultUncaughtExceptionHandler(Thread thread){
            synchronized(s_defaultHandlersMutex){
                Thread newProcess=thread!=null ? thread:Thread.currentThread();
                s_defaultHandlers.put(newProcess.getId(),Thread.getDefaultUncaughtExceptionHandler());
            }
        }

        static void removeDefaultUncaughtExceptionHandler(Thread thread){
            synchronized(s_defaultHandlersMutex){
                Thread newProcess=thread!=null ? thread:Thread.currentThread();
                s_defaultHandlers.remove(newProcess.getId());
            }
        }
        /**
         * SQLite exceptions are not passed to ACRA's uncaught path, so nothing else ends the
         * process. On the main thread the process is killed here after reporting. On other threads
         * only that thread ends.
         */
        public void uncaughtException(Thread thread,Throwable e){
            handleException(thread,e);
            if(e instanceof SQLiteException&&thread==Looper.getMainLooper().getThread())
                android.os.Process.killProcess(android.os.Process.myPid());
        }
        
        /**
         * ACRA report sender that posts a URL-encoded form to ACRA's configured formUri. The form
         * carries the crash log (raw), installation ID, email and the description built by
         * formCrashData.
         */
        public static class HockeySender implements ReportSender{
            /**
             * A failure while connecting or reading the response ends in ReportSenderException, so
             * ACRA sees the send as failed. success reflects only whether the request body was
             * written, and it drives the final log lines.
             */
            public void send(Context context,final CrashReportData report)throws ReportSenderException{
                boolean success=false;logger.e(String.format("SENDING CRASHLOG..."),info.isDebug());
                logger.d(String.format("ADDITIONAL INFO IN CUSTOM_DATA: [%s]",report.getProperty(ReportField.CUSTOM_DATA)),info.isDebug());
                final String crashlog=createCrashLog(report);
                final String urlstring=ACRA.getConfig().formUri();
                HttpURLConnection connection=null;
                InputStream input=null;
                try{
                    final URL url=new URL(urlstring);
                    connection=(HttpURLConnection)url.openConnection();
                    // form values are URL-encoded so that '&', '=' or '+' in the report can't break the body
                    String reportdata=String.format("raw=%s&userID=%s&contact=%s&description=%s",
                            URLEncoder.encode(crashlog,"UTF-8"),
                            URLEncoder.encode(String.valueOf(report.get(ReportField.INSTALLATION_ID)),"UTF-8"),
                            URLEncoder.encode(String.valueOf(getEmail()),"UTF-8"),
                            URLEncoder.encode(formCrashData(report)+"\nadditional: \n  "+report.get(ReportField.USER_COMMENT),"UTF-8"));
                    connection.setDoOutput(true);
                    // Redirects are not followed, so a redirect reply is read as the answer
                    // itself.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                    connection.setRequestProperty("charset","utf-8");

                    // A write failure is logged and marks success false, but the code still goes
                    // on to read the response.
                    try{
                        DataOutputStream out=new DataOutputStream(connection.getOutputStream());
                        out.write(reportdata.getBytes(Charset.forName("UTF-8")));
                        out.close();
                        success=true;
                    }catch(Exception e){
                        logger.e("EXCEPTION DURING CRASHLOG SEND [write to stream]!",info.isDebug());
                        e.printStackTrace();
                        success=false;
                    }

                    // Reads the reply one byte at a time into a 200 KB buffer, only to log it.
                    input=new BufferedInputStream(connection.getInputStream());
                    ByteBuffer buff=ByteBuffer.allocate(200*1024);
                    int b=-1;
                    while((b=input.read())!=-1){
                        {
                            buff.put((byte)b);
                        }
                    }
                    logger.d(String.format("HOCKEYAPP ANSWER: \n%s",new String(buff.array())),true);
                }catch(Exception e){
                    logger.e("EXCEPTION DURING CRASHLOG SEND!",info.isDebug());
                    e.printStackTrace();
                    throw new ReportSenderException("Crash report could not be sent",e);
                }finally{
                    // Always disconnects and closes the input, then logs the stack trace and
                    // whether the body was written.
                    if(connection!=null)connection.disconnect();
                    if(input!=null){
                        try{
                            input.close();
                        }catch(IOException e){
                            e.printStackTrace();
                        }
                    }
                    logger.v(report.get(ReportField.STACK_TRACE),info.isDebug());
                    if(success)
                    {
                        logger.i("########################################",info.isDebug());
                        logger.i("############ CRASHLOG SENT! ############",info.isDebug());
                        logger.i("########################################",info.isDebug());
                    }else{
                        logger.w("CRASHLOG NOT SENT!",info.isDebug());
                    }
                }
            }
            
            /**
             * Builds the raw log from "Key: value" header lines, a blank line and the stack trace.
             * Date and manufacturer are taken when the report is sent, not when the crash
             * happened.
             */
            private String createCrashLog(final CrashReportData report){
                String log="";
                Date now=new Date();
                log+="Package: "+report.get(ReportField.PACKAGE_NAME)+"\n";
                log+="Version Code: "+report.get(ReportField.APP_VERSION_CODE)+"\n";
                log+="Version Name: "+report.get(ReportField.APP_VERSION_NAME)+"\n";
                log+="Android: "+report.get(ReportField.ANDROID_VERSION)+"\n";
                log+="Manufacturer: "+Build.MANUFACTURER+"\n";
                log+="Model: "+report.get(ReportField.PHONE_MODEL)+"\n";
                log+="Date: "+now+"\n";
                log+="\n";
                log+=report.get(ReportField.STACK_TRACE);
                return log;
            }
            
            /**
             * Skips empty keys or values. Stored values end up in ReportField.CUSTOM_DATA, which
             * formCrashData appends to the description.
             */
            public static void addInfo(String key,String value){
                if(util.isStrNotEmpty(key)&&util.isStrNotEmpty(value))
                    ACRA.getErrorReporter().putCustomData(key,value);
            }
            
            /**
             * Builds the description field: email, user token, device ID, heap figures, storage
             * path and free and total space in kb, the last fragment when the current activity is
             * ActivityShowcase, device info, language, and then any custom data between dashed
             * rules.
             */
            public String formCrashData(final CrashReportData report){
                String crashdata="";
                final Activity act=contextManager.getActivity();
                String ut=sqlcontroller.getUsertokenForAcra();
                // Uses a fixed placeholder text when the application object is not available yet.
                final String droidid=AppGoods.get()!=null ? global.getDroidId(AppGoods.get()):"null (did not initialize?)";
                long heapsize=-1;
                long heapfree=-1;
                long heapmax=-1;
                Runtime rt=Runtime.getRuntime();
                if(rt!=null){
                    heapsize=rt.totalMemory();
                    heapfree=rt.freeMemory();
                    heapmax=rt.maxMemory();
                }
                
                // US locale formatting groups the heap sizes with commas; for example, 16777216
                // bytes prints as 16,777,216. The sizes stay -1 when the Runtime is null.
                DecimalFormat df=(DecimalFormat)NumberFormat.getInstance(Locale.US);
                DecimalFormatSymbols fs=df.getDecimalFormatSymbols();
                String sizestrHS=df.format(heapsize);
                String sizestrHF=df.format(heapfree);
                String sizestrHM=df.format(heapmax);
                fs.setGroupingSeparator(' ');
                crashdata+=String.format("email: %s\nut: %s\ndroidId: %s\nheap:\n max available:  %s\n free for heap: %s\n used by heap: %s",getEmail(),ut,droidid,sizestrHM,sizestrHF,sizestrHS);
                crashdata+=String.format("\nstorage:\n path: %s\n free: %s\n total: %s",storageManager.getOurDir(),util.getSizeInUnitFormatted(util.getFreeMemory(),util.filesizeUnit.kb),util.getSizeInUnitFormatted(util.getTotalMemory(),util.filesizeUnit.kb));
                if(act!=null&&act instanceof ActivityShowcase){
                    String atag=((ActivityShowcase)act).getLastFragName();
                    if(util.isStrNotEmpty(atag))
                        crashdata+="\nlast fragment: "+atag;
                }
                crashdata+="\ndevice info:\n"+util.getDeviceInfoStr();
                Locale locale=Locale.getDefault();
                if(locale!=null)
                    crashdata+="\nlang: "+locale.getLanguage();
                String customdata=report.getProperty(ReportField.CUSTOM_DATA);
                if(util.isStrNotEmpty(customdata)){
                    crashdata+="\n-----------------\n";
                    crashdata+=customdata;
                    crashdata+="\n-----------------";
                }
                return crashdata;
            }
            
            /**
             * Prefers the current activity as context and falls back to the application when none
             * is current.
             */
            public String getEmail(){
                final Activity act=contextManager.getActivity();
                return act!=null ? util.getGmail(act):util.getGmail(AppGoods.get());
            }
        }
        
        /**
         * SQLite exceptions are reported as non-crashing, at most once per class name. All others
         * get the SQL cache size added as custom data and go to ACRA's uncaught path. The "%.2f
         * kb" text uses the default locale, so the decimal mark may be a comma.
         */
        public static void handleException(Thread thread,Throwable e){
            if(e instanceof SQLiteException){
                handleSQLException(e);
            }else{
                HockeySender.addInfo("Cache size",String.format("%.2f kb",sqlcontroller.getCacheSize(util.filesizeUnit.kb)));
                ACRA.getErrorReporter().uncaughtException(thread,e);
            }
        }
        
        
        /**
         * Checks and reports cause type of SQL exception.
         *
         * @param t exception to check
         * @return true if the error was shown to the user (DB full or disk I/O error), else -- false
         */
        protected static boolean handleSQLException(Throwable t){
            boolean DBFULL=false;
            boolean handled=false;
            if(t!=null){
                boolean DISKIO=false;
                // A full-database exception is shown as disk-full further down.
                if(t instanceof SQLiteFullException){
                    DBFULL=true;
                }else
                if(t instanceof SQLiteDiskIOException){
                    DISKIO=true;
                    guiFactory.showErrorDiskIO(contextManager.getActivity());
                }else{
                    // Any other SQLite exception also counts as disk-full when
                    // util.getFreeMemory() reports no space left or the exception is
                    // SQLiteOutOfMemoryException.
                    if(util.getFreeMemory()<=0||t instanceof SQLiteOutOfMemoryException){
                        DBFULL=true;
                    }
                }
                if(DBFULL){
                    guiFactory.showErrorDiskFull(contextManager.getActivity());
                }
                handled=DBFULL||DISKIO;
                // Attaches database details from the helper bound to the current thread. When none
                // is bound, a note is added so the report shows the binding was missing.
                SQLHelper helper=sqlcontroller.getHelperByCurrentThread();
                if(helper!=null)
                    helper.putDBInfoToCrashSender();
                else
                    HockeySender.addInfo("SQLHelper","Could not get SQLHelper (thread-to-helper binding failure?)");
                // Shown errors go to the user-interaction report list, and all others to the
                // silent one. Each list sends a given class once.
                if(handled){
                    NOT_CRASHING_EXCEPTION_WITHUSERINTERACTION(t);
                }else{
                    NOT_CRASHING_EXCEPTION_SILENT(t);
                }
            }
            return handled;
        }

        /**
         * Sends a handled exception to ACRA without crashing, once per simple class name. For
         * example, a second SQLiteFullException is skipped. The stack trace is replaced with the
         * current call stack, so the report shows where it was handled rather than where it was
         * thrown.
         */
        public static void NOT_CRASHING_EXCEPTION_WITHUSERINTERACTION(Throwable ex){
            boolean shouldreport=true;
            synchronized(s_sentExceptionLogsUserInteractionMutex){
                String id=ex.getClass().getSimpleName();
                if(s_sentExceptionLogsUserInteraction.contains(id))
                    shouldreport=false;
                else
                    s_sentExceptionLogsUserInteraction.add(id);
            }
            if(shouldreport){
                ex.setStackTrace(new Throwable().getStackTrace());
                ACRA.getErrorReporter().handleException(ex);
            }
        }

        /**
         * Same as the user-interaction variant but with its own list, so a class already sent on
         * the other path is still sent once here.
         */
        public static void NOT_CRASHING_EXCEPTION_SILENT(Throwable ex){
            boolean shouldreport=true;
            synchronized(s_sentExceptionLogsSilentMutex){
                String id=ex.getClass().getSimpleName();
                if(s_sentExceptionLogsSilent.contains(id))
                    shouldreport=false;
                else
                    s_sentExceptionLogsSilent.add(id);
            }
            if(shouldreport){
                ex.setStackTrace(new Throwable().getStackTrace());
                ACRA.getErrorReporter().handleException(ex);
            }
        }
    }

    /**
     * Returns the analytics app ID kept in the private constant.
     */
    static String getGoogleAnalyticsId(){
        return GOOGLE_ANALYTICS_APPID;
    }
}
