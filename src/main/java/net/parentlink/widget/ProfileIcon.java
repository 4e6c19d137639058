package net.parentlink.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class ProfileIcon extends ImageView
{
	public ProfileIcon(Context context)
	{
		super(context);
	}

	public ProfileIcon(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/** Shows the image at imageUrl, or none when it is blank; the names are not shown. */
	public void init(String first, String last, String imageUrl)
	{
		if (imageUrl != null && !imageUrl.trim().isEmpty())
		{
			Picasso.get().load(imageUrl).into(this);
		}
		else
		{
			// a recycled row may still be loading an earlier image
			Picasso.get().cancelRequest(this);
			setImageDrawable(null);
		}
	}
}
