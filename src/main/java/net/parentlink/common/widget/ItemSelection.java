package net.parentlink.common.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns row taps of a RecyclerView into onItemSelected calls. Rows get the click listener only
 * while an item listener is set, so without one they keep their own.
 */
class ItemSelection implements RecyclerView.OnChildAttachStateChangeListener, View.OnClickListener
{
	private final RecyclerView recyclerView;
	private OnRecyclerViewItemSelectedListener listener;

	ItemSelection(RecyclerView recyclerView)
	{
		this.recyclerView = recyclerView;
		recyclerView.addOnChildAttachStateChangeListener(this);
	}

	void setListener(OnRecyclerViewItemSelectedListener listener)
	{
		this.listener = listener;

		for (int i = 0; i < recyclerView.getChildCount(); ++i)
		{
			onChildViewAttachedToWindow(recyclerView.getChildAt(i));
		}
	}

	@Override
	public void onChildViewAttachedToWindow(View view)
	{
		if (listener != null)
		{
			view.setOnClickListener(this);
		}
	}

	@Override
	public void onChildViewDetachedFromWindow(View view)
	{
	}

	@Override
	public void onClick(View view)
	{
		RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);

		// a row being removed has no adapter position any more
		if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
		{
			listener.onItemSelected(recyclerView, holder, holder.getAdapterPosition(), holder.getItemId());
		}
	}
}
