/*
 * Shows the comments for one item token as a recycler list and lets the user rate, reply to, edit,
 * delete or complain about each comment. Pages of history arrive in the HDR handler, are turned
 * into one map per row by processHistoryPak, and are drawn by adapterComments.bindData. A history
 * page that arrives mid-scroll is held in m_lastPak until onScrollStop. Each row's avatar lives in
 * a dataContainer whose index must match the row position, because icon replies refresh that
 * single row by index. The same handler folds feedback, rating and removal replies back into the
 * row maps and repaints the list.
 */
package com.ixralor.goods;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixralor.goods.controller.pakhandler;
import com.ixralor.goods.controller.pakkage;
import com.ixralor.goods.fragmentList.dataContainer;
import com.ixralor.goods.protocol.key;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class fragmentComments extends fragmentList_rv
{
   public fragmentComments()
   {
      // Delegates with no token, no EAN flag, no comments type, URI or button name, so showType
      // ends up null and onSaveInstanceState writes no type.
      this(null, false, null, null, null);
   }

   public fragmentComments(String gtoken, boolean ean, Integer commentsType)
   {
      // Delegates without a URI or button name.
      this(gtoken, ean, commentsType, null, null);

      this.showType = commentsType;
      setToken(m_gtoken = gtoken);
   }
   
   public fragmentComments(String gtoken, boolean ean, Integer commentsType, Uri uri, String btnName)
   {
      // Field initializers, including m_hdr and the showType default of 10, run after this super
      // call and before the assignments below, so commentsType always replaces the default, even
      // when it is null.
      super(AppGoods.analyticsScreenName.COMMENTS, btnName, uri, viewtype.RECYCLEVIEW);
      this.showType = commentsType;
      this.m_isEan = ean;
      setToken(m_gtoken = gtoken);
   }
   
   /**
    * Receives the replies for requests made with this handler and dispatches on their action:
    * history pages, feedback removal, new or edited feedback, ratings and avatar icons.
    */
   private class HDR extends controller.pakhandler
   {
      @Override
      protected void onCompleted(final pakkage pak)
      {
         JSONObject response, request;
         boolean isHistoryGet;
         
         response = pak.getResponse();
         request = pak.getRequestJson();
         
         isHistoryGet = protocol.isActionEqual(response, protocol.actions.HISTORY_GET);
         if (isHistoryGet && protocol.isErrorCodeOk(pak) && isAdded())
         {
            logger.d(String.format("onCompleted"), true);
            
            // While the list is scrolling, the page is parked in m_lastPak and applied by
            // onScrollStop; a second page arriving during the same scroll replaces the parked one.
            if (isScrolling())
               m_lastPak = pak;
            else
               processHistoryPak(pak);
         }
         else if (protocol.isActionEqual(pak, protocol.actions.FB_REMOVE) && isAdded())
         {
            String token;
            Map<String, Object> entry;
            
            // The removed feedback is identified by the token sent in the request, not by anything
            // in the response.
            token = util.getShitFromJsonObj(request, "token", String.class, null);
            if (protocol.isErrorCodeOk(response))
            {
               // Marking D true keeps the row in place; bindData then shows the deleted status
               // text for it.
               entry = util.getMapByValue(getAdapter().getData(), key.FBT.str, token);
               if (entry != null)
                  entry.put(key.D.str, true);
            }
            else
               util.showBannedDlgIfBanned(m_act, pak);

            // Repaints in both outcomes, so a failed removal also redraws the list after the
            // banned-dialog check.
            getAdapter().notifyDataSetChanged();
         }
         else if (protocol.isActionEqual(pak, protocol.actions.FEEDBACK) && isAdded())
         {
            if (protocol.isErrorCodeOk(response))
            {
               final JSONObject fb = pak.getResponse();
               // The reply's fbt object holds one feedback record directly, whereas history
               // elements wrap it in fb_str with the user under u_str, so the paths below differ
               // from those in processHistoryPak.
               final JSONObject fbt = util.getJsonFromJsonObj(fb, "fbt", null);
               final JSONObject u_str = util.getShitFromJsonObj(fbt, "u_str", JSONObject.class, null);
               final JSONObject u_str_ptoken = util.getShitFromJsonObj(fbt, "u_str/ptoken", JSONObject.class, null);
               // Index 0 matches a new comment, which is inserted at the head. When an
               // existing row is replaced at index i, the index is set to i below.
               final dataContainer ptoken = new dataContainer()
                     .setKey1(u_str_ptoken)
                     .setI(0)
                     .setKey0(key.PTOKEN.str);

               // Missing counts default to -1 and missing points to 0; bindData shows only values
               // above zero, so both defaults hide the value.
               final int u_str_pt = util.getIntFromJsonObj(fbt, "u_str/pt", 0);
               final boolean d = util.getShitFromJsonObj(fbt, "d", Boolean.class, false);
               final int mainrate = util.getShitFromJsonObj(fbt, "mainrate", Integer.class, 0);
               final long bdate = util.getShitFromJsonObj(fbt, "c/$date", Long.class, (long) 0);
               final int rate_cnt_m = util.getShitFromJsonObj(fbt, "rate/cnt_m", Integer.class, -1);
               final int rate_cnt_p = util.getShitFromJsonObj(fbt, "rate/cnt_p", Integer.class, -1);
               final int rate_self = util.getShitFromJsonObj(fbt, "rate/self", Integer.class, 0);
               final String fbt_token = util.getShitFromJsonObj(fbt, "fbt", String.class, null);
               final String ut = util.getShitFromJsonObj(fbt, "u_str/ut", String.class, null);
               final String nn = util.getStrFromJsonObj(u_str, "nn", getString(R.string.anonymous));
               final String r = util.getStrFromJsonObj(u_str, "loc/r", "");


               // Same keys as a history row in processHistoryPak; NN and R both hold the whole
               // user object because bindData reads nn and loc/r from it.
               final Map<String, Object> item = new HashMap<String, Object>();
               item.put(key.PTOKEN.str, ptoken);
               item.put(key.FB_STR.str, fbt);
               item.put(key.NN.str, u_str);
               item.put(key.D.str, d);
               item.put(key.R.str, u_str);
               item.put(key.PT.str, u_str_pt);
               item.put(key.BDATE.str, bdate);
               item.put(key.MAINRATE.str, mainrate);
               item.put(key.CNT_P.str, rate_cnt_p);
               item.put(key.CNT_M.str, rate_cnt_m);
               item.put(key.SELF.str, rate_self);
               item.put(key.FBT.str, fbt_token);
               item.put(key.UT.str, ut);
               // The reply to the user's own submission is always marked as editable, so bindData
               // shows edit and delete and hides complain.
               item.put(KEY_MOD, true);

               //Add or replace item in list
               final List<Map<String, Object>> list = getAdapter().getList();
               boolean sense = false;

               util.printJSON(fb, "FEEDBACK COMMENT", true);
               int size = list.size();
               // Linear search by feedback token: an edited comment replaces its existing row in
               // place and keeps its index, so only that row is redrawn.
               for (int i = 0; i < size; i++)
               {
                  sense = list.get(i).get(key.FBT.str).equals(fbt_token);
                  if (sense)
                  {
                     ptoken.setI(i);
                     list.set(i, item);
                     getAdapter().notifyItemChanged(i);
                     logger.d(String.format("FOUND FBT, EDITED, CHANGED"), true);
                     break;
                  }
               }

               if (! sense)
               {
                  // A new comment goes to the head, which shifts every other row down by one; the
                  // loop renumbers their containers so icon replies still reach the right row. For
                  // example, rows at indices 0, 1, 2 become 1, 2, 3 and the new row takes 0.
                  list.add(0, item);
                  for (int j = 1; j < list.size(); j++)
                     ((dataContainer) list.get(j).get(key.PTOKEN.str)).setI(j);
                  getAdapter().notifyDataSetChanged();
               }
            }
            else
               util.showBannedDlgIfBanned(m_act, pak);
         }
         else if (protocol.isActionEqual(pak, protocol.actions.RATE) && isAdded())
         {
            String token;
            Map<String, Object> entry;

            token = util.getShitFromJsonObj(request, "token", String.class, null);
            if (protocol.isErrorCodeOk(response))
            {
               // Rating counts in the reply overwrite the row found by the request's token; if no
               // row matches, only the repaint below happens.
               entry = util.getMapByValue(getAdapter().getData(), key.FBT.str, token);

               final int rate_cnt_m = util.getShitFromJsonObj(response, "rate/cnt_m", Integer.class, -1);
               final int rate_cnt_p = util.getShitFromJsonObj(response, "rate/cnt_p", Integer.class, -1);
               final int rate_self = util.getShitFromJsonObj(response, "rate/self", Integer.class, 0);
               if (entry != null)
               {
                  entry.put(key.CNT_M.str, rate_cnt_m);
                  entry.put(key.CNT_P.str, rate_cnt_p);
                  entry.put(key.SELF.str, rate_self);
               }
            }
            else
               util.showBannedDlgIfBanned(m_act, pak);

            getAdapter().notifyDataSetChanged();
         }
         else if (protocol.isActionEqual(pak, protocol.actions.ICON_GET))
         {
            // The package carries the row's dataContainer; it is unlocked here and again once a
            // bitmap is stored, so it does not stay locked whichever path ends the request.
            final dataContainer ptoken = (dataContainer) pak.getObj0();
            ptoken.unlock();

            final sharedStuff.iconStorage.icon icon = pak.getIcon();
            final interfaces.callback callback = new interfaces.callback()
            {
               public void call(Object result)
               {
                  AppGoods.getPerfLogger().start("completed: icon_get cbk", "fragmentComments");
                  final Bitmap bmp = (Bitmap) result;
                  ptoken.setData(bmp);
                  ptoken.unlock();

                  //Try to show with inner callback
                  if (isAdded() && (!getUpdateImgWhenIdle() || ! isScrolling()))
                  {
                     final int position = ptoken.getI();
                     getAdapter().notifyItemChanged(position);
                  }
                  else
                     setNeedsRefreshing(true);
                  AppGoods.getPerfLogger().stop("completed: icon_get cbk", "fragmentComments");
               }
            };

            // Errors other than REMOVED store no bitmap; the container is already unlocked, so the
            // next bind of that row requests the icon again.
            if (protocol.isErrorCodeOk(pak))
            {
               if (isAdded())
               {
                  // A bitmap already in the package is used directly; otherwise
                  // util.imageLoaderJson is started on the reply JSON with the avatar mask and
                  // given the same callback.
                  if (icon != null)
                     callback.call(icon.bmp);
                  else
                    new util.imageLoaderJson(
                        callback,
                        R.drawable.gdiconmask2x,
                        getResources())
                        .executeAsyncTask(pak.getResponse());
               }
            }
            else if (protocol.isErrorCodeEqual(pak, protocol.errorcode.REMOVED))
            {
               // A removed picture still gets a placeholder bitmap, so bindData finds data in the
               // container and does not request that icon again.
               callback.call(sharedStuff.getNoPhotoBmp());
            }
         }
      }

      //Constructor
      public HDR() {}
   }

   /**
    * Returns the same handler instance that onInitAdapter gives the adapter.
    */
   public pakhandler getHDR()
   {
      return m_hdr;
   }

   @Override
   public void onSaveInstanceState(Bundle out)
   {
      // Type and token are written only when set, and onInitState restores each one only if its
      // key is present.
      super.onSaveInstanceState(out);

      //Integer
      if (showType != null)
      {
         out.putInt(BUNDLE_COMMENTS_TYPE, showType);
      }
      //String
      if (m_gtoken != null)
      {
         out.putString(BUNDLE_COMMENTS_TOKEN, m_gtoken);
      }
   }

   @Override
   protected View onInitGui(LayoutInflater inflater)
   {
      View view = super.onInitGui(inflater);
      // setHasOptionsMenu is needed for onCreateOptionsMenu, which adds the new-comment button, to
      // be called.
      setHasOptionsMenu(true);
      return view;
   }

   @Override
   protected void onInitState(Bundle bundle)
   {
      super.onInitState(bundle);

      if (bundle != null)
      {
         //String
         if (bundle.containsKey(BUNDLE_COMMENTS_TOKEN))
         {
            // doGetExplicit reads the token through getToken, so the restored value is passed to
            // setToken as well as stored in m_gtoken.
            m_gtoken = bundle.getString(BUNDLE_COMMENTS_TOKEN);
            setToken(m_gtoken);
         }

         //Integer
         if (bundle.containsKey(BUNDLE_COMMENTS_TYPE))
         {
            showType = bundle.getInt(BUNDLE_COMMENTS_TYPE);
         }
      }
   }

   @Override
   public void onResume()
   {
      // Passes the transition name and URI to the activity before the base class resumes.
      m_act.setClickableButton(m_transitionName, m_transitionUri);
      super.onResume();
   }

   /**
    * Recycler adapter that maps each row map to a view_comment item; all drawing happens in
    * bindData.
    */
   private class adapterComments extends adapter<viewHolder>
   {
      @Override
      public viewHolder onCreateViewHolder(ViewGroup parent, int viewType)
      {
         final LayoutInflater inflater = LayoutInflater.from(m_act);
         final int resource = R.layout.view_comment;
         // attachToRoot is false because the RecyclerView adds the item view itself.
         final View v = inflater.inflate(resource, parent, false);
         viewHolder holder = new viewHolder(v);

         return holder;
      }

      public void bindData(viewHolder holder, int position)
      {
         AppGoods.getPerfLogger().start("bindData", "adapterComments");
         // Each field below is set in both branches, because the holder may be reused from another
         // row and would otherwise keep its stale text, images or visibility.
         final Map<String, Object> bindObj = getData(position);

         //Set name
         final String nn = util.getShitFromJsonObj((JSONObject) bindObj.get(key.NN.str), "nn", String.class, "");
         if (util.isStrNotEmpty(nn))
         {
            holder.tvName.setText(nn);
         }
         else
         {
            holder.tvName.setText(getString(R.string.anonymous));
         }

         //Set status
         if ((Boolean) bindObj.get(key.D.str))
         {
            holder.tvStatus.setText(R.string.deleted);
         }
         else
         {
            holder.tvStatus.setText("");
         }

         //Set location
         final String loc_r = util.getShitFromJsonObj((JSONObject) bindObj.get(key.R.str), "loc/r", String.class, "");
         if (util.isStrNotEmpty(loc_r))
         {
            holder.tvLoc.setText(loc_r);
         }
         else
         {
            holder.tvLoc.setText("");
         }

         //Set user points
         final int pt = (Integer) bindObj.get(key.PT.str);
         // INVISIBLE rather than GONE keeps the points view's space, so the layout does not shift
         // between rows with and without points.
         if (pt > 0)
         {
            holder.vkKaypuk.setVisibility(View.VISIBLE);
            holder.vkKaypuk.setKaypuk(pt);
         }
         else
         {
            holder.vkKaypuk.setVisibility(View.INVISIBLE);
         }

         //Set comment background
         final int mainrate = (Integer) bindObj.get(key.MAINRATE.str);
         final View v = (View) holder.vDummy.getParent();
         boolean setBackgroundResourceToDefault = true;
         // The background goes on the parent of the dummy bubble view: mainrate 1 is green, -1 is
         // red, and any other value, including the default 0, gets the neutral drawable.
         switch (mainrate)
         {
            case 1:
               //Green
               v.setBackgroundResource(R.drawable.gdbackgroundfeedbackgreen);
               setBackgroundResourceToDefault = false;
               break;
            case -1:
               //Red
               v.setBackgroundResource(R.drawable.gdbackgroundfeedbackred);
               setBackgroundResourceToDefault = false;
               break;
            default:
               break;
         }
         if (setBackgroundResourceToDefault)
            v.setBackgroundResource(R.drawable.gdbackgroundfeedback);
            
         //Set date
         final long bdate = (Long) bindObj.get(key.BDATE.str);
         // bdate is the number read from the c/$date field; 0 means it was missing and leaves the
         // date blank.
         if (bdate > 0)
         {
            holder.tvDate.setText(util.timestampToStr(bdate, m_act));
         }
         else
         {
            holder.tvDate.setText("");
         }

         //Set actions
         final int cnt_p = (Integer) bindObj.get(key.CNT_P.str);
         final int cnt_m = (Integer) bindObj.get(key.CNT_M.str);

         // Counts default to -1 when absent; only values above zero show the icon and number. For
         // example, cnt_p 3 shows the like icon with "3", while cnt_p 0 or -1 clears both.
         if (cnt_p > 0)
         {
            holder.ivLike.setImageResource(R.drawable.gdiconlike2x);
            holder.tvLike.setText(String.valueOf(cnt_p));
         }
         else
         {
            holder.ivLike.setImageBitmap(null);
            holder.tvLike.setText("");
         }

         if (cnt_m > 0)
         {
            holder.ivDislike.setImageResource(R.drawable.gdicondislike2x);
            holder.tvDislike.setText(String.valueOf(cnt_m));
         }
         else
         {
            holder.ivDislike.setImageBitmap(null);
            holder.tvDislike.setText("");
         }

         //Set avatar
         final dataContainer ptoken = util.getShitFromMap(bindObj, key.PTOKEN.str, null);
         // The unknown-user image is set first so a recycled holder never shows the previous row's
         // avatar while this row's icon is missing or loading.
         holder.ivlIcon.setImageBitmap(sharedStuff.getUnknownUserBmp());

         if (ptoken != null)
         {
            Bitmap bmp = (Bitmap) ptoken.getData();
            if (bmp != null)
            {
               holder.ivlIcon.setImageBitmap(bmp);
            }
            else if (ptoken != null && !ptoken.isLocked() && ptoken.getKey1() != null)
            {
               protocol.getIconFromPtoken(new controller.pakdep(m_act), (JSONObject) ptoken.getKey1(), getHdr(), R.drawable.gdiconmask2x, true, ptoken);
               ptoken.lock();
            }
         }

         //Set comment
         final JSONObject fb_str = (JSONObject) bindObj.get(key.FB_STR.str);
         util.setCommentForTextView(fb_str, holder.tvComment, null);

         // Reply shows only when the row has a user token, edit and delete only for rows flagged
         // KEY_MOD, and complain only for rows not flagged.
         final boolean modification = (boolean) util.getShitFromMap(bindObj, KEY_MOD, false);
         final boolean showReply = util.getShitFromMap(bindObj, key.UT.str, null) != null;
         holder.menuItemReply.setVisible(showReply);
         holder.menuItemDelete.setVisible(modification);
         holder.menuItemEdit.setVisible(modification);
         holder.menuItemComplain.setVisible(! modification);
         AppGoods.getPerfLogger().stop("bindData", "adapterComments");
      }

      //Constructor
      public adapterComments(Context context, List<Map<String, Object>> dataObject, SimpleAdapter.ViewBinder binder, int resource, String[] from, int[] to)
      {
         super(context, dataObject, binder, resource, from, to);
      }

      public adapterComments(Context context, List<Map<String, Object>> dataObject, SimpleAdapter.ViewBinder binder, int resource, String[] from, int[] to, int unused)
      {
         super(context, dataObject, binder, resource, from, to);
      }
   }

   /**
    * Holds one comment item's views and its popup menu; the menu and listeners are built once per
    * holder and read the row at position when clicked.
    */
   private class viewHolder extends adapterLoadOnDemand_rv_viewHolder
   {
      final imageViewLoadable ivlIcon;
      final TextView          tvComment;
      final TextView          tvName;
      final TextView          tvStatus;
      final TextView          tvLoc;
      final viewKaypuk        vkKaypuk;
      final TextView          tvDate;
      final TextView          tvLike;
      final ImageView         ivLike;
      final TextView          tvDislike;
      final ImageView         ivDislike;
      final View              vDummy;
      
      final textView tvMenu;
      final PopupMenu menu;
      final MenuItem menuItemLike, menuItemDislike, menuItemReply, menuItemEdit, menuItemDelete, menuItemComplain;

      public viewHolder(View itemView)
      {
         super(itemView);

         // Tapping the avatar, name or location opens the commenter's public profile through a
         // VIEW intent, but only when the row has a non-empty user token.
         final View.OnClickListener profileClickListener = new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               final String ut = (String) getAdapter().getList().get(position).get(key.UT.str);
               if (util.isStrNotEmpty(ut))
               {
                  final Uri uriPubProfile= protocol.getUriPubProfile(ut, protocol.uriType.INT);
                  final Intent intent = new Intent(Intent.ACTION_VIEW, uriPubProfile);
                  startActivity(intent);
               }
            }
         };

         ivlIcon = (imageViewLoadable) itemView.findViewById(R.id.viewCommentIV1);
         ivlIcon.setPtokenDependant(true);
         ivlIcon.setBitmapMask(R.drawable.gdiconmask2x);
         ivlIcon.setUseGlobalCache(true);
         ivlIcon.setOnClickListener(profileClickListener);
         
         tvComment = (TextView) itemView.findViewById(R.id.viewCommentTVComment);
         // LinkMovementMethod makes links in the comment text clickable.
         tvComment.setMovementMethod(LinkMovementMethod.getInstance());
         
         tvName = (TextView) itemView.findViewById(R.id.viewCommentTVUserName);
         tvName.setOnClickListener(profileClickListener);
         
         tvStatus = (TextView)  itemView.findViewById(R.id.viewCommentTVStatus);
         tvLoc = (TextView) itemView.findViewById(R.id.viewCommentTVUserLocation);
         tvLoc.setOnClickListener(profileClickListener);
         
         vkKaypuk = (viewKaypuk)  itemView.findViewById(R.id.viewCommentTVUserPoints);
         tvDate = (TextView)  itemView.findViewById(R.id.viewCommentTVDate);
         tvLike = (TextView)  itemView.findViewById(R.id.viewCommentTVLike);
         ivLike = (ImageView) itemView.findViewById(R.id.viewCommentIVLike);
         tvDislike = (TextView)  itemView.findViewById(R.id.viewCommentTVDislike);
         ivDislike = (ImageView) itemView.findViewById(R.id.viewCommentIVDislike);
         vDummy = itemView.findViewById(R.id.viewCommentBubbleDummy);
         
         tvMenu = (textView) itemView.findViewById(R.id.tvellipsize);
         // The popup is anchored to the ellipsis view and gets all six items once; bindData only
         // toggles their visibility. Each item's id is also its order value, so the menu lists
         // them in id order.
         menu = new PopupMenu(m_act, tvMenu);
         menuItemLike = menu.getMenu().add(0, MENU_ID_LIKE, MENU_ID_LIKE, R.string.menuLike);
         menuItemDislike = menu.getMenu().add(0, MENU_ID_DISLIKE, MENU_ID_DISLIKE, R.string.menuDislike);
         menuItemReply = menu.getMenu().add(0, MENU_ID_REPLY, MENU_ID_REPLY, R.string.menuReply);
         menuItemEdit = menu.getMenu().add(0, MENU_ID_EDIT, MENU_ID_EDIT, R.string.menuEdit);
         menuItemDelete = menu.getMenu().add(0, MENU_ID_DELETE, MENU_ID_DELETE, R.string.menuDelete);
         menuItemComplain = menu.getMenu().add(0, MENU_ID_COMPLAIN, MENU_ID_COMPLAIN, R.string.menuComplain);
         
         menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
         {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
               final int id = item.getItemId();
               // The row is read at click time, so the menu acts on whichever row the holder is
               // bound to now.
               final Map<String, Object> datum = getAdapter().getList().get(position);
               final JSONObject nn = (JSONObject) datum.get(key.NN.str);
               final String fbt = (String) datum.get(key.FBT.str);
               final JSONObject fb = (JSONObject) datum.get(key.FB_STR.str);
               final int my_rate = (int) datum.get(key.SELF.str);
               // Like and dislike toggle the user's own rating
               final int val_p = (my_rate == 0 || -1 == my_rate) ? 1 : 0;
               final int val_m = (my_rate == 0 || my_rate == 1) ? -1 : 0;

               boolean result = true;

               switch (id)
               {
                  case MENU_ID_LIKE:
                     // Ratings go through the adapter's handler, which onInitAdapter sets to
                     // m_hdr, so the reply is handled by HDR.
                     controller.add(new controller.pakkage(protocol.formRate(protocol.type.FB, fbt, false, val_p), m_adapter.getHdr()));
                     break;
                  case MENU_ID_DISLIKE:
                     controller.add(new controller.pakkage(protocol.formRate(protocol.type.FB, fbt, false, val_m), m_adapter.getHdr()));
                     break;
                  case MENU_ID_REPLY:
                     // Reply passes the commenter's user object and no feedback; edit below passes
                     // the feedback object and its fbt token as well.
                     final fragmentCommentAppend fcReply = new fragmentCommentAppend(m_gtoken, m_isEan, nn, null, getHdr(), showType);
                     m_act.showFragment(fcReply);
                     break;
                  case MENU_ID_EDIT:
                     final String field_fbt = util.getShitFromJsonObj(fb, "fbt", String.class, null);
                     final fragmentCommentAppend fcEdit = new fragmentCommentAppend(m_gtoken, m_isEan, nn, fb, getHdr(), showType, field_fbt);
                     m_act.showFragment(fcEdit);
                     break;
                  case MENU_ID_DELETE:
                     // Delete and complain are keyed by the row's feedback token.
                     protocol.delFeedback(fbt, getHdr());
                     break;
                  case MENU_ID_COMPLAIN:
                     protocol.complain(fbt, protocol.type.FB, protocol.complainReason.INCONS, getHdr());
                     break;
                  default:
                     // Returning false for an unknown id leaves the click unhandled.
                     result = false;
                     break;
               }

               return result;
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

      @Override
      public void bindData(Map<String, Object> dataObject) {}
   }

   /**
    * Appends one page of history rows to the adapter's list and passes on the paging flag; called
    * directly by HDR or later through onScrollStop.
    */
   private void processHistoryPak(final pakkage pak)
   {
      JSONObject response, request;
   
      if (pak != null && isAdded())
      {
         response = pak.getResponse();
         request = pak.getRequestJson();
         
         // The swipe-refresh bar is hidden whether or not the page turns out to be usable.
         hideSwipeRefreshBar();
         
         if (protocol.isActionEqual(response, protocol.actions.HISTORY_GET) && protocol.isErrorCodeOk(pak) && isAdded())
         {
            JSONObject json_data = pak.getResponse();
            AppGoods.getPerfLogger().start("completed: history_get", "fragmentComments");

            final boolean moredata = (boolean) util.getShitFromJsonObj(json_data, "moredata", Boolean.class, false);
            final JSONArray history = (JSONArray) util.getShitFromJsonObj(json_data, "history", JSONArray.class, null);
            if (history != null)
            {
               Map<String, Object> item;
               JSONObject elem;
               dataContainer ptoken;
               int size, i, pt, mainrate, rate_cnt_m, rate_cnt_p, rate_self;
               long bdate;
               JSONObject u_str, fb_str;
               String fbt, ut;
               boolean d, moddification;
               
               // Rows are appended to the existing list, so later pages extend earlier ones.
               List<Map<String, Object>> list = getAdapter().getList();
               final int jsize = history.length();
               for (i = 0; i < jsize; i++)
               {
                  item = new HashMap<String, Object>();

                  elem = history.optJSONObject(i);
                  size = list.size();

                  u_str = util.getShitFromJsonObj(elem, "u_str", JSONObject.class, null);
                  // Each container's index is the list size before its row is added, which is the
                  // row's position. For example, with 20 rows present, a page of 10 gets indices
                  // 20 through 29.
                  ptoken = new dataContainer()
                           .setKey1(util.getJsonFromJsonObj(elem, "u_str/ptoken", null))
                           .setI(size)
                           .setKey0(key.PTOKEN.str);

                  pt = util.getIntFromJsonObj(u_str, "pt", 0);
                  d = util.getShitFromJsonObj(elem, "d", Boolean.class, false);                        
                  // History elements keep the feedback under fb_str and the user under u_str,
                  // while d and mod sit on the element itself.
                  mainrate = util.getShitFromJsonObj(elem, "fb_str/mainrate", Integer.class, 0);
                  bdate = util.getShitFromJsonObj(elem, "fb_str/c/$date", Long.class, (long) 0);
                  rate_cnt_m = util.getShitFromJsonObj(elem, "fb_str/rate/cnt_m", Integer.class, -1);
                  rate_cnt_p = util.getShitFromJsonObj(elem, "fb_str/rate/cnt_p", Integer.class, -1);
                  rate_self = util.getShitFromJsonObj(elem, "fb_str/rate/self", Integer.class, 0);
                  fb_str = util.getShitFromJsonObj(elem, "fb_str", JSONObject.class, null);
                  fbt = util.getShitFromJsonObj(elem, "fb_str/fbt", String.class, null);
                  ut = util.getStrFromJsonObj(u_str, "ut", null);
                  moddification = util.getShitFromJsonObj(elem, "mod", Boolean.class, false);
 
                  item.put(key.PTOKEN.str, ptoken);
                  item.put(key.FB_STR.str, fb_str);
                  item.put(key.NN.str, u_str);
                  item.put(key.D.str, d);
                  item.put(key.R.str, u_str);
                  item.put(key.PT.str, pt);
                  item.put(key.BDATE.str, bdate);
                  item.put(key.MAINRATE.str, mainrate);
                  item.put(key.CNT_P.str, rate_cnt_p);
                  item.put(key.CNT_M.str, rate_cnt_m);
                  item.put(key.SELF.str, rate_self);
                  item.put(key.FBT.str, fbt);
                  item.put(key.UT.str, ut);
                  item.put(KEY_MOD, moddification);

                  list.add(item);
               }

               getAdapter().setList(list);
               // moredata, false when absent, is handed to the adapter; SUCCESS is set only when a
               // history array was present.
               getAdapter().setMoredata(moredata);
               getAdapter().notifyDataSetChanged();
               setProgressState(progressState.SUCCESS);
            }
         }
         AppGoods.getPerfLogger().stop("completed: history_get", "fragmentComments");
      }
   }

   @Override
   protected boolean isScrollSwipeEnabled()
   {
      return true;
   }

   @Override
   protected void onScrollStop()
   {
      // Icon updates held back during the scroll are applied in one full repaint, then the flag is
      // cleared.
      if (getUpdateImgWhenIdle() && getNeedsRefreshing())
      {
         getAdapter().notifyDataSetChanged();
         setNeedsRefreshing(false);
      }
                 
      // The parked history page is applied once and then dropped, so it is not appended a second
      // time.
      if (isAdded() && m_lastPak != null)
      {
         processHistoryPak(m_lastPak);
         m_lastPak = null;
      }
   }

   /**
    * Returns the live child view for a visible position, otherwise a freshly built view from the
    * adapter. For example, first visible 5 with 4 children covers positions 5 to 8; pos 7 gives
    * child index 2, while pos 9 asks the adapter.
    */
   public View getViewByPosition(int pos, ListView listView)
   {
      final int firstListItemPosition = listView.getFirstVisiblePosition();
      final int lastListItemPosition  = firstListItemPosition + listView.getChildCount() - 1;

      if (pos < firstListItemPosition || pos > lastListItemPosition )
      {
         return listView.getAdapter().getView(pos, null, listView);
      }
      else
      {
         final int childIndex = pos - firstListItemPosition;
         return listView.getChildAt(childIndex);
      }
   }

   private void setAwesomeText(int stringId, View view)
   {
      ((TextView) view).setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
      ((TextView) view).setText(getString(stringId));
   }

   /**
    * Two-page pager over views already inside it: page 0 is page_one at full width, and page 1 is
    * page_two at page1width of the pager's width.
    */
   private void setSwipeAdapter(final Swipe pager, final float page1width)
   {
      pager.setAdapter(new PagerAdapter()
      {
         @Override
         public int getCount()
         {
            return 2;
         }

         @Override
         public boolean isViewFromObject(View view, Object object)
         {
            return view == (View) object;
         }

         @Override
         public Object instantiateItem(ViewGroup container, int position)
         {
            int id;
            switch (position)
            {
               case 0:
                  id = R.id.page_one;
                  break;
               case 1:
                  id = R.id.page_two;
                  break;
               default:
                  id = 0;
                  break;
            }

            return pager.findViewById(id);
         }

         // Nothing is removed because the pages are existing children found by id, not views added
         // in instantiateItem.
         @Override
         public void destroyItem(ViewGroup container, int position, Object object) {}

         @Override
         public float getPageWidth(int position)
         {
            if (position == 1)
               return page1width;
            else
               return 1f;
         }
      });
      // Starts on the first page, then notifies the adapter.
      pager.setCurrentItem(0);
      pager.getAdapter().notifyDataSetChanged();
   }

   @Override
   protected void onRequestCompleted(pakkage pak) {}

   @Override
   protected void onError(pakkage pak) {}

   @Override
   protected void onRequestRefused(pakkage pak) {}

   @Override
   protected void onRequestTimeout(pakkage pak) {}

   @Override
   protected void onCanceled(pakkage pak)
   {
      // Passes the cancelled package to the base class's unlock helper; bindData requests an
      // avatar only for containers that are not locked.
      unlockDataContainerInPak(pak);
   }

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

   @Override
   protected void onInitAdapter()
   {
      // The adapter starts empty; processHistoryPak and the FEEDBACK branch of HDR fill it.
      final List<Map<String, Object>> list = new ArrayList();

      // The adapter is given m_hdr so that icon requests from bindData and ratings from the popup
      // menu reply to HDR.
      m_adapter = new adapterComments(
            m_act,
            list,
            null,
            R.layout.view_comment,
            null,
            null);
      ((adapterComments) m_adapter).setHdr(m_hdr);
   }

   @Override
   public void onSaveState(Bundle arg0) {}
   
   @Override
   protected void adapterOnAfterGetView(int s, View v, adapterLoadOnDemand_rv_viewHolder holder, ViewGroup parent) 
   {
   }
   @Override
   protected boolean adapterOnBindView(View convertView, Object data, final Map<String, Object> map, int position, int column, int event) 
   {
      return true;
   }
   @Override
   protected void adapterOnSubViewCreated(View view, int position) {}
   @Override
   protected boolean adapterSetViewValue(View view, Object data, String text) 
   {
      return false;
   }
   @Override
   protected void adapterSetImageViewValue(ImageView view, Object data) {}
   @Override
   protected void onStartRefreshing()
   {
   }

   @Override
   protected void doGetExplicit()
   {
      AppGoods.getPerfLogger().start("doGetExplicit", "fragmentComments");
      setProgressState(progressState.PENDING);
      // The offset date comes from the adapter for the BDATE key and is sent with the token;
      // processHistoryPak appends the resulting page.
      final long bDate = (long) getAdapter().getIncOffsetDate(key.BDATE.str);

      protocol.getFeedback(getToken(), getHdr(), bDate);
      AppGoods.getPerfLogger().stop("doGetExplicit", "fragmentComments");
   }

   @Override
   protected void onItemClick(AdapterView<?> adapterView, View v, final Map<String, Object> map, int position, long id)
   {
      
   }

   @Override
   protected void onCreateContextMenuExplicit(ContextMenu menu, final Map<String, Object> map)
   {
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
   {
      super.onCreateOptionsMenu(menu, menuInflater);

      // The new-comment button is a TextView drawn with the icon font and used as an action view
      // that is always shown.
      final TextView tvMenuItem = new TextView(m_act);
      tvMenuItem.setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
      tvMenuItem.setText(getString(R.string.icon_pencil_square));
      tvMenuItem.setPadding(5, 5, 15, 5);
      tvMenuItem.setTextSize(18);
      tvMenuItem.setTextColor(Color.WHITE);
      tvMenuItem.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            // Opens the append screen with no user object and no existing feedback, unlike reply
            // and edit in the row menu.
            final fragmentCommentAppend fcReviews = new fragmentCommentAppend(m_gtoken, m_isEan, null, null, getHdr(), showType);
            m_act.showFragment(fcReviews);
         }
      });
      menu.add(Menu.NONE, Menu.FIRST+0, 1, "2").setActionView(tvMenuItem).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
   }

   //Members
   public static final int MENU_ID_LIKE = 0;
   /**
    * Menu item ids, also used as their order values in the popup.
    */
   public static final int MENU_ID_DISLIKE = 1;
   public static final int MENU_ID_REPLY = 2;
   public static final int MENU_ID_EDIT = 3;
   public static final int MENU_ID_DELETE = 4;
   public static final int MENU_ID_COMPLAIN = 5;

   /**
    * Row-map key flagging comments the user may edit or delete; it is true for the user's own
    * submissions and taken from "mod" for history rows.
    */
   private final String KEY_MOD = "KEY_MODIFICATION";

   private String m_gtoken;
   private boolean m_isEan = false;

   private pakhandler m_hdr = new HDR();
   /**
    * History reply parked while the list is scrolling; onScrollStop consumes and clears it.
    */
   private pakkage m_lastPak = null;
   
   private Uri m_transitionUri = null;
   private String m_transitionName = null;
   
   /**
    * Bundle keys under which the comments type and token are saved and restored.
    */
   private final String BUNDLE_COMMENTS_TYPE = "BUNDLE_COMMENTS_TYPE";
   private final String BUNDLE_COMMENTS_TOKEN = "BUNDLE_COMMENTS_TOKEN";
   /**
    * Default type, which the constructors always replace with commentsType.
    */
   private Integer showType = 10;
}
