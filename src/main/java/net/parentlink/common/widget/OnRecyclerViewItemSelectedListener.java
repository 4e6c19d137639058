/*
 * Gets a tapped row's list, holder, adapter position and item id, as ItemSelection reports them.
 */
package net.parentlink.common.widget;

import androidx.recyclerview.widget.RecyclerView;

public interface OnRecyclerViewItemSelectedListener
{
	void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id);
}
