/*
 * Stores synced list records in a local SQLite database and reads them back as org.json objects.
 * Incoming records go through putJSONIntoDataBase, which flattens their fields into ContentValues
 * and writes them with replace into table_l, or into table_lg when t is lg; table_bundle holds
 * single key/value strings. Readers build SQL over table_l, often self-joining it through the
 * idl-to-id link and to lu rows flagged self, and pass the cursor to one of several converters,
 * each of which reads a fixed set of columns into JSON. One database handle, opened in the
 * constructor, serves every method until dropOldDataBase closes it. The writers and the generic
 * readers are synchronized on the instance, and record writes are skipped while
 * ListProvider.killAllTasks is set.
 */
package com.ixralor.goods.listsprovider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.ixralor.goods.info;
import com.ixralor.goods.logger;
import com.ixralor.goods.util;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBWrapper {

    /**
     * Writable handle opened once in the constructor and used by every query and write below.
     */
    private SQLiteDatabase database = null;
    private ListsSqlHelper m_ListsSqlHelper;
    private final static String LEFT_JOIN = " LEFT JOIN ";
    private final static String AS = " AS ";

    /**
     * Opens the helper for the given uid and gets the writable database at once, so a failure to
     * open throws here rather than on the first query; ListProvider is notified only after the
     * handle exists.
     */
    public DBWrapper(Context context, String uid) {
        m_ListsSqlHelper = new ListsSqlHelper(context, uid);
        database = m_ListsSqlHelper.getWritableDatabase();
        ListProvider.userWasDetected();
    }

    /**
     * Column names, SQL aliases and JSON keys shared by the queries and converters. The values of
     * SELF_LU_ID, SELF_LU_C, LB_BUYED, LB_COUNT, LH_PUBLIC, LH_HOLDER_C and GOODS must stay equal
     * to the aliases written literally in getListHeadersAndHolders, because getListHolders looks
     * those columns up by these constants. FIELD_LB_ID, FIELD_LB_COMMENT and FIELD_LB_COUNT play
     * the same role for getHeadersByGoodToken. LB_COUNT and FIELD_LB_COUNT hold the same string.
     */
    public static class Field {
        public static final String LH = "lh";
        public static final String LS="ls";
        public static final String LT="lt";
        public static final String LU = "lu";
        public static final String LB = "lb";
        public static final String LG = "lg";
        public static final String INFO = "info";
        public static final String FIELD_LH_NAME = "lh_name";
        public static final String FIELD_LH_ID = "lh_id";
        public static final String FIELD_LU_ID = "lu_id";
        public static final String FIELD_LU_USTR = "lu_ustr";
        public static final String FIELD_LU_CREATED = "lu_c";
        public static final String FIELD_LH_UPDATED = "lh_u";
        public static final String LH_PUBLIC = "_public";
        public static final String PUBLIC = "public";
        public static final String SELF_LU_ID = "_self_lu_id";
        public static final String LH_LAST_CHANGE = "_lh_last_change";
        public static final String LH_HOLDER_C = "_lh_holder_c";
        public static final String CONTAINED = "contained";
        public static final String EDITABLE = "editable";
        public static final String GOODS = "goods";
        public static final String LB_COUNT = "_lb_count";
        public static final String SELF_LU_C = "_self_lu_c";
        public static final String LB_BUYED = "_st1";
        public static final String FIELD_LB_COMMENT = "_lb_comment";
        public static final String FIELD_LB_COUNT = "_lb_count";
        public static final String FIELD_LB_NAME = "_lb_name";
        public static final String FIELD_LB_ID = "_lb_id";
        public static final String LH_SELF = "_lh_self";
        public static final String LH_INFO = "_lh_info";
        
        /**
         * The letters g, t and s are the values that putJSONIntoDataBase matches literally in
         * obj/t when it maps that field to the lb, lt and ls types for the sub_t column.
         */
        public static class subType {
            public static final String G = "g";
            public static final String T = "t";
            public static final String E = "e";
            public static final String S = "s";
        }
        public static class KEY {
            public static final String BL_IDL = "bl_idl";
            public static final String USYNC = "usync";
            public static final String DATA = "data";
        }
    }
    
    /**
     * Drops the tables through the helper, then closes the helper and clears the reference. The
     * database field still points at the now closed handle, so no other method of this instance
     * can run queries afterwards.
     */
    public void dropOldDataBase() {
        m_ListsSqlHelper.drop(database);
        m_ListsSqlHelper.close();
        m_ListsSqlHelper = null;
    }

    /**
     * Flattens one JSON record into a row and upserts it. Most values are read through
     * util.getShitFromJsonObj with a typed default, and paths such as obj/n reach into the nested
     * obj. Records whose t is lg go to table_lg with only key, lg_obj, prio, lg_name and sub_t.
     * Every other type goes to table_l.
     */
    public synchronized void putJSONIntoDataBase(JSONObject jsonObject) {

        JSONObject param = null;

        // prop_t, loid and token are read before the possible swap below, so they keep the
        // incoming values even when jsonObject is replaced by the stored lb object.
        String prop_t = (String)util.getShitFromJsonObj(jsonObject, "t",String.class,null);
        String loid = (String) util.getStringFromShit(jsonObject, "id");
        // When there is no top-level id, this falls back to obj/id, the same path token is read
        // from, so for such records the id and token columns hold the same value.
        if(loid == null)
            loid = (String)util.getStringFromShit(jsonObject, "obj/id");
        String token = (String) util.getShitFromJsonObj(jsonObject, "obj/id",String.class,null);

        //prop_t == лист, alias "lb";
        if(prop_t.equals(Field.LB) && (Boolean)util.getShitFromJsonObj(jsonObject, "su",Boolean.class,false)) {
            // When t is lb and su is true, the object that ListProvider.getLbById returns for this
            // id becomes the record. Its obj is replaced by the incoming obj, with the incoming
            // obj/grpid copied in, and every field read below comes from that object. When null is
            // returned, the incoming record is written as it arrived.
            JSONObject temp =  ListProvider.getLbById(loid);
            if(temp!=null) {
                String grpId = (String) util.getShitFromJsonObj(jsonObject, "obj/grpid",String.class,null);
                param = (JSONObject) util.getShitFromJsonObj(jsonObject, "obj",JSONObject.class,null);
                try {
                    if (grpId != null)
                        param.put("grpid",grpId);
                    temp.put("obj", param);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                jsonObject = temp;
            }
        }

        // Missing timestamps default to 0, so the u, c and u2 columns get numbers rather than
        // nulls.
        Long u = (Long) util.getShitFromJsonObj(jsonObject, "u",Long.class,(long)0);
        Long c = (Long) util.getShitFromJsonObj(jsonObject, "c",Long.class,(long)0);
        Long u2 = (Long) util.getShitFromJsonObj(jsonObject, "u2",Long.class,(long)0);
        String ut_l = (String) util.getStringFromShit(jsonObject, "ut_l");
        JSONObject obj = (JSONObject) util.getShitFromJsonObj(jsonObject, "obj",JSONObject.class,null);
        // A top-level grpid takes precedence over obj/grpid.
        String grpId = (String) util.getShitFromJsonObj(jsonObject, "grpid",String.class,null);
        if(grpId == null)
            grpId = util.getStringFromShit(jsonObject, "obj/grpid");
        int st = (Integer) util.getShitFromJsonObj(jsonObject, "st",Integer.class,0);
        Object techcnt_temp = util.getShitFromJsonObj(jsonObject, "techcnt");
        
        // A missing techcnt becomes 1000. Otherwise the value's text is parsed, so both 5 and "5"
        // give 5.0, and text that is not a number throws NumberFormatException out of this method.
        double techcnt = (techcnt_temp==null) ? 1000:Double.valueOf(techcnt_temp.toString());
        String idl = (String) util.getShitFromJsonObj(jsonObject, "idl",String.class,null);
        Boolean d = (Boolean) util.getShitFromJsonObj(jsonObject, "d",Boolean.class,false);
        String n = (String) util.getShitFromJsonObj(jsonObject, "n",String.class,null);
        // For lg, ls, lt and lb records the name is taken from obj/n and replaces any top-level n.
        // When obj/n is absent, n becomes null. Other types keep the top-level n.
        if(prop_t != null && (prop_t.equals(Field.LG) || prop_t.equals(Field.LS) || prop_t.equals(Field.LT) || prop_t.equals(Field.LB)))
            n = (String)util.getShitFromJsonObj(jsonObject, "obj/n",String.class,null);

        Boolean add_price = (Boolean) util.getShitFromJsonObj(jsonObject, "add_price",Boolean.class,false);
        Boolean count_price = (Boolean) util.getShitFromJsonObj(jsonObject, "count_price",Boolean.class,false);
        JSONObject u_str = (JSONObject) util.getShitFromJsonObj(jsonObject, "u_str",JSONObject.class,null);
        JSONObject k_str = (JSONObject) util.getShitFromJsonObj(jsonObject, "k_str",JSONObject.class,null);
        int prio = (Integer) util.getShitFromJsonObj(jsonObject, "prio",Integer.class,0);


        String desc = (String) util.getShitFromJsonObj(jsonObject, "desc",String.class,null);

        JSONObject pur = (JSONObject) util.getShitFromJsonObj(jsonObject, "pur",JSONObject.class,null);
        JSONObject ppur = (JSONObject) util.getShitFromJsonObj(pur, "pr",JSONObject.class,null);
        JSONObject pur_obj = (JSONObject) util.getShitFromJsonObj(jsonObject, "obj/pur",JSONObject.class,null);
        JSONObject ppur_obj = (JSONObject) util.getShitFromJsonObj(pur_obj, "pr",JSONObject.class,null);

        String cnt = (String) util.getShitFromJsonObj(jsonObject, "cnt",String.class,null);
        Boolean self = (Boolean) util.getShitFromJsonObj(jsonObject, "self",Boolean.class,false);
        int modified = (Integer) util.getShitFromJsonObj(jsonObject, "modified",Integer.class, (0));

        // Maps obj/t to a stored type: g becomes lb, t becomes lt, s becomes ls, and any other or
        // missing value falls back to prop_t. For example, a record with t ls and obj/t g stores
        // sub_t lb, while the same record with obj/t e stores ls. getSearchResults sorts on this
        // column.
        String sub_t = (String) util.getShitFromJsonObj(jsonObject, "obj/t",String.class,null);
        if(sub_t != null) {
            if(sub_t.equals("g"))
                sub_t=Field.LB;
            else if(sub_t.equals("t"))
                sub_t=Field.LT;
            else if(sub_t.equals("s"))
                sub_t=Field.LS;
            else
                sub_t = prop_t;
        }
        else
            sub_t = prop_t;
        
        // sub_t is put before the branch, so it is written to whichever table receives the record.
        ContentValues values = new ContentValues();
        values.put("sub_t", sub_t);

        // replace inserts the row or, on a unique-key conflict, replaces the whole row. Columns
        // left out below, such as pur, obj, u_str or nl when their source is absent, therefore do
        // not keep earlier values.
        if(!prop_t.equals(Field.LG)) {
            values.put("token", token);
            values.put("id", loid);
            values.put("u", u);
            values.put("c", c);
            values.put("u2", u2);
            values.put("desc", desc);
            // The first purchase object found wins, in this order: top-level pur, its pr, obj/pur,
            // then its pr. When none exists, the pur column is left out.
            if(pur!=null)
                values.put("pur", pur.toString());
            else if(ppur!=null)
                values.put("pur", ppur.toString());
            else if(pur_obj!=null)
                values.put("pur", pur_obj.toString());
            else if(ppur_obj!=null)
                values.put("pur", ppur_obj.toString());
            values.put("cnt", cnt);
            values.put("ut_l", ut_l);
            values.put("t", prop_t);
            if(obj!=null)
                values.put("obj", obj.toString());
            values.put("st", st);
            values.put("techcnt", techcnt);
            values.put("idl", idl);
            values.put("d", d);
            values.put("self", self);
            values.put("n", n);
            // nl keeps a Locale.ROOT lowercase copy of the name for search and name ordering, so
            // "Milk" is stored as "milk" whatever the device language.
            if(n!=null)
                values.put("nl", n.toLowerCase(Locale.ROOT));
            values.put("add_price", add_price);
            values.put("count_price", count_price);
            if(u_str!=null)
                values.put("u_str", u_str.toString());
            // When both u_str and k_str exist, k_str is put second, and its text is what lands in
            // the u_str column.
            if(k_str!=null)
                values.put("u_str", k_str.toString());
            values.put("grpid", grpId);
            values.put("modified", modified);
            // For lu records, nl holds the ut value of the top-level u_str instead of the
            // lowercased name, even when k_str was the text written to the u_str column.
            if(prop_t.equals("lu"))
                values.put("nl", (String)util.getShitFromJsonObj(u_str, "ut",String.class,null));


            // The replace call sits inside the log call's arguments, so while killAllTasks is set
            // the row is not written at all, not just left unlogged. The number in the message is
            // replace's return value: the new row ID, or -1 on error.
            if(!ListProvider.killAllTasks)
                util.printJSON(jsonObject,String.format("LISTS DATABASE UPDATED: %d rows updated", database.replace("table_l", null, values)),info.DEBUG_LISTS_UPDATE);
        } else if (prop_t.equals(Field.LG)) {
            // key is the record id, or obj/id when loid is null.
            values.put("key", ((loid!=null)?loid:util.getStringFromShit(jsonObject, "obj/id")));
            // obj is used without a null check, so an lg record must carry obj; otherwise a
            // NullPointerException ends the write.
            values.put("lg_obj", obj.toString());
            values.put("prio", prio);
            values.put("lg_name", n);


            // As in the other branch, the write to table_lg happens only while killAllTasks is
            // clear.
            if(!ListProvider.killAllTasks)
                util.printJSON(jsonObject,String.format("LISTS DATABASE UPDATED: %d rows updated", database.replace("table_lg", null, values)),info.DEBUG_LISTS_UPDATE);
        }
    }

    /**
     * Writes elements in order and checks killAllTasks before each one, so setting the flag stops
     * the batch between records. Records already written stay written. A null array writes
     * nothing.
     */
    public synchronized void putJSONArrayToDataBase(JSONArray jsonArray) {
        if (jsonArray != null) {
            int size = jsonArray.length();
            for (int i = 0; i< size; i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if(!ListProvider.killAllTasks)
                    putJSONIntoDataBase(jsonObject);
                else
                    return;
            }
        }
    }

    /**
     * SQLiteDatabase.replace performs INSERT OR REPLACE, so a row that conflicts on a unique key
     * of table_bundle is replaced.
     */
    public synchronized void putObjectToBundle(ContentValues values) {
        database.replace("table_bundle", null, values);
    }

    public void putArrayToDB (JSONArray jsonArray) {
        putJSONArrayToDataBase(jsonArray);
    }

    /**
     * Stores one string under key through putObjectToBundle; getObjectByValue reads it back.
     */
    public void putObjectToBundleTable(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        putObjectToBundle(values);
    }

    /**
     * Looks the row up by key, not by value, and returns its value column, or null when no row has
     * that key.
     */
    public String getObjectByValue(String key) {
        String value = null;
        String query = "SELECT * FROM table_bundle WHERE key = ?";
        Cursor cursor;
        cursor = database.rawQuery(query, new String[]{String.valueOf(key)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                cursor.moveToFirst();
                value = cursor.getString(cursor.getColumnIndex("value"));
            }
            cursor.close();
        }
        return value;
    }

    //-----------------------------------Wrapper for listsProvider ------------------------------------------------------//
    public JSONArray getFriends() {
        return getFriendsList();
    }

    public JSONArray getLBArray(String idl) {
        return getLbList(idl);
    }

    public JSONArray getShops() {
        return getLists(Field.LS);
    }

    public JSONArray getLBArray_sortedByName(String idl) {
        return getLbList_sortedByName(idl);
    }
    public JSONArray getListArray(Context context) {
        return getListHeadersAndHolders();
    }

    public void deleteAllRowsByIdl(String idl) {
        String sql = "DELETE FROM table_l WHERE idl = ?";
        database.execSQL(sql, new Object[]{String.valueOf(idl)});
    }

    public void deleteAllRowsById(String id) {
        String sql = "DELETE FROM table_l WHERE id = ?";
        database.execSQL(sql, new Object[]{String.valueOf(id)});
    }

    public JSONArray getSearchResults(String search) {
        // sqlEscapeString doubles any single quote and wraps the text in quotes. The outer quotes
        // are stripped so the text can sit inside the '%...%' literal. ~ is escaped first, then %
        // and _, so the ~ added for wildcards is not doubled again. For example, 50%_off becomes
        // 50~%~_off and matches only that literal text.
        search  = DatabaseUtils.sqlEscapeString(search);
        search = search.substring(1,search.length()-1);
        search = search.replaceAll("\\~","~~");
        search = search.replaceAll("\\%","~%");
        search = search.replaceAll("\\_","~_");

        // The term is matched as a substring of nl, and SQLite LIKE ignores case for ASCII letters
        // by default. Only lt, ls and lb rows are searched, ordered by sub_t descending and then
        // by nl.
        String sql_search = "SELECT * FROM table_l WHERE "
                + "nl LIKE '%" + search + "%' ESCAPE '~' AND "
                + "( t = '" + Field.LT + "'"
                + " OR t = '" + Field.LS + "'"
                + " OR t = '" + Field.LB + "')"
                + " ORDER BY sub_t DESC, nl ASC";

        logger.d(sql_search,true);
        return getArrayFromDBAsJson(sql_search);
    }

    /**
     * Returns rows flagged modified whose u is greater than the given value, in ascending u order.
     */
    public JSONArray getForUpdate(String u) {
        String sql = "SELECT * FROM table_l WHERE modified = '1' AND u > ? ORDER BY u ASC";
        return getArrayFromDBAsJson(sql, new String[]{String.valueOf(u)});
    }


    public JSONArray getLists(String t) {
        String sql = "SELECT * FROM table_l WHERE t = ?";
        return getArrayFromDBAsJson(sql, new String[]{String.valueOf(t)});
    }

    /**
     * Returns at most one upd row whose d is 0, or an empty array when there is none.
     */
    public JSONArray getUPDRequests() {
        String sql = "SELECT * FROM table_l WHERE t = 'upd' AND d = '0' LIMIT 1";
        return getArrayFromDBAsJson(sql);
    }

    /**
     * Deletes by id alone, so every row with that id is removed whatever its type.
     */
    public void removeUPDRequests(String id) {
        String sql = "DELETE FROM table_l WHERE id = ?";
        database.execSQL(sql, new Object[]{String.valueOf(id)});
    }

    /**
     * Reads group rows from table_lg by descending prio; only the group columns are returned.
     */
    public JSONArray getLGArray() {
        String sql = "SELECT * FROM table_lg ORDER BY prio DESC";
        return getArrayFromDB_LG_only(sql);
    }

    public JSONArray getLbById(String id) {
        String sql = "SELECT * FROM table_l WHERE id = ? AND t='lb'";
        return getArrayFromDBAsJson(sql, new String[]{String.valueOf(id)});
    }

    /**
     * Loads the row with this id through parseArrayFromDB, sets st and modified to 1 and u to
     * ListProvider.getTimeStamp(), then passes it to ListProvider.putObject as a one-element
     * array. Only the columns parseArrayFromDB reads are carried in that object. Nothing happens
     * when no row has this id.
     */
    public void buyListItemFromGoodProfileByLbId(String id){
        String sql = "SELECT * FROM table_l WHERE id = ?";
        JSONObject object;
        JSONArray jsonArray = getArrayFromDBAsJson(sql, new String[]{String.valueOf(id)});
        if(jsonArray!=null && jsonArray.length()>0) {
            object = jsonArray.optJSONObject(0);
            try {
                object.put("st",1);
                object.put("modified",1);
                object.put("u",ListProvider.getTimeStamp());
                JSONArray arrayForUpdate = new JSONArray();
                arrayForUpdate.put(object);
                ListProvider.putObject(arrayForUpdate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public JSONArray getRemovedLuListByIdl(String idl) {
        String sql = "SELECT * FROM table_l WHERE idl = ? AND t='lu' AND d = '1'";
        return getArrayFromDBAsJson(sql, new String[]{String.valueOf(idl)});
    }

    /**
     * Returns lu rows under idl whose d is 0, ordered by ascending c; getListUsers runs the same
     * query.
     */
    public JSONArray getLuArrayByIdl(String idl) {
        String sql = "SELECT * FROM table_l WHERE idl = ? AND t='lu' AND d = '0' ORDER BY c ASC";
        return getArrayFromDBAsJson(sql, new String[]{String.valueOf(idl)});
    }

    public JSONArray getLuById(String id) {
        String sql = "SELECT * FROM table_l WHERE id = ? AND t='lu' AND d = '0' LIMIT 1";
        return getArrayFromDBAsJson(sql, new String[]{String.valueOf(id)});
    }

    /**
     * Takes MAX(u2) over all of table_l. u2 stays 0 if the cursor has no first row.
     */
    public long getMaxU2() {
        long u2 = 0;
        String sql = "SELECT MAX(u2) AS max_u2 FROM table_l";
        Cursor cursor;
        cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                cursor.moveToFirst();
                u2 = cursor.getLong(0);
            }
            cursor.close();
        }
        return u2;
    }

    /**
     * idl is bound twice, so the maximum covers both the row whose id is idl and every row whose
     * idl points to it.
     */
    public long getMaxU2OnChildTaskUpdate(String idl) {
        long u2 = 0;
        String sql = "SELECT MAX(u2) AS max_u2 FROM table_l WHERE idl =? OR id=?";
        Cursor cursor;
        cursor = database.rawQuery(sql, new String[]{String.valueOf(idl), String.valueOf(idl)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                cursor.moveToFirst();
                u2 = cursor.getLong(0);
            }
            cursor.close();
        }
        return u2;
    }

    public JSONArray getListUsers(String idl) {
        String sql = "SELECT * FROM table_l WHERE idl = ? AND t='lu' AND d='0' ORDER BY c ASC";
        return getArrayFromDBAsJson(sql, new String[]{String.valueOf(idl)});
    }

    /**
     * Returns one row per lh record T1. The LEFT JOIN attaches the lu row under T1.id that has
     * self set and d 0. Correlated subqueries add the count of live lb rows with st 1 (_st1), the
     * count of all live lb rows, the id of one live lu row without self (_public), the smallest c
     * among live lu rows, and up to three lb names joined by commas. Rows come highest c first.
     * getListHolders drops rows where the join found no self lu row.
     */
    public JSONArray getListHeadersAndHolders() {
        String sql = "SELECT T1.id, T1.n, T1.c, T1.add_price, T1.count_price, T1.u, " +
                "T2.id AS _self_lu_id, T2.c AS _self_lu_c, " +
                "(SELECT COUNT(*) FROM table_l WHERE t = 'lb'  AND st = '1' AND d = '0' AND idl = T1.id) AS _st1, " +
                "(SELECT COUNT(*) FROM table_l WHERE t = 'lb'  AND d = '0' AND idl = T1.id) AS _lb_count, " +
                "(SELECT id FROM table_l WHERE t = 'lu'  AND self = '0' AND d = '0' AND idl = T1.id LIMIT 1 ) AS _public, " +
                "(SELECT MIN(c) FROM table_l WHERE t = 'lu'  AND d = '0' AND idl = T1.id) AS _lh_holder_c, " +
                "(SELECT GROUP_CONCAT(n) FROM " +
                "(SELECT n FROM table_l WHERE t = 'lb'  AND d = '0' AND idl = T1.id LIMIT 3 )) AS goods " +
                "FROM table_l T1 LEFT JOIN table_l AS  T2  ON T1.id = T2.idl AND T2.t = 'lu' " +
                " AND T2.d = '0' " +
                " AND T2.self = '1' " +
                " WHERE T1.t = 'lh' ORDER BY T1.c DESC";
        return getListHolders(sql);
    }

    /**
     * Returns lf rows whose d is not '1', highest u first.
     */
    public  JSONArray getFriendsList() {
        String sql = "SELECT * FROM table_l WHERE t = 'lf' AND d !='1' ORDER BY u DESC";
        return getArrayFromDBAsJson(sql);
    }
    public  JSONArray getListHeaders() {
        String sql = "SELECT * FROM table_l WHERE t = 'lh' AND d !='1' ORDER BY u DESC";
        return getArrayFromDBAsJson(sql);
    }

    public JSONArray getListGroups(String id) {
        String sql = "SELECT * FROM table_l WHERE t = 'lg' and id = ?";
        return  getArrayFromDBAsJson(sql, new String[]{String.valueOf(id)});
    }

    /**
     * st 0 rows come before st 1 rows. Within st 0 the CASE yields the group's prio, so
     * higher-prio groups lead. Within st 1 it yields u, so the largest u leads. Items with no
     * matching table_lg row get NULL prio, which SQLite sorts last in descending order.
     */
    public JSONArray getLbList(String idl) {
    String sql = "SELECT * FROM table_l LEFT JOIN table_lg ON table_l.grpid = table_lg.key WHERE table_l.idl = ? AND table_l.t='lb' AND table_l.d = '0' ORDER BY table_l.st ASC, " +
            "CASE WHEN table_l.st = '0' THEN table_lg.prio " +
            " WHEN table_l.st = '1' THEN table_l.u " +
            " END DESC ";

        return getArrayFromDB_LB(sql, new String[]{String.valueOf(idl)});
    }

    /**
     * Each CASE key is NULL for the other st value, so st 0 rows sort by nl ascending and st 1
     * rows by u descending without the two keys interfering.
     */
    public JSONArray getLbList_sortedByName(String idl) {
        String sql = "SELECT * FROM table_l LEFT JOIN table_lg ON table_l.grpid = table_lg.key WHERE table_l.idl = ? AND table_l.t='lb' AND table_l.d = '0' ORDER BY table_l.st ASC, " +
                "CASE table_l.st WHEN '0' THEN table_l.nl END ASC, " +
                "CASE table_l.st WHEN '1' THEN table_l.u END DESC ";

        return getArrayFromDB_LB(sql, new String[]{String.valueOf(idl)});
    }

    public JSONArray getLbList_names(String idl) {
        String sql = "SELECT * FROM table_l WHERE idl = ? AND t='lb' AND d = '0'";
        return getArrayFromDBAsJson(sql, new String[]{String.valueOf(idl)});
    }

    /**
     * Finds live st 0 lb rows with this token (T1) and their parent row T2, whose id equals
     * T1.idl. It also requires a live self lu row under the same idl (T3). Each result pairs the
     * parent's n, add_price and id with the lb row's id, cnt and desc, under the aliases in Field.
     */
    public JSONArray getHeadersByGoodToken(String token){
    String sql =  "SELECT T2.n,T2.add_price,T2.id,T1.id AS _lb_id,T1.cnt AS _lb_count,T1.desc AS _lb_comment" +
                  " FROM table_l AS T1 " +
                  " INNER JOIN table_l AS T2  ON T1.idl = T2.id" +
            " INNER JOIN table_l AS T3 " +
            " ON T1.idl = T3.idl" +
            " AND T3.t ='lu'  AND T3.self ='1'  AND T3.d ='0' " +
            " WHERE T1.t= 'lb' AND T1.token = ? AND T1.st = '0'AND T1.d = '0'";
    return getTokenHolders(sql, new String[]{String.valueOf(token)});
    }

    /**
     * Uses the same join as getHeadersByGoodToken but without the parent row. Returns true when at
     * least one live st 0 lb row with this token sits under an idl that has a live self lu row.
     */
    public boolean isContainedInStoredListsByToken(String token) {
        String sql = "SELECT T1.id FROM table_l AS " +
                " T1 " +
                " INNER JOIN table_l AS " + " T2 ON T1.idl = T2.idl WHERE T1.t = 'lb' AND " +
                "T1.d = '0' " +
                " AND T1.st = '0' " +
                " AND T1.token = ?" + " AND T2.t = 'lu' AND T2.self = '1' " + " AND T2.d = '0' ";
        Cursor cursor;
        cursor = database.rawQuery(sql, new String[]{String.valueOf(token)});
        if (cursor != null) {
            cursor.moveToFirst();
            String id = null;
            if(!cursor.isAfterLast())
                id = cursor.getString(cursor.getColumnIndex("id"));
            cursor.close();
            if(id!=null)
                return true;
        }
        return false;
    }

    /**
     * Walks every live self lu row T1 together with its parent T2. The subquery takes the name of
     * a live st 0 lb row with this token in the same idl, or null when there is none. The token is
     * the only bound argument. Rows are ordered by the parent's c, highest first.
     */
    public JSONArray getListHeaderWithCheckOfGoodByToken(String token){
        String sql = "SELECT "+
                " T2.n,"+
                "  T2.id,"+
                "  T2.c,"+
                " (SELECT n FROM table_l AS T3 " +
                " WHERE T1.idl = T3.idl AND T3.t = 'lb' AND T3.d = '0' AND T3.st = '0' AND T3.token = ? LIMIT 1) AS " + Field.FIELD_LB_NAME +
                " FROM table_l AS T1 LEFT JOIN table_l AS T2 ON T1.idl = T2.id" +
                " WHERE T1.t ='" + Field.LU + "'  AND T1.self = '1' AND T1.d = '0' ORDER BY  T2.c DESC";
        return rawQueryListHeaderWithCheckOfGoodByToken(sql, new String[]{String.valueOf(token)});
    }

    /**
     * Builds n, id and contained for each row. contained is true exactly when the subquery found a
     * name, so a list with no matching lb row gives false.
     */
    private JSONArray rawQueryListHeaderWithCheckOfGoodByToken(String sql, String[] args) {
        Cursor cursor;
        cursor = database.rawQuery(sql, args);
        JSONArray result = new JSONArray();
        if (cursor != null) {
            cursor.moveToFirst();
            try {
                while (!cursor.isAfterLast()) {
                    JSONObject currRow = new JSONObject();
                    String headerName = cursor.getString(cursor.getColumnIndex("n"));
                    currRow.put("n", headerName);
                    currRow.put("id", cursor.getString(cursor.getColumnIndex("id")));
                    String listName = cursor.getString(cursor.getColumnIndex(Field.FIELD_LB_NAME));
                    if(listName==null)
                        currRow.put(Field.CONTAINED, false);
                    else
                        currRow.put(Field.CONTAINED, true);
                    // A null n drops the row, which includes lu rows whose LEFT JOIN found no
                    // parent.
                    if(headerName!=null)
                        result.put(currRow);
                    cursor.moveToNext();
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Converts getHeadersByGoodToken rows. The parent's id, add_price and n go into a nested lh
     * object; the lb row's id, desc and cnt sit at the top level.
     */
    private JSONArray getTokenHolders(String sql, String[] args) {
        Cursor cursor;
        cursor = database.rawQuery(sql, args);
        JSONArray result = new JSONArray();
        if (cursor != null) {
            cursor.moveToFirst();
            try {
                while (!cursor.isAfterLast()) {
                    JSONObject currRow = new JSONObject();
                    JSONObject currRow_lh = new JSONObject();
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    currRow_lh.put("id",id);
                    currRow_lh.put("add_price", getBoolean(cursor.getInt(cursor.getColumnIndex("add_price"))));
                    currRow_lh.put("n", cursor.getString(cursor.getColumnIndex("n")));
                    currRow.put("lh",currRow_lh);
                    currRow.put("id",cursor.getString(cursor.getColumnIndex(Field.FIELD_LB_ID)));
                    currRow.put("desc",cursor.getString(cursor.getColumnIndex(Field.FIELD_LB_COMMENT)));
                    currRow.put("cnt",cursor.getString(cursor.getColumnIndex(Field.FIELD_LB_COUNT)));
                    // public is decided by a separate query on the parent id, so each result row
                    // costs one extra query.
                    currRow.put(Field.PUBLIC,isPublicListWithHeaderId(id));
                    result.put(currRow);
                    cursor.moveToNext();
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Converts getListHeadersAndHolders rows. T1's columns go into a nested lh object with t set
     * to lh. The counts, goods, public and editable sit at the top level.
     */
    private JSONArray getListHolders(String sql) {
        Cursor cursor;
        cursor = database.rawQuery(sql, null);
        JSONArray result = new JSONArray();
        if (cursor != null) {
            cursor.moveToFirst();
            try {
                while (!cursor.isAfterLast()) {
                    JSONObject currRow = new JSONObject();
                    currRow.put(Field.SELF_LU_ID,cursor.getString(cursor.getColumnIndex(Field.SELF_LU_ID)));
                    currRow.put(Field.LB_BUYED, cursor.getInt(cursor.getColumnIndex(Field.LB_BUYED)));
                    currRow.put(Field.LB_COUNT, cursor.getInt(cursor.getColumnIndex(Field.LB_COUNT)));
                    currRow.put(Field.GOODS, cursor.getString(cursor.getColumnIndex(Field.GOODS)));
                    JSONObject currRow_lh = new JSONObject();
                    currRow_lh.put("id",cursor.getString(cursor.getColumnIndex("id")));
                    currRow_lh.put("n",cursor.getString(cursor.getColumnIndex("n")));
                    currRow_lh.put("c", cursor.getLong(cursor.getColumnIndex("c")));
                    currRow_lh.put("u", cursor.getLong(cursor.getColumnIndex("u")));
                    currRow_lh.put("t", Field.LH);
                    currRow_lh.put("add_price", getBoolean(cursor.getInt(cursor.getColumnIndex("add_price"))));
                    currRow_lh.put("count_price", getBoolean(cursor.getInt(cursor.getColumnIndex("count_price"))));
                    currRow.put("lh",currRow_lh);
                    // public is true when the _public subquery found any live lu row without self.
                    if(cursor.getString(cursor.getColumnIndex(Field.LH_PUBLIC)) !=null)
                        currRow.put(Field.PUBLIC,true);
                    else
                        currRow.put(Field.PUBLIC,false);
                    // editable compares the self lu row's c with the smallest c among live lu
                    // rows. With self c 100 and another live lu row at 90 it is false; when self
                    // has the smallest c it is true.
                    if(cursor.getLong(cursor.getColumnIndex(Field.SELF_LU_C))==cursor.getLong(cursor.getColumnIndex(Field.LH_HOLDER_C)))
                        currRow.put(Field.EDITABLE,true);
                    else
                        currRow.put(Field.EDITABLE,false);
                    String temp = cursor.getString(cursor.getColumnIndex(Field.SELF_LU_ID));
                    currRow.put(Field.SELF_LU_ID,temp);
                    // Rows without a self lu id are skipped, so a header appears only when the
                    // LEFT JOIN matched.
                    if(temp!=null)
                        result.put(currRow);
                    cursor.moveToNext();
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * LIMIT 2 is enough because only "more than one live lu row" matters: one row gives false, two
     * or more give true. This test differs from the _public check in getListHeadersAndHolders,
     * which looks for a row without self.
     */
    private boolean isPublicListWithHeaderId(String idl) {
        String sql = "SELECT * FROM table_l WHERE t = 'lu'"+
                " AND d = '0'"+
                " AND idl = ? LIMIT 2";
        Cursor cursor;
        cursor = database.rawQuery(sql, new String[]{String.valueOf(idl)});
        if (cursor == null)
            return false;
        boolean isPublic = cursor.getCount() > 1;
        cursor.close();
        return isPublic;
    }

    /**
     * Returns true when any lh row has this id, whatever its d value.
     */
    public boolean isValidList(String id) {
        String sql = "SELECT * FROM table_l WHERE t = 'lh' "+" AND id = ?";
        Cursor cursor;
        cursor = database.rawQuery(sql, new String[]{String.valueOf(id)});
        if (cursor == null)
            return false;
        boolean isValid = cursor.getCount() > 0;
        cursor.close();
        return isValid;
    }

    /**
     * Runs the caller's SQL as given and returns the number of rows the cursor holds, not a value
     * read from them, so SELECT COUNT(*) ... yields 1.
     */
    public int getLbQuery(String sql) {
        return getCountQuery(sql);
    }

    /**
     * Joins up to four live lb names under idl, highest u first, with ", " between them, for
     * example "milk, bread". Null names are skipped, and null is returned when no name remains.
     */
    public String getLbNamesForListDescription(String idl) {
        String sql = "SELECT n FROM table_l WHERE idl = ? AND t='lb' AND d = '0' ORDER BY u DESC LIMIT 4";
        String names = null;
        Cursor cursor;
        cursor = database.rawQuery(sql, new String[]{String.valueOf(idl)});
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String currGood = cursor.getString(cursor.getColumnIndex("n"));
                if(currGood!=null) {
                    if (names == null) {
                        names = currGood;
                    }
                    else {
                        names += ", " + currGood;
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return names;
    }

    /**
     * Converter for the lb queries that join table_lg. It adds key, prio and lg_name from the
     * group side to the item columns, with prio read as text. Any exception other than an lg_obj
     * parse failure, such as bad JSON in obj or pur, ends the loop and returns the rows converted
     * so far.
     */
    private JSONArray getArrayFromDB_LB(String sql, String[] args) {
        JSONArray result = new JSONArray();
        Cursor cursor;
        cursor = database.rawQuery(sql, args);
        if(cursor!=null) {
            cursor.moveToFirst();
            try {
                while (!cursor.isAfterLast()) {
                    JSONObject currRow = new JSONObject();
                    currRow.put("key", cursor.getString(cursor.getColumnIndex("key")));
                    currRow.put("prio", cursor.getString(cursor.getColumnIndex("prio")));
                    currRow.put("lg_name", cursor.getString(cursor.getColumnIndex("lg_name")));

                    currRow.put("id", cursor.getString(cursor.getColumnIndex("id")));
                    currRow.put("u", cursor.getLong(cursor.getColumnIndex("u")));
                    currRow.put("c", cursor.getLong(cursor.getColumnIndex("c")));
                    currRow.put("u2", cursor.getLong(cursor.getColumnIndex("u2")));
                    currRow.put("ut_l", cursor.getString(cursor.getColumnIndex("ut_l")));
                    currRow.put("t", cursor.getString(cursor.getColumnIndex("t")));
                    String obj = cursor.getString(cursor.getColumnIndex("obj"));
                    if (obj != null) {
                        currRow.put("obj", new JSONObject(obj));
                    }
                    currRow.put("st", cursor.getInt(cursor.getColumnIndex("st")));
                    currRow.put("techcnt", cursor.getInt(cursor.getColumnIndex("techcnt")));
                    currRow.put("idl", cursor.getString(cursor.getColumnIndex("idl")));
                    currRow.put("d", getBoolean(cursor.getInt(cursor.getColumnIndex("d"))));
                    currRow.put("n", cursor.getString(cursor.getColumnIndex("n")));

                    currRow.put("add_price", getBoolean(cursor.getInt(cursor.getColumnIndex("add_price"))));
                    currRow.put("count_price", getBoolean(cursor.getInt(cursor.getColumnIndex("count_price"))));

                    currRow.put("grpid", cursor.getString(cursor.getColumnIndex("grpid")));
                    currRow.put("desc", cursor.getString(cursor.getColumnIndex("desc")));
                    currRow.put("cnt", cursor.getString(cursor.getColumnIndex("cnt")));
                    String pur = cursor.getString(cursor.getColumnIndex("pur"));
                    // pur text of five characters or fewer, such as "{}", is left out rather than
                    // parsed.
                    if ((pur != null) && (pur.length() > 5)) {
                        currRow.put("pur", new JSONObject(pur));
                    }

                    String lg_obj = cursor.getString(cursor.getColumnIndex("lg_obj"));
                    if (lg_obj != null) {
                        // A bad lg_obj is caught here, so the row is still added without it.
                        try {
                            currRow.put("lg_obj", new JSONObject(lg_obj));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    cursor.moveToNext();
                    result.put(currRow);
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Group-only converter for getLGArray. prio is read with getString, so it reaches the JSON as
     * a string, and a bad lg_obj only drops that field.
     */
    private JSONArray getArrayFromDB_LG_only(String sql) {
        JSONArray result = new JSONArray();
        Cursor cursor;
        cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            cursor.moveToFirst();
            try {
                while (!cursor.isAfterLast()) {
                    JSONObject currRow = new JSONObject();

                    currRow.put("key", cursor.getString(cursor.getColumnIndex("key")));
                    currRow.put("prio", cursor.getString(cursor.getColumnIndex("prio")));
                    currRow.put("lg_name", cursor.getString(cursor.getColumnIndex("lg_name")));
                    //Currow_lg is optional
                    String lg_obj = cursor.getString(cursor.getColumnIndex("lg_obj"));
                    if (lg_obj != null) {
                        try {
                            currRow.put("lg_obj", new JSONObject(lg_obj));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    cursor.moveToNext();
                    result.put(currRow);
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

        private int getCountQuery(String sql) {
            Cursor cursor;
            cursor = database.rawQuery(sql, null);
            cursor.moveToFirst();
            int z = cursor.getCount();
            cursor.close();
            return z;
        }

    /**
     * Generic converter behind getArrayFromDBAsJson. It copies a fixed list of table_l columns and
     * parses obj, u_str and any pur longer than five characters back into JSON objects. Columns
     * outside that list, such as token, self, modified, nl and sub_t, are not carried into the
     * result. An empty result gives an empty array.
     */
    private synchronized JSONArray parseArrayFromDB(Cursor cursor) {
        if(cursor!=null) {
            cursor.moveToFirst();
            JSONArray result = new JSONArray();
            try {
                while (!cursor.isAfterLast()) {
                    JSONObject currRow = new JSONObject();
                    currRow.put("id", cursor.getString(cursor.getColumnIndex("id")));
                    currRow.put("u", cursor.getLong(cursor.getColumnIndex("u")));
                    currRow.put("c", cursor.getLong(cursor.getColumnIndex("c")));
                    currRow.put("u2", cursor.getLong(cursor.getColumnIndex("u2")));
                    currRow.put("ut_l", cursor.getString(cursor.getColumnIndex("ut_l")));
                    currRow.put("t", cursor.getString(cursor.getColumnIndex("t")));
                    String obj = cursor.getString(cursor.getColumnIndex("obj"));
                    if (obj != null) {
                        currRow.put("obj", new JSONObject(obj));
                    }
                    currRow.put("st", cursor.getInt(cursor.getColumnIndex("st")));
                    currRow.put("techcnt", cursor.getInt(cursor.getColumnIndex("techcnt")));
                    currRow.put("idl", cursor.getString(cursor.getColumnIndex("idl")));
                    currRow.put("d", getBoolean(cursor.getInt(cursor.getColumnIndex("d"))));
                    currRow.put("n", cursor.getString(cursor.getColumnIndex("n")));

                    currRow.put("add_price", getBoolean(cursor.getInt(cursor.getColumnIndex("add_price"))));
                    currRow.put("count_price", getBoolean(cursor.getInt(cursor.getColumnIndex("count_price"))));


                    // u_str holds the JSON text that putJSONIntoDataBase stored from u_str or
                    // k_str. A parse failure here ends the loop like any other exception.
                    String u_str = cursor.getString(cursor.getColumnIndex("u_str"));
                    if (u_str != null) {
                        currRow.put("u_str",new JSONObject(u_str));
                    }

                    currRow.put("grpid", cursor.getString(cursor.getColumnIndex("grpid")));
                    currRow.put("desc", cursor.getString(cursor.getColumnIndex("desc")));
                    currRow.put("cnt", cursor.getString(cursor.getColumnIndex("cnt")));
                    String pur = cursor.getString(cursor.getColumnIndex("pur"));
                    if ((pur != null) && (pur.length() > 5))
                        currRow.put("pur", new JSONObject(pur));

                    cursor.moveToNext();
                    result.put(currRow);
                }
                cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    // Reached only for a null cursor, so callers get either null or an array.
    return null;
}

    /**
     * Both overloads run the query and convert it with parseArrayFromDB. They are synchronized on
     * the instance like the writers, so a conversion does not interleave with a record write
     * through this object.
     */
    private synchronized JSONArray getArrayFromDBAsJson(String sql) {
        Cursor cursor = database.rawQuery(sql, null);
        return parseArrayFromDB(cursor);
    }
    private synchronized JSONArray getArrayFromDBAsJson(String sql, String[] args) {
        Cursor cursor = database.rawQuery(sql, args);
        return parseArrayFromDB(cursor);
    }

    /**
     * Only 1 maps to true; 0 or any other value, such as 2, gives false.
     */
    private boolean getBoolean(int bool) {
        return bool == 1;
    }

}
