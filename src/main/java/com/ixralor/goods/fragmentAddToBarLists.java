/*
 * Lets the user attach one good, identified by m_gtoken, to its favourites, its wishes, one of the
 * user's existing lists, or a new list. The header holds two checkbox rows and a new-list button.
 * The rows below come from ListProvider, each carrying a flag saying whether the good is already
 * in that list. The good's token, name, ptoken, group id and flags arrive through the constructor
 * or are restored from the bundle in onInitState. A favourite or wish toggle and a list tap each
 * end by popping this fragment with onBackPressed, while the new-list button opens
 * fragmentBarLists_new on top.
 */
package com.ixralor.goods;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixralor.goods.listsprovider.ListProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fragmentAddToBarLists extends fragmentList
{	
	
private LinearLayout m_root = null;
private complexView m_favoriteGoods = null;
private complexView m_wishes = null;
private complexView m_newListCreate = null;
/**
 * Initial checked state of the favourites and wishes rows in the header; both are saved and
 * restored with the instance state.
 */
private boolean isWishedGood = false;
private boolean isFavoriteGood = false;

/**
 * The name and ptoken are copied into both an existing-list insert and a new-list record, so they
 * must describe the same good as m_gtoken.
 */
private String name = null;
private JSONObject ptoken = null ;
/**
 * A single listener instance is shared by every list row and re-reads the clicked row's data from
 * its tag.
 */
private ListClicker m_Clicker = new ListClicker();
private NewListCreateWithItemClicker newListCreateWithItemClicker = new NewListCreateWithItemClicker();
/**
 * These keys are shared by onSaveInstanceState and onInitState; renaming one on only one side
 * loses that value on recreation.
 */
private final String BUNDLE_ADDTOBL_TOKEN	= "BUNDLE_ADDTOBL_TOKEN";
private final String BUNDLE_ADDTOBL_WISHED	= "BUNDLE_ADDTOBL_WISHED";
private final String BUNDLE_ADDTOBL_FAV 	= "BUNDLE_ADDTOBL_FAV";
private final String BUNDLE_ADDTOBL_NAME = "BUNDLE_ADDTOBL_NAME";
private final String BUNDLE_ADDTOBL_PTOKEN = "BUNDLE_ADDTOBL_PTOKEN";
private final String BUNDLE_ADDTOBL_GRPID = "BUNDLE_ADDTOBL_GRPID";
/**
 * Handler passed to the favourite and wish protocol calls. It is not saved in the bundle;
 * onInitState recovers it from the FragmentGoods fragment instead.
 */
private controller.pakhandler m_hdr;	
private String m_gtoken;
private String m_grpid;

/**
 * Builds a new list record with "t" set to "lb", whose "obj" describes this good. Group id and
 * ptoken are added only when non-null. On a JSONException the partly filled object is still
 * returned.
 */
private JSONObject formLBWithoutIdl()
{
	JSONObject lb = new JSONObject();
	try
	{
		lb.put("ut_l", sqlcontroller.getUsertoken());
		lb.put("modified", 1);
        JSONObject obj = new JSONObject();
		obj.put("id", m_gtoken);
		obj.put("n", name);
		obj.put("t", "g");
		if (m_grpid != null)
		obj.put("grpid", m_grpid);
		if (ptoken != null)
		obj.put("ptoken", ptoken);
		lb.put("obj", obj);
		// The record gets a fresh random id, upper-cased with Locale.ROOT so the text does not
		// depend on the device locale.
		lb.put("id", UUID.randomUUID().toString().toUpperCase(Locale.ROOT));
		lb.put("d", false);
		lb.put("t", "lb");
		// A single timestamp feeds both "u" and "c", so a new record's created and updated values
		// are identical.
		long date = ListProvider.getTimeStamp();
		lb.put("u", date);
		lb.put("c", date);
		lb.put("st", 0);
		lb.put("techcnt", 1000);
        logger.testPrintJson(lb.toString());
	} 
	catch (JSONException e1)
	{
		e1.printStackTrace();
	}
	return lb;
}
@Override
public void onSaveState(Bundle outState)
{
}
/**
 * Only non-null strings are written, so onInitState finds their keys only when values exist. The
 * ptoken is stored as JSON text because a Bundle cannot hold a JSONObject.
 */
@Override
public void onSaveInstanceState(Bundle outState)
{
	if (m_gtoken != null)
		outState.putString(BUNDLE_ADDTOBL_TOKEN, m_gtoken);
	if (name != null)
		outState.putString(BUNDLE_ADDTOBL_NAME, name);
	if (ptoken != null)
		outState.putString(BUNDLE_ADDTOBL_PTOKEN, ptoken.toString());
	if (m_grpid != null)
		outState.putString(BUNDLE_ADDTOBL_GRPID, m_grpid);
	outState.putBoolean(BUNDLE_ADDTOBL_FAV, isFavoriteGood);
	outState.putBoolean(BUNDLE_ADDTOBL_WISHED, isWishedGood);
}

/**
 * Used when the system recreates the fragment; the good's fields are then filled from the saved
 * bundle in onInitState.
 */
public fragmentAddToBarLists() {
	super(AppGoods.analyticsScreenName.BAR_LISTS,null,R.layout.list_item_list_header,null,new int[] {R.id.tvLabel,R.id.tvCheckBox,R.id.headerRoot},2,viewtype.LIST);
}
public fragmentAddToBarLists(controller.pakhandler hdr,String grpid,String gToken,boolean isWishedGood,boolean isFavoriteGood,String name,JSONObject ptoken)
{
	super(AppGoods.analyticsScreenName.BAR_LISTS,null,R.layout.list_item_list_header,null,new int[] {R.id.tvLabel,R.id.tvCheckBox,R.id.headerRoot},2,viewtype.LIST);
	m_hdr = hdr;
	this.m_gtoken = gToken;
	this.isWishedGood = isWishedGood;
	this.isFavoriteGood = isFavoriteGood;
	this.name = name;
	this.ptoken = ptoken;
	this.m_grpid = grpid;
}
@Override
protected void onCreateContextMenuExplicit(ContextMenu menu, Map<String, Object> item)
{
}
@Override
protected boolean adapterSetViewValue(View view, Object data, String textRepresentation)
{
	return false;
}
/**
 * Called once per bound view id of a row. The root stores the row map as a tag under its own id
 * for ListClicker, the label shows "n", and the checkbox shows "contained", which defaults to
 * false.
 */
@Override
protected boolean adapterOnBindView(View view, Object data,	Map<String, Object> item, int id, int actualId, int listLayoutId)
{
	TextView tv_label = null;
	if (view instanceof TextView)
		tv_label = (TextView) view;
	CheckBox checkBox = null;
	if (view instanceof CheckBox)
		checkBox = (CheckBox) view;
	boolean contained =util.getShitFromMap(item, "contained", false);
	switch (view.getId())
	{
	case R.id.headerRoot:
		view.setTag(view.getId(), item);
		view.setOnClickListener(m_Clicker);
		break;
	case R.id.tvLabel:
		tv_label.setText((String) item.get("n"));
        break;
	case R.id.tvCheckBox:
		checkBox.setChecked(contained);
		break;
	}
	return false;
}

@Override
protected void adapterOnSubViewCreated(View view, int layoutId)
{
}
@Override
protected void adapterOnAfterGetView(int position, View convertView,	adapterLoadOnDemand.viewHolder holder, ViewGroup parent)
{
}
@Override
protected void adapterSetImageViewValue(ImageView imageView, Object item)
{
}
@Override
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
}

@Override
public void onResume()
{
	m_act.setAppTitle(R.string.titleLists);
	super.onResume();	
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
{
	View v = super.onCreateView(inflater,container, savedInstanceState);
	return v;
}
/**
 * The argument is a whole header row; its checkbox is found by id inside it.
 */
private void setCheckState(View chkbox, boolean isChecked)
{
	CheckBox box;
	box = (CheckBox) chkbox.findViewById(R.id.tvCheckBox);
	box.setChecked(isChecked);
}
/**
 * Only keys present in the bundle overwrite fields, so values set by the constructor stay
 * otherwise. A failed ptoken parse leaves ptoken unchanged.
 */
@Override
protected void onInitState(Bundle savedState)
{
   if (savedState != null)
   {
	   if (savedState.containsKey(BUNDLE_ADDTOBL_TOKEN))
		   m_gtoken = savedState.getString(BUNDLE_ADDTOBL_TOKEN);
	   if (savedState.containsKey(BUNDLE_ADDTOBL_FAV))
		   isFavoriteGood = savedState.getBoolean(BUNDLE_ADDTOBL_FAV);
	   if (savedState.containsKey(BUNDLE_ADDTOBL_WISHED))
		   isWishedGood = savedState.getBoolean(BUNDLE_ADDTOBL_WISHED);
	   if (savedState.containsKey(BUNDLE_ADDTOBL_NAME))
		   name = savedState.getString(BUNDLE_ADDTOBL_NAME);
	   if (savedState.containsKey(BUNDLE_ADDTOBL_GRPID))
		   m_grpid = savedState.getString(BUNDLE_ADDTOBL_GRPID);
	   if (savedState.containsKey(BUNDLE_ADDTOBL_PTOKEN))
		   try
	   {
		   ptoken = new JSONObject (savedState.getString(BUNDLE_ADDTOBL_PTOKEN));
	   } catch (JSONException e)
	   {
		   e.printStackTrace();
	   }
	   // The handler is looked up by FragmentGoods' simple class name used as its tag; if no such
	   // fragment exists, m_hdr stays unset.
	   Fragment f = m_act.getSupportFragmentManager().findFragmentByTag(FragmentGoods.class.getSimpleName());
	   if (f instanceof FragmentGoods)
		   m_hdr = ((FragmentGoods)f).getHDR();
   }
}
@Override
protected void onCanceled(controller.pakkage reply)
{}
@Override
protected void onError(controller.pakkage reply)
{}
@Override
protected void onRequestCompleted(controller.pakkage reply)
{}
/**
 * No request is sent; the progress state is set to success at once and the rows are filled
 * synchronously from local data.
 */
@Override
protected void doGetExplicit()
{
	setProgressState(progressState.SUCCESS);
	initLists(); 
}
@Override
protected boolean isScrollSwipeEnabled()
{
	return false;
}
@Override
protected void onRequestRefused(controller.pakkage reply)
{}
@Override
protected void onRequestTimeout(controller.pakkage reply)
{}
@Override
protected void onStartRefreshing()
{}
@Override
protected void onInitAdapter()
{
}
/**
 * Each provider element becomes a map with "n", "id" and "contained", appended to the adapter's
 * current list. A null array leaves the adapter untouched.
 */
private void initLists()
{
	JSONArray dat = ListProvider.getListHeaderWithCheckOfGoodByToken(m_gtoken);
	if (dat != null)
	{
		List<Map<String, Object>> map = getAdapter().getList();
		String label, id;
		int i, length;
		boolean isChecked;
		JSONObject jo;
		for (i = 0, length = dat.length(); i < length; i++)
		{
			jo = dat.optJSONObject(i);
			label =  (String) util.getShitFromJsonObj(jo,"n",String.class, null);
            id = (String) util.getShitFromJsonObj(jo,"id",String.class, null);
			// A missing "contained" value counts as false, so the row shows unchecked.
			isChecked =(boolean) util.getShitFromJsonObj(jo, "contained", Boolean.class, false);
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("n", label);
			item.put("id", id);
			item.put("contained", isChecked);
			map.add(item);
		}
		// Turns off load-on-demand, since all rows come from a single local call.
		getAdapter().setMoredata(false);
		getAdapter().setList(map);
		getAdapter().notifyDataSetChanged();
	}
}
/**
 * Builds a vertical header: a section title, then the favourites and wishes rows sharing one
 * listener, then a second section title and the new-list button. Both checkboxes start from the
 * current flags.
 */
@Override
protected View setHeaderView()
{
	m_root = new LinearLayout(m_act);
	m_root.setOrientation(LinearLayout.VERTICAL);		
	complexView headerListTitle = new complexView(m_act,R.layout.list_header, 16);
	m_root.addView(headerListTitle);
	chkboxListener l = new chkboxListener();	
	m_favoriteGoods = guiFactory.createComplexView(m_root, R.layout.list_item_with_checkbox, 4, new String[]{getString(R.string.favoriteGoods)}, l);
	m_wishes =  guiFactory.createComplexView(m_root, R.layout.list_item_with_checkbox, 4, new String[]{getString(R.string.wishes)}, l);
	setCheckState(m_favoriteGoods, isFavoriteGood);
	setCheckState(m_wishes, isWishedGood);
	//кнопка создания нового списка
	headerListTitle = new complexView(m_act,R.layout.list_header, 16);
	m_root.addView(headerListTitle);
	m_newListCreate = new complexView(m_act,R.layout.list_button, 16);
	m_newListCreate.setValue(R.string.blistsAddToNewList, 0);
	m_newListCreate.setOnClickListener(newListCreateWithItemClicker);
	m_root.addView(m_newListCreate);
	return m_root;
}
@Override
protected View setNonScrollableHeaderView()
{
	return null;
}
/**
 * The checkbox state is read before it is flipped, and that old state picks the call. For example,
 * tapping an unchecked favourites row checks it and calls addGoodFavor, while tapping a checked
 * one calls removeGoodFavor.
 */
private class chkboxListener implements View.OnClickListener
{
	@Override
	public void onClick(View v)
	{
		if (v instanceof complexView)
		{
		 complexView view = (complexView)v;
		 CheckBox box = (CheckBox)view.findViewById(R.id.tvCheckBox);
		 boolean state = box.isChecked();
		 box.setChecked(!state);
		 //проверяем на нажат он или нет
		 if (view.equals(m_favoriteGoods))
		  {
			if (!state)
				protocol.addGoodFavor(m_hdr, m_gtoken);
			else
				protocol.removeGoodFavor(m_hdr, m_gtoken);
		  }
		  else
		  if (view.equals(m_wishes))
		  {
			if (!state)
				protocol.addGoodWished(m_hdr, m_gtoken);
			else
				protocol.removeGoodWished(m_hdr, m_gtoken);
		  }
		// The screen closes after either toggle, so one tap applies a single change.
		hide();
		}
	}	
}
/**
 * Pops this fragment off the back stack through the activity.
 */
public void hide ()
{
	m_act.onBackPressed(); //удаляем себя из бэкстека
}
@Override
protected View setFooterView()
{
	return null;
}
@Override
protected void onItemClick(AdapterView<?> l, View v, Map<String, Object> item, int position, long id)
{
}
/**
 * Reads the row map stored by adapterOnBindView; a view without that tag is ignored. The good is
 * then added to the list with that id.
 */
private class ListClicker implements View.OnClickListener
{
	@Override
	public void onClick(View v)
	{
		Object o =	v.getTag(v.getId());
		if (o == null)
			return;
		Map<String,Object> map = (HashMap<String,Object>)o;
		if (map == null)
			return;
		String id = (String)map.get("id");
		ListProvider.addListItemFromGoodProfileByLbIdAndIdl(id, m_gtoken, name,  ptoken, m_grpid);
		// The row is marked contained in the shared map before the screen is left.
		map.put("contained", true);
		m_act.onBackPressed();
	}
}
/**
 * Opens the list editor in NEW mode with a prepared record that already describes this good; this
 * fragment stays on the back stack beneath it.
 */
private class NewListCreateWithItemClicker implements View.OnClickListener
{
	@Override
	public void onClick(View v)
	{
		JSONObject jo = formLBWithoutIdl();
		fragmentBarLists_new fragment = new fragmentBarLists_new(null,fragmentBarLists_new.listAction.NEW,jo);
		m_act.showFragment(fragment);
	}
}
}
