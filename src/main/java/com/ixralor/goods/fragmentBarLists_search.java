/*
 * Filters the list provider's stored objects by the text typed into a clearable field and shows
 * one row for each distinct name. A tap builds a new list-entry JSON object for the list id m_idl,
 * hands it to ListProvider.putObject and shows a toast. The list id survives recreation through
 * onSaveState and onInitState.
 */
package com.ixralor.goods;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixralor.goods.listsprovider.ListProvider;

import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches the items, shops and types stored in the lists by name; a tapped result is added as a
 * new item to the list m_idl.
 */
public class fragmentBarLists_search extends FragmentAttachable
{
   private final String BUNDLE_BLS_IDL = "BUNDLE_BLS_IDL";
   private String m_idl;
   private LinearLayout m_root;

   public fragmentBarLists_search()
   {
      // Starts with no list id; onInitState sets it from a saved bundle that holds one.
      this(null);
   }

   public fragmentBarLists_search(String idl)
   {
      m_idl = idl;
   }

   @Override
   public void onResume()
   {
      super.onResume();
      m_act.setAppTitle(R.string.titleSearch);
   }

   @Override
   protected View onInitGui(LayoutInflater inflater)
   {
      View view = inflater.inflate(R.layout.layout, null);
      m_root = view.findViewById(R.id.Root);
      View search = inflater.inflate(R.layout.clearable_edit_view, null);
      EditText et = search.findViewById(R.id.clearable_edit);
      et.setSingleLine(true);
      et.addTextChangedListener(new TextWatcher()
      {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {}

         @Override
         public void afterTextChanged(Editable s)
         {
            // Every edit reruns the search on the trimmed text, so leading or trailing spaces
            // never change the results.
            showResults(s.toString().trim());
         }
      });
      m_root.addView(search);
      return view;
   }

   private void showResults(String text)
   {
      // The search field stays as the first child; the rows after it are the previous results.
      m_root.removeViews(1, m_root.getChildCount() - 1);
      // Empty text sends no query and only clears the old rows.
      JSONArray found = text.length() > 0 ? ListProvider.getSearchResults(text) : null;
      HashSet<String> names = new HashSet<String>();
      for (int i = 0; found != null && i < found.length(); i++)
      {
         final JSONObject row = found.optJSONObject(i);
         // Names are compared lower-cased in the root locale, so "Milk" after "milk" is skipped
         // and the first row found wins; rows without "n" are dropped.
         final String name = util.getStrFromJsonObj(row, "n", null);
         // The same item kept in several lists is offered once.
         if (name == null || !names.add(name.toLowerCase(Locale.ROOT)))
            continue;
         complexView cv = new complexView(m_act, R.layout.list_item, 4);
         cv.setValue(name, 0);
         cv.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               // row is a final local of each iteration, so each result adds its own object.
               addToList(row);
            }
         });
         m_root.addView(cv);
      }
   }

   private void addToList(JSONObject found)
   {
      try
      {
         // A new, not yet bought item of m_idl with the found object; "modified" sends it with the
         // next sync.
         JSONObject lb = new JSONObject();
         long ts = ListProvider.getTimeStamp();
         // A fresh random UUID for each tap, so tapping the same result twice adds two entries.
         lb.put("id", UUID.randomUUID().toString().toUpperCase(Locale.ROOT));
         lb.put("t", "lb");
         lb.put("idl", m_idl);
         lb.put("ut_l", sqlcontroller.getUsertoken());
         // org.json drops a key put with a null value, so a result without "obj" yields an entry
         // with no "obj" key.
         lb.put("obj", found.optJSONObject("obj"));
         lb.put("d", false);
         lb.put("st", 0);
         lb.put("techcnt", 1000);
         // A new entry gets the same provider timestamp as both its update and creation time.
         lb.put("u", ts);
         lb.put("c", ts);
         lb.put("modified", 1);
         ListProvider.putObject(new JSONArray().put(lb));
         // The toast shows only after putObject returns without an exception.
         util.showToast_AddToLists(m_act, getString(R.string.flc_added));
      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }
   }

   @Override
   protected void onInitState(Bundle bundle)
   {
      // Restored only when the key is present, so a bundle without it keeps the constructor's id.
      if (bundle != null && bundle.containsKey(BUNDLE_BLS_IDL))
         m_idl = bundle.getString(BUNDLE_BLS_IDL);
   }

   @Override
   protected void onSaveState(Bundle out)
   {
      if (out != null)
         out.putString(BUNDLE_BLS_IDL, m_idl);
   }
}
