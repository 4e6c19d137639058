package net.parentlink.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView laid out as a vertical list, whose row taps go to an OnRecyclerViewItemSelectedListener. */
public class ListRecyclerView extends RecyclerView
{
	private final ItemSelection itemSelection = new ItemSelection(this);

	public ListRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setLayoutManager(new LinearLayoutManager(context));
	}

	public void setOnItemSelectedListener(OnRecyclerViewItemSelectedListener listener)
	{
		itemSelection.setListener(listener);
	}
}
