package net.parentlink.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView laid out as a grid of two columns, whose row taps go to an OnRecyclerViewItemSelectedListener. */
public class GridRecyclerView extends RecyclerView
{
	private final ItemSelection itemSelection = new ItemSelection(this);

	public GridRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setLayoutManager(new GridLayoutManager(context, 2));
	}

	public void setOnItemSelectedListener(OnRecyclerViewItemSelectedListener listener)
	{
		itemSelection.setListener(listener);
	}
}
