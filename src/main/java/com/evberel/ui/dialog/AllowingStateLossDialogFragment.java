package com.evberel.ui.dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Base of the app's dialogs: a DialogFragment that may be shown and dismissed after the activity's
 * state has been saved (e.g. when a web service answer arrives while the activity is paused),
 * instead of failing with an IllegalStateException.
 */
public class AllowingStateLossDialogFragment extends DialogFragment
{
	@Override
	public void show(FragmentManager manager, String tag)
	{
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(this, tag);
		transaction.commitAllowingStateLoss();
	}

	@Override
	public int show(FragmentTransaction transaction, String tag)
	{
		transaction.add(this, tag);
		return transaction.commitAllowingStateLoss();
	}

	@Override
	public void dismiss()
	{
		dismissAllowingStateLoss();
	}
}
