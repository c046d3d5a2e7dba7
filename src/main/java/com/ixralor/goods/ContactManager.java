/*
 * Reads phone numbers and email addresses from the Android contacts provider through a
 * ContentResolver and turns each accepted row into a ContactInfo tagged PHONE or MAIL.
 * getAllAvaliableContacts checks the READ_CONTACTS permission, then collects emails and phones
 * across all contacts, while getContactById does the same for a single contact id. Phone strings
 * pass through modifyPhoneNumbers, which strips punctuation, and in the all-contacts path also
 * through checkPhoneNumbers. Emails pass through updateMail, which uses the shared emailValidator
 * field. getContactsOnly instead builds one descriptive string per contact from nested per-contact
 * queries.
 */
package com.ixralor.goods;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.support.v4.content.PermissionChecker;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactManager
{
    /**
     * After punctuation is stripped, accepted phone numbers have between 11 and 15 digits
     * inclusive, and emails need at least 5 characters.
     */
    final private int MAX_NUMBER_LENGHT = 15;
    final private int MIN_NUMBER_LENGHT = 11;
    final private int MIN_MAIL_LENGHT = 5;

    /**
     * Every email filter in this class reaches this through updateMail, and the two public
     * collecting methods set it to null when they finish.
     */
    private util.EmailValidator emailValidator = new util.EmailValidator();

    /**
     * Columns requested by getContacts_Email and getContacts_Phone. Phone.NUMBER and Email.DATA
     * both name the provider's data1 column, and both CONTACT_ID constants name the same column,
     * so one projection serves both queries.
     */
    final private String[] PROJECTION =
    {
        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        Contacts.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.NUMBER
    };


    // /////////////////////////////////////////////////////////////////////////
    //      INTERNAL TYPES
    // /////////////////////////////////////////////////////////////////////////

    public class ContactInfo
    {
        /**
         * Each instance is one phone number or email. name is the contact's display name, and data
         * is the cleaned number, the address, or the summary string built by getContactsOnly. type
         * says which kind of entry it is.
         */
        private String name;
        private String data;
        private fragmentInviteFriends.conType type;

        public fragmentInviteFriends.conType getType()
        {
            return type;
        }

        public void setType(fragmentInviteFriends.conType conType)
        {
            this.type = conType;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getData()
        {
            return data;
        }

        public void setData(String data)
        {
            this.data = data;
        }

        /**
         * Formats as name, a spaced colon, then data, for example "Ann : 15551234567".
         */
        @Override
        public String toString()
        {
            return name + " : " + data;
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    //      METHODS
    // /////////////////////////////////////////////////////////////////////////
    public List<ContactInfo> getContactById(String id, ContentResolver cr)
    {
        // Phone entries go into the list first and email entries after them, all in the same list.
        List<ContactInfo> list = new ArrayList<>();
        getPhoneNumberById(id, list, cr);

        // getMailById appends to and returns the list it was given, so this reassignment keeps the
        // same list object.
        list = getMailById(id, list, cr);

        emailValidator = null;
        return list;
    }


    /**
     * Returns the address unchanged, or null when it is null, fails emailValidator, or is shorter
     * than MIN_MAIL_LENGHT. For example, a four-character string that the validator accepts still
     * comes back as null.
     */
    private String updateMail(String mail)
    {
        String mail_l = mail;

        if(mail_l != null)
        {
            if(emailValidator.isValid(mail_l) == false)
            {
                mail_l = null;
            }
            else if(mail_l.length() < MIN_MAIL_LENGHT)
            {
                mail_l = null;
            }
        }

        return mail_l;
    }

    /**
     * Strips punctuation, then checks digits and length. "+1 (555) 123-4567" becomes
     * "15551234567", which has 11 digits and is kept. "555-1234" becomes "5551234", which has 7
     * digits and yields null.
     */
    private String updatePhoneNumbers(String number)
    {
        String number_l;

        number_l = modifyPhoneNumbers(number);
        number_l = checkPhoneNumbers(number_l);

        return number_l;
    }

    private String checkPhoneNumbers(String number)
    {
        String number_l = number;

        if(number_l != null)
        {

            // Any character outside 0-9 that is left after modifyPhoneNumbers, such as a dot or a
            // letter, rejects the number. An empty string passes this test but fails the length
            // check below.
            if(number_l.matches("[0-9]*") == false)
            {
                number_l = null;
            }
            else if(number_l.length() > MAX_NUMBER_LENGHT || number_l.length() < MIN_NUMBER_LENGHT)
            {
                number_l = null;
            }
        }

        return number_l;
    }

    /**
     * Removes only plus signs, hyphens, spaces and parentheses, and a null input comes back as
     * null.
     */
    private String modifyPhoneNumbers(String number)
    {
        String number_l = number;

        if(number_l != null)
        {
            number_l = number_l.replace("+", "");
            number_l = number_l.replace("-", "");
            number_l = number_l.replace(" ", "");
            number_l = number_l.replace("(", "");
            number_l = number_l.replace(")", "");
        }

        return number_l;
    }

    /**
     * Adds one PHONE entry per number row of the given contact to the caller's list. Numbers here
     * are only stripped by modifyPhoneNumbers, so they are not held to the digit and length limits
     * that getContacts_Phone applies.
     */
    private List<ContactInfo> getPhoneNumberById(String id, List<ContactInfo> list, ContentResolver cr)
    {
        // getting phone number
        Cursor cur_phone = cr.query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", new String[]{ id }, null);

        // When the query returns null, the list comes back untouched. The finally block closes the
        // cursor even if reading a row throws.
        if(cur_phone != null)
        {
            try
            {
                int name_index = cur_phone.getColumnIndex( Contacts.DISPLAY_NAME );
                int number_index = cur_phone.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER );

                // Rows whose number column is null are dropped, because modifyPhoneNumbers returns
                // null for them.
                while (cur_phone.moveToNext())
                {
                    String name_d = cur_phone.getString(name_index);
                    String number = cur_phone.getString(number_index);

                    number = modifyPhoneNumbers(number);

                    if(number != null)
                    {
                        ContactInfo ci = new ContactInfo();
                        ci.setName(name_d);
                        ci.setData(number);
                        ci.setType(fragmentInviteFriends.conType.PHONE);
                        list.add(ci);
                    }
                }
            } finally
            {
                cur_phone.close();
            }
        }

        return list;
    }

    /**
     * Follows the same pattern as getPhoneNumberById but reads the contact's email rows. Each
     * address must pass updateMail to become a MAIL entry.
     */
    private List<ContactInfo> getMailById(String id, List<ContactInfo> list, ContentResolver cr)
    {
        Cursor curMail = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[]{id}, null);

        if(curMail != null)
        {
            try
            {
                int name_index = curMail.getColumnIndex( Contacts.DISPLAY_NAME );
                int mail_index = curMail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);


                while (curMail.moveToNext()) {
                    String name_d = curMail.getString(name_index);
                    String mail = curMail.getString(mail_index);
                    mail = updateMail(mail);
                    if (mail != null)
                    {
                        ContactInfo ci = new ContactInfo();
                        ci.setName(name_d);
                        ci.setData(mail);
                        ci.setType(fragmentInviteFriends.conType.MAIL);
                        list.add(ci);
                    }
                }
            } finally
            {
                curMail.close();
            }
        }

        return list;
    }


    public List<ContactInfo> getAllAvaliableContacts(ContentResolver cr)
    {
        // Without READ_CONTACTS the method returns null rather than an empty list, so callers must
        // check for null before iterating.
        int permission = PermissionChecker.checkSelfPermission(AppGoods.get(), Manifest.permission.READ_CONTACTS);
        if(permission != PackageManager.PERMISSION_GRANTED)
        {
            return null;
        }

        List<ContactInfo> list = new ArrayList();

        List<ContactInfo> mails = new ArrayList<>();
        List<ContactInfo> phones = new ArrayList<>();
        List<ContactInfo> allContacts = new ArrayList<>();

        // Emails are added to allContacts before phones, so every MAIL entry comes ahead of every
        // PHONE entry. Duplicates are not removed, either within or across the two lists.
        mails = getContacts_Email(cr, mails);
        phones = getContacts_Phone(cr, phones);

        allContacts.addAll(mails);
        allContacts.addAll(phones);

        util.printCollection(allContacts, "ALL CONTACTS");

        emailValidator = null;

        return allContacts;
    }

    /**
     * Scans every email row in the provider rather than one contact. Using PROJECTION, it appends
     * a MAIL entry to the caller's list for each address that passes updateMail.
     */
    public List<ContactInfo>  getContacts_Email(ContentResolver cr, List<ContactInfo> list)
    {
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                PROJECTION, null, null, null);

        String newnumber ="";
        PhoneNumberUtils.formatNumberToE164(newnumber, "");

        // When the query returns null, the caller's list is returned as it was. The finally block
        // closes the cursor on every other path.
        if(cursor != null)
        {
            try
            {
                int id_index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
                int name_index = cursor.getColumnIndex( Contacts.DISPLAY_NAME );
                int mail_index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

                while (cursor.moveToNext())
                {
                    long id = cursor.getLong(id_index);
                    String name_d = cursor.getString(name_index);
                    String mail = cursor.getString(mail_index);
                    mail = updateMail(mail);
                    if(mail != null)
                    {
                        ContactInfo ci = new ContactInfo();
                        ci.setName(name_d);
                        ci.setData(mail);
                        ci.setType(fragmentInviteFriends.conType.MAIL);
                        list.add(ci);

                    }
                }
            }
            finally
            {
                cursor.close();
            }
        }

        return list;
    }

    public List<ContactInfo> getContactsOnly(ContentResolver cr, List<ContactInfo> list)
    {
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);

        if(cur != null)
        {
            try
            {
                int name_index = cur.getColumnIndex(Contacts.DISPLAY_NAME);
                int data4_index = cur.getColumnIndex(ContactsContract.Data.DATA4);

                int data1_index = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int data2_index = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);


                // Timing for the whole scan starts here and stops after the loop. Each phone and
                // email row is also timed under its own label.
                AppGoods.getPerfLogger().start("getContactsOnly", "CONTACTS");

                while (cur.moveToNext())
                {
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name_d = cur.getString(name_index);
                    // The account columns may be missing from the Contacts result. getColumnIndex
                    // then returns -1, and the value is recorded as null instead of being read.
                    int account_type_index = cur.getColumnIndex( ContactsContract.RawContacts.ACCOUNT_TYPE);
                    int account_name_index = cur.getColumnIndex( ContactsContract.RawContacts.ACCOUNT_NAME);
                    String account_type = account_type_index >= 0 ? cur.getString(account_type_index) : null;
                    String account_name = account_name_index >= 0 ? cur.getString(account_name_index) : null;


                    String info = " ACCTYPE=" + account_type;
                    info += " ACCNAME=" + account_name;

                    int hasPhoneNumber = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    if (hasPhoneNumber >= 1)
                    {
                        // phones
                        Cursor curPhones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id,
                                null,
                                null);

                        while (curPhones.moveToNext())
                        {
                            AppGoods.getPerfLogger().start(".. phones", "CONTACTS");
                            String phoneNo = curPhones.getString(
                                    curPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            String phoneNoFormatted = curPhones.getString(
                                    curPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));

                            info += " PHONE=" + phoneNo;
                            info += " PHONENORM=" + phoneNoFormatted;

                            AppGoods.getPerfLogger().stop(".. phones", "CONTACTS");

                        }
                        curPhones.close();
                    }

                    // Email
                    Cursor curEmails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id,
                            null, null);

                    while (curEmails.moveToNext())
                    {
                        AppGoods.getPerfLogger().start(".. emails", "CONTACTS");
                        String email = curEmails.getString(
                                curEmails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        info += " EMAIL=" + email;
                        AppGoods.getPerfLogger().stop(".. emails", "CONTACTS");
                    }
                    curEmails.close();

                    if(info != null)
                    {
                        ContactInfo ci = new ContactInfo();
                        ci.setName(name_d);
                        ci.setData(info);
                        ci.setType(fragmentInviteFriends.conType.MAIL);
                        list.add(ci);
                    }
                }

                AppGoods.getPerfLogger().stop("getContactsOnly", "CONTACTS");
            } finally
            {
                cur.close();
            }
        }
        return list;
    }

    /**
     * Scans every phone row with PROJECTION and keeps only the numbers that survive
     * updatePhoneNumbers, meaning 11 to 15 digits after stripping. Each kept number is appended to
     * the caller's list as a PHONE entry.
     */
    public List<ContactInfo> getContacts_Phone(ContentResolver cr, List<ContactInfo> list)
    {
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION, null, null, null);

        if(cursor != null)
        {
            try
            {
                int id_index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                int name_index = cursor.getColumnIndex( Contacts.DISPLAY_NAME );
                int number_index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                while (cursor.moveToNext())
                {
                    long id = cursor.getLong(id_index);
                    String name_d = cursor.getString(name_index);
                    String number = cursor.getString(number_index);
                    number = updatePhoneNumbers(number);
                    if(number != null)
                    {
                        ContactInfo ci = new ContactInfo();
                        ci.setName(name_d);
                        ci.setData(number);
                        ci.setType(fragmentInviteFriends.conType.PHONE);
                        list.add(ci);
                    }
                }
            }
            finally
            {
                cursor.close();
            }
        }

        return list;
    }
}
