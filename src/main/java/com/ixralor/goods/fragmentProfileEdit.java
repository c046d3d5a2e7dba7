/*
 * Shows and edits the user's profile. onInitGui requests the profile, and hdr.onCompleted fills
 * nickname, full name, photo, about-me text, location, phone, e-mail, birthday, gender and linked
 * social accounts from the PROFILE_GET reply; the form stays hidden until then. Each field has its
 * own editor: dialogs, a date picker, a photo context menu, GPS/network fixes, or a typed address
 * resolved through the Google geocoding service. These editors write into fields such as m_email,
 * m_Date, m_location and m_jsonLoc, and OnClickSave gathers them into one protocol.setProfile
 * call. Social rows either open fragmentSocialEdit, whose result returns through the activity
 * bundle read in onResume, or offer a log-out that clears the account.
 */
package com.ixralor.goods;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.buchandersenn.android_permission_manager.callbacks.OnPermissionGrantedCallback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fragmentProfileEdit extends FragmentAttachable implements View.OnClickListener {
    // for photofile restore
    private static final String SAVE_PHOTOFILE_PATH = "photofile";

    private final String BUNDLE_PROFILE_EDIT_MAIL = "BUNDLE_PROFILE_EDIT_MAIL";

    /**
     * Photo file shared by the capture, gallery and edit steps. createImageFile sets it,
     * onActivityResult passes it to activityImgEdit as both source and target, and a successful
     * edit result replaces it before upload.
     */
    private File m_photofile;

    private LinearLayout m_root = null;
    private EditText m_etNickname = null;
    private EditText m_etFullname = null;
    /**
     * Avatar view. It shows the unknown-user bitmap until the ICON_GET reply supplies the real
     * picture, and a tap on it opens the photo context menu.
     */
    private imageViewLoadable m_iv = null;
    private LinearLayout m_cvAboutMe = null;
    /**
     * Label or value text views inside the rows below. Social labels turn black when the account
     * is linked and gray when it is not.
     */
    private TextView m_etTelTV = null, m_etEmailTV = null, m_tvFb= null, m_tvFq= null, m_tvVk= null, m_tvGp= null, m_tvTw= null;
    /**
     * Clickable row containers. The row ids double as the switch keys in onClick and logOutSocial.
     */
    private ViewGroup m_etTel = null, m_vBdate= null, m_vGender= null, m_etEmail= null, m_vFb= null, m_vFq= null, m_vVk= null, m_vGp= null, m_vTwit= null;
    /**
     * Birthday value text. It is set from the profile on load and from the date picker after a
     * pick.
     */
    private TextView m_bDate = null;

    /**
     * Its value shows "country, city" text from the profile or from onLocation, or the loading
     * text while a fix is pending.
     */
    private complexView m_cvLoc = null; // address
    /**
     * Change-password row. It is hidden until the profile reply contains an e-mail.
     */
    private ViewGroup m_vChangePass = null;

    private hdr m_hdr = new hdr();
    /**
     * Container for the photo token from the profile. It is locked while the icon request runs and
     * receives the bitmap when ICON_GET completes.
     */
    private fragmentList.dataContainer<Bitmap, JSONObject, Void> m_ptoken = null;

    private GenderView m_genPicker = null;
    /**
     * About-me text as loaded from the profile. The edited text lives only in the tvtest view, and
     * OnClickSave reads it from there.
     */
    private String m_aboutMe = null;
    /**
     * Birthday picked in this session, in epoch milliseconds. A value of 0 means nothing was
     * picked, and OnClickSave then leaves BIRTHDAY out, so a birthday loaded from the server is
     * only displayed, never resent.
     */
    private long m_Date = 0;

    // social accounts state
    private boolean isActive_VK = false,
            isActive_FB = false,
            isActive_TW = false,
            isActive_GP = false,
            isActive_FQ = false;

    /**
     * Used only as a loading spinner. onInitGui may switch it on after a delay, and
     * hdr.onCompleted switches it off and disables it.
     */
    protected SwipeRefreshLayout m_swipeRefreshLayout = null;

    /**
     * Gives other screens the same response handler this fragment uses for its own protocol calls.
     */
    public hdr getHDR() {
        return this.m_hdr;
    }

    /**
     * Restores the photo path saved by onSaveInstanceState, so a camera result that arrives after
     * recreation still finds its file.
     */
    @Override
    protected void onInitState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey(SAVE_PHOTOFILE_PATH)) {
            String photopath = savedInstanceState.getString(SAVE_PHOTOFILE_PATH);
            File photofile = new File(photopath);
            storageManager.getTempFilePersistent2();
            this.m_photofile = photofile;
        }
    }



    /**
     * Builds the whole form, wires every editor and listener, hides the form and starts the
     * profile request. The form becomes visible when hdr.onCompleted calls showUi(true).
     */
    @Override
    protected View onInitGui(LayoutInflater inflater) {
        // Needed for onCreateOptionsMenu to run, and that callback is what adds the Save action.
        this.setHasOptionsMenu(true);

        // Inflated with a null parent, so root layout params from the XML are not applied here.
        View res = inflater.inflate(R.layout.layout_profile_edit, null);
        this.m_swipeRefreshLayout = (SwipeRefreshLayout) res.findViewById(R.id.swipe_container);
        this.m_swipeRefreshLayout.setColorSchemeColors(this.getResources().getColor(R.color.appActionBar));


        this.m_root = (LinearLayout) res.findViewById(R.id.root);

        // Walks the id path hdrPrivInfo then text to reach the section header's title view.
        TextView tvPriv = ((TextView)util.findViewByIdRecursive(this.m_root, new int[]{R.id.hdrPrivInfo, R.id.text}));
        tvPriv.setText(R.string.fragUserPrivateInfo);

        this.m_etNickname = (EditText) this.m_root.findViewById(R.id.etNickname);
        // Removing the background drops the default EditText underline, so the name fields read
        // like plain values.
        this.m_etNickname.setBackground(null);
        this.setTextStyleBlue(this.m_etNickname);

        this.m_etFullname = (EditText) this.m_root.findViewById(R.id.etFullname);
        this.m_etFullname.setBackground(null);
        this.setTextStyleBlue(this.m_etFullname);

        this.m_iv = (imageViewLoadable) this.m_root.findViewById(R.id.iv);

        // Placeholder avatar until the profile reply either keeps it or an icon is loaded.
        this.m_iv.setImageBitmap(sharedStuff.getUnknownUserBmp());

        // The click only calls openContextMenu, and that works because the next line registers the
        // view for a context menu built by onCreateContextMenu.
        this.m_iv.setOnClickListener(new imageClick());
        this.registerForContextMenu(this.m_iv);

        ((TextView) ((ViewGroup) util.findViewByIdRecursive(this.m_root, new int[]{R.id.hdrCommonAboutMe})).findViewById(R.id.text)).setText(R.string.fragUserCommonDesc);

        // About-me row. Its tvtest child starts empty and holds the text that is both shown and
        // saved.
        this.m_cvAboutMe = (LinearLayout) this.m_root.findViewById(R.id.tvAboutMe);
        ((TextView)this.m_cvAboutMe.findViewById(R.id.tvtest)).setText("");


        // Opens the multi-line editor that writes back into tvtest.
        this.m_cvAboutMe.setOnClickListener(new listenerOnAboutMeClick());

        this.m_cvLoc = (complexView) this.m_root.findViewById(R.id.cvLoc);
        // Uses the list-item-with-right-text layout for the location row, showing the pfLocation
        // label with an empty value until data arrives.
        this.m_cvLoc.initResource(this.m_act, R.layout.list_item_with_text_right);
        this.m_cvLoc.setValue(getString(R.string.pfLocation), 0);
        // The handler first tries GPS and network fixes, and falls back to a typed-address dialog.
        this.m_cvLoc.setOnClickListener(this.m_listenerOnlocationClick);


        // Phone row. The click listener sits on the whole row, while the value is shown in tvText.
        this.m_etTel = (ViewGroup) util.findViewByIdRecursive(this.m_root, new int[]{R.id.tel});
        this.m_etTelTV = ((TextView) this.m_etTel.findViewById(R.id.tvText));
        // PhoneEdit in PHONE mode opens a digits-only dialog that writes back into m_etTelTV.
        this.m_etTel.setOnClickListener(new PhoneEdit(this.m_etTelTV, clickType.PHONE));
        setTextStyleBlue(this.m_etTelTV);
        ((TextView) this.m_etTel.findViewById(R.id.tvLabel)).setText(R.string.pfPhone);

        this.m_vBdate = (ViewGroup) util.findViewByIdRecursive(this.m_root, new int[]{R.id.bdate});
        // Sets the label, styles the value text and attaches the date-picker dialog to it.
        this.setDatePicker();

        this.m_vGender = (ViewGroup) util.findViewByIdRecursive(this.m_root, new int[]{R.id.gender});
        ((TextView) this.m_vGender.findViewById(R.id.tvLabel)).setText(R.string.pfGender);
        // Gender picker. Its state is set from the profile and read back as an int by OnClickSave.
        this.m_genPicker = (GenderView) this.m_vGender.findViewById(R.id.pickerGV);

        ((TextView) ((ViewGroup) util.findViewByIdRecursive(this.m_root, new int[]{R.id.hdrContacts})).findViewById(R.id.text)).setText(R.string.pfContacts);

        // E-mail row. Unlike the phone row, the listener is attached to the value text, so only
        // taps on the value open the editor.
        this.m_etEmail = (ViewGroup) util.findViewByIdRecursive(this.m_root, new int[]{R.id.email});
        m_etEmailTV = (TextView) this.m_etEmail.findViewById(R.id.tvText);
        setTextStyleBlue(m_etEmailTV);
        // In MAIL mode the dialog validates input and stores the full address in m_email, while
        // the view shows a shortened form.
        m_etEmailTV.setOnClickListener(new PhoneEdit(m_etEmailTV, clickType.MAIL));
        ((TextView) this.m_etEmail.findViewById(R.id.tvLabel)).setText(R.string.pfEMail);

        // Social rows share this fragment's onClick, which picks the network by row id. Each label
        // starts in default colour until the profile reply marks it linked or not.
        this.m_vFb = (ViewGroup) util.findViewByIdRecursive(this.m_root, new int[]{R.id.fb});
        this.m_tvFb = (TextView) m_vFb.findViewById(R.id.tvLabel);//Facebook
        this.m_tvFb.setText(R.string.Facebook);
        this.m_tvFb.setTypeface(null, Typeface.BOLD);
        this.m_vFb.setOnClickListener(this);
        ((ImageView) this.m_vFb.findViewById(R.id.img)).setImageResource(R.drawable.gdiconcontactfacebook2x);

        this.m_vVk = (ViewGroup) util.findViewByIdRecursive(this.m_root, new int[]{R.id.vk});
        this.m_tvVk = ((TextView) this.m_vVk.findViewById(R.id.tvLabel));//Vkontakte
        this.m_tvVk.setText(R.string.Vkontakte);
        this.m_tvVk.setTypeface(null, Typeface.BOLD);
        this.m_vVk.setOnClickListener(this);
        ((ImageView) this.m_vVk.findViewById(R.id.img)).setImageResource(R.drawable.gdiconcontactvkontakte2x);


        this.m_vGp = (ViewGroup) util.findViewByIdRecursive(this.m_root, new int[]{R.id.gp});
        this.m_tvGp = ((TextView) this.m_vGp.findViewById(R.id.tvLabel));//GooglePlus
        this.m_tvGp.setText(R.string.GooglePlus);
        this.m_tvGp.setTypeface(null, Typeface.BOLD);
        ((ImageView) this.m_vGp.findViewById(R.id.img)).setImageResource(R.drawable.gdiconcontactgoogle2x);
        this.m_vGp.setOnClickListener(this);

        this.m_vTwit = (ViewGroup) util.findViewByIdRecursive(this.m_root, new int[]{R.id.twit});
        this.m_tvTw = ((TextView) this.m_vTwit.findViewById(R.id.tvLabel));//Twitter
        this.m_tvTw.setText(R.string.Twitter);
        this.m_tvTw.setTypeface(null, Typeface.BOLD);
        ((ImageView) this.m_vTwit.findViewById(R.id.img)).setImageResource(R.drawable.gdiconcontacttwitter2x);
        this.m_vTwit.setOnClickListener(this);


        this.m_vFq = (ViewGroup) util.findViewByIdRecursive(this.m_root, new int[]{R.id.fq});
        this.m_tvFq = ((TextView) this.m_vFq.findViewById(R.id.tvLabel));//Foursquare
        this.m_tvFq.setText(R.string.Foursquare);
        this.m_tvFq.setTypeface(null, Typeface.BOLD);
        this.m_vFq.setOnClickListener(this);
        ((ImageView) this.m_vFq.findViewById(R.id.img)).setImageResource(R.drawable.gdiconcontactfoursquare2x);

        this.m_vChangePass = (ViewGroup) util.findViewByIdRecursive(this.m_root, new int[]{R.id.changePass});
        // Hidden by default. hdr.onCompleted shows it only when the profile has an e-mail, because
        // the password change dialog is given m_email.
        this.m_vChangePass.setVisibility(View.GONE);
        ((TextView) this.m_vChangePass.findViewById(R.id.tvLabel)).setText(R.string.pfChangePass);
        this.m_vChangePass.setOnClickListener(this);

        // The form stays hidden until hdr.onCompleted calls showUi(true), so half-filled fields
        // are never shown.
        this.showUi(false);

        // The spinner appears only if the reply has not come within 300 ms. onCompleted disables
        // the layout, and the isEnabled check then skips the spinner.
        this.m_swipeRefreshLayout.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (m_swipeRefreshLayout.isEnabled()) {
                    m_swipeRefreshLayout.setRefreshing(true);
                }
            }
        }, 300);

        // The reply arrives in m_hdr.onCompleted as a PROFILE_GET action.
        this.getData();

        return res;
    }



    /**
     * Keeps the current photo path across recreation, because the camera app may run while this
     * fragment is torn down.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // !!! after super.onSaveInstanceState is executed !!!
        if (this.m_photofile != null) {
            outState.putString(SAVE_PHOTOFILE_PATH, this.m_photofile.getAbsolutePath());
        }
    }

    @Override
    public void onSaveState(Bundle instanceState) {

    }

    /**
     * Set date picker to bdate textView
     */
    private void setDatePicker() {
        ((TextView) this.m_vBdate.findViewById(R.id.tvLabel)).setText(R.string.pfBirthDat);
        // Value text that both shows the picked date and opens the picker on tap.
        this.m_bDate = (TextView) this.m_vBdate.findViewById(R.id.tvText);
        setTextStyleBlue(this.m_bDate);
        // One calendar shared by the listener and the dialog. It starts at today, and each later
        // opening starts at the last picked date. It also keeps the time of day of its creation,
        // which ends up in m_Date.
        final Calendar myCalendar = Calendar.getInstance();

        // Stores the picked date in the calendar, shows it in dd.MM.yy form and keeps its
        // milliseconds for saving.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String myFormat = "dd.MM.yy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat);

                // Example: 5 March 2001 is shown as "05.03.01".
                m_bDate.setText(sdf.format(myCalendar.getTime()));
                // A non-zero value is what makes OnClickSave include BIRTHDAY.
                m_Date = myCalendar.getTimeInMillis();
            }
        };


        this.m_bDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Month is zero-based both in Calendar and in the dialog, so it passes through
                // unchanged.
                new DatePickerDialog(m_act, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

    }

    /**
     * Applies the app-bar colour and bold type used for editable values.
     */
    private void setTextStyleBlue(View txtv) {
        if (txtv instanceof TextView) {
            ((TextView) txtv).setTextColor(this.getResources().getColor(R.color.appActionBar));
            ((TextView) txtv).setTypeface(null, Typeface.BOLD);
        } else if (txtv instanceof EditText) {
            ((EditText) txtv).setTextColor(this.getResources().getColor(R.color.appActionBar));
            ((EditText) txtv).setTypeface(null, Typeface.BOLD);
            ((EditText) txtv).setGravity(Gravity.RIGHT);
        }

    }

    /**
     * Sends the profile request. The reply is handled by m_hdr, and the pakdep built from this
     * fragment goes with the request.
     */
    private void getData() {
        protocol.getProfile(this.m_hdr, new controller.pakdep(this));
    }

    /**
     * Shows or hides the whole form under the root layout.
     */
    private void showUi(boolean mode) {
        this.m_root.setVisibility(mode ? View.VISIBLE : View.GONE);
    }

    /**
     * Creates a fresh uniquely named JPEG, for example tt1 followed by random digits and .jpg, in
     * the app's external Pictures directory, and records it as m_photofile. If that directory is
     * null, File.createTempFile falls back to the default temporary directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "tt1";
        File image = File.createTempFile(
                imageFileName,  // prefix
                ".jpg",         // suffix
                this.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)      // directory
        );

        this.m_photofile = image.getAbsoluteFile();
        return image;
    }

    // imgview click
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds one item per string in R.array.addImage. The item id is the array index, and the
        // switch below handles only indexes 0 (camera) and 1 (gallery).
        String[] sOptions;
        sOptions = this.getResources().getStringArray(R.array.addImage);

        for (int i = 0; i < sOptions.length; i++) {
            // Item id i is the value matched in onMenuItemClick, so the order of the string array
            // decides which action each entry runs.
            MenuItem item = menu.add(Menu.NONE, i, Menu.NONE, util.getCustomMemuItem(sOptions[i], this.m_act));

            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        // make photo
                        case 0: {
                            // The camera intent goes out only if some activity can handle it and
                            // the target file exists. Otherwise the tap does nothing.
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                            // Ensure that there's a camera activity to handle the intent
                            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                // Create the File where the photo should go
                                File image = null;
                                try {
                                    image = createImageFile();
                                } catch (IOException ex) {
                                    // Error occurred while creating the File
                                }
                                // Continue only if the File was successfully created
                                if (image != null) {
                                    // The authority string must match a FileProvider declared in
                                    // the manifest, or getUriForFile throws. The content URI lets
                                    // the camera app write into the private file.
                                    Uri photoURI = FileProvider.getUriForFile(getContext(),
                                            "com.ixralor.goods.fileprovider",
                                            image);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                    // With EXTRA_OUTPUT set, the picture lands in m_photofile, and
                                    // onActivityResult reads that file rather than the result
                                    // intent.
                                    startActivityForResult(intent, info.ID_CAPTURE_IMAGE); // TAKE_PICTURE
                                }
                            }
                            break;
                        }
                        // open gallery
                        case 1: {
                            // Lets the user pick any image through a chooser. The result comes
                            // back under ID_SELECT_IMAGE with the content URI in the data.
                            Intent i = new Intent();
                            i.setType("image/*");
                            i.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(i, getString(R.string.chooserGetImageTitle)), info.ID_SELECT_IMAGE); // GET_IMAGE
                        }

                        default:
                    }
                    // true - the event is consumed
                    return true;
                }
            });
        }
    }

    /**
     * Adds a Save text as an action view that is always shown. Taps reach OnClickSave through the
     * view's own click listener.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        TextView v = new TextView(this.m_act);

        v.setText(getString(R.string.pfSave));
        v.setId(5);
        v.setTextColor(Color.WHITE);
        v.setTextSize(17);
        v.setPadding(5, 2, 5, 2);
        v.setTypeface(null, Typeface.BOLD);
        v.setOnClickListener(new OnClickSave());
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        menu.add(Menu.NONE, 1, 1, "2").setActionView(v)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Collects every field into one map, sends it with protocol.setProfile and leaves the screen
     * at once, without waiting for the reply. An empty or blank nickname only shows a toast.
     */
    private class OnClickSave implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            String tNickname = m_etNickname.getText().toString();
            String tFullname = m_etFullname.getText().toString();

            // Only the nickname is required. The full name may be empty and is sent as typed.
            if (isValidName(tNickname)) {

                Map <protocol.key, Object> data = new HashMap<protocol.key, Object>();

                data.put(protocol.key.FULLNAME, tFullname);// full name
                data.put(protocol.key.NICKNAME, tNickname);

                // about me
                TextView tv = (TextView)m_cvAboutMe.findViewById(R.id.tvtest);
                // The about-me text is sent as displayed, including an empty string when nothing
                // was entered or loaded.
                String s = tv.getText().toString();
                data.put(protocol.key.DESC, s);


                // TextUtils.isDigitsOnly returns true for "", so an empty phone is sent. The
                // placeholder counts as an empty phone; any other non-digit text is left out.
                s = m_etTelTV.getText().toString();
                if (s.equals(getString(R.string.pfNullDate))) {
                    s = "";
                }
                if (TextUtils.isDigitsOnly(s)) {
                    data.put(protocol.key.PHONE, s);
                }

                // Sends the full stored address, not the shortened text shown in the row. If no
                // e-mail was loaded or entered, the key is sent as "".
                if (m_email != null) {
                    data.put(protocol.key.EMAIL, m_email);
                }else{
                    data.put(protocol.key.EMAIL, "");
                }

                // gender
                data.put(protocol.key.GENDER, m_genPicker.getPickerState());

                // bdate

                if (m_Date != 0){
                    // Included only when the date picker was used in this session.
                    data.put(protocol.key.BIRTHDAY, m_Date);
                }

                // geo coordinates
                if (m_location != null) {
                    // Set by a GPS/network fix, a typed address or a picker result in onResume.
                    // Otherwise GEO is left out.
                    data.put(protocol.key.GEO, m_location);
                }


                if (m_jsonLoc != null) {
                    // Parsed address JSON from the same sources as m_location, sent under LOC.
                    data.put(protocol.key.LOC, m_jsonLoc);

                }

                // The reply goes to m_hdr, whose onCompleted checks isAdded, because this fragment
                // is popped on the next line.
                protocol.setProfile(new controller.pakdep(m_act), m_hdr, data);

                m_act.onBackPressed();

            }else{
                // Shown when isValidName rejects the nickname. Nothing is sent and the screen
                // stays open.
                Toast.makeText(m_act, getString(R.string.shEmptyNameAllertMessage),Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Returns false for null input or one of blanks only.
     */
    private boolean isValidName(String nickname) {

        // check on empty
        if(nickname == null){
            return false;
        }
        // Trimming is only for the check: "  " is rejected, while " ann " passes and is sent
        // untrimmed by OnClickSave.
        nickname = nickname.trim();
        if(nickname.length() ==0){
            return false;
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    /**
     * Chains the photo flow. A camera or gallery result becomes a JPEG in m_photofile,
     * activityImgEdit edits it in place, and its result URI is uploaded as the user photo.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            case info.ID_CAPTURE_IMAGE: { // TAKE_PICTURE
                if (resultCode == Activity.RESULT_OK) {

                    // The camera wrote straight into m_photofile, so the same path is given to the
                    // editor as both input and output.
                    Intent i1 = new Intent(getActivity(), activityImgEdit.class);
                    // src
                    i1.putExtra("SRC_FILE", this.m_photofile.getAbsolutePath());
                    // dst
                    i1.putExtra("DST_FILE", this.m_photofile.getAbsolutePath());
                    startActivityForResult(i1, info.ID_AVIARY_IMAGE); // PREP_PHOTO
                }
                break;
            }
            case info.ID_SELECT_IMAGE: { // GET_IMAGE
                if (resultCode == Activity.RESULT_OK) {

                    // Gallery result: a content URI, copied below into a local JPEG so the editor
                    // gets a plain file path.
                    Uri selectedImage = data.getData();

                    if (this.m_photofile != null) {
                        // Drops the previous photo file before a new temp file replaces it.
                        this.m_photofile.delete();
                    }

                    try {
                        // If no file can be created, the break leaves the flow without starting
                        // the editor.
                        this.m_photofile = createImageFile();
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        break;
                    }

                    try {
                        InputStream in = this.getContext().getContentResolver().openInputStream(selectedImage);
                        Bitmap bitmap;
                        try {
                            // The stream is closed in finally even when decoding fails. A null
                            // bitmap means the content was not a decodable image, and the flow
                            // stops there.
                            bitmap = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                        if (bitmap == null) {
                            break;
                        }
                        OutputStream fOut = new BufferedOutputStream(new FileOutputStream(this.m_photofile));
                        try {
                            // Re-encodes at quality 100, so any decodable format becomes a JPEG
                            // file.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                        } finally {
                            fOut.close();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }

                    Intent i1 = new Intent(getActivity(), activityImgEdit.class);
                    // src
                    i1.putExtra("SRC_FILE", this.m_photofile.getAbsolutePath());
                    // dst
                    i1.putExtra("DST_FILE", this.m_photofile.getAbsolutePath());
                    startActivityForResult(i1, info.ID_AVIARY_IMAGE); // PREP_PHOTO
                }
                break;
            }
            case info.ID_AVIARY_IMAGE: { // PREP_PHOTO
                if (resultCode == Activity.RESULT_OK) {

                    // The editor returns its output as a URI. It is converted to java.net.URI
                    // because File(URI) needs one, and that constructor accepts only absolute
                    // file: URIs.
                    Uri uri = data.getData();

                    if (uri != null) {
                        URI uri1 = null;
                        try {
                            uri1 = new URI(uri.toString());
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }

                        if (uri1 != null) {
                            File f = new File(uri1);
                            if (f.exists()) {
                                // The edited file becomes the current photo and is uploaded at
                                // once as the user's picture, with no response handler and no wait
                                // for Save.
                                this.m_photofile = f;

                                protocol.sendPhoto(this.m_hdr, null, false, this.m_photofile.getAbsolutePath(), protocol.phototype.user);
                            }
                        }
                    }
                }

                break;
            }
        }
    }

    /**
     * Picks which field a PhoneEdit dialog edits.
     */
    enum clickType {PHONE, MAIL}

    /**
     * One dialog class for the phone and e-mail values. It prefills an EditText, writes the
     * accepted text into tv and, in MAIL mode, into m_email, with validation that enables or
     * disables OK.
     */
    private class PhoneEdit implements View.OnClickListener{

        private TextView tv;
        private clickType type;

        public PhoneEdit(TextView tv, clickType type) {
            this.tv = tv;
            this.type = type;
        }

        @Override
        public void onClick(View v) {

            // A new builder and input field are made per click, so each dialog starts from the
            // current value.
            AlertDialog.Builder builder = new AlertDialog.Builder(m_act);
            final EditText input = new EditText(m_act);
            input.setBackground(null);

            switch (type){
                case PHONE:

                    builder.setTitle(getString(R.string.pfPhone));
                    // The input is digits only, at most 11 characters.
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    input.setFilters( new InputFilter[] {new InputFilter.LengthFilter(11)});

                    String s = m_etTelTV.getText().toString();
                    // Only an all-digit value is prefilled, so the placeholder text never appears
                    // as input. An empty string also counts as digits.
                    if (TextUtils.isDigitsOnly(s)) {
                        input.setText(s);
                    }
                    break;
                case MAIL:
                    builder.setTitle(getString(R.string.pfEMail));
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    input.setFilters( new InputFilter[] {new InputFilter.LengthFilter(100)});
                    // The full stored address is prefilled, not the shortened row text.
                    if (m_email != null && m_email.length() > 0) {
                        input.setText(m_email);
                    }
                    break;
            }

            builder.setView(input);

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both modes pass the typed text through guiFactory.updateStringForAttributes
                    // before using it.
                    String s = guiFactory.updateStringForAttributes(input.getText().toString());
                    switch (type){
                        case MAIL:
                            m_email = s;

                            if( s.length() > 10){
                                s = s.substring(0, 10)+"...";
                            }else if(s.length() == 0){
                                s = getString(R.string.pfEMail);
                            }
                            break;
                    }

                    // Only an empty phone reaches this point empty, and it shows the pfNullDate
                    // placeholder, which OnClickSave sends as "".
                    if (s.length() == 0) {
                        s = getString(R.string.pfNullDate);
                    }

                    tv.setText(s);
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // donothing
                }
            });

            // The dialog is created before show so the MAIL branch can hook the show and text
            // events that control the OK button.
            final AlertDialog dialog = builder.create();

            if (type == clickType.MAIL) {

                // Turns a missing address into "" so the equals checks below cannot hit null.
                if(m_email == null){m_email = "";}

                // the positive button stays disabled while the e-mail is unchanged
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface d) {
                        // Sets the initial OK state from the prefilled text: empty enables it, and
                        // an unchanged address disables it.
                        String s = guiFactory.updateStringForAttributes(input.getText().toString());

                        if (s.length() == 0){
                            ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }
                        else if (m_email.equals(s)) {
                            ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        } else{
                            ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }
                });

            // OK is enabled for an empty field, which clears the e-mail, or for a valid address
            // different from m_email. Unchanged or invalid text disables it.
            final util.EmailValidator emailValidator = new util.EmailValidator();

            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    String s1 = guiFactory.updateStringForAttributes(input.getText().toString());

                    if (s1.length() == 0){ // empty
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }else if ( !m_email.equals(s1) && emailValidator.isValid(s1)){ // other valid string
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }else{ // unchanged or invalid
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                }
            });
        }

                // Shown in both modes. Only MAIL has the extra OK-button handling attached above.
                dialog.show();


        }

    }

    /**
     * Opens the context menu registered on the avatar, so a plain tap shows the same
     * camera/gallery choices as a long press.
     */
    private class imageClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            m_act.openContextMenu(v);
        }
    }

    /**
     * Asks for confirmation before opening the password change screen. That screen gets the full
     * e-mail and this fragment's response handler.
     */
    private void showAlert() {

        new AlertDialog.Builder(m_act)
                .setTitle(getString(R.string.prpAlrtHeader))
                .setMessage(getString(R.string.prpAlrtMess))
                .setPositiveButton(getString(R.string.prpAlrtYes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        m_act.showFragment(new fragmentPassChange(m_email, m_hdr));
                    }
                })
                .setNegativeButton(getString(R.string.prpAlrtNo), new DialogInterface.OnClickListener() { // Cancel
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Full e-mail address as loaded or accepted in the dialog. It is null when none exists, until
     * the MAIL dialog turns it into "".
     */
    private String m_email;

    /**
     * Handles the change-password row and the five social rows. An unlinked network opens
     * fragmentSocialEdit, tagged with KEY_BUNDLE_PFED so onResume can pick up the result, and a
     * linked one offers log-out.
     */
    @Override
    public void onClick(View v) {

            switch (v.getId()){

                case R.id.changePass:{
                  showAlert();
                    break;
                } case R.id.fb:{

                if (!this.isActive_FB) {
                    this.m_act.showFragment(new fragmentSocialEdit(protocol.key.FACEBOOK, info.KEY_BUNDLE_PFED));
                }else {
                    showDialog(v.getId());
                }

                    break;
                } case R.id.vk:{
                    if (!this.isActive_VK) {
                        this.m_act.showFragment(new fragmentSocialEdit(protocol.key.VK, info.KEY_BUNDLE_PFED));
                    }else{
                        showDialog(v.getId());
                    }

                    break;
                } case R.id.gp:{

                    if (!this.isActive_GP) {
                        this.m_act.showFragment(new fragmentSocialEdit(protocol.key.GP, info.KEY_BUNDLE_PFED));
                    }else{
                        showDialog(v.getId());
                    }

                    break;
                }
                case R.id.fq:{

                    if (!this.isActive_FQ) {
                        this.m_act.showFragment(new fragmentSocialEdit(protocol.key.FQ, info.KEY_BUNDLE_PFED));
                    }else{
                        showDialog(v.getId());
                    }

                    break;
                } case R.id.twit:{

                    if(!this.isActive_TW){
                        this.m_act.showFragment(new fragmentSocialEdit(protocol.key.TW, info.KEY_BUNDLE_PFED));
                    }else{
                        showDialog(v.getId());
                    }

                    break;
                }
            }
    }

    /**
     * Unlinks one network. It sends socialRemove, clears the active flag, greys the label and
     * clears the social user and stored token.
     */
    private void logOutSocial( int socId){

        switch (socId){

            case R.id.fb:{

                protocol.socialRemove(new controller.pakdep(this.m_act), this.m_hdr, protocol.key.FACEBOOK);
                this.isActive_FB = false;
                this.m_tvFb.setTextColor(Color.GRAY);
                social.setUserFB(null);
                // setAccessTokens takes one slot per network in the order GP, VK, FB, FQ, TW. Only
                // the slot of the network being removed gets "", and the others get null.
                sqlcontroller.setAccessTokens(null, null, "", null, null);
                break;
            }case R.id.fq:{
                protocol.socialRemove(new controller.pakdep(this.m_act), this.m_hdr, protocol.key.FQ);
                this.isActive_FQ = false;
                this.m_tvFq.setTextColor(Color.GRAY);
                social.setUserFQ(null);
                sqlcontroller.setAccessTokens(null, null, null, "", null);
                break;
            }case R.id.vk:{
                protocol.socialRemove(new controller.pakdep(this.m_act), this.m_hdr, protocol.key.VK);
                this.isActive_VK = false;
                this.m_tvVk.setTextColor(Color.GRAY);
                social.setUserVK(null);
                sqlcontroller.setAccessTokens(null, "", null, null, null);
                break;
            } case R.id.gp:{

                protocol.socialRemove(new controller.pakdep(this.m_act), this.m_hdr, protocol.key.GP);
                this.isActive_GP = false;
                this.m_tvGp.setTextColor(Color.GRAY);
                social.setUserGP(null);
                sqlcontroller.setAccessTokens("", null, null, null, null);
                break;
            } case R.id.twit:{

                protocol.socialRemove(new controller.pakdep(this.m_act), this.m_hdr, protocol.key.TW);
                this.isActive_TW = false;
                this.m_tvTw.setTextColor(Color.GRAY);
                social.setUserTW(null);
                sqlcontroller.setAccessTokens(null, null, null, null, "");
                break;
            }
        }
    }

    /**
     * Yes/No confirmation that cannot be dismissed by tapping outside. Yes runs logOutSocial for
     * the row id that was tapped.
     */
    private void showDialog( final int soc_id){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.m_act);
        builder.setMessage(this.getString(R.string.pfLogOut) + "?")
                .setCancelable(false)
                .setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        logOutSocial(soc_id);
                    }
                })
                .setNegativeButton(this.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // donothing
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Reads results left in the activity bundle by other screens: a social login tagged
     * KEY_BUNDLE_PFED, and a picked geocoding result under BUNDLE_JOBJ. The bundle is cleared
     * after each one is used so it is not applied twice.
     */
    @Override
    public void onResume(){
        super.onResume();

        if (this.isAdded()) {
            this.m_act.setAppTitle(R.string.titleProfile);

            final Bundle bundle = this.m_act.getBundle();

            if (bundle != null) {
                // A missing k_id reads as 0 from getInt, which only matters if KEY_BUNDLE_PFED is
                // itself 0.
                final Integer id = bundle.getInt("k_id");
                if (id != null && id == info.KEY_BUNDLE_PFED) {

                    final String soc = bundle.getString("k_soc");
                    final String token = bundle.getString("k_token");

                    // The network is chosen by the suffix of k_soc, tested in the order VK, TW,
                    // GP, FACEBOOK, FQ. The first key whose str ends the string wins.
                    protocol.key soc_k = soc.endsWith(protocol.key.VK.str) ? protocol.key.VK
                            : soc.endsWith(protocol.key.TW.str) ? protocol.key.TW
                                            : soc.endsWith(protocol.key.GP.str) ? protocol.key.GP
                                                : soc.endsWith(protocol.key.FACEBOOK.str) ? protocol.key.FACEBOOK
                                                                : soc.endsWith(protocol.key.FQ.str) ? protocol.key.FQ : null;

                    this.updateSocialView( soc_k, token);
                    this.m_act.setBundle(null);
                }

                // Geocoding result chosen in fragmentGApiPicker or elsewhere. It is parsed into
                // m_jsonLoc, with latitude and longitude taken from separate bundle strings.
                String json = bundle.getString("BUNDLE_JOBJ");
                if(util.isStrNotEmpty(json)){
                    try{
                        this.m_jsonLoc = util.parseGeoJson(new JSONObject(json));
                    }catch(JSONException e){
                        e.printStackTrace();
                        // A parse failure is reported through protocol.sendError with the raw
                        // JSON. The coordinate step below still runs.
                        protocol.sendError(this.m_act, "[fragmentProfileEdit] Cannot parse geolocation JSON", String.format("json: %s", json));
                    }

                    try{
                        // The provider name is a placeholder, and only the coordinates matter when
                        // m_location is sent as GEO.
                        this.m_location = new Location("dummy");
                        this.m_location.setLatitude(Double.valueOf(bundle.getString("KEY_G_API_LAT")));
                        this.m_location.setLongitude(Double.valueOf(bundle.getString("KEY_G_API_LNG")));
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    // Updates the location row from the parsed JSON. A null m_jsonLoc leaves the
                    // row unchanged.
                    this.onLocation(this.m_jsonLoc);
                    this.m_act.setBundle(null);
                }

            }
        }

    }

    /**
     * Stops both location listeners so no fix arrives while the fragment is not in front.
     */
    @Override
    public void onPause(){
        super.onPause();
        this.removeLocationListener(this.m_listenerLocationGPS);
        this.removeLocationListener(this.m_listenerLocationNet);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.removeLocationListener(this.m_listenerLocationGPS);
        this.removeLocationListener(this.m_listenerLocationNet);
    }


    // update social accounts state

    private void updateSocialView(protocol.key socKey, String token) {

        // Marks one network as linked after a social login result. The label turns black, the flag
        // set here makes the next tap offer log-out, and the token is stored through social.
        switch (socKey){

            case VK:
                this.m_tvVk.setTextColor(Color.BLACK);
                this.isActive_VK = true;
                social.setUserVK(token);
                break;
            case TW:
                this.m_tvTw.setTextColor(Color.BLACK);
                this.isActive_TW = true;
                social.setUserTW(token);
                break;
            case GP:
                this.m_tvGp.setTextColor(Color.BLACK);
                this.isActive_GP = true;
                social.setUserGP(token);
                break;
            case FQ:
                this.m_tvFq.setTextColor(Color.BLACK);
                this.isActive_FQ = true;
                social.setUserFQ(token);
                break;
            case FACEBOOK:
                this.m_tvFb.setTextColor(Color.BLACK);
                this.isActive_FB = true;
                social.setUserFB(token);
                break;
        }
    }

    /* NET + GPS*/
    private Location m_location;
    /**
     * Parsed address JSON with keys such as "c" (country) and "a_locality" (city), as read by
     * onLocation.
     */
    private JSONObject m_jsonLoc;

    /**
     * A minimum distance of 0 and an interval of 1000 ms ask for every update. Each listener
     * removes itself after its first fix anyway.
     */
    private final static float LOCATION_UPDATE_MIN_DISTANCE = 0.0f;
    private final static int LOCATION_UPDATE_EVERY_MS = 1000;
    /**
     * DO NOT FORGET TO CALL "removeLocationListener" METHOD
     */
    protected boolean setLocationListener() {
        // Starts GPS and network updates when geolocation is enabled and returns whether it was,
        // or false when the updates are refused for lack of permission.
        // On false, the caller shows the manual address dialog. Callers must remove both listeners
        // again.
        final LocationManager locMngr = (LocationManager) m_act.getSystemService(Context.LOCATION_SERVICE);
        // The permission check below runs with an empty callback, so granting permission does not
        // start updates by itself; a later tap on the row does.
        final boolean isEnable = util.isGeolocationEnabled(this.m_act);

        // Update permission request
        locationManager.checkPermission(this.m_act, this.m_rootView, new OnPermissionGrantedCallback() {
            @Override
            public void onPermissionGranted() {
            }
        });

        // Registers both providers with separate listeners. Whichever reports first triggers a
        // reverse geocode, and the other may still report later and overwrite the result.
        if (isEnable) {
            try {
                locMngr.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        LOCATION_UPDATE_EVERY_MS,
                        LOCATION_UPDATE_MIN_DISTANCE,
                        this.m_listenerLocationGPS
                );
                locMngr.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        LOCATION_UPDATE_EVERY_MS,
                        LOCATION_UPDATE_MIN_DISTANCE,
                        this.m_listenerLocationNet
                );
                // A SecurityException here skips this text and returns false.
                this.m_cvLoc.setValue(this.getString(R.string.loading), 1);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
                return false;
            }
        }

        // Returns false when geolocation is off, which makes the caller show the address dialog
        // instead.
        return isEnable;
    }

    /**
     * Removes one listener if it and the activity exist. Removing a listener that is not
     * registered is allowed, so onPause, onStop and the click handler may call it freely.
     */
    protected void removeLocationListener(locationListener listener) {
        if (listener != null && this.m_act != null ) {
            LocationManager locMngr = (LocationManager) this.m_act.getSystemService(Context.LOCATION_SERVICE);
            if (locMngr != null) {
                locMngr.removeUpdates(listener);
            }
        }
    }

    /**
     * Two separate listener objects, so each provider can be removed on its own when it delivers a
     * fix.
     */
    private locationListener m_listenerLocationGPS = new locationListener(),
            m_listenerLocationNet = new locationListener();

    /**
     * Takes a fix, stores it in m_location, unregisters itself and reverse-geocodes the point into
     * address JSON that onLocation shows.
     */
    private class locationListener implements LocationListener {

        @Override
        public void onLocationChanged(final Location loc) {

            // The previous provider is read before m_location is replaced, for the debug log only.
            // It is "" on the first fix.
            String provNew = loc.getProvider();
            String provCur = (fragmentProfileEdit.this.m_location == null ? "" : fragmentProfileEdit.this.m_location.getProvider());

            // update current coordinates to new values
            fragmentProfileEdit.this.m_location = loc;

            double lat = loc.getLatitude();
            double lng = loc.getLongitude();
            String msg = String.format("Location updated; newProvider=%s; curProvider=%s; coord: lat=%f, long=%f",
                    provNew, provCur, lat, lng);

            // Logged only under the DEBUG_LOCATION flag.
            logger.d(msg, info.DEBUG_LOCATION);

            // get address by location
            fragmentProfileEdit.this.removeLocationListener(this);

            // Only a JSONObject result is used. Anything else leaves the location row as it was,
            // showing the loading text.
            util.getAddressByLocation(fragmentProfileEdit.this.m_act, fragmentProfileEdit.this.m_location, new interfaces.callback() {
                @Override
                public void call(Object data) {
                    if (data != null && data instanceof JSONObject) {
                        JSONObject json = (JSONObject) data;
                        fragmentProfileEdit.this.onLocation(util.parseGeoJson(json));
                    }
                }
            });

        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * when location determined we need to reverse it to string
     * @param loc
     */
    protected void onLocation(JSONObject loc) {

        // Shows "country, city" from the parsed address and stores it as m_jsonLoc for saving. For
        // example, c="Spain" and a_locality="Madrid" give "Spain, Madrid", only
        // a_locality="Madrid" gives "Madrid", and neither gives "". A null loc changes nothing.
        if (loc != null) {
            this.m_jsonLoc = loc;

            String country = util.getStrFromJsonObj(this.m_jsonLoc, "c", null);
            String city = util.getStrFromJsonObj(this.m_jsonLoc, "a_locality", null);

            String loc_s = "";
            if (util.isStrNotEmpty(country)) {
                loc_s = country + (util.isStrNotEmpty(city) ? ", " + city : "");
            } else if (util.isStrNotEmpty(city)) {
                loc_s = "" + city;
            }

            this.m_cvLoc.setValue(loc_s, 1);
        }
    }

//*** ADDRESS DIALOG FOR GET LOCATION ***

    private listenerOnLocationClick m_listenerOnlocationClick = new listenerOnLocationClick();

    /**
     * Handles taps on the location row. It first tries automatic location, and only when that is
     * unavailable opens a dialog where a typed address is geocoded on a background thread.
     */
    private class listenerOnLocationClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Removing both listeners first means repeated taps never leave extra registrations
            // behind.
            fragmentProfileEdit.this.removeLocationListener(fragmentProfileEdit.this.m_listenerLocationGPS);
            fragmentProfileEdit.this.removeLocationListener(fragmentProfileEdit.this.m_listenerLocationNet);

            // geolocation is off: ask for the address manually
            if (!fragmentProfileEdit.this.setLocationListener()) {

                AlertDialog.Builder alert = new AlertDialog.Builder(fragmentProfileEdit.this.m_act);

                String sTitle = fragmentProfileEdit.this.getString(R.string.pfLocationDlgTitle),
                        sDesc = fragmentProfileEdit.this.getString(R.string.pfLocationDlgDesc);

                alert.setTitle(sTitle);

                LayoutInflater inflater = (LayoutInflater) fragmentProfileEdit.this.m_act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dlgView = inflater.inflate(R.layout.layout_dlg_address, null);
                alert.setView(dlgView);

                final EditText et = (EditText) dlgView.findViewById(R.id.etAddr);
                TextView tvDesc = (TextView) dlgView.findViewById(R.id.tvDesc);
                Button bOk = (Button) dlgView.findViewById(R.id.butOk);
                Button bCan = (Button) dlgView.findViewById(R.id.butCancel);
                tvDesc.setText(util.fromHtml(sDesc));
                final ProgressBar pb = (ProgressBar) dlgView.findViewById(R.id.pb);

                // Holds the single resolver thread for this dialog, so each new search interrupts
                // the previous one.
                cont r = new cont();
                // The shown dialog is kept in the listener's dlg field, and the callback and
                // Cancel button dismiss it through that field.
                dlg = alert.show();

                // Runs on the main thread with the geocoding JSON. More than one match opens
                // fragmentGApiPicker, exactly one is stored and shown, and none shows a toast
                // while the dialog stays open for another try.
                final interfaces.callback callback = new interfaces.callback() {
                    @Override
                    public void call(Object data) {
                        if (data != null && data instanceof JSONObject) {
                            JSONArray arr = util.getArrFromJsonObj((JSONObject) data, "results", null);
                            if (arr != null) {
                                int arrLen = arr.length();
                                JSONObject json = null;
                                // Several matches go to the picker fragment, and its choice comes
                                // back through the activity bundle read in onResume.
                                if (1 < arrLen) { // many results
                                    fragmentGApiPicker fragGA = new fragmentGApiPicker(arr);
                                    fragmentProfileEdit.this.m_act.showFragment(fragGA);

                                    dlg.dismiss();
                                } else if (1 == arrLen) { // one point
                                    // A single match is used only when both geometry/location/lat
                                    // and /lng are present. Either way the dialog closes.
                                    json = arr.optJSONObject(0);

                                    String lat = util.getStringFromShit(json, "geometry/location/lat");
                                    String lng = util.getStringFromShit(json, "geometry/location/lng");
                                    if (util.isStrNotEmpty(lat) && util.isStrNotEmpty(lng)) {
                                        fragmentProfileEdit.this.m_jsonLoc = util.parseGeoJson(json);
                                        fragmentProfileEdit.this.m_location = new Location("dummy");
                                        fragmentProfileEdit.this.m_location.setLatitude(Double.valueOf(lat));
                                        fragmentProfileEdit.this.m_location.setLongitude(Double.valueOf(lng));

                                        fragmentProfileEdit.this.onLocation(fragmentProfileEdit.this.m_jsonLoc);
                                    }

                                    dlg.dismiss();
                                } else { // none
                                    // Zero results leave the dialog open so the address can be
                                    // corrected.
                                    util.showToast(fragmentProfileEdit.this.m_act, R.string.pfLocationDlgToastNotFound, Toast.LENGTH_LONG);
                                }

                                String msg = String.format("CALLBACK CALLED");
                                logger.d(msg, true);
                            }
                        }

                        // The progress bar is hidden after every callback, including a null or
                        // unparsable response.
                        pb.setVisibility(View.INVISIBLE);
                    }
                };


                // OK and the keyboard search/done action both start resolving the typed text and
                // show the progress bar.
                bOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pb.setVisibility(View.VISIBLE);
                        startResolving(r, et, callback);
                    }
                });

                bCan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                    }
                });


                // A single-line field with a Search key, so the keyboard action below can start
                // the lookup.
                et.setSingleLine(true);
                et.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                new ArrayList<String>();
                et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                 @Override
                                                 public boolean onEditorAction(TextView v , int actionId, KeyEvent event) {

                                                     // Only DONE and SEARCH are consumed. Other actions
                                                     // return false so the default handling still runs.
                                                     switch (actionId) {

                                                         case EditorInfo.IME_ACTION_DONE:
                                                         case EditorInfo.IME_ACTION_SEARCH:
                                                             startResolving(r, et, callback);
                                                             pb.setVisibility(View.VISIBLE);
                                                         break;
                                                         default:
                                                            return false;

                                                     }

                                                     return true;
                                                 }
                                             }
                );

            }

        }

        /**
         * Interrupts any live resolver in the holder and starts a new one for the current text.
         */
        protected void startResolving(cont thr, TextView et, interfaces.callback callback) {
            thr.killIfExists();
            AddressResolverThread askAddress = thr.getNew(et, callback);
            try {
                askAddress.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Most recent address dialog. It is reassigned on each tap of the location row.
         */
        protected DialogInterface dlg;

        /**
         * Reads the typed address, URL-encodes it, calls the geocoding service and hands the
         * parsed JSON, or null, back on the main thread.
         */
        private class AddressResolverThread extends Thread {

            private TextView tv;
            private interfaces.callback callback;

            public AddressResolverThread(TextView tv, final interfaces.callback callback) {
                this.tv = tv;
                this.callback = callback;
            }

            @Override
            public void run() {

                String encoded = tv.getText().toString();

                try {
                    // UTF-8 form encoding, for example "New York" becomes "New+York". If encoding
                    // failed, the raw text would be used.
                    encoded = URLEncoder.encode(encoded, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // language=en asks the service for English address names.
                final String siteURL1 = "http://maps.googleapis.com/maps/api/geocode/json?address="
                        + encoded + "&language=en";

                // Blocking network call. That is why it runs off the main thread.
                String response = util.makeRequest(siteURL1);

                JSONObject json = null;
                // An empty response or invalid JSON leaves json null, and the callback then only
                // hides the progress bar.
                if (util.isStrNotEmpty(response)) {
                    try {
                        json = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                String msg = String.format("ADDRESS RESOLVED");
                logger.d(msg, true);

                // Copied into a final local so the Runnable can capture it.
                final JSONObject json1 = json;

                // call back on main thread
                util.executeOnMainThread(new Runnable() {
                    public void run() {
                        callback.call(json1);
                    }
                });

            }

        }

        /**
         * Holds the latest resolver thread so a new search can interrupt the old one before
         * starting.
         */
        private class cont {

            AddressResolverThread thr;

            /**
             * Interrupts only a thread that is still running and not yet interrupted, then forgets
             * it either way.
             */
            protected void killIfExists() {
                if (this.thr != null && this.thr.isAlive() && !this.thr.isInterrupted()) {
                    this.thr.interrupt();
                }
                this.thr = null;
            }

            /**
             * Stores and returns a new, unstarted thread. The caller starts it.
             */
            protected AddressResolverThread getNew(TextView tv, interfaces.callback callback) {
                this.thr = new AddressResolverThread(tv, callback);
                return this.thr;
            }
        }

        // unused
        private class autoCompleteTextView  extends AutoCompleteTextView {
            public autoCompleteTextView(Context context) {
                super(context);

            }
            /**
             * enoughToFilter returns this flag, which starts as false, so filtering runs only
             * after setEnoughToFilter(true).
             */
            boolean enoughToFilter = false;
            @Override
            public boolean enoughToFilter() {
                return enoughToFilter;
            }

            public void setEnoughToFilter(boolean ef) {
                enoughToFilter = ef;
            }

            @Override
            public void showDropDown() {
                super.showDropDown();
            }

        }


    }

    /**
     * Opens a multi-line editor prefilled with the current about-me text. The positive button gets
     * its own listener after show, so invalid text keeps the dialog open.
     */
    private class listenerOnAboutMeClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(m_act);
            // custom
            LinearLayout main = new LinearLayout(m_act);
            main.setOrientation(LinearLayout.VERTICAL);
            final EditText et = new EditText(m_act);

            TextView tv = (TextView)m_cvAboutMe.findViewById(R.id.tvtest);
            et.setText(tv.getText());

            et.setMinLines(5);
            main.addView(et);
            // Set after addView, because the EditText has layout params only once it is added to
            // the LinearLayout.
            et.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
            builder.setView(main);

            // An empty listener is needed so the dialog has an OK button at all. Its real handler
            // is attached after show.
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            final AlertDialog dlg = builder.create();
            // getButton returns the button only after the dialog is shown, so the override must
            // come after show.
            dlg.show();
            // own handler so the dialog stays open when the text is too long
            Button b = dlg.getButton(DialogInterface.BUTTON_POSITIVE);

            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String str = et.getText().toString();

                    // Empty text does nothing: the dialog stays open and the row keeps its old
                    // text.
                    if (util.isStrNotEmpty(str)) {
                        // Up to DESC_MAX_LEN characters are accepted. For example, 250 chars close
                        // the dialog, while 251 show the toast with the limit and keep it open.
                        if( DESC_MAX_LEN >= str.length()){
                            ((TextView)m_cvAboutMe.findViewById(R.id.tvtest)).setText(str);
                            dlg.dismiss();
                        }
                        else{
                            util.showToast(m_act, String.format(m_act.getString(R.string.fragGoodsAlertLong), DESC_MAX_LEN), Toast.LENGTH_LONG, true);
                        }
                    }
                }
            }) ;

        }
    }

    /**
     * Checked only by the about-me dialog, and the text is stored in tvtest only when it fits.
     */
    private static final int DESC_MAX_LEN = 250;  // max length of the "about me" text

/* VVV PROFILE IMPLEMENTATION VVV */

    class hdr extends controller.pakhandler {

        /**
         * Private, so only this fragment makes the one handler held in m_hdr and shared through
         * getHDR.
         */
        private hdr() {
        }

        /**
         * Receives replies for this fragment's protocol calls. VALUES_SET shows a success toast,
         * PROFILE_GET fills the form, and ICON_GET delivers the avatar bitmap. Nothing runs once
         * the fragment is detached.
         */
        @Override
        protected void onCompleted(final controller.pakkage pak) {


            if (fragmentProfileEdit.this.isAdded() ) {


                // The first reply of any kind stops the spinner and disables pull-to-refresh for
                // good. This also stops the delayed spinner started in onInitGui.
                fragmentProfileEdit.this.m_swipeRefreshLayout.setRefreshing(false);
                fragmentProfileEdit.this.m_swipeRefreshLayout.setEnabled(false);

                final JSONObject response = pak.getResponse();

                // Dumps the reply JSON for debugging.
                util.printJSON(response, true);

                // Success of a values update is reported with the password-changed text, so this
                // handler also serves fragmentPassChange via getHDR.
                if (protocol.isActionEqual(pak, protocol.actions.VALUES_SET)) {
                    if( protocol.isErrorCodeOk(pak)) {


                        if (fragmentProfileEdit.this.isAdded()) {
                            Toast.makeText(fragmentProfileEdit.this.m_act, getString(R.string.shEmptyAllertSuccesPassChanged), Toast.LENGTH_LONG).show();
                        }
                    }


                } else  if (protocol.isActionEqual(pak, protocol.actions.PROFILE_GET) ) {
                    // Each field is read by a slash-separated path with a default, so missing keys
                    // fall back to "", null or 0 instead of throwing.
                    if (protocol.isErrorCodeOk(pak)) {
                        if (fragmentProfileEdit.this.isAdded()) {

                            fragmentProfileEdit.this.m_etNickname.setText((String) util.getShitFromJsonObj(response, "common/nickname", String.class, ""));
                            fragmentProfileEdit.this.m_etFullname.setText((String) util.getShitFromJsonObj(response, "private/fullname", String.class, ""));
                            fragmentProfileEdit.this.m_iv.setImageBitmap(sharedStuff.getUnknownUserBmp());
                            // With a photo token, the icon is requested with this handler, and the
                            // container is locked until the ICON_GET branch unlocks it.
                            JSONObject ptoken = (JSONObject) util.getShitFromJsonObj(response, "common/ptoken", JSONObject.class, null);
                            if (ptoken != null) {
                                fragmentProfileEdit.this.m_ptoken = new fragmentList.dataContainer<Bitmap, JSONObject, Void>().setKey0(ptoken);
                                fragmentProfileEdit.this.m_ptoken.lock();
                                protocol.getIconFromPtoken(new controller.pakdep(fragmentProfileEdit.this.m_act), (JSONObject) fragmentProfileEdit.this.m_ptoken.getKey0(), this, R.drawable.gdiconmask2x, true, fragmentProfileEdit.this.m_ptoken);
                            }

                            // Empty or missing text leaves the about-me row blank.
                            fragmentProfileEdit.this.m_aboutMe = util.getStrFromJsonObj(response, "common/desc", null);
                            if (util.isStrNotEmpty(fragmentProfileEdit.this.m_aboutMe)) {
                                ((TextView) fragmentProfileEdit.this.m_cvAboutMe.findViewById(R.id.tvtest)).setText(fragmentProfileEdit.this.m_aboutMe);
                            }

                            // address


                            {
                                // Builds the location text from c, t and r: country, then t or, if
                                // t is empty, r. For example, c="France", r="IDF", t="Paris" gives
                                // "France, Paris", while only r="IDF" gives "IDF".
                                String loc = "";

                            String c = (String) util.getShitFromJsonObj(response, "common/loc/c", String.class, "");
                            String r = (String) util.getShitFromJsonObj(response, "common/loc/r", String.class, "");
                            String t = (String) util.getShitFromJsonObj(response, "common/loc/t", String.class, "");

                                if(util.isStrNotEmpty(c)){
                                    loc += c + (util.isStrNotEmpty(t) ? ", " + t : util.isStrNotEmpty(r) ? ", " + r : "");
                                }else{
                                    loc += (util.isStrNotEmpty(t) ? t : util.isStrNotEmpty(r) ? r : "");
                                }

                                fragmentProfileEdit.this.m_cvLoc.setValue(loc, 1);
                            }
                            // phone
                            {
                                // A missing phone shows the pfNullDate text. OnClickSave sends
                                // that text as an empty phone.
                                String sPhone = util.getStringFromShit(response, "private/phone");
                                sPhone = sPhone == null ? fragmentProfileEdit.this.getString(R.string.pfNullDate) : sPhone;
                                fragmentProfileEdit.this.m_etTelTV.setText(sPhone);
                            }
                            // Email
                            {
                                // A present e-mail is stored in full in m_email, shown cut to 10
                                // chars plus "..." when longer, and unlocks the change-password
                                // row. A missing one shows the placeholder.
                                String sEmail = util.getStringFromShit(response, "contacts/email");
                                if (sEmail == null) {
                                    sEmail = fragmentProfileEdit.this.getString(R.string.pfNullDate);
                                } else {
                                    fragmentProfileEdit.this.m_email = sEmail;
                                    if (sEmail.length() > 10) {
                                        sEmail = sEmail.substring(0, 10) + "...";
                                    }
                                    fragmentProfileEdit.this.m_vChangePass.setVisibility(View.VISIBLE);
                                }
                                fragmentProfileEdit.this.m_etEmailTV.setText(sEmail);
                            }

                            // Date Picker !

                            {
                                TextView tv = (TextView) fragmentProfileEdit.this.m_vBdate.findViewById(R.id.tvText);
                                // A missing or unparsable birthday shows the placeholder. The
                                // loaded date does not set m_Date.
                                String sBdate = util.dateToDateStr((JSONObject) util.getShitFromJsonObj(response, "private/birthday", JSONObject.class, null),fragmentProfileEdit.this.m_act);
                                tv.setText(sBdate == null ? fragmentProfileEdit.this.getString(R.string.pfNullDate) : sBdate);

                            }

                            // Gender
                            {
                                // A missing gender becomes 0 for the picker.
                                int iGender = (Integer) util.getShitFromJsonObj(response, "private/gender", Integer.class, 0);

                                fragmentProfileEdit.this.m_genPicker.setPickerState(iGender);
                            }


                            // contacts

                            {

                                // A present contact path marks that network as linked. A missing
                                // one only greys the label and leaves the flag as it was.
                                if (util.getStringFromShit(response, "contacts/gplus") == null) {
                                    fragmentProfileEdit.this.m_tvGp.setTextColor(Color.GRAY);
                                } else {
                                    fragmentProfileEdit.this.isActive_GP = true;
                                    fragmentProfileEdit.this.m_tvGp.setTextColor(Color.BLACK);
                                }

                                if (util.getStringFromShit(response, "contacts/vk") == null) {
                                    fragmentProfileEdit.this.m_tvVk.setTextColor(Color.GRAY);
                                } else {
                                    fragmentProfileEdit.this.isActive_VK = true;
                                    fragmentProfileEdit.this.m_tvVk.setTextColor(Color.BLACK);
                                }

                                if (util.getStringFromShit(response, "contacts/fq") == null) {
                                    fragmentProfileEdit.this.m_tvFq.setTextColor(Color.GRAY);
                                } else {
                                    fragmentProfileEdit.this.isActive_FQ = true;
                                    fragmentProfileEdit.this.m_tvFq.setTextColor(Color.BLACK);
                                }

                                if (util.getStringFromShit(response, "contacts/twitter") == null) {
                                    fragmentProfileEdit.this.m_tvTw.setTextColor(Color.GRAY);
                                } else {
                                    fragmentProfileEdit.this.isActive_TW = true;
                                    fragmentProfileEdit.this.m_tvTw.setTextColor(Color.BLACK);
                                }

                                if (util.getStringFromShit(response,  "contacts/facebook") == null) {
                                    fragmentProfileEdit.this.m_tvFb.setTextColor(Color.GRAY);
                                } else {
                                    fragmentProfileEdit.this.isActive_FB = true;
                                    fragmentProfileEdit.this.m_tvFb.setTextColor(Color.BLACK);
                                }
                            }

                        }

                    }
                }else  if (protocol.isActionEqual(pak, protocol.actions.ICON_GET) ) {
                    // Avatar reply. The container that was passed along with the request comes
                    // back as the package's first object.
                    if (protocol.isErrorCodeOk(pak)) {
                        final fragmentList.dataContainer dc = (fragmentList.dataContainer) pak.getObj0();
                        final interfaces.callback cl = new interfaces.callback() {
                            @Override
                            public void call(Object data) {
                                final android.graphics.Bitmap bmp = (android.graphics.Bitmap) data;
                                // Stores the bitmap and releases the container, then shows the
                                // bitmap only if the fragment is still attached.
                                dc.setData(bmp);
                                dc.unlock();
                                if (fragmentProfileEdit.this.isAdded()) {
                                    fragmentProfileEdit.this.m_iv.setImageBitmap(bmp);
                                }
                            }
                        };

                        // A cached icon is used directly. Otherwise the response JSON is decoded
                        // off the main thread, with gdiconmask2x as the fallback image.
                        final sharedStuff.iconStorage.icon icon = pak.getIcon();
                        // cached icon is used directly, otherwise it is loaded from the response
                        if (icon != null) {
                            cl.call(icon.bmp);
                        } else {
                            final util.imageLoaderJson loader = new util.imageLoaderJson(cl, R.drawable.gdiconmask2x, fragmentProfileEdit.this.getResources());
                            loader.executeAsyncTask(pak.getResponse());
                        }
                    }
                }

                // Runs after every reply while the fragment is attached, whatever the action or
                // error code, so the form becomes visible even when loading failed.
                fragmentProfileEdit.this.showUi(true);
            }
        }
    }

}
