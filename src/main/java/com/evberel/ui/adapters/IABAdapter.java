/*
 * Shows the billing products of a purchase map in an expandable list with two groups: one-off
 * in-app items and subscriptions. The constructor splits and sorts the bundles once. From then on,
 * getSkuTypeForGroupPosition maps each group position to a product type, and the group, child and
 * count methods use that type to look up the matching list. Child rows show the product title,
 * description and price, plus the purchase time and state. A row's buy button is enabled or
 * disabled from its purchase state and the manager's paying flag, and a click hands the product
 * details to the purchase callback.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.evberel.helper.AppContext;
import com.evberel.inapp.IABManager;
import com.evberel.inapp.PurchaseBundle;
import com.evberel.inapp.R;
import com.evberel.ui.dialog.IABPurchaseDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("InflateParams")
public class IABAdapter extends ArrayAdapter<HashMap<String, HashMap<SkuDetails, Purchase>>>
        implements ExpandableListAdapter {

    /**
     * View holder for a group header. It is stored as the row's tag so that recycled headers skip
     * the findViewById lookups.
     */
    static public class InAppItemGroupContainer {
        public ImageView mGroupIcon;
        public TextView mGroupTitle;
        public TextView mChildInGroupCount;
    }

    /**
     * View holder for a product row, stored as the row's tag in the same way.
     */
    static public class InAppItemContainer {
        public RelativeLayout mContainer;
        public TextView mItemTitle;
        public TextView mItemDescription;
        public TextView mPurchaseTime;
        public TextView mPurchaseState;
        public TextView mItemTypeText;
        public ImageView mItemType;
        public Button mBuyButton;
    }

    /**
     * Keyed by product type. The constructor always puts both keys, so this map has exactly two
     * entries, even when a list is empty.
     */
    private HashMap<String, ArrayList<PurchaseBundle>> mPurchaseList;
    /**
     * Receives the product details when a buy button is clicked. May be null, in which case clicks
     * do nothing.
     */
    private IABPurchaseDialog.InvokePurchaseAction mInvokePurchaseAction;

    public IABAdapter(HashMap<String, PurchaseBundle> purchaseList, IABPurchaseDialog.InvokePurchaseAction action) {
        super(AppContext.mCurrentActivity, R.layout.inapp_purchase_group);
        mInvokePurchaseAction = action;

        mPurchaseList = new HashMap<>();
        ArrayList<PurchaseBundle> inAppList = new ArrayList<>();
        ArrayList<PurchaseBundle> subsList = new ArrayList<>();

        if (purchaseList != null) {
            // Entries with a null bundle or a null product type are skipped. Types other than
            // subscription or in-app fall into the default case and are dropped.
            for (Map.Entry<String, PurchaseBundle> entry : purchaseList.entrySet()) {
                if (entry == null ||
                    entry.getValue() == null ||
                    entry.getValue().getProductType() == null) {
                    continue;
                }

                String type = entry.getValue().getProductType();
                switch (type) {
                    default:
                        break;
                    case BillingClient.SkuType.SUBS:
                        subsList.add(entry.getValue());
                        break;
                    case BillingClient.SkuType.INAPP:
                        inAppList.add(entry.getValue());
                        break;
                }
            }
        }

        // Each group is sorted on its own with the bundle comparator, so child positions index
        // into these sorted lists.
        Collections.sort(inAppList, PurchaseBundle.Comparator);
        Collections.sort(subsList, PurchaseBundle.Comparator);

        mPurchaseList.put(BillingClient.SkuType.INAPP, inAppList);
        mPurchaseList.put(BillingClient.SkuType.SUBS, subsList);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        InAppItemGroupContainer itemGroupContainer;
        if (convertView == null) {
            LayoutInflater layoutInflater = AppContext.getLayoutInflater(true);
            convertView = layoutInflater.inflate(R.layout.inapp_purchase_group, null);

            itemGroupContainer = new InAppItemGroupContainer();
            itemGroupContainer.mGroupIcon = (ImageView) convertView.findViewById(R.id.inapp_purchase_group_icon);
            itemGroupContainer.mGroupTitle = (TextView) convertView.findViewById(R.id.inapp_purchase_group_title);
            itemGroupContainer.mChildInGroupCount = (TextView) convertView.findViewById(R.id.inapp_purchase_group_number_items);
            convertView.setTag(itemGroupContainer);
        } else {
            itemGroupContainer = (InAppItemGroupContainer) convertView.getTag();
        }

        // The title is chosen from the group's product type. Position 0 gives the in-app title and
        // every other position gives the subscription title.
        switch(getSkuTypeForGroupPosition(groupPosition)) {
            case BillingClient.SkuType.SUBS:
                itemGroupContainer.mGroupTitle.setText(AppContext.mResources.getString(R.string.inapp_dialog_available_subscriptions));
                break;

            case BillingClient.SkuType.INAPP:
                itemGroupContainer.mGroupTitle.setText(AppContext.mResources.getString(R.string.inapp_dialog_available_inapp_items));
                break;
        }

        // The count shown in the header comes from getChildrenCount, so an empty group shows zero.
        itemGroupContainer.mChildInGroupCount.setText(
                String.format(AppContext.mResources.getString(R.string.inapp_available_item_count),
                                                              getChildrenCount(groupPosition)));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        InAppItemContainer itemContainer;
        if (convertView == null) {
            LayoutInflater layoutInflater = AppContext.getLayoutInflater(true);
            convertView = layoutInflater.inflate(R.layout.inapp_purchase_item, null);

            itemContainer = new InAppItemContainer();
            itemContainer.mContainer = (RelativeLayout) convertView.findViewById(R.id.inapp_purchase_item_container);
            itemContainer.mItemTitle = (TextView) convertView.findViewById(R.id.inapp_purchase_item_title);
            itemContainer.mItemDescription = (TextView) convertView.findViewById(R.id.inapp_purchase_item_description);
            itemContainer.mPurchaseTime = (TextView) convertView.findViewById(R.id.inapp_purchase_item_purchase_time);
            itemContainer.mPurchaseState = (TextView) convertView.findViewById(R.id.inapp_purchase_item_purchase_state);
            itemContainer.mItemTypeText = (TextView) convertView.findViewById(R.id.inapp_purchase_item_type_text);
            itemContainer.mItemType = (ImageView) convertView.findViewById(R.id.inapp_purchase_item_type);
            itemContainer.mBuyButton = (Button) convertView.findViewById(R.id.inapp_purchase_item_buy_button);
            convertView.setTag(itemContainer);
        } else {
            itemContainer = (InAppItemContainer) convertView.getTag();
        }

        String inAppTypeDescription = null;
        String skuType = getSkuTypeForGroupPosition(groupPosition);
        final PurchaseBundle pair = getChild(groupPosition, childPosition);
        // If the bundle or its product details are missing, the row is returned without binding,
        // so a recycled row keeps the content of its last item.
        if (pair == null || pair.getLeft() == null) {
            return convertView;
        }

        final ProductDetails details = pair.getLeft();
        Purchase purchase = pair.getMiddle();
        switch(skuType) {
            case BillingClient.SkuType.SUBS:
                itemContainer.mItemType.setImageDrawable(ContextCompat.getDrawable(AppContext.mContext, R.drawable.ic_action_inapp_subscription));

                // Subscriptions always show both the time and the state lines. In-app items show
                // the time only when purchased and the state only when pending.
                itemContainer.mPurchaseTime.setVisibility(View.VISIBLE);
                itemContainer.mPurchaseState.setVisibility(View.VISIBLE);

                itemContainer.mItemTypeText.setText(AppContext.mResources.getString(R.string.inapp_item_type_inapp_item_subscription));
                break;

            case BillingClient.SkuType.INAPP:
                itemContainer.mItemType.setImageDrawable(ContextCompat.getDrawable(AppContext.mContext, R.drawable.ic_action_inapp_subscription));

                itemContainer.mPurchaseTime.setVisibility(purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ? View.VISIBLE : View.GONE);
                itemContainer.mPurchaseState.setVisibility(purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING ? View.VISIBLE : View.GONE);

                itemContainer.mItemTypeText.setText(AppContext.mResources.getString(R.string.inapp_item_type_inapp_item_consumable));
                break;
        }

        String productTitle = details.getTitle();
        // A non-null cropped title replaces the store title. If the cropped title is null, the
        // full title is shown.
        String croppedTitle = IABManager.getCroppedSKUTitle(productTitle);
        if (croppedTitle != null) {
            productTitle = croppedTitle;
        }

        itemContainer.mItemTitle.setText(productTitle);
        itemContainer.mItemDescription.setText(details.getDescription());
        boolean isBuyButtonEnabled;
        // The ProductType constants have the same string values as the SkuType constants used for
        // grouping. Subscriptions can be bought only while the manager reports no active payment.
        // In-app items can be bought unless their purchase is pending. Any other type is disabled.
        switch(details.getProductType()) {
            case BillingClient.ProductType.SUBS:
                isBuyButtonEnabled = !IABManager.sharedInstance().isPaying();
                break;

            case BillingClient.ProductType.INAPP:
                isBuyButtonEnabled = !(purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING);
                break;

            default:
                isBuyButtonEnabled = false;
                break;
        }
        itemContainer.mBuyButton.setEnabled(isBuyButtonEnabled);
        itemContainer.mBuyButton.setText(pair.getFormattedPrice());
        // The whole row is enabled or disabled together with its button.
        convertView.setEnabled(isBuyButtonEnabled);

        // The listener is set again on every bind, so a recycled button always buys the product
        // that is shown in the row now.
        itemContainer.mBuyButton.setOnClickListener(v -> {
        if (mInvokePurchaseAction != null) {
            mInvokePurchaseAction.invokePurchase(details);
        }
        });

        if (purchase != null) {
            // The purchase time is in epoch milliseconds and is shown in the default locale's
            // date-time format.
            Date dateTime = new Date(purchase.getPurchaseTime());
            DateFormat dateTimeFormat = DateFormat.getDateTimeInstance();
            String localeFormattedDateTime = dateTimeFormat != null ? dateTimeFormat.format(dateTime) : dateTime.toLocaleString();
            itemContainer.mPurchaseTime.setText(String.format(AppContext.mResources.getString(R.string.inapp_purchased_item_purchaseTime), localeFormattedDateTime));

            int purchaseStateCode = purchase.getPurchaseState();
            switch (purchaseStateCode) {
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                    inAppTypeDescription = AppContext.mResources.getString(R.string.inapp_purchased_item_purchaseState_unspecified);
                    break;
                case Purchase.PurchaseState.PENDING:
                    inAppTypeDescription = AppContext.mResources.getString(R.string.inapp_purchased_item_purchaseState_pending);
                    break;
                case Purchase.PurchaseState.PURCHASED:
                    // A purchased subscription that no longer auto-renews is shown with the
                    // canceled text instead of the purchased text.
                    if (BillingClient.SkuType.SUBS.equals(details.getProductType())) {
                        inAppTypeDescription = purchase.isAutoRenewing() ? AppContext.mResources.getString(R.string.inapp_purchased_item_purchaseState_purchased) :
                                               AppContext.mResources.getString(R.string.inapp_purchased_item_purchaseState_canceled);
                    } else {
                        inAppTypeDescription = AppContext.mResources.getString(R.string.inapp_purchased_item_purchaseState_purchased);
                    }
                    break;
            }
            itemContainer.mPurchaseState.setText(String.format(AppContext.mResources.getString(R.string.inapp_purchased_item_purchaseState), inAppTypeDescription));
        } else {
            // Rows without a purchase clear both lines, so a recycled row does not show the
            // previous item's purchase.
            itemContainer.mPurchaseTime.setText("");
            itemContainer.mPurchaseState.setText("");
        }
        return convertView;
    }

    @Override
    public int getCount() {
        // Returns the number of group lists, which the constructor fixes at two.
        return mPurchaseList != null ? mPurchaseList.size() : 0;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

    }

    @Override
    public void onGroupExpanded(int groupPosition) {

    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getGroupCount() {
        return mPurchaseList != null ? mPurchaseList.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (mPurchaseList != null && groupPosition >= 0 && groupPosition < mPurchaseList.size()) {
            // Group positions 0 and 1 are range-checked against the map size before the type
            // lookup. Out-of-range positions give 0.
            ArrayList<PurchaseBundle> childList = mPurchaseList.get(getSkuTypeForGroupPosition(groupPosition));
            return childList != null ? childList.size() : 0;
        }

        return 0;
    }

    @Override
    public ArrayList<PurchaseBundle> getGroup(int groupPosition) {
        if (mPurchaseList != null) {
            // This lookup has no range check, so any position other than 0 returns the
            // subscription list.
            return mPurchaseList.get(getSkuTypeForGroupPosition(groupPosition));
        }

        return null;
    }

    @Override
    public PurchaseBundle getChild(int groupPosition, int childPosition) {
        if (mPurchaseList != null && groupPosition >= 0 && groupPosition < mPurchaseList.size()) {
            ArrayList<PurchaseBundle> childList = mPurchaseList.get(getSkuTypeForGroupPosition(groupPosition));
            // Returns null for a child position outside the group's list. getChildView handles
            // that null by skipping the bind.
            return childList != null && childPosition >= 0 && childPosition < childList.size() ? childList.get(childPosition) : null;
        }

        return null;
    }

    private String getSkuTypeForGroupPosition(int groupPosition) {
        // Position 0 is in-app and any other position is subscription. The headers, counts and
        // children all depend on this mapping.
        return groupPosition == 0 ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return 0;
    }
}
