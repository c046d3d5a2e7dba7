/*
 * Shows the photos in a ViewPager whose adapter builds one loadable image per JSON entry of
 * m_photos, and loads more of the gallery as the user reaches the end. The page listener and the
 * request handler share m_photos, m_moreData and m_loading: the listener sends at most one gallery
 * request at a time, and the handler appends the returned photos and refreshes the adapter. The
 * list, token, more-data flag and position pass through the saved state as a JSON string and plain
 * values.
 */
package com.ixralor.goods;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen pager over the photos of a product, shop or user, opened at the tapped position.
 * With more data, reaching the last photo asks for the next page of the gallery.
 */
public class FragmentPhoto extends FragmentAttachable
{
   private final String BUNDLE_PHOTO_TOKEN = "BUNDLE_PHOTO_TOKEN";
   private final String BUNDLE_PHOTO_PHOTOS = "BUNDLE_PHOTO_PHOTOS";
   private final String BUNDLE_PHOTO_MOREDATA = "BUNDLE_PHOTO_MOREDATA";
   private final String BUNDLE_PHOTO_POSITION = "BUNDLE_PHOTO_POSITION";

   private JSONArray m_photos;
   private boolean m_moreData;
   private boolean m_loading = false;
   private int m_position;
   private ViewPager m_pager;

   /**
    * Empty list, no token and position 0; onInitState fills them in when a saved bundle holds the
    * photo list.
    */
   public FragmentPhoto()
   {
      this(null, new JSONArray(), false, 0);
   }

   public FragmentPhoto(String token, JSONArray photos, boolean moreData, int position)
   {
      this(token, photos, moreData, position, null, null);
   }

   public FragmentPhoto(String token, JSONArray photos, boolean moreData, int position, String name, Uri uri)
   {
      // The name and URI make the back-link button shown in onResume.
      super(uri, name);
      m_token = token;
      // A null list becomes empty so getCount and the paging check can call length() on it.
      m_photos = photos != null ? photos : new JSONArray();
      m_moreData = moreData;
      m_position = position;
   }

   @Override
   protected View onInitGui(LayoutInflater inflater)
   {
      m_pager = new ViewPager(m_act);
      m_pager.setAdapter(new PagerAdapter()
      {
         @Override
         public int getCount()
         {
            return m_photos.length();
         }

         @Override
         public boolean isViewFromObject(View view, Object object)
         {
            // instantiateItem returns the image view itself as the page key, so the key and the
            // view are compared by identity.
            return view == object;
         }

         @Override
         public Object instantiateItem(ViewGroup container, int position)
         {
            final imageViewLoadable iv = new imageViewLoadable(m_act);
            // The placeholder shows until the photo for this entry's ptoken arrives.
            iv.setImageResource(R.drawable.gdnophotoimagebig);
            iv.setJsonPtokenAndSend(util.getJsonFromJsonObj(m_photos.optJSONObject(position), "ptoken", null));
            container.addView(iv);
            return iv;
         }

         @Override
         public void destroyItem(ViewGroup container, int position, Object object)
         {
            container.removeView((View) object);
         }
      });
      m_pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
      {
         @Override
         public void onPageSelected(int position)
         {
            m_position = position;
            // Only the last page starts a load, and m_loading keeps a second visit to it from
            // sending a duplicate. The offset is the count already held: with 20 photos, selecting
            // index 19 asks for the gallery from 20 on.
            if (m_moreData && !m_loading && position == m_photos.length() - 1)
            {
               m_loading = true;
               protocol.getGallery(new controller.pakdep(m_act), m_token, m_hdr, m_photos.length());
            }
         }
      });
      m_pager.setCurrentItem(m_position);
      return m_pager;
   }

   private controller.pakhandler m_hdr = new controller.pakhandler()
   {
      @Override
      protected void onCompleted(controller.pakkage pak)
      {
         // Cleared for every answer, success or not, so after a failure selecting the last page
         // again sends a new request.
         m_loading = false;
         // The gallery answer is checked as a GOOD_GET action; isAdded keeps a late answer from
         // touching a detached screen.
         if (protocol.isActionEqual(pak, protocol.actions.GOOD_GET) && protocol.isErrorCodeOk(pak) && isAdded())
         {
            final JSONObject response = pak.getResponse();
            final JSONArray photos = util.getShitFromJsonObj(response, "photosv2/ptokens", JSONArray.class, null);
            // An empty page clears m_moreData even if the server sends moredata, so the pager
            // stops asking.
            m_moreData = photos != null && photos.length() > 0 && util.getShitFromJsonObj(response, "photosv2/moredata", Boolean.class, false);
            for (int i = 0; photos != null && i < photos.length(); i++)
               m_photos.put(photos.opt(i));
            // getCount reads m_photos directly, so this makes the appended pages reachable.
            m_pager.getAdapter().notifyDataSetChanged();
         }
      }
   };

   @Override
   protected void onInitState(Bundle bundle)
   {
      if (bundle != null && bundle.containsKey(BUNDLE_PHOTO_PHOTOS))
      {
         m_token = bundle.getString(BUNDLE_PHOTO_TOKEN);
         // Restored only when the list key is present; otherwise the constructor's values stay.
         m_photos = util.strToJSONArr(bundle.getString(BUNDLE_PHOTO_PHOTOS));
         m_moreData = bundle.getBoolean(BUNDLE_PHOTO_MOREDATA);
         m_position = bundle.getInt(BUNDLE_PHOTO_POSITION);
      }
   }

   @Override
   protected void onSaveState(Bundle out)
   {
      if (out != null)
      {
         out.putString(BUNDLE_PHOTO_TOKEN, m_token);
         out.putString(BUNDLE_PHOTO_PHOTOS, m_photos.toString());
         out.putBoolean(BUNDLE_PHOTO_MOREDATA, m_moreData);
         out.putInt(BUNDLE_PHOTO_POSITION, m_position);
      }
   }
}
