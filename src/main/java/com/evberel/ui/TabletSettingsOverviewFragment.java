/*
 * Preference fragment that can act as a sidebar menu for its own top-level preferences. When the
 * arguments hold the sidebar flag, onStart builds a ListView of the preference titles in the
 * activity's settings_sidebar. A click creates the clicked preference's fragment class by
 * reflection and shows it in settings_main. selectedPosition, which starts at 0, is shared between
 * the row adapter, the click handler and the row highlight.
 */
package com.evberel.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;

public abstract class TabletSettingsOverviewFragment extends PreferenceFragmentCompat {
    private static final String SIDEBAR_ENABLED_KEY = "sidebarEnabled";
    /**
     * Kept across onStart calls, so returning to the screen reselects the last item; a recreated
     * instance starts again at 0.
     */
    private int selectedPosition;

    /**
     * Used on recreation. The sidebar flag is then read back from the restored arguments.
     */
    protected TabletSettingsOverviewFragment() {
    }

    /**
     * Keeping the flag in the arguments lets it survive when the system recreates the fragment.
     */
    protected TabletSettingsOverviewFragment(boolean sidebarEnabled) {
        Bundle arguments = new Bundle();
        arguments.putBoolean(SIDEBAR_ENABLED_KEY, sidebarEnabled);
        setArguments(arguments);
    }


    @Override
    public void onStart() {
        super.onStart();

        if (getArguments() != null && getArguments().getBoolean(SIDEBAR_ENABLED_KEY)) {


            PreferenceGroup screen = getPreferenceScreen();
            // Only the top-level preferences become sidebar rows.
            int count = screen.getPreferenceCount();

            final String[] items = new String[count];
            final String[] fragments = new String[count];   // store the fragments name to instantiate & open them later on item click

            for (int i = 0; i < count; i++) {
                // Each title and fragment name shares one index, so a clicked row position selects
                // the matching fragment class.
                items[i] = screen.getPreference(i).getTitle().toString();

                fragments[i] = screen.getPreference(i).getFragment();
            }

            ListView list = new ListView(getContext());
            list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, android.R.id.text1, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Rows are recolored on every getView call, so recycled rows keep the correct
                    // highlight while scrolling.
                    View row = super.getView(position, convertView, parent);
                    boolean selected = position == selectedPosition;
                    ((TextView) row.findViewById(android.R.id.text1)).setTextColor(selected ? Color.WHITE : Color.BLACK);
                    row.setBackgroundResource(selected ? R.color.preference_tablet_highlight_background_color : R.color.transparent);
                    return row;
                }
            });

            list.setOnItemClickListener((parent, clickedView, position, id) -> {
                // Open new fragment
                FragmentManager mgr = getFragmentManager();
                if (mgr != null) {
                    try {
                        Class<?> fragmentClass = Class.forName(fragments[position]);

                        // newInstance needs a public no-argument constructor, so the fragment
                        // classes named in the XML must have one.
                        mgr.beginTransaction().replace(R.id.settings_main, (Fragment) fragmentClass.newInstance()).commit();

                        // The selection moves only after the replace succeeds; on a caught failure
                        // the highlight stays where it was.
                        selectedPosition = position;
                        highlightSelectedItem(position, list);
                    } catch (ClassNotFoundException e) {
                        SIGNificantLog.e("Settings - load class failed (ClassNotFoundException)", e.getMessage(), e);
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        SIGNificantLog.e("Settings - load class failed (IllegalAccessException)", e.getMessage(), e);
                        e.printStackTrace();
                    } catch (java.lang.InstantiationException e) {
                        SIGNificantLog.e("Settings - load class failed (InstantiationException)", e.getMessage(), e);
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        SIGNificantLog.e("Settings - load class failed (IllegalStateException)", e.getMessage(), e);
                        e.printStackTrace();
                    }
                }
            });

            ViewGroup sidebar = getActivity().findViewById(R.id.settings_sidebar);
            // onStart runs each time the fragment starts, so the old list is cleared before the
            // new one is added.
            sidebar.removeAllViews();
            sidebar.addView(list, 0);
            // Select the last chosen item of sidebar (the first one initially)
            sidebar.post(() -> list.performItemClick(list, selectedPosition, list.getItemIdAtPosition(selectedPosition)));
        }
    }

    private void highlightSelectedItem(int position, ListView list) {
        // Only the visible child rows are recolored. A child index is offset from the adapter
        // position by the first visible position.
        for (int j = 0; j < list.getChildCount(); j++) {
            View currentChild = list.getChildAt(j);

            // For example, with first visible position 4, child 1 is adapter position 5.
            if (list.getFirstVisiblePosition() + j == position) {
                ((TextView) currentChild.findViewById(android.R.id.text1)).setTextColor(Color.WHITE);
                currentChild.setBackgroundResource(R.color.preference_tablet_highlight_background_color);
            } else {
                ((TextView) currentChild.findViewById(android.R.id.text1)).setTextColor(Color.BLACK);
                currentChild.setBackgroundResource(R.color.transparent);
            }
        }
    }
}
