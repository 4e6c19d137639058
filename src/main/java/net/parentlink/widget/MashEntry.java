package net.parentlink.widget;

import net.parentlink.common.R;

public class MashEntry
{
	private static final int[] BACKGROUND_COLORS = {R.color.mash_entry_0, R.color.mash_entry_1, R.color.mash_entry_2, R.color.mash_entry_3, R.color.mash_entry_4, R.color.mash_entry_5};

	/** A colour resource, the same one for the same index. */
	public static int backgroundColorForIndex(int index)
	{
		return BACKGROUND_COLORS[Math.floorMod(index, BACKGROUND_COLORS.length)];
	}
}
