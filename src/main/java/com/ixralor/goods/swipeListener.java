package com.ixralor.goods;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewParent;
import android.widget.PopupMenu;

/**
 * A button on the action page of an attribute row of FragmentGoods: closes the row and runs its
 * edit, delete or complain item for that row, as the attribute context menu would.
 */
class swipeListener implements View.OnClickListener
{
    private final Swipe m_pager;
    private final complexView m_item;
    private final int m_menuId;

    public swipeListener(FragmentGoods.swipeButton button, Swipe pager, complexView item, FragmentGoods.swipeType type)
    {
        m_pager = pager;
        m_item = item;
        m_menuId = type == FragmentGoods.swipeType.EDIT ? R.id.menuAttrEdit : (type == FragmentGoods.swipeType.DELETE ? R.id.menuAttrDelete : R.id.menuAttrComplain);
    }

    @Override
    public void onClick(View v)
    {
        m_pager.setCurrentItem(0, true);
        // The row's fragment is the FragmentGoods whose view holds the row.
        for (ViewParent p = m_item.getParent(); p != null; p = p.getParent())
            for (Fragment f : ((FragmentActivity) v.getContext()).getSupportFragmentManager().getFragments())
                if (f instanceof FragmentGoods && f.getView() == p)
                {
                    ((FragmentGoods) f).m_attrEditing = m_item;
                    f.onContextItemSelected(new PopupMenu(v.getContext(), v).getMenu().add(0, m_menuId, 0, ""));
                    return;
                }
    }
}
