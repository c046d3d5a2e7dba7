/*
 * Builds the app's shared user-interface pieces: system notifications, attribute-editing dialogs,
 * error, progress and list dialogs, a text-with-links holder and a few small views. For
 * attributes, buildDlg calls buildView to lay out fields prefilled from the attribute's stored
 * values, then attaches a per-type OK handler that writes the edited values back into the
 * attribute before calling the caller's listener, and finally adds the validators that enable or
 * disable OK. Static semaphores and a mutex hold process-wide state, so that at most one disk-full
 * dialog, one disk I/O dialog and one progress dialog exist at a time. The abstract
 * getView/setValue members let subclasses such as complexItemFactory turn a type value into a view
 * and bind data to it.
 */
package com.ixralor.goods;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public abstract class guiFactory {
    /**
     * Default notification id used by the shorter sendNotification overload; posting again under
     * the same id replaces the notification already shown rather than adding a second one.
     */
    public static final int NOTIFICATION_ID1 = 0;
    public static final int NOTIFICATION_ID2 = 1;

    /**
     * Posts under NOTIFICATION_ID1, so successive calls through this overload replace each other
     * in the shade.
     */
    public static void sendNotification(Context ctx, protocol.pushaction act, String title, String text, Uri uri, int channelID, boolean led, int messCount) {
        sendNotification(ctx, act, title, text, uri, channelID, led, messCount, NOTIFICATION_ID1);
    }

    /**
     * Chooses what a tap opens, builds a big-text notification with optional sound, badge number
     * and LED, and posts it under notifId.
     */
    public static void sendNotification(Context ctx, protocol.pushaction act, String title, String text, Uri uri, int channelID, boolean led, int messCount, int notifId) {
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent;
        // Stays true unless uri resolves to an installed activity; in every other case the tap
        // opens ActivityLogin instead.
        boolean needLoginIntent = true;
        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // resolveActivity returns null when no installed activity handles ACTION_VIEW for this
            // uri, so the notification is never left pointing at an intent nothing can open.
            if (ctx.getPackageManager().resolveActivity(intent, 0) != null) {
                // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and updates its
                // extras, rather than creating a second one.
                pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                needLoginIntent = false;
            } else {
                pendingIntent = null;
            }
        } else {
            pendingIntent = null;
        }
        if (needLoginIntent) {
            // Fallback for a null uri or one that no activity resolves.
            pendingIntent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, ActivityLogin.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // setAutoCancel removes the notification once the user taps it.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true);

        // Only channelID 2 gets a custom sound, played from a raw resource through an
        // android.resource URI; every other value leaves the sound unset on the builder.
        if (2 == channelID)
            mBuilder.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.duble));
        // The badge number is set only for positive counts; zero or negative leaves it off.
        if (messCount > 0)
            mBuilder.setNumber(messCount);
        // Blinks the light with the given color, 2000 ms on and 2000 ms off.
        if (led)
            mBuilder.setLights(0x66_00ff00, 2000, 2000);
        // The text goes both into BigTextStyle and into the content text, so the collapsed form
        // shows one line and the expanded form shows all of it.
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setContentText(text);
        notificationManager.notify(notifId, mBuilder.build());
    }

    /**
     * Factory that picks a complexView layout from a horizontalScrollView.photoType and forwards
     * values to the view it built.
     */
    final public static class complexItemFactory extends guiFactory {
        @Override
        public complexView getView(Context ctx, Object type) {
            if (type != null) {
                horizontalScrollView.photoType _type = (horizontalScrollView.photoType) type;
                switch (_type) {
                    case ACTIONS:
                        return new complexView(ctx, R.layout.layout_action_user);
                    case TAGS:
                        return new complexView(ctx, R.layout.layout_tags);
                    default:
                        break;
                }
            }
            return new complexView(ctx, R.layout.layout_photo);
        }

        @Override
        public void setValue(Object dst, Object val, Class extras, int pos) {
            if (dst != null && dst instanceof complexView) {
                ((complexView) dst).setValueToType(val, extras, pos);
            }
        }

        @Override
        public void setValue(View frame) {
        }
    }

    /**
     * Normalizes user input for storage and comparison. Null gives "". Example: "  a\n b  " loses
     * its leading and trailing blanks to become "a\n b", the newline is removed to give "a b", and
     * runs of whitespace collapse to one space. Because line breaks are deleted before the
     * whitespace collapse, "a\nb" becomes "ab" with no space.
     */
    public static String updateStringForAttributes(String s) {
        if (s == null) return "";
        return s.replaceAll("^\\s+", "").replaceAll("\\s+$", "").replaceAll("[\n\r]", "").replaceAll("\\s+", " ").trim();
    }

    /**
     * Static helpers that build the edit dialog for one container.attribute: its view, OK handler
     * and button validators.
     */
    static class attrBuilder {
        /**
         * Process-wide language code written by the language spinner; it is null until a spinner
         * selection fires, and the last selection in any dialog overwrites it.
         */
        public static String s_dialogLanguageCode;

        /**
         * Inflates the plain single-field layout, optionally appends the language spinner,
         * prefills the field from args[0] and then applies per-type input rules. CERT, CONS and
         * DESC match no case and keep the layout's defaults.
         */
        static View buildDefaultView(final Context ctx, protocol.attrType type, String[] args, boolean withLangSelect) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.attr_plain_text, null);

            TextView tv1 = linearLayout.findViewById(R.id.attrTV1);
            EditText et = linearLayout.findViewById(R.id.attrET1);
            if (withLangSelect) {
                setLangSpinner(linearLayout, ctx);
            }

            // Only the first element is used; a null or empty array, or an empty first value,
            // leaves the field blank.
            if (args != null && args.length > 0) {
                String arg = args[0];
                if (util.isStrNotEmpty(arg))
                    et.setText(arg);
            }

            switch (type) {
                // getInstance(false, false) accepts unsigned whole numbers only (COPIES, PAGES,
                // YEAR); getInstance(false, true) also allows a decimal point (ALC, VOL, WEIGHT).
                case COPIES:
                    setShowbleKeyboard(et, ctx);
                    et.setKeyListener(DigitsKeyListener.getInstance(false, false));
                    break;
                case PAGES:
                    et.setKeyListener(DigitsKeyListener.getInstance(false, false));
                    setShowbleKeyboard(et, ctx);
                    tv1.setText(R.string.attrPagesTV1);
                    break;
                case NAME:
                    tv1.setText(R.string.attrNameTV1);
                    break;
                case ALC:
                    setShowbleKeyboard(et, ctx);
                    et.setKeyListener(DigitsKeyListener.getInstance(false, true));
                    break;
                case BINDING:
                    tv1.setText(R.string.attrBindingTV1);
                    break;
                case VOL:
                    setShowbleKeyboard(et, ctx);
                    et.setKeyListener(DigitsKeyListener.getInstance(false, true));
                    break;
                case YEAR:
                    setShowbleKeyboard(et, ctx);
                    et.setKeyListener(DigitsKeyListener.getInstance(false, false));
                    tv1.setText(R.string.attrYearTV1);
                    break;
                case WEIGHT:
                    setShowbleKeyboard(et, ctx);
                    et.setKeyListener(DigitsKeyListener.getInstance(false, true));
                    break;
            }
            return linearLayout;
        }

        /**
         * Adds a spinner listing R.array.languages below the text field and records the matching
         * entry of R.array.languages_code in s_dialogLanguageCode.
         */
        private static void setLangSpinner(LinearLayout linearLayout, Context ctx) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout langView = (LinearLayout) inflater.inflate(R.layout.lang_spinner, null);
            final Spinner spinner = langView.findViewById(R.id.attrSpinner);
            final String[] langScreenParams = ctx.getResources().getStringArray(R.array.languages);
            final String[] langCodes = ctx.getResources().getStringArray(R.array.languages_code);
            spinner.setAdapter(new SpinnerAdapter(ctx, langScreenParams));
            spinner.setSelection(0);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The two arrays are parallel by index, so languages_code needs at least as
                    // many entries as languages; otherwise this lookup throws for the higher
                    // positions.
                    s_dialogLanguageCode = langCodes[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            linearLayout.addView(langView);
        }

        /**
         * Returns the dialog body for the attribute type, prefilled from args. Any type not named
         * in the switch leaves view null, and buildDlg returns null for those types before using
         * it.
         */
        static View buildView(final Context ctx, final container.attribute attribute, final String[] args) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final protocol.attrType attrType = attribute.getType();
            View view = null;

            switch (attrType) {
                // Single-field types without the language spinner.
                case CERT:
                case ALC:
                case COPIES:
                case PAGES:
                case YEAR:
                    view = buildDefaultView(ctx, attrType, args, false);
                    break;
                // Single-field types that also get the language spinner.
                case CONS:
                case DESC:
                case NAME:
                case BINDING:
                    view = buildDefaultView(ctx, attrType, args, true);
                    break;
                // Volume editor: a number field plus a unit spinner with ml, L and fl oz labels.
                case VOL:
                    view = inflater.inflate(R.layout.attr_plain_text_chos, null);
                    LinearLayout layout = view.findViewById(R.id.rootLayout);
                    TextView tv1 = view.findViewById(R.id.attrTV1);
                    tv1.setText(ctx.getString(R.string.attrVolTV1));
                    TextView tv2 = view.findViewById(R.id.attrTV2);
                    tv2.setText(ctx.getString(R.string.attrUnit));
                    EditText et1 = view.findViewById(R.id.attrET1);
                    setShowbleKeyboard(et1, ctx);
                    et1.setKeyListener(DigitsKeyListener.getInstance(false, true));
                    // The stored value is converted to the display unit with attrConv(..., false)
                    // and shown with three decimals. String.format uses the default locale, so the
                    // comma is turned back into a dot, which the decimal key listener accepts; for
                    // example 1.5 becomes "1,500" in a comma locale and then "1.500".
                    double val = 0;
                    final String unit = attribute.getUnit();
                    final int argsLength = args != null ? args.length : 0;
                    // A non-empty args whose first value is empty still shows "0.000", since val
                    // stays 0.
                    if (argsLength > 0) {
                        String arg = args[0];
                        if (util.isStrNotEmpty(arg)) {
                            // The stored value must parse as a double; Double.valueOf throws on
                            // anything else.
                            val = converter.attrConv(ctx, Double.valueOf(arg), attribute.getType(), unit, false);
                        }
                        et1.setText(String.format("%.3f", val).replace(",", "."));
                    }

                    Spinner spinner = view.findViewById(R.id.attrSpin1);
                    List<String> spinnerArray = new ArrayList<>();
                    spinnerArray.add(ctx.getString(R.string.attrVolMl));
                    spinnerArray.add(ctx.getString(R.string.attrVolL));
                    spinnerArray.add(ctx.getString(R.string.attrVolFloz));
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, spinnerArray);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
                    spinner.setAdapter(adapter);
                    // getPosition compares against the localized labels added above, so the stored
                    // unit string preselects only when it equals one of them.
                    spinner.setSelection(adapter.getPosition(unit));
                    break;
                // Energy editor with four number fields and a kcal/kJ spinner. Only the first
                // field gets the soft keyboard.
                case ENER:
                    view = inflater.inflate(R.layout.attr_ener, null);
                    layout = view.findViewById(R.id.rootLayout);
                    et1 = view.findViewById(R.id.attrET1);
                    setShowbleKeyboard(et1, ctx);
                    et1.setKeyListener(DigitsKeyListener.getInstance(false, true));
                    EditText et2 = view.findViewById(R.id.attrET2);
                    et2.setKeyListener(DigitsKeyListener.getInstance(false, true));
                    EditText et3 = view.findViewById(R.id.attrET3);
                    et3.setKeyListener(DigitsKeyListener.getInstance(false, true));
                    EditText et4 = view.findViewById(R.id.attrET4);
                    et4.setKeyListener(DigitsKeyListener.getInstance(false, true));

                    spinner = view.findViewById(R.id.attrSpin1);
                    // The length checks let a shorter args array fill only the leading fields and
                    // leave the rest blank.
                    final int length = args != null ? args.length : 0;
                    final String unit5 = attribute.getUnit();
                    if (length > 0 && args[0] != null) {
                        // The first value is shown as stored, with commas turned into dots.
                        et1.setText(args[0].replace(",", "."));
                    }
                    if (1 < length) {
                        String arg = args[1];
                        if (util.isStrNotEmpty(arg)) {
                            // The second value is converted with attrConv against the stored unit
                            // and shown with one decimal; the third and fourth are shown
                            // unconverted with one decimal.
                            val = converter.attrConv(ctx, Double.valueOf(arg), attribute.getType(), unit5, false);
                            et2.setText(String.format("%.1f", val).replace(",", "."));
                        }
                    }
                    if (2 < length) {
                        String arg = args[2];
                        if (util.isStrNotEmpty(arg)) {
                            val = Double.valueOf(arg);
                            et3.setText(String.format("%.1f", val).replace(",", "."));
                        }
                    }
                    if (3 < length) {
                        String arg = args[3];
                        if (util.isStrNotEmpty(arg)) {
                            val = Double.valueOf(arg);
                            et4.setText(String.format("%.1f", val).replace(",", "."));
                        }
                    }
                    spinnerArray = new ArrayList<String>();
                    spinnerArray.add(ctx.getString(R.string.attrEnerKCal));
                    spinnerArray.add(ctx.getString(R.string.attrEnerKJ));
                    adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, spinnerArray);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
                    spinner.setAdapter(adapter);
                    spinner.setSelection(adapter.getPosition(unit5));
                    break;

                // Weight editor built like VOL, with g, kg and lb labels.
                case WEIGHT:
                    view = inflater.inflate(R.layout.attr_plain_text_chos, null);
                    layout = view.findViewById(R.id.rootLayout);
                    tv1 = view.findViewById(R.id.attrTV1);
                    tv1.setText(ctx.getString(R.string.attrWeightTV1));
                    tv2 = view.findViewById(R.id.attrTV2);
                    tv2.setText(ctx.getString(R.string.attrUnit));
                    et1 = view.findViewById(R.id.attrET1);
                    setShowbleKeyboard(et1, ctx);
                    et1.setKeyListener(DigitsKeyListener.getInstance(false, true));
                    val = 0;
                    final int argsLength2 = args != null ? args.length : 0;
                    final String unit2 = attribute.getUnit();
                    if (argsLength2 > 0) {
                        String arg = args[0];
                        if (util.isStrNotEmpty(arg)) {
                            val = converter.attrConv(ctx, Double.valueOf(arg), attribute.getType(), unit2, false);
                        }
                        et1.setText(String.format("%.3f", val).replace(",", "."));
                    }

                    spinner = view.findViewById(R.id.attrSpin1);
                    spinnerArray = new ArrayList<>();
                    spinnerArray.add(ctx.getString(R.string.attrWeightG));
                    spinnerArray.add(ctx.getString(R.string.attrWeightKg));
                    spinnerArray.add(ctx.getString(R.string.attrWeightLb));
                    adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, spinnerArray);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
                    spinner.setAdapter(adapter);
                    spinner.setSelection(adapter.getPosition(unit2));
                    break;
                // Duration editor built like VOL, but it sets TYPE_CLASS_NUMBER as the input type
                // instead of a decimal key listener, and its spinner offers hour, day, week, month
                // and year labels.
                case EXPR:
                    view = inflater.inflate(R.layout.attr_plain_text_chos, null);
                    layout = view.findViewById(R.id.rootLayout);
                    tv1 = view.findViewById(R.id.attrTV1);
                    tv1.setText(ctx.getString(R.string.attrExprTV1));
                    tv2 = view.findViewById(R.id.attrTV2);
                    tv2.setText(ctx.getString(R.string.attrUnit));
                    et1 = view.findViewById(R.id.attrET1);
                    setShowbleKeyboard(et1, ctx);
                    et1.setInputType(InputType.TYPE_CLASS_NUMBER);
                    val = 0;
                    final int argsLength3 = args != null ? args.length : 0;
                    final String unit3 = attribute.getUnit();
                    if (argsLength3 > 0) {
                        String arg = args[0];
                        if (util.isStrNotEmpty(arg)) {
                            val = converter.attrConv(ctx, Double.valueOf(arg), attribute.getType(), unit3, false);
                        }
                        et1.setText(String.format("%.3f", val).replace(",", "."));
                    }
                    spinner = view.findViewById(R.id.attrSpin1);
                    spinnerArray = new ArrayList<>();
                    spinnerArray.add(ctx.getString(R.string.attrExprHour));
                    spinnerArray.add(ctx.getString(R.string.attrExprDay));
                    spinnerArray.add(ctx.getString(R.string.attrExprWeek));
                    spinnerArray.add(ctx.getString(R.string.attrExprMonth));
                    spinnerArray.add(ctx.getString(R.string.attrExprYear));
                    adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, spinnerArray);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
                    spinner.setAdapter(adapter);
                    spinner.setSelection(adapter.getPosition(unit3));
                    break;
            }
            return view;
        }

        /**
         * The typed number, or null after the empty-field toast when the text is no number.
         */
        static Double parseNumber(Context ctx, String text) {
            try {
                return Double.valueOf(text);
            } catch (NumberFormatException e) {
                Toast.makeText(ctx, ctx.getString(R.string.shEmptyAllertMessage), Toast.LENGTH_LONG).show();
                return null;
            }
        }

        /**
         * OK handler for the single-field types: it normalizes the attrET1 text, stores it as a
         * one-element values array and then always calls the caller's listener. That call happens
         * after the store, so the caller sees the new value.
         */
        static DialogInterface.OnClickListener getDefaultOnClickListener(final Context ctx, final View dialogView, final container.attribute attribute, final DialogInterface.OnClickListener _onClickListener) {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EditText et1 = dialogView.findViewById(R.id.attrET1);
                    String val;
                    // If the view has no attrET1, the attribute keeps its old values but the
                    // caller's listener still runs.
                    if (et1 != null) {
                        val = updateStringForAttributes(et1.getText().toString());
                        attribute.setValues(new String[]{val});
                    }
                    _onClickListener.onClick(dialog, which);
                }
            };
        }

        /**
         * Re-evaluates OK on every edit of attrET1. The comparison baseline is the attribute's
         * first value captured when the dialog is built, not a value updated later.
         */
        static void addTextWatcher(final Dialog dlg, final container.attribute attribute, final View dialogView) {
            protocol.attrType attrType = attribute.getType();
            String[] attrVals = attribute.getValues();
            final int min_length = getMinLength(attrType);
            final EditText input = dialogView.findViewById(R.id.attrET1);
            // A null first value makes the baseline "", so an empty field counts as unchanged.
            final String attrText = (attrVals == null || attrVals[0] == null ? "" : attrVals[0]);
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    final String s = updateStringForAttributes(input.getText().toString());
                    // OK is off when the text is unchanged or too short. With WEIGHT, where the
                    // minimum is 5, "12.5" keeps OK off and "12.50" turns it on if it differs from
                    // the stored value.
                    boolean buttonDisabled = s.equals(attrText) || s.length() < min_length;
                    // ENER drops the unchanged test, so only the length rule applies to its first
                    // field.
                    switch (attrType) {
                        case ENER:
                            buttonDisabled = s.length() < min_length;
                            break;
                    }
                    // The cast needs dlg to be an AlertDialog, which buildDlg always passes. Text
                    // changes come from the user after show, when getButton is available.
                    if (buttonDisabled) {
                        ((AlertDialog) dlg).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        ((AlertDialog) dlg).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
            });
        }

        /**
         * Minimum normalized length that enables OK. NAME, COPIES, CONS, DESC, VOL, YEAR and ALC
         * need 1, WEIGHT 5, EXPR 4; CERT, PAGES, BINDING, ENER and any other type need 2.
         */
        static int getMinLength(protocol.attrType attrType) {
            switch (attrType) {
                case NAME:
                case COPIES:
                case CONS:
                case DESC:
                case VOL:
                case YEAR:
                case ALC:
                    return 1;
                case WEIGHT:
                    return 5;
                case EXPR:
                    return 4;
                default:
                    return 2;
            }
        }

        /**
         * Applies the same rule as addTextWatcher once, at show time. A Dialog holds one
         * OnShowListener, so this replaces any set before.
         */
        static void addButtonValidator(final Dialog dlg, final container.attribute attribute, final View dialogView) {
            protocol.attrType attrType = attribute.getType();
            String[] attrVals = attribute.getValues();
            final int min_length = getMinLength(attrType);
            final EditText input = dialogView.findViewById(R.id.attrET1);
            final String attrText = (attrVals != null && attrVals[0] != null ? attrVals[0] : "");
            // An AlertDialog has its buttons only once it is shown, so the initial state of OK is
            // set here rather than at build time. OK starts disabled when the normalized text
            // equals the stored first value or is shorter than the minimum for the type; for ENER
            // only the minimum applies.
            dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    final String s = updateStringForAttributes(input.getText().toString());
                    boolean buttonDisabled = s.equals(attrText) || s.length() < min_length;
                    if (attrType == protocol.attrType.ENER)
                        buttonDisabled = s.length() < min_length;
                    if (buttonDisabled) {
                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
            });
        }

        /**
         * Builds the edit dialog for an attribute: the view from its current values, a title and
         * an OK handler per type, Cancel with no handler, then the two validators. It returns null
         * for types without a case, so callers must check the result.
         */
        static Dialog buildDlg(final FragmentActivity _activity, container.attribute attribute, final DialogInterface.OnClickListener onClickListener) {
            final protocol.attrType attrType = attribute.getType();
            final String[] values = attribute.getValues();
            AlertDialog.Builder builder = new AlertDialog.Builder(_activity);

            final View dialogView = buildView(_activity, attribute, values);
            DialogInterface.OnClickListener _onClickListener = null;

            // Plain-text types share getDefaultOnClickListener; VOL, ENER, EXPR and WEIGHT parse a
            // number and convert it from the chosen unit.
            switch (attrType) {
                case CERT:
                    builder.setTitle(R.string.attrCert);
                    _onClickListener = getDefaultOnClickListener(_activity, dialogView, attribute, onClickListener);
                    break;

                case DESC:
                    builder.setTitle(R.string.attrDesc);
                    _onClickListener = getDefaultOnClickListener(_activity, dialogView, attribute, onClickListener);
                    break;

                case CONS:
                    builder.setTitle(R.string.attrCons);
                    _onClickListener = getDefaultOnClickListener(_activity, dialogView, attribute, onClickListener);
                    break;

                case VOL:
                    builder.setTitle(R.string.attrVol);
                    _onClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EditText et1 = dialogView.findViewById(R.id.attrET1);
                            Spinner spinner = dialogView.findViewById(R.id.attrSpin1);

                            // The selected label is passed to converter.attrConv as the source
                            // unit.
                            String unit = (String) spinner.getSelectedItem();
                            boolean allert = false;
                            if (et1.getText().toString().length() != 0) {
                                allert = true;
                            }

                            // On an empty field only a toast is shown: neither the attribute nor
                            // the caller's listener is touched, and the builder's button still
                            // closes the dialog.
                            if (!allert) {
                                Toast.makeText(_activity, _activity.getString(R.string.shEmptyAllertMessage), Toast.LENGTH_LONG).show();
                            } else {
                                Double val = parseNumber(_activity, et1.getText().toString());
                                if (val == null) return;
                                // attrConv gets true here, the opposite flag to the one buildView
                                // uses for prefilling. String.valueOf(double) always writes a dot,
                                // so Double.valueOf can read the stored value back.
                                val = converter.attrConv(_activity, val, attrType, unit, true);
                                attribute.setValues(new String[]{String.valueOf(val)});
                                onClickListener.onClick(dialog, id);
                            }
                        }
                    };
                    break;

                // Energy: the first field is optional and goes through unit conversion; the other
                // three are stored as typed text, possibly empty. The caller's listener runs in
                // every case except an unparsable first field.
                case ENER:
                    builder.setTitle(R.string.attrEner);
                    _onClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EditText et1 = dialogView.findViewById(R.id.attrET1);
                            Spinner spinner = dialogView.findViewById(R.id.attrSpin1);
                            EditText et2 = dialogView.findViewById(R.id.attrET2);
                            EditText et3 = dialogView.findViewById(R.id.attrET3);
                            EditText et4 = dialogView.findViewById(R.id.attrET4);

                            String unit = (String) spinner.getSelectedItem();

                            String val1 = et1.getText().toString();
                            String val2 = et2.getText().toString();
                            String val3 = et3.getText().toString();
                            String val4 = et4.getText().toString();
                            double displayedVal;
                            double value;

                            // An empty first field stores null in slot 0 and keeps the other three
                            // values.
                            if (val1.length() > 0) {
                                Double typed = parseNumber(_activity, val1);
                                if (typed == null) return;
                                displayedVal = typed;
                                value = converter.attrConv(_activity, displayedVal, attrType, unit, true);
                                attribute.setValues(new String[]{String.valueOf(value), val2, val3, val4});
                            } else
                                attribute.setValues(new String[]{null, val2, val3, val4});

                            onClickListener.onClick(dialog, id);
                        }
                    };
                    break;

                // Duration: the same flow as VOL, with the spinner label as the unit.
                case EXPR:
                    builder.setTitle(R.string.attrExpr);
                    _onClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EditText et1 = dialogView.findViewById(R.id.attrET1);
                            Spinner spinner = dialogView.findViewById(R.id.attrSpin1);

                            String unit = (String) spinner.getSelectedItem();
                            String val = et1.getText().toString();

                            boolean allert = false;

                            if (val.length() == 0)
                                allert = false;
                            else allert = true;

                            if (!allert) {
                                Toast.makeText(_activity, _activity.getString(R.string.shEmptyAllertMessage), Toast.LENGTH_LONG).show();
                            } else {
                                Double value = parseNumber(_activity, val);
                                if (value == null) return;
                                value = converter.attrConv(_activity, value, attrType, unit, true);
                                attribute.setValues(new String[]{String.valueOf(value)});
                                onClickListener.onClick(dialog, id);
                            }
                        }
                    };
                    break;

                // Weight: the same flow as VOL, with the weight labels as units.
                case WEIGHT:
                    builder.setTitle(R.string.attrWeight);
                    _onClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EditText et1 = dialogView.findViewById(R.id.attrET1);
                            Spinner spinner = dialogView.findViewById(R.id.attrSpin1);

                            String unit = (String) spinner.getSelectedItem();
                            boolean allert = false;
                            if (et1.getText().toString().length() != 0) {
                                allert = true;
                            }

                            if (!allert) {
                                Toast.makeText(_activity, _activity.getString(R.string.shEmptyAllertMessage), Toast.LENGTH_LONG).show();
                            } else {
                                Double val = parseNumber(_activity, et1.getText().toString());
                                if (val == null) return;
                                val = converter.attrConv(_activity, val, attrType, unit, true);
                                attribute.setValues(new String[]{String.valueOf(val)});
                                onClickListener.onClick(dialog, id);
                            }
                        }
                    };
                    break;

                case COPIES:
                    builder.setTitle(R.string.attrCopies);
                    _onClickListener = getDefaultOnClickListener(_activity, dialogView, attribute, onClickListener);
                    break;

                case PAGES:
                    builder.setTitle(R.string.attrPages);
                    _onClickListener = getDefaultOnClickListener(_activity, dialogView, attribute, onClickListener);
                    break;

                case YEAR:
                    builder.setTitle(R.string.attrYear);
                    _onClickListener = getDefaultOnClickListener(_activity, dialogView, attribute, onClickListener);
                    break;

                case ALC:
                    builder.setTitle(R.string.attrAlc);
                    _onClickListener = getDefaultOnClickListener(_activity, dialogView, attribute, onClickListener);
                    break;

                case NAME:
                    builder.setTitle(R.string.attrName);
                    _onClickListener = getDefaultOnClickListener(_activity, dialogView, attribute, onClickListener);
                    break;

                case BINDING:
                    builder.setTitle(R.string.attrBinding);
                    _onClickListener = getDefaultOnClickListener(_activity, dialogView, attribute, onClickListener);
                    break;

                default:
                    return null;
            }
            // create() must come before the validators, because both attach listeners to the
            // dialog object itself.
            builder.setView(dialogView);
            builder.setPositiveButton(R.string.OK, _onClickListener);
            builder.setNegativeButton(R.string.cancel, null);
            final AlertDialog dlg = builder.create();
            addTextWatcher(dlg, attribute, dialogView);
            addButtonValidator(dlg, attribute, dialogView);
            return dlg;
        }
    }

    /**
     * Holds text plus two parallel lists, uris and replacers, where entry i of one belongs to
     * entry i of the other. getSpan builds the span from them with util.makeLink and caches it
     * until a mutator sets changed again.
     */
    static class linkifyContainer {
        StringBuilder m_strBuilder = new StringBuilder();
        List<Uri> m_uris = new ArrayList<Uri>();
        List<String> m_replacers = new ArrayList<String>();
        /**
         * Starts true so that the first getSpan always compiles.
         */
        boolean changed = true;
        Spannable m_span = null;

        public linkifyContainer() {
        }

        public linkifyContainer(String text) {
            appendText(text);
        }

        public linkifyContainer(String text, Uri uri, String replacer) {
            appendText(text);
            appendPair(uri, replacer);
        }

        public linkifyContainer(String text, Uri[] uris, String[] replacers) {
            appendText(text);
            appendPairs(uris, replacers);
        }

        /**
         * Text that fails util.isStrNotEmpty is ignored and leaves changed as it was.
         */
        public linkifyContainer appendText(String text) {
            if (util.isStrNotEmpty(text)) {
                m_strBuilder.append(text);
                changed = true;
            }
            return this;
        }

        /**
         * Replaces the text. Empty input keeps the old text, so setText cannot clear it.
         */
        public linkifyContainer setText(String text) {
            if (util.isStrNotEmpty(text)) {
                if (m_strBuilder.length() > 0)
                    m_strBuilder.delete(0, m_strBuilder.length());
                m_strBuilder.append(text);
                changed = true;
            }
            return this;
        }

        /**
         * Adds to one list only; calling this without appendReplacer leaves the lists with
         * different lengths, which appendPair avoids.
         */
        protected linkifyContainer appendUri(Uri uri) {
            m_uris.add(uri);
            changed = true;
            return this;
        }

        protected linkifyContainer appendReplacer(String replacer) {
            m_replacers.add(replacer);
            changed = true;
            return this;
        }

        protected linkifyContainer appendUris(Uri[] uris) {
            if (uris != null && uris.length > 0) {
                for (Uri uri : uris) {
                    appendUri(uri);
                }
            }
            return this;
        }

        protected linkifyContainer appendReplacers(String[] replacers) {
            if (replacers != null && replacers.length > 0) {
                for (String replacer : replacers) {
                    appendReplacer(replacer);
                }
            }
            return this;
        }

        /**
         * Adds nothing unless both parts are non-null, which keeps the two lists the same length.
         */
        public linkifyContainer appendPair(Uri uri, String replacer) {
            if (uri != null && replacer != null) {
                appendUri(uri);
                appendReplacer(replacer);
            }
            return this;
        }

        /**
         * Null arrays or arrays of different lengths add nothing. Elements inside equal-length
         * arrays are added even when null.
         */
        public linkifyContainer appendPairs(Uri[] uris, String[] replacers) {
            if (uris != null && replacers != null) {
                final int length = uris.length;
                if (length == replacers.length) {
                    for (int i = 0; i < length; ++i) {
                        appendUri(uris[i]);
                        appendReplacer(replacers[i]);
                    }
                }
            }
            return this;
        }

        public linkifyContainer append(String text, Uri[] uris, String[] replacers) {
            appendText(text);
            appendPairs(uris, replacers);
            return this;
        }

        /**
         * Rebuilds the span through util.makeLink between perf-logger start and stop calls keyed
         * "compile"/"linkifyContainer", then clears the dirty flag.
         */
        private void compile() {
            AppGoods.getPerfLogger().start("compile", "linkifyContainer");
            m_span = util.makeLink(this);
            changed = false;
            AppGoods.getPerfLogger().stop("compile", "linkifyContainer");
        }

        /**
         * Serves the cached span when nothing changed; a null result from makeLink is never
         * cached, so it is rebuilt on each call.
         */
        public Spannable getSpan() {
            if (!changed && m_span != null)
                return m_span;
            compile();
            return m_span;
        }

        /**
         * Number of uris, which equals the number of replacers when only the pair methods added
         * them.
         */
        public int getCount() {
            return m_uris != null ? m_uris.size() : 0;
        }

        public String getText() {
            return m_strBuilder.toString();
        }

        /**
         * Returns a new array on each call, so changing it does not touch the container.
         */
        public Uri[] getUris() {
            Uri[] uris = null;
            if (m_uris != null) {
                uris = new Uri[m_uris.size()];
                m_uris.toArray(uris);
            }
            return uris;
        }

        public String[] getReplacers() {
            String[] replacers = null;
            if (m_replacers != null) {
                replacers = new String[m_replacers.size()];
                m_replacers.toArray(replacers);
            }
            return replacers;
        }
    }

    /**
     * Binds data into a whole view; complexItemFactory leaves it empty.
     */
    public abstract void setValue(View frame);

    /**
     * Binds val into dst at slot pos, with extras as a type hint for the implementation.
     */
    public abstract void setValue(Object dst, Object val, Class extras, int pos);

    /**
     * Builds the view for a type value passed as extra.
     */
    public abstract View getView(Context ctx, Object extra);

    /**
     * One permit: whoever holds it has a disk-full dialog on screen.
     */
    private static Semaphore s_semaphoreDlgErrorDiskFull = new Semaphore(1);

    /**
     * Posts to the main thread, so it can be called from any thread. A null context does nothing.
     */
    static void showErrorDiskFull(Context ctx) {
        if (ctx != null) {
            final Context _ctx = ctx;
            util.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // tryAcquire keeps at most one disk-full dialog on screen, and further calls
                    // only log. The permit is returned from the OK handler or on cancel.
                    if (s_semaphoreDlgErrorDiskFull.tryAcquire()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(_ctx);
                        builder.setTitle(R.string.error);
                        // The message format gets the free and then the total storage size, both
                        // formatted in kb.
                        builder.setMessage(util.fromHtml(String.format(_ctx.getString(R.string.errorDiskFull), util.getSizeInUnitFormatted(util.getFreeMemory(), util.filesizeUnit.kb), util.getSizeInUnitFormatted(util.getTotalMemory(), util.filesizeUnit.kb))));
                        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                s_semaphoreDlgErrorDiskFull.release();
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                s_semaphoreDlgErrorDiskFull.release();
                            }
                        });
                        builder.show();
                    } else {
                        logger.w(String.format("Could not aqcuire semaphore: disk full"), info.isDebug());
                    }
                }
            });
        }
    }

    /**
     * One permit that guards the disk I/O error dialog, like the disk-full one.
     */
    private static Semaphore s_semaphoreDlgErrorDiskIO = new Semaphore(1);

    /**
     * Same pattern as showErrorDiskFull: main thread, one dialog at a time, permit returned on OK
     * or cancel. A call made while the dialog is up is dropped without logging.
     */
    static void showErrorDiskIO(Context ctx) {
        if (ctx != null) {
            final Context _ctx = ctx;
            util.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (s_semaphoreDlgErrorDiskIO.tryAcquire()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(_ctx);
                        builder.setTitle(R.string.error);
                        builder.setMessage(util.fromHtml(_ctx.getString(R.string.errorDiskIOError)));
                        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                s_semaphoreDlgErrorDiskIO.release();
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                s_semaphoreDlgErrorDiskIO.release();
                            }
                        });
                        builder.show();
                    }
                }
            });
        }
    }

    /**
     * List dialog over R.array.settingsNotificationTypes; the listener receives the tapped index,
     * and a tap on an item closes the dialog.
     */
    static void showSetNotifDlg(Context ctx, DialogInterface.OnClickListener onClickListener) {
        if (ctx != null) {
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(ctx, R.layout.adapter_textview, ctx.getResources().getStringArray(R.array.settingsNotificationTypes));
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setAdapter(arrayAdapter, onClickListener).show();
        }
    }

    /**
     * List dialog over R.array.networkRestriction; the listener receives the tapped index.
     */
    static void showSetNetRestrictDlg(Context ctx, DialogInterface.OnClickListener onClickListener) {
        if (ctx != null) {
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(ctx, R.layout.adapter_textview, ctx.getResources().getStringArray(R.array.networkRestriction));
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setAdapter(arrayAdapter, onClickListener).show();
        }
    }

    /**
     * Shows the ban message that util.getBannedMsg builds from period and reason; OK only closes
     * it.
     */
    static void showBannedDlg(Context ctx, long period, String reason) {
        if (ctx != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(R.string.accountBannedTitle);
            builder.setMessage(util.getBannedMsg(ctx, period, reason));
            builder.setPositiveButton(ctx.getString(R.string.OK), null);
            builder.create().show();
        }
    }


    /**
     * Shop dialog built from one shop JSON entry: an optional dated price-source line, a button
     * that opens the shop fragment by its token, a browser button shown only when a url exists,
     * and a price-complaint button. A null activity or shop object shows nothing.
     */
    static void showOnShopClickDlg(final ActivityShowcase act, final controller.pakhandler hdr, final JSONObject shopObj) {
        if (act != null && shopObj != null) {
            final String SHOP_SHOW_PRICE_INFO_BY_USER = "pr/u_str/nn";
            final String SHOP_SHOW_PRICE_INFO_BY_SHOP = "k_str/nn";
            final String SHOP_SHOW_PRICE_INFO_DATE = "u/$date";
            final String SHOP_SHOW_PRICE_INFO_URL = "url";
            final String SHOP_SHOW_PRICE_KTRG_TOKEN = "k_str/ut";

            final String url = util.getStrFromJsonObj(shopObj, SHOP_SHOW_PRICE_INFO_URL, null);
            final String user = util.getStrFromJsonObj(shopObj, SHOP_SHOW_PRICE_INFO_BY_USER, null);
            final long timeStamp = util.getLongFromJsonObj(shopObj, SHOP_SHOW_PRICE_INFO_DATE, 0);
            final String shopToken = (String) util.getShitFromJsonObj(shopObj, SHOP_SHOW_PRICE_KTRG_TOKEN);
            // The shop name is read only when no user name is present, so the info line names
            // either the user or the shop.
            final String shop = !util.isStrNotEmpty(user) ? util.getStrFromJsonObj(shopObj, SHOP_SHOW_PRICE_INFO_BY_SHOP, null) : null;

            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.layout_shop_dlg, null);
            builder.setView(view);
            final TextView tvInfo = (TextView) view.findViewById(R.id.tv);
            final Button butOpenShop = view.findViewById(R.id.butOpenShop);
            final Button butOpenInBrowser = view.findViewById(R.id.butOpenInBrowser);
            Button butComplainPrice = view.findViewById(R.id.butComplainPrice);

            final AlertDialog dlg = builder.create();

            // A missing or non-positive timestamp hides the info line entirely.
            if (0 >= timeStamp) {
                tvInfo.setVisibility(View.GONE);
            } else {
                tvInfo.setVisibility(View.VISIBLE);
                tvInfo.setText(util.isStrNotEmpty(user) ? util.fromHtml(String.format(act.getString(R.string.fragGoodsPriceInfoByUser), util.timestampToStr(timeStamp, act), user)) : util.fromHtml(String.format(act.getString(R.string.fragGoodsPriceInfoByShop), util.timestampToStr(timeStamp, act), shop)));
            }

            butOpenShop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the shop's fragment through its token tagged with attrType.CONTRA,
                    // then closes the dialog.
                    final fragmentTags fragTag = new fragmentTags(shopToken, protocol.attrType.CONTRA);
                    act.showFragment(fragTag);
                    dlg.dismiss();
                }
            });

            // The browser button stays at the layout's visibility unless a non-empty url is
            // present.
            if (util.isStrNotEmpty(url)) {
                final Uri uri = Uri.parse(url);
                if (uri != null) {
                    butOpenInBrowser.setVisibility(View.VISIBLE);
                    butOpenInBrowser.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                            dlg.dismiss();
                            act.startActivity(browserIntent);
                        }
                    });
                }
            }

            butComplainPrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends a PRICE complaint for the entry's "pr_id" value, with hdr receiving
                    // the reply.
                    protocol.complain(util.getStrFromJsonObj(shopObj, "pr_id", null), protocol.type.PRICE, null, hdr);
                    dlg.dismiss();
                }
            });

            dlg.show();
        }
    }

    /**
     * Comment dialog for a goods token or an EAN token. Nothing is shown unless act and hdr are
     * non-null and both token and authorToken pass util.isStrNotEmpty. An existing comment
     * prefills the field.
     */
    static void showCommentDlg(final controller.pakhandler hdr, FragmentActivity act, final String token, final boolean isEanToken, final String authorToken, final String comment, final String commentUserToken, final int feedbackType) {
        if (act != null && hdr != null && util.isStrNotEmpty(token) && util.isStrNotEmpty(authorToken)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(act);
            final View layout = act.getLayoutInflater().inflate(R.layout.view_comment_dlg, null);
            final EditText etComment = layout.findViewById(R.id.viewCommentDlgETComment);
            final imageViewLoadable layout_user_icon = layout.findViewById(R.id.viewCommentDlgIV1);
            layout_user_icon.setTrackVisibility(false);
            layout_user_icon.setBitmapMask(R.drawable.gdiconmask2x);
            // The unknown-user bitmap stays as a placeholder until the author's icon is set.
            layout_user_icon.setImageBitmap(sharedStuff.getUnknownUserBmp());
            if (util.isStrNotEmpty(comment)) {
                etComment.setText(comment);
            }
            builder.setView(layout);

            final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final String str = etComment.getText().toString();
                            // Text shorter than protocol.COMMENT_STRING_MIN_LENGTH only triggers
                            // util.showStringTooShort, and no feedback is sent.
                            if (str.length() < protocol.COMMENT_STRING_MIN_LENGTH) {
                                util.showStringTooShort(protocol.COMMENT_STRING_MIN_LENGTH);
                                return;
                            } else {
                                // Sends the feedback with feedbackType and commentUserToken; hdr
                                // handles the reply.
                                protocol.sendFeedback(hdr, token, isEanToken, str, feedbackType, commentUserToken);
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                    dialogInterface.dismiss();
                }
            };

            builder.setPositiveButton(R.string.OK, dialogClickListener);
            builder.setNegativeButton(R.string.cancel, dialogClickListener);
            builder.create().show();
            // The icon lookup by author token starts only after the dialog is shown.
            protocol.formIconGetByUserToken(authorToken, layout_user_icon);
        }
    }

    /**
     * The single shared progress dialog, or null when none is shown.
     */
    private static ProgressDialog s_pdlg = null;
    /**
     * Set as soon as a show is scheduled, before the dialog exists, so a second call during that
     * gap does nothing.
     */
    private static boolean s_pdlgCreated = false;
    /**
     * One permit, held from scheduling a show until the show task has created the dialog;
     * hideProgressDialog waits on it.
     */
    private static Semaphore s_pdlgSemaphore = new Semaphore(1);
    /**
     * Guards s_pdlg and s_pdlgCreated across the calling thread, the main thread and the hide
     * task.
     */
    private static Object s_pdlgMutex = new Object();

    /**
     * Schedules the shared progress dialog on the main thread unless one is already scheduled or
     * shown. A null act falls back to contextManager.getActivity(); a missing or finishing
     * activity shows nothing.
     */
    static void showProgressDialog(Activity act) {
        Context _act = act;
        synchronized (s_pdlgMutex) {
            if ((!s_pdlgCreated) && (s_pdlg == null)) {
                if (act == null) {
                    act = contextManager.getActivity();
                    _act = act;
                }
                if (act == null || act.isFinishing()) return;
                final Context ctx = _act;
                Runnable showTask = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (s_pdlgMutex) {
                            s_pdlg = ProgressDialog.show(ctx, ctx.getString(R.string.loading), ctx.getString(R.string.PleaseWait), true);
                            logger.d(String.format("progressDialog SHOWN"), info.isDebug());
                            s_pdlgSemaphore.release();
                        }
                    }
                };
                // The permit taken here is released by showTask only after s_pdlg is set, so a
                // hide issued in between blocks until the dialog exists and can then dismiss it.
                if (s_pdlgSemaphore.tryAcquire()) {
                    s_pdlgCreated = true;
                    util.executeOnMainThread(showTask);
                }
            }
        }
    }

    /**
     * Dismisses the shared progress dialog from a pool thread. Waiting on the semaphore orders
     * this hide after any pending show; if no dialog exists, it does nothing.
     */
    static void hideProgressDialog() {
        synchronized (s_pdlgMutex) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        s_pdlgSemaphore.acquire();
                        if (s_pdlg != null) {
                            s_pdlg.dismiss();
                            synchronized (s_pdlgMutex) {
                                // Resetting both fields lets the next showProgressDialog create a
                                // new dialog.
                                s_pdlgCreated = false;
                                s_pdlg = null;
                            }
                        }
                    } catch (InterruptedException e) {
                    } finally {
                        s_pdlgSemaphore.release();
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Creates a complexView with logo and capacity, adds it to parent and sets its click listener.
     * Non-empty values fill consecutive slots: {"a", "", "b"} calls setValue("a", 0) and
     * setValue("b", 1).
     */
    static complexView createComplexView(ViewGroup parent, int logoId, int max, String[] values, View.OnClickListener listener) {
        final complexView view = new complexView(parent.getContext(), logoId, max);
        if (values != null) {
            int i = 0;
            for (String s : values) {
                if (util.isStrNotEmpty(s)) {
                    view.setValue(s, i++);
                }
            }
        }
        if (parent != null) {
            parent.addView(view);
        }
        view.setOnClickListener(listener);
        return view;
    }

    /**
     * Creates the notification-setting row with its id range, default and change listener and
     * attaches it to parent.
     */
    static viewSettingNotification createViewSettingNotification(ViewGroup parent, protocol.notificationTarget target, int minNotifId, int maxNotifId, int defaultVal, interfaces.interfaceNotificationChanged listener) {
        final viewSettingNotification view = new viewSettingNotification(parent.getContext(), target, minNotifId, maxNotifId, defaultVal, listener);
        parent.addView(view);
        return view;
    }

    /**
     * Label for a notification-type index; a negative or out-of-range position gives "".
     */
    static synchronized String getNotificationTypeStr(Context ctx, int position) {
        String[] notificationType = ctx.getResources().getStringArray(R.array.settingsNotificationTypes);
        final int length = notificationType != null ? notificationType.length : -1;
        return (position >= 0 && length > position) ? notificationType[position] : "";
    }

    /**
     * Uses the application context from AppGoods.get(), so callers need no activity.
     */
    static void showKaypukToastView(int quota) {
        showKaypukToastView(AppGoods.get(), quota);
    }

    /**
     * Custom short toast that shows quota as a decimal integer in the kaypuk_toast layout.
     */
    private static void showKaypukToastView(Context ctx, int quota) {
        if (ctx != null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View toastView = inflater.inflate(R.layout.kaypuk_toast, null);
            TextView text = toastView.findViewById(R.id.tv);
            text.setText(String.format("%d", quota));
            Toast toast = new Toast(ctx);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(toastView);
            toast.show();
        }
    }

    /**
     * Opens the soft keyboard for et 200 ms later, by posting to the view so the request runs once
     * the view is attached and laid out.
     */
    static void setShowbleKeyboard(final EditText et, final Context ctx) {
        et.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(et, 1);
            }
        }, 200);
    }

    /**
     * Shows the change log once per version code. The string resource name is
     * R.string.changeLogPrefix followed by the code, for example the prefix plus 42 for code 42.
     */
    static void showChangeLogDlgIfNeeded(Context ctx) {
        final int ver_code = AppGoods.getVerCode();
        final int shown_for = prefManager.getInt(ctx, prefManager.prefKey.CHANGELOG_SHOWN_FOR_VER);

        if (ver_code > shown_for) {
            String changeLogText = null;
            try {
                final String r_changeLogId = String.format("%s%d", ctx.getString(R.string.changeLogPrefix), ver_code);
                // getIdentifier returns 0 for a missing name, and getString then throws
                // NotFoundException, which leaves changeLogText null.
                changeLogText = ctx.getString(ctx.getResources().getIdentifier(r_changeLogId, "string", ctx.getPackageName()));
            } catch (Resources.NotFoundException ndf) {
            }
            if (util.isStrNotEmpty(changeLogText)) {
                showChangeLogDlg(ctx, changeLogText);
                // The version is recorded only after a dialog was actually shown, so a version
                // with no change-log text is checked again on every call.
                prefManager.putInt(ctx, prefManager.prefKey.CHANGELOG_SHOWN_FOR_VER, ver_code);
            }
        }
    }

    /**
     * Fills the change-log format string with build date, version name and version code, renders
     * it as HTML and shows it with an OK button that closes it.
     */
    static void showChangeLogDlg(Context ctx, String changeLogText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.changelog, null);
        TextView tv = view.findViewById(R.id.tv);
        tv.setText(util.fromHtml(String.format(changeLogText, util.getBuildDate(ctx), AppGoods.getVer(), AppGoods.getVerCode())));
        final AlertDialog dlg = builder.create();
        dlg.setView(view);
        dlg.setTitle(R.string.changeLogTitle);
        dlg.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dlg.dismiss();
            }
        });
        dlg.show();
    }
}
