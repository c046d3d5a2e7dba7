// Stands in for the phone's contacts provider (com.android.contacts), which Robolectric does not hold.
package contactsprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

/**
 * Raw contacts (each its own contact) and their data rows; a contact's display name is the data1
 * of its structured-name row. Answers the phone and e-mail data lists.
 */
public class contacts extends ContentProvider
{
	private SQLiteDatabase m_db;
	
	@Override public boolean onCreate()
	{
		m_db = SQLiteDatabase.create(null);
		m_db.execSQL("CREATE TABLE raw (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT)");
		m_db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
		m_db.execSQL("CREATE VIEW v AS SELECT d.*, d.raw_contact_id AS contact_id, n.data1 AS display_name FROM data d LEFT JOIN data n ON n.raw_contact_id = d.raw_contact_id AND n.mimetype = '"
				+ CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'");
		return true;
	}
	
	@Override public Uri insert(Uri uri, ContentValues v)
	{
		boolean raw = uri.getPath().startsWith(RawContacts.CONTENT_URI.getPath());
		// Raw contact values are dropped, so no account is stored, unlike the real provider.
		return ContentUris.withAppendedId(uri, m_db.insert(raw ? "raw" : "data", null, raw ? new ContentValues() : v));
	}
	
	@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
	{
		String path = uri.getPath();
		String type = path.equals(CommonDataKinds.Phone.CONTENT_URI.getPath()) ? CommonDataKinds.Phone.CONTENT_ITEM_TYPE
				: path.equals(CommonDataKinds.Email.CONTENT_URI.getPath()) ? CommonDataKinds.Email.CONTENT_ITEM_TYPE : path.equals(Data.CONTENT_URI.getPath()) ? null : "";
		// Other paths get a null cursor here; the real provider answers them.
		if("".equals(type))
		{
			return null;
		}
		if(null == type)
		{
			return m_db.query("v", projection, selection, args, null, null, order);
		}
		String[] all = new String[1 + (null == args ? 0 : args.length)];
		all[0] = type;
		for(int i = 1; i < all.length; i++)
		{
			all[i] = args[i - 1];
		}
		return m_db.query("v", projection, "mimetype = ?" + (null == selection ? "" : " AND (" + selection + ")"), all, null, null, order);
	}
	
	@Override public String getType(Uri uri)
	{
		return null;
	}
	
	/**
	 * Delete, like update below, changes nothing and reports 0 rows, unlike the real provider.
	 */
	@Override public int delete(Uri uri, String selection, String[] args)
	{
		return 0;
	}
	
	@Override public int update(Uri uri, ContentValues v, String selection, String[] args)
	{
		return 0;
	}
}
