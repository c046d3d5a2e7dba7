/*
 * Pages through the server's history events and shows each one as a review-style row with author,
 * location, points, date and text. doGetExplicit calls protocol.getHistory with the token, filter
 * and extra values, offset by the last row's date. onRequestCompleted appends the returned events
 * to the adapter list, with each date stored under BDATE, and records whether more pages exist.
 * adapterHistory binds each row from the raw event JSON; its holders open the author's profile or,
 * when allowed, send a privacy level for the event through the same handler.
 */
package com.ixralor.goods;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixralor.goods.protocol.key;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Feed of history events: the whole history, a user's, friends' or related events, or the ones a
 * filter selects (latest reviews or photos, moderation, registrations, searches, a shop).
 */
public class fragmentHistory_rv extends fragmentList_rv
{
   /**
    * Map key under which each row keeps the raw event JSON.
    */
   private final String KEY_ITEM = "KEY_ITEM";
   private final String BUNDLE_HISTORY_TOKEN = "BUNDLE_HISTORY_TOKEN";
   private final String BUNDLE_HISTORY_FILTER = "BUNDLE_HISTORY_FILTER";
   private final String BUNDLE_HISTORY_VALUES = "BUNDLE_HISTORY_VALUES";
   private final String BUNDLE_HISTORY_PRIVACY = "BUNDLE_HISTORY_PRIVACY";

   /**
    * Extra request parameters, sent with every page as they stand when doGetExplicit runs.
    */
   private HashMap<key, Object> m_values = new HashMap<key, Object>();
   private protocol.historyFilter m_filter = null;
   /**
    * Shows the row menu that changes an event's privacy; off unless setPrivacyChangeAllowed is
    * called.
    */
   private boolean m_privacyChangeAllowed = false;

   public fragmentHistory_rv()
   {
      this(AppGoods.analyticsScreenName.undefined);
   }

   public fragmentHistory_rv(AppGoods.analyticsScreenName screenName)
   {
      this(screenName, null);
   }

   public fragmentHistory_rv(AppGoods.analyticsScreenName screenName, String token)
   {
      // Every constructor ends here, so each instance uses the recycler view list type.
      super(screenName, null, null, viewtype.RECYCLEVIEW);
      setToken(token);
   }

   // The token is the object the key names (a shop for CONTRA), not a user.
   public fragmentHistory_rv(AppGoods.analyticsScreenName screenName, String token, key k)
   {
      // Chains through the one-argument constructor, so the list token stays null and the object's
      // token travels only in m_values.
      this(screenName);
      addValue(k, token);
   }

   public fragmentHistory_rv(AppGoods.analyticsScreenName screenName, String token, protocol.historyFilter filter)
   {
      this(screenName, token);
      m_filter = filter;
   }

   public void addValue(key k, Object v)
   {
      m_values.put(k, v);
   }

   public void setPrivacyChangeAllowed(boolean allowed)
   {
      m_privacyChangeAllowed = allowed;
   }

   @Override
   public void onSaveInstanceState(Bundle out)
   {
      super.onSaveInstanceState(out);
      // State is saved here, not in onSaveState, which this class leaves empty; the enum-keyed
      // HashMap is serializable, so it fits the bundle.
      out.putString(BUNDLE_HISTORY_TOKEN, getToken());
      out.putSerializable(BUNDLE_HISTORY_FILTER, m_filter);
      out.putSerializable(BUNDLE_HISTORY_VALUES, m_values);
      out.putBoolean(BUNDLE_HISTORY_PRIVACY, m_privacyChangeAllowed);
   }

   @Override
   @SuppressWarnings("unchecked")
   protected void onInitState(Bundle bundle)
   {
      super.onInitState(bundle);
      // The values key marks a bundle this class wrote; without it the constructor's state stays.
      if (bundle != null && bundle.containsKey(BUNDLE_HISTORY_VALUES))
      {
         setToken(bundle.getString(BUNDLE_HISTORY_TOKEN));
         m_filter = (protocol.historyFilter) bundle.getSerializable(BUNDLE_HISTORY_FILTER);
         m_values = (HashMap<key, Object>) bundle.getSerializable(BUNDLE_HISTORY_VALUES);
         m_privacyChangeAllowed = bundle.getBoolean(BUNDLE_HISTORY_PRIVACY);
      }
   }

   @Override
   protected void doGetExplicit()
   {
      // Set before sending so the list shows loading while the page is fetched.
      setProgressState(progressState.PENDING);
      // The next page starts after the date of the last row, -1 for the first one.
      protocol.getHistory(getHdr(), new controller.pakdep(m_act), getToken(), getAdapter().getIncOffsetDate(key.BDATE.str), m_values, m_filter);
   }

   @Override
   protected void onRequestCompleted(controller.pakkage pak)
   {
      // Runs before the checks so the refresh indicator stops even for a detached screen or
      // another action's answer, such as the privacy reply that shares this handler.
      hideSwipeRefreshBar();
      if (!isAdded() || !protocol.isActionEqual(pak, protocol.actions.HISTORY_GET))
         return;

      final JSONObject response = pak.getResponse();
      final JSONArray history = util.getShitFromJsonObj(response, "history", JSONArray.class, null);
      final List<Map<String, Object>> list = getAdapter().getList();
      // Rows are appended, so pages accumulate; a failed answer leaves the list as it was.
      if (protocol.isErrorCodeOk(pak) && history != null)
      {
         for (int i = 0; i < history.length(); i++)
         {
            final JSONObject elem = history.optJSONObject(i);
            final Map<String, Object> item = new HashMap<String, Object>();
            item.put(KEY_ITEM, elem);
            // Events without c/$date get 0, which bindData shows as an empty date.
            item.put(key.BDATE.str, util.getShitFromJsonObj(elem, "c/$date", Long.class, (long) 0));
            list.add(item);
         }
      }
      // A missing flag reads as false and ends the paging.
      getAdapter().setMoredata(util.getShitFromJsonObj(response, "moredata", Boolean.class, false));
      getAdapter().notifyDataSetChanged();
      // The empty-list text shows both for a valid empty answer and for a failure before any row
      // arrived; once rows exist, a failure still ends in SUCCESS.
      if (list.isEmpty())
         setProgressState(progressState.EMPTY_RESULT, R.string.emptyList);
      else
         setProgressState(progressState.SUCCESS);
   }

   @Override
   protected void onInitAdapter()
   {
      // Binder, from and to are null because bindData fills each row itself from the event JSON.
      m_adapter = new adapterHistory(m_act, new ArrayList<Map<String, Object>>(), null, R.layout.view_comment, null, null);
   }

   private class adapterHistory extends adapter<viewHolder>
   {
      public adapterHistory(Context context, List<Map<String, Object>> data, SimpleAdapter.ViewBinder binder, int resource, String[] from, int[] to)
      {
         super(context, data, binder, resource, from, to);
      }

      @Override
      public viewHolder onCreateViewHolder(ViewGroup parent, int viewType)
      {
         return new viewHolder(LayoutInflater.from(m_act).inflate(R.layout.view_comment, parent, false));
      }

      @Override
      public void bindData(viewHolder holder, int position)
      {
         final JSONObject elem = (JSONObject) getData(position).get(KEY_ITEM);

         // Missing fields fall back to the anonymous label, an empty location and no status; "d"
         // true marks the event as deleted.
         holder.tvName.setText(util.getStrFromJsonObj(elem, "u_str/nn", getString(R.string.anonymous)));
         holder.tvLoc.setText(util.getStrFromJsonObj(elem, "u_str/loc/r", ""));
         holder.tvStatus.setText(util.getShitFromJsonObj(elem, "d", Boolean.class, false) ? getString(R.string.deleted) : "");

         final long date = (Long) getData(position).get(key.BDATE.str);
         holder.tvDate.setText(date > 0 ? util.timestampToStr(date, m_act) : "");

         final int pt = util.getIntFromJsonObj(elem, "u_str/pt", 0);
         // INVISIBLE rather than GONE keeps the row's layout the same with or without points.
         holder.vkKaypuk.setVisibility(pt > 0 ? View.VISIBLE : View.INVISIBLE);
         if (pt > 0)
            holder.vkKaypuk.setKaypuk(pt);

         // The event text comes as a review: text with links to the goods, shops and users it names.
         util.setCommentForTextView(util.getJsonFromJsonObj(elem, "fb_str", null), holder.tvComment, null);

         // Recycled holders show the default avatar until this row's icon arrives.
         holder.ivlIcon.setImageBitmap(sharedStuff.getUnknownUserBmp());
         holder.ivlIcon.setJsonPtokenAndSend(util.getJsonFromJsonObj(elem, "u_str/ptoken", null));

         // Follows the fragment-wide flag, so every row shows the menu or none does.
         holder.tvMenu.setVisibility(m_privacyChangeAllowed ? View.VISIBLE : View.GONE);
      }
   }

   private class viewHolder extends adapterLoadOnDemand_rv_viewHolder
   {
      final imageViewLoadable ivlIcon;
      final TextView tvComment, tvName, tvStatus, tvLoc, tvDate;
      final viewKaypuk vkKaypuk;
      final View tvMenu;

      public viewHolder(View itemView)
      {
         super(itemView);

         // One listener serves both avatar and name and reads the holder's position at click time,
         // so a recycled holder opens the author of the row it shows now. A missing or empty
         // "u_str/ut" does nothing; otherwise a VIEW intent carries the internal public-profile
         // link, the kind ActivityShowcase.openUri opens as a user screen.
         final View.OnClickListener profileClickListener = new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               final String ut = util.getStrFromJsonObj((JSONObject) getData(position).get(KEY_ITEM), "u_str/ut", null);
               if (util.isStrNotEmpty(ut))
                  startActivity(new Intent(Intent.ACTION_VIEW, protocol.getUriPubProfile(ut, protocol.uriType.INT)));
            }
         };

         ivlIcon = itemView.findViewById(R.id.viewCommentIV1);
         ivlIcon.setPtokenDependant(true);
         ivlIcon.setBitmapMask(R.drawable.gdiconmask2x);
         ivlIcon.setUseGlobalCache(true);
         ivlIcon.setOnClickListener(profileClickListener);

         tvComment = itemView.findViewById(R.id.viewCommentTVComment);
         // Makes the links that setCommentForTextView puts into the text tappable.
         tvComment.setMovementMethod(LinkMovementMethod.getInstance());
         tvName = itemView.findViewById(R.id.viewCommentTVUserName);
         tvName.setOnClickListener(profileClickListener);
         tvStatus = itemView.findViewById(R.id.viewCommentTVStatus);
         tvLoc = itemView.findViewById(R.id.viewCommentTVUserLocation);
         vkKaypuk = itemView.findViewById(R.id.viewCommentTVUserPoints);
         tvDate = itemView.findViewById(R.id.viewCommentTVDate);

         // The owner or an admin picks the event's privacy level: menu position 0/1/2 is level 0/3/9,
         // as in fragmentPrefsPrivacy.
         tvMenu = itemView.findViewById(R.id.tvellipsize);
         // Built once per holder with one item per privacy label; each item id equals its index,
         // which indexes the level table below.
         final PopupMenu menu = new PopupMenu(m_act, tvMenu);
         final String[] levels = getResources().getStringArray(R.array.privacy);
         for (int i = 0; i < levels.length; i++)
            menu.getMenu().add(0, i, i, levels[i]);
         menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
         {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
               // Read at click time from the current position, like the profile listener. The
               // answer goes to getHdr, where onRequestCompleted ignores it because it is not a
               // HISTORY_GET action, so the list is not reloaded.
               final String id = util.getStrFromJsonObj((JSONObject) getData(position).get(KEY_ITEM), "id", null);
               protocol.setHistoryPrivacy(getHdr(), id, new int[] {0, 3, 9}[item.getItemId()]);
               return true;
            }
         });
         tvMenu.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               menu.show();
            }
         });
      }

      /**
       * Left empty because rows are filled by adapterHistory.bindData(holder, position).
       */
      @Override
      public void bindData(Map<String, Object> data) {}
   }

   @Override
   protected boolean isScrollSwipeEnabled()
   {
      // Turns on swipe-to-refresh for this feed.
      return true;
   }

   @Override
   protected void onCanceled(controller.pakkage pak)
   {
      // A canceled request never reaches onRequestCompleted, so the refresh indicator is stopped
      // here.
      hideSwipeRefreshBar();
   }

   @Override
   protected void onError(controller.pakkage pak) {}

   @Override
   protected void onRequestRefused(controller.pakkage pak) {}

   @Override
   protected void onRequestTimeout(controller.pakkage pak) {}

   /**
    * The feed has no header or footer views.
    */
   @Override
   protected View setFooterView()
   {
      return null;
   }

   @Override
   protected View setHeaderView()
   {
      return null;
   }

   @Override
   protected View setNonScrollableHeaderView()
   {
      return null;
   }

   /**
    * Empty because the state is saved in onSaveInstanceState.
    */
   @Override
   public void onSaveState(Bundle outState) {}

   @Override
   protected void adapterOnAfterGetView(int position, View view, adapterLoadOnDemand_rv_viewHolder holder, ViewGroup parent) {}

   /**
    * Returns true for every row and does no binding of its own.
    */
   @Override
   protected boolean adapterOnBindView(View view, Object data, Map<String, Object> map, int position, int what, int count)
   {
      return true;
   }

   @Override
   protected void adapterOnSubViewCreated(View view, int groupFlags) {}

   @Override
   protected boolean adapterSetViewValue(View view, Object data, String text)
   {
      return false;
   }

   @Override
   protected void adapterSetImageViewValue(ImageView view, Object data) {}

   @Override
   protected void onStartRefreshing() {}

   @Override
   protected void onItemClick(AdapterView<?> parent, View view, Map<String, Object> data, int position, long id) {}

   @Override
   protected void onCreateContextMenuExplicit(ContextMenu menu, Map<String, Object> data) {}
}
