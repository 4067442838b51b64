/*
 * Presents the in-app purchase items in an expandable list and routes the user's choices to
 * IABManager. The adapter gets an InvokePurchaseAction callback that dismisses the dialog and
 * starts the billing flow for the chosen product. Tapping an item the manager reports as a valid
 * subscription opens that subscription's management instead, and a separate button manages all
 * subscriptions. Items come from the map given to newInstance, or from the manager's current items
 * when the fragment is recreated through the public constructor. All groups are expanded each time
 * the dialog starts.
 */
package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.ProductDetails;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.inapp.IABManager;
import com.evberel.inapp.PurchaseBundle;
import com.evberel.inapp.R;
import com.evberel.ui.adapters.IABAdapter;

import java.util.HashMap;
import java.util.Map;

public class IABPurchaseDialog extends DialogFragment
{
  private static final String LOG_TAG = "IABPurchaseDialog";

  public static IABPurchaseDialog newInstance(HashMap<String, PurchaseBundle> purchases)
  {
    return new IABPurchaseDialog(purchases);
  }

  private HashMap<String, PurchaseBundle> mPurchases;

  private ExpandableListView mPurchaseListView;
  private IABAdapter mPurchaseAdapter;

  private Button mManageSubscriptions;

  public IABPurchaseDialog()
  {
    this(IABManager.sharedInstance().getIabItems());
  }

  private IABPurchaseDialog(HashMap<String, PurchaseBundle> purchases)
  {
    mPurchases = purchases;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NORMAL, R.style.SIGNificantIABDialogTheme);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View dialogView = inflater.inflate(R.layout.inapp_purchase_dialog, container);

    if (dialogView == null)
    {
      SIGNificantLog.d(LOG_TAG, "dialogView ist null!");
      return null;
    }

    mPurchaseListView = (ExpandableListView) dialogView.findViewById(R.id.inapp_dialog_expandable_listview);

    mPurchaseAdapter = new IABAdapter(mPurchases, new InvokePurchaseAction()
    {
      @Override
      public void invokePurchase(ProductDetails item)
      {
        SIGNificantLog.d(LOG_TAG, "Purchase intent called for item: " + item.getProductId());
        IABPurchaseDialog.this.dismiss();

        IABManager.sharedInstance().launchBillingFlow(item);
      }
    });

    if (mPurchaseListView != null)
    {
      mPurchaseListView.setAdapter((ExpandableListAdapter) mPurchaseAdapter);

      if (mPurchaseAdapter != null)
      {
        mPurchaseListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
          @Override
          public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
          {
            // Children without a bundle, or whose middle element has no valid subscription, do
            // nothing; the click is still reported as handled by returning true.
            PurchaseBundle purchase = mPurchaseAdapter.getChild(groupPosition, childPosition);

            if (purchase != null)
            {
              // whenever the user has a valid subscription, we start the intent to manage the subscription
              if (IABManager.sharedInstance().hasValidSubscription(purchase.getMiddle()))
              {
                IABPurchaseDialog.this.dismiss();
                IABManager.sharedInstance().manageSubscription(purchase.getMiddle());
              }
            }
            return true;
          }
        });
      }

    }

    mManageSubscriptions = (Button) dialogView.findViewById(R.id.inapp_dialog_manage_subscriptions);
    if (mManageSubscriptions != null)
    {
      // The manage button is enabled only when some map entry is a subscription; an empty or null
      // map leaves it disabled.
      boolean hasAtLeastOneSubscription = false;

      HashMap<String, PurchaseBundle> purchases = mPurchases;
      if (purchases != null)
      {
        for (Map.Entry<String, PurchaseBundle> subscription : purchases.entrySet())
        {
          if (subscription != null && subscription.getValue() != null && subscription.getValue().isSubscription())
          {
            hasAtLeastOneSubscription = true;
            break;
          }
        }
      }

      mManageSubscriptions.setClickable(hasAtLeastOneSubscription);
      mManageSubscriptions.setEnabled(hasAtLeastOneSubscription);
      mManageSubscriptions.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          IABPurchaseDialog.this.dismiss();
          IABManager.sharedInstance().manageSubscriptions();
        }
      });
    }

    return dialogView;
  }

  @Override
  public void onStart()
  {
    super.onStart();
    if (mPurchaseListView != null && mPurchaseAdapter != null)
    {
      // Each group is expanded on start, so the items are visible without tapping a header.
      for (byte iIndex = 0; iIndex < mPurchaseAdapter.getGroupCount(); iIndex++)
        mPurchaseListView.expandGroup(iIndex);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Dialog dialog = super.onCreateDialog(savedInstanceState);

    dialog.setTitle(AppContext.mResources.getString(R.string.opt_inapp_purchase));
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);

    // The OK button is added only when the base dialog is an AlertDialog.
    if (dialog instanceof AlertDialog)
    {
      AlertDialog alertDialog = (AlertDialog) dialog;
      alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppContext.mResources.getString(R.string.okText), new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
        }
      });
    }

    return dialog;
  }

  @Override
  public void show(FragmentManager manager, String tag)
  {
    // Pending transactions run first so that a fragment added by an earlier show call is found by
    // tag, preventing a duplicate dialog under the same tag.
    manager.executePendingTransactions();

    if (manager.findFragmentByTag(tag) == null)
      super.show(manager, tag);
  }

  /**
   * Callback through which the adapter asks the dialog to buy a product.
   */
  public interface InvokePurchaseAction
  {
    void invokePurchase(ProductDetails item);
  }
}
