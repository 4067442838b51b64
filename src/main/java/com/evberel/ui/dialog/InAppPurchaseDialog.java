/*
 * Shows the in-app purchase options in a dialog built around an expandable list with two groups:
 * group 0 holds available subscriptions and group 1 holds purchased SKUs. The constructor inflates
 * the layout, gives the adapter two empty groups and adds an OK button. Callers then pass lists
 * through the setters, which hand each list to the adapter at its group index. update refreshes
 * the rows, and the expand and collapse methods open or close every group the adapter reports.
 */
package com.evberel.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.evberel.enums.AppStores;
import com.evberel.inapp.InAppBillingListener;
import com.evberel.inapp.SKU;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.InAppBillingAdapter;

import java.util.ArrayList;

public class InAppPurchaseDialog extends AlertDialog {
	private InAppBillingListener billingListener;
	private ExpandableListView expandableListView;
	private InAppBillingAdapter billingAdapter;
	private AppStores appStores;

	@SuppressLint("InflateParams")
	public InAppPurchaseDialog(Context context, InAppBillingListener billingListener, AppStores appStore) {
		super(context);
		this.billingListener = billingListener;
		appStores = appStore;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.inapp_purchase_dialog, null);
		setView(view);
		expandableListView = (ExpandableListView) view.findViewById(R.id.inapp_dialog_expandable_listview);
		expandableListView.setGroupIndicator(context.getResources().getDrawable(R.drawable.file_group_indicator));
		ArrayList<ArrayList<SKU>> initialList = new ArrayList<>();
		// Runs for i = 0 and i = 1, so both groups exist before any data arrives and the indices 0
		// and 1 used by the setters are already present.
		for (byte i = 0; i <= 1; i++) {
			initialList.add(new ArrayList<SKU>());
		}
		// The billing listener and store value are only passed on to the adapter; the dialog
		// itself never calls the listener.
		billingAdapter = new InAppBillingAdapter(context, initialList, this.billingListener, appStores);
		expandableListView.setAdapter((ExpandableListAdapter) billingAdapter);
		// The positive button only dismisses the dialog; it does not start or confirm a purchase.
		InAppPurchaseDialog.this.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getResources().getString(R.string.okText), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialogInterface, final int n) {
				dialogInterface.dismiss();

			}
		});
		InAppPurchaseDialog.this.setTitle(getContext().getResources().getString(R.string.opt_inapp_purchase));
	}

	/**
	 * Redraws the list after the adapter's data has changed; with no adapter it does nothing.
	 */
	public void update() {
		if (billingAdapter != null) {
			billingAdapter.notifyDataSetChanged();
		}
	}

	public void setAvailableInAppItems(ArrayList<SKU> availableItems) {
	}

	/**
	 * Subscriptions always go to group 0 of the adapter.
	 */
	public void setAvailableSubscriptions(ArrayList<SKU> availableSubscriptions) {
		if (expandableListView != null && billingAdapter != null) {
			billingAdapter.setSKUList(availableSubscriptions, 0);
		} else {
			// Builds a new two-group list with the given list at index 0 and an empty group at
			// index 1, then installs a new adapter built from it.
			ArrayList<ArrayList<SKU>> initialList = new ArrayList<>();
			for (byte i = 0; i <= 1; i++) {
				if (i == 0) {
					initialList.add(availableSubscriptions);
				} else {
					initialList.add(new ArrayList<SKU>());
				}
			}
			billingAdapter = new InAppBillingAdapter(getContext(), initialList, billingListener, appStores);
			expandableListView.setAdapter((ExpandableListAdapter) billingAdapter);
		}
	}

	/**
	 * Purchased SKUs go to group 1; the else branch mirrors setAvailableSubscriptions but puts the
	 * list at index 1 and leaves group 0 empty.
	 */
	public void setPurchasedSKUs(ArrayList<SKU> purchasedSkus) {
		if (expandableListView != null && billingAdapter != null) {
			billingAdapter.setSKUList(purchasedSkus, 1);
		} else {
			ArrayList<ArrayList<SKU>> initialList = new ArrayList<>();
			for (byte i = 0; i <= 1; i++) {
				if (i == 1) {
					initialList.add(purchasedSkus);
				} else {
					initialList.add(new ArrayList<SKU>());
				}
			}
			billingAdapter = new InAppBillingAdapter(getContext(), initialList, billingListener, appStores);
			expandableListView.setAdapter((ExpandableListAdapter) billingAdapter);
		}
	}

	public void onExpandAllGroups() {
		if (expandableListView != null && billingAdapter != null) {
			// The bound is read from the adapter on each pass, so with the two groups built here
			// it expands groups 0 and 1.
			for (byte i = 0; i < billingAdapter.getGroupCount(); i++) {
				expandableListView.expandGroup(i);
			}
		}
	}

	public void onCollapseAllGroups() {
		if (expandableListView != null && billingAdapter != null) {
			for (byte i = 0; i < billingAdapter.getGroupCount(); i++) {
				expandableListView.collapseGroup(i);
			}
		}
	}
}
