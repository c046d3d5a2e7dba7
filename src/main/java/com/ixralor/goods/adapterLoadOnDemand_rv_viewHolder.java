/*
 * Base view holder for the paging adapter: keeps the root view and the bound position, which
 * onBindViewHolder sets, and leaves filling from one data row to subclasses.
 */
package com.ixralor.goods;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Map;

/**
 * Используется для кэширования View конкретного адаптера адаптера
 */
abstract class adapterLoadOnDemand_rv_viewHolder extends RecyclerView.ViewHolder {
  View m_root;
  int position;

  public adapterLoadOnDemand_rv_viewHolder(View view) {
    super(view);

    m_root = view;
  }

  public abstract void bindData(Map<String, Object> data);
}
