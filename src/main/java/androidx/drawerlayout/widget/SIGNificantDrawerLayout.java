package androidx.drawerlayout.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's drawer layout (root of layout/documentview), a DrawerLayout that holds the document
 * view and the navigation drawer.
 */
public class SIGNificantDrawerLayout extends DrawerLayout
{
	public SIGNificantDrawerLayout(Context context)
	{
		super(context);
	}

	public SIGNificantDrawerLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SIGNificantDrawerLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
