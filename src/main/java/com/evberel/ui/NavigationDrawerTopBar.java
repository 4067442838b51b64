/*
 * A RelativeLayout title bar for the navigation drawer whose entire content comes from a setup
 * listener. setSetupListener stores the listener, inflates the bar's layout into this view, looks
 * up the start and end buttons, the title text and the divider, and then calls update. update asks
 * the listener again each time for bar visibility, each button's image and click action, the title
 * text and divider visibility. Before a non-null listener is set, the child views are null and
 * update does nothing. Each call with a non-null listener inflates the layout into this view
 * again.
 */
package com.evberel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evberel.helper.AppContext;
import com.evberel.helper.listeners.NavigationDrawerTopBarButtonSetupListener;
import com.evberel.helper.listeners.NavigationDrawerTopBarSetupListener;
import com.evberel.signature_sdk.R;

public class NavigationDrawerTopBar extends RelativeLayout
{
    protected ImageView mButtonStart;
    protected ImageView mButtonEnd;
    protected TextView mTitleText;
    protected View mTitleDividerView;

    /**
     * Source of all displayed state. It stays null until setSetupListener receives a non-null
     * listener.
     */
    protected NavigationDrawerTopBarSetupListener mSetupListener;

    public NavigationDrawerTopBar(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
    }

    public NavigationDrawerTopBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public NavigationDrawerTopBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public NavigationDrawerTopBar(Context context)
    {

        super(context);

    }

    public void setSetupListener(NavigationDrawerTopBarSetupListener setupListener)
    {
        // A null listener is ignored, so the previous listener and views stay in place.
        if (setupListener != null)
        {
            mSetupListener = setupListener;

            final LayoutInflater inflater = AppContext.getLayoutInflater(true);
            // attachToRoot is true, so the inflated views become children of this bar, and the
            // findViewById calls below find them on this view.
            inflater.inflate(R.layout.navigation_drawer_topbar_layout, this, true);

            mButtonStart = (ImageView) findViewById(R.id.nav_drawer_title_button_start);
            mButtonEnd = (ImageView) findViewById(R.id.nav_drawer_title_button_end);
            mTitleText = (TextView) findViewById(R.id.nav_drawer_title);
            mTitleDividerView = findViewById(R.id.nav_drawer_title_divider);

            // Fills the freshly inflated views right away, so the bar never shows empty layout
            // defaults.
            update();
        }
    }

    /**
     * Re-reads every value from the listener on each call, so calling it again reflects changed
     * listener state. Each view is null-checked, so a layout lacking one of the ids still updates
     * the rest.
     */
    public void update()
    {
        if (mSetupListener != null)
        {
            boolean topBarShouldBeVisible = mSetupListener.shouldTitleBarBeUsed();
            // The whole bar is hidden with GONE when unused, so it takes no space, but the child
            // views are still updated below.
            setVisibility(topBarShouldBeVisible ? View.VISIBLE : View.GONE);

            if (mButtonStart != null)
            {
                final NavigationDrawerTopBarButtonSetupListener startButtonListener = mSetupListener.getStartTitleButtonSetupListener();
                // The start button is shown only when a button listener exists and asks to be
                // used. Otherwise it is set to GONE.
                if ((startButtonListener != null) && startButtonListener.shouldTitleButtonBeUsed())
                {
                    mButtonStart.setVisibility(View.VISIBLE);
                    mButtonStart.setImageResource(startButtonListener.getTitleButtonImageResource());

                    // start button click listener
                    mButtonStart.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            startButtonListener.executeTitleButtonClick();
                        }
                    });
                }
                else
                {
                    mButtonStart.setVisibility(View.GONE);
                }
            }

            if (mButtonEnd != null)
            {
                // Handled the same way as the start button, with its own listener from
                // getEndTitleButtonSetupListener.
                final NavigationDrawerTopBarButtonSetupListener endButtonListener = mSetupListener.getEndTitleButtonSetupListener();
                if ((endButtonListener != null) && endButtonListener.shouldTitleButtonBeUsed())
                {
                    mButtonEnd.setVisibility(View.VISIBLE);
                    mButtonEnd.setImageResource(endButtonListener.getTitleButtonImageResource());

                    // end button click listener
                    mButtonEnd.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            endButtonListener.executeTitleButtonClick();
                        }
                    });
                }
                else
                {
                    mButtonEnd.setVisibility(View.GONE);
                }
            }

            if (mTitleText != null)
            {
                final String titleText = mSetupListener.getTitleText();
                mTitleText.setText(titleText);
            }

            if (mTitleDividerView != null)
            {
                final boolean shouldTitleBarDividerBeUsed = mSetupListener.shouldTitleBarDividerBeUsed();
                // The divider is hidden with GONE rather than INVISIBLE, so it takes no space.
                mTitleDividerView.setVisibility(shouldTitleBarDividerBeUsed ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Returns null until setSetupListener has inflated the layout.
     */
    public ImageView getButtonEnd()
    {

        return this.mButtonEnd;

    }

}
