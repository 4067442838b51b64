/*
 * Shows a list of lists of SKU objects as an expandable list, where the outer index is the group
 * and the inner index the child. Group 0 is titled as available subscriptions and group 1 as
 * purchased items. getGroupView and getChildView inflate a layout once and keep its views in a
 * holder stored in the view's tag, so recycled views skip the lookups. Each child row shows an
 * icon, type text, price button and purchase time and state, chosen by the SKU's type. A click on
 * a purchasable row reads the SKU back from the button's tag and passes its product ID to the
 * billing listener. isPurchaseAllowed can disable the buy button in group 0 when the purchased
 * group already holds a signature subscription.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evberel.enums.AppStores;
import com.evberel.enums.InAppPurchaseItemTypes;
import com.evberel.inapp.InAppBillingListener;
import com.evberel.inapp.SKU;
import com.evberel.signature_sdk.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The ArrayAdapter base gets no list in its constructor, so its own storage stays empty; every
 * count and item here comes from inAppPurchaseItems instead, and getCount is overridden to report
 * the number of groups.
 */
@SuppressLint("InflateParams")
public class InAppBillingAdapter extends ArrayAdapter<ArrayList<SKU>> implements ExpandableListAdapter
{
	/**
	 * These group indices match the literal 0 and 1 used in getGroupView, getChildView and
	 * isPurchaseAllowed.
	 */
	public static final byte AVAILABLE_SUBSCRIPTIONS = 0;
	public static final byte PURCHASED_ITEMS = 1;

	public static final byte MAX_INDEX = 1;

	/**
	 * Outer list index is the group position, inner list index the child position; the count and
	 * getChild methods treat a null outer list or a null group as empty.
	 */
	private ArrayList<ArrayList<SKU>> inAppPurchaseItems;
	/**
	 * May be null; the row click handler checks it before forwarding a purchase.
	 */
	private InAppBillingListener billingListener;
	
	/**
	 * Picks which store's rule isPurchaseAllowed applies; the constructor overwrites this default
	 * with its argument.
	 */
	private AppStores appStore = AppStores.GOOGLE_PLAY;

	/**
	 * The layout passed to super only satisfies the ArrayAdapter constructor; rows are inflated
	 * from their own layouts in getGroupView and getChildView.
	 */
	public InAppBillingAdapter(final Context context, final ArrayList<ArrayList<SKU>> inAppItems, final InAppBillingListener billingListener, final AppStores appStore)
	{
		// let the parent call it's constructor first
		super(context, R.layout.inapp_purchase_group);

		// set the local items
		setInAppPurchaseItems(inAppItems);
		setInAppBillingListener(billingListener);
		setAppStore(appStore);
	}

	public void setInAppPurchaseItems(ArrayList<ArrayList<SKU>> inAppPurchaseItems)
	{
		// Keeps the caller's list by reference, so setSKUList later changes that same list; this
		// setter does not call notifyDataSetChanged, so a caller replacing the data after
		// construction must do so.
		this.inAppPurchaseItems = inAppPurchaseItems;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent)
	{
		InAppItemGroupContainer groupContainer;

		if (convertView == null)
		{
			final LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Inflating with a null root means the layout's root attributes are not turned into
			// layout params for a parent here.
			convertView = inflater.inflate(R.layout.inapp_purchase_group, null);
			
			groupContainer = new InAppItemGroupContainer();
			groupContainer.mGroupIcon = (ImageView) convertView.findViewById(R.id.inapp_purchase_group_icon);
			groupContainer.mGroupTitle = (TextView) convertView.findViewById(R.id.inapp_purchase_group_title);
			groupContainer.mChildInGroupCount = (TextView) convertView.findViewById(R.id.inapp_purchase_group_number_items);
			
			// The holder in the tag is read back in the else branch when the list passes a
			// recycled view.
			convertView.setTag(groupContainer);
		}
		else
		{
			groupContainer = (InAppItemGroupContainer) convertView.getTag();
		}

		// find out what to set as the title
		switch (groupPosition)
		{
		// Only positions 0 and 1 get a title; any other position keeps whatever title a recycled
		// view already showed.
		case 0:
			groupContainer.mGroupTitle.setText(this.getContext().getResources().getString(R.string.inapp_dialog_available_subscriptions));
			break;
		case 1:
			groupContainer.mGroupTitle.setText(this.getContext().getResources().getString(R.string.inapp_dialog_purchased_inapp_items));
			break;
		default:
			break;
		}

		// For a group holding 3 SKUs, 3 is formatted into the item-count string; a null or missing
		// group yields 0.
		final int childrenCount = getChildrenCount(groupPosition); 
		groupContainer.mChildInGroupCount.setText(String.format(this.getContext().getResources().getString(R.string.inapp_available_item_count), childrenCount));

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		// the container that holds all child items (one in the list)
		InAppItemContainer childContainer;

		if (convertView == null)
		{
			// create the inflater that converts a layout file (xml) into a view
			final LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// inflate the defined layout
			convertView = inflater.inflate(R.layout.inapp_purchase_item, null);
			
			// create an instance of the container to pass it on to each item list element (makes it faster)
			childContainer = new InAppItemContainer();
			
			// init the child container
			// here we can pass it to each list item
			childContainer.mContainer = (RelativeLayout) convertView.findViewById(R.id.inapp_purchase_item_container);
			childContainer.mItemTitle = (TextView) convertView.findViewById(R.id.inapp_purchase_item_title);
			childContainer.mItemDescription = (TextView) convertView.findViewById(R.id.inapp_purchase_item_description);
			childContainer.mPurchaseTime = (TextView) convertView.findViewById(R.id.inapp_purchase_item_purchase_time);
			childContainer.mPurchaseState = (TextView) convertView.findViewById(R.id.inapp_purchase_item_purchase_state);
			childContainer.mItemTypeText = (TextView) convertView.findViewById(R.id.inapp_purchase_item_type_text);
			
			childContainer.mItemType = (ImageView) convertView.findViewById(R.id.inapp_purchase_item_type);
			childContainer.mBuyButton = (Button) convertView.findViewById(R.id.inapp_purchase_item_buy_button);
			
			// attach the view holder to the view (for optimized performance)
			convertView.setTag(childContainer);
		}
		else
		{
			// the child container has already been created for this element (view)
			// just retrieve it from the view's tag
			childContainer = (InAppItemContainer) convertView.getTag();
		}

		// Any exception while filling the row, such as an index outside the list or a null SKU, is
		// printed and the partly filled view is still returned.
		try
		{
			final SKU inAppPurchaseItem = inAppPurchaseItems.get(groupPosition).get(childPosition);
			
			// Only the three not-yet-purchased types set this, so only those rows get a click
			// listener below.
			boolean setOnClickListener = false;
			
			// determine the type of the inapp purchase item
			switch (inAppPurchaseItem.getSKUType())
			{
				// Purchasable types show the buy button and hide the purchase time and state
				// lines.
				case InAppItem:
				{
					// get and set the purchase item type image resource
					final Drawable inappItemTypeImage = this.getContext().getResources().getDrawable(R.drawable.ic_action_inapp_purchase);
					childContainer.mItemType.setImageDrawable(inappItemTypeImage);

					childContainer.mBuyButton.setVisibility(View.VISIBLE);
					childContainer.mPurchaseTime.setVisibility(View.GONE);
					childContainer.mPurchaseState.setVisibility(View.GONE);
					
					setOnClickListener = true;

					childContainer.mItemTypeText.setText(this.getContext().getResources().getString(R.string.inapp_item_type_inapp_item_nonconsumable));
					break;
				}
				case ConsumableInAppItem:
				{
					// get and set the purchase item type image resource
					final Drawable inappItemTypeImage = this.getContext().getResources().getDrawable(R.drawable.ic_action_inapp_purchase);
					childContainer.mItemType.setImageDrawable(inappItemTypeImage);

					childContainer.mBuyButton.setVisibility(View.VISIBLE);
					childContainer.mPurchaseTime.setVisibility(View.GONE);
					childContainer.mPurchaseState.setVisibility(View.GONE);
					
					setOnClickListener = true;

					childContainer.mItemTypeText.setText(this.getContext().getResources().getString(R.string.inapp_item_type_inapp_item_consumable));
					break;
				}
				case Subscription:
				{
					// get and set the purchase item type image resource
					final Drawable inappItemTypeImage = this.getContext().getResources().getDrawable(R.drawable.ic_action_inapp_subscription);
					childContainer.mItemType.setImageDrawable(inappItemTypeImage);

					childContainer.mBuyButton.setVisibility(View.VISIBLE);
					childContainer.mPurchaseTime.setVisibility(View.GONE);
					childContainer.mPurchaseState.setVisibility(View.GONE);
					
					setOnClickListener = true;

					childContainer.mItemTypeText.setText(this.getContext().getResources().getString(R.string.inapp_item_type_inapp_item_subscription));
					break;
				}
				// Purchased types hide the buy button and show the time and state lines instead.
				case PurchasedInAppItem:
				{
					// get and set the purchase item type image resource
					final Drawable inappItemTypeImage = this.getContext().getResources().getDrawable(R.drawable.ic_action_inapp_purchase);
					childContainer.mItemType.setImageDrawable(inappItemTypeImage);

					childContainer.mBuyButton.setVisibility(View.GONE);
					childContainer.mPurchaseTime.setVisibility(View.VISIBLE);
					childContainer.mPurchaseState.setVisibility(View.VISIBLE);
					
					setOnClickListener = false;

					childContainer.mItemTypeText.setText(this.getContext().getResources().getString(R.string.inapp_item_type_inapp_item_nonconsumable));
					break;
				}
				case PurchasedConsumableInAppItem:
				{
					// get and set the purchase item type image resource
					final Drawable inappItemTypeImage = this.getContext().getResources().getDrawable(R.drawable.ic_action_inapp_purchase);
					childContainer.mItemType.setImageDrawable(inappItemTypeImage);

					childContainer.mBuyButton.setVisibility(View.GONE);
					childContainer.mPurchaseTime.setVisibility(View.VISIBLE);
					childContainer.mPurchaseState.setVisibility(View.VISIBLE);
					
					setOnClickListener = false;

					childContainer.mItemTypeText.setText(this.getContext().getResources().getString(R.string.inapp_item_type_inapp_item_consumable));
					break;
				}
				case PurchasedSubscription:
				{
					// get and set the purchase item type image resource
					final Drawable inappItemTypeImage = this.getContext().getResources().getDrawable(R.drawable.ic_action_inapp_subscription);
					childContainer.mItemType.setImageDrawable(inappItemTypeImage);

					childContainer.mBuyButton.setVisibility(View.GONE);
					childContainer.mPurchaseTime.setVisibility(View.VISIBLE);
					childContainer.mPurchaseState.setVisibility(View.VISIBLE);
					
					setOnClickListener = false;

					childContainer.mItemTypeText.setText(this.getContext().getResources().getString(R.string.inapp_item_type_inapp_item_subscription));
					break;
				}
				// An unknown type leaves the icon, type text and visibilities as the recycled view
				// had them.
				default:
					setOnClickListener = false;
			}
			
			// The cropped title is shown when present; the full title is the fallback when it is
			// null.
			String itemTitle = inAppPurchaseItem.getCroppedSKUTitle();
			if (itemTitle == null)
			{
				itemTitle = inAppPurchaseItem.getSKUTitle();
			}

			// set the inappitem title
			childContainer.mItemTitle.setText(itemTitle);

			// sets the description
			childContainer.mItemDescription.setText(inAppPurchaseItem.getSKUDescription());

			// populates the buy button with the price of the inapp purchase item
			// and sets the tag to the id of the appinpurchase item to recognize
			// it during onClick
			boolean enableButton = true;
			
			// Only group 0 asks isPurchaseAllowed; rows in other groups keep the button enabled,
			// and for purchased types it is hidden anyway.
			switch (groupPosition)
			{
				case 0:
				{
					enableButton = isPurchaseAllowed(groupPosition, childPosition);
				}
			}

			childContainer.mBuyButton.setEnabled(enableButton);
			
			childContainer.mBuyButton.setText(inAppPurchaseItem.getSKUPrice());
			// The SKU stored here is what the click handler reads back, so the handler always acts
			// on the row's current SKU even after the view is recycled.
			childContainer.mBuyButton.setTag(inAppPurchaseItem);

			if (setOnClickListener)
			{
				childContainer.mContainer.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (billingListener != null)
						{
							// get the clicked button that is a element of this container
							final View buyClicked = v.findViewById(R.id.inapp_purchase_item_buy_button);
							
							// The handler finds the buy button inside the clicked container and
							// reads its tag rather than capturing the SKU when the listener is
							// created.
							final SKU clickedSKU = (SKU) buyClicked.getTag();
							
							if (clickedSKU != null)
							{
								final String clickedSKUProductID = clickedSKU.getSKUProductID();
								
								// Only these two types start a purchase; for any other type the
								// click ends without a listener call.
								if (clickedSKU.getSKUType() == InAppPurchaseItemTypes.InAppItem)
								{
									billingListener.performInAppItemPurchase(clickedSKU.getSKUProductID());
								}
								else if (clickedSKU.getSKUType() == InAppPurchaseItemTypes.Subscription)
								{
									billingListener.performSubscriptionPurchase(clickedSKU.getSKUProductID());
								}
							}
						}
					}
				});
			}
			
			
			// populates the purchase time and the purchase state if available
			final Date purchaseTime = new Date(inAppPurchaseItem.getPurchaseTime());
			
			// getPurchaseTime is taken as milliseconds since the epoch by the Date constructor and
			// formatted in the default locale's date-time style; toLocaleString is used only if no
			// formatter is returned.
			DateFormat dateFormatter = DateFormat.getDateTimeInstance();
			
			String purchaseTimeString = null;
			
			if (dateFormatter != null)
			{
				purchaseTimeString = dateFormatter.format(purchaseTime);
			}
			else
			{
				purchaseTimeString = purchaseTime.toLocaleString();
			}
			
			childContainer.mPurchaseTime.setText(String.format(this.getContext().getResources().getString(R.string.inapp_purchased_item_purchaseTime), purchaseTimeString));
			
			// State 0 maps to purchased, 1 to canceled and 2 to refunded; any other value leaves
			// this null, which String.format prints as the text null.
			String purchaseStateText = null;
			
			// set in-app item purchase state
			if (inAppPurchaseItem.getPurchaseState() == 0)
			{
				purchaseStateText = this.getContext().getResources().getString(R.string.inapp_purchased_item_purchaseState_purchased);
			}
			else if (inAppPurchaseItem.getPurchaseState() == 1)
			{
				purchaseStateText = this.getContext().getResources().getString(R.string.inapp_purchased_item_purchaseState_canceled);
			}
			else if (inAppPurchaseItem.getPurchaseState() == 2)
			{
				purchaseStateText = this.getContext().getResources().getString(R.string.inapp_purchased_item_purchaseState_refunded);
			}
			
			childContainer.mPurchaseState.setText(String.format(this.getContext().getResources().getString(R.string.inapp_purchased_item_purchaseState), purchaseStateText));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Reports the number of groups, the same value as getGroupCount.
	 */
	@Override
	public int getCount()
	{
		return ((inAppPurchaseItems == null) ? 0 : inAppPurchaseItems.size());
	}

	@Override
	public int getGroupCount()
	{
		return ((inAppPurchaseItems == null) ? 0 : inAppPurchaseItems.size());
	}

	/**
	 * Returns 0 instead of throwing; with two groups, a groupPosition of 2 or -1 gives 0, as does
	 * a null group.
	 */
	@Override
	public int getChildrenCount(final int groupPosition)
	{
		// check if the group index is valid
		if (inAppPurchaseItems == null || groupPosition < 0 || groupPosition >= inAppPurchaseItems.size() || inAppPurchaseItems.get(groupPosition) == null)
			return 0;

		return inAppPurchaseItems.get(groupPosition).size();
	}

	@Override
	public ArrayList<SKU> getGroup(final int groupPosition)
	{
		// Unlike getChild, this has no range check, so an index outside the list throws
		// IndexOutOfBoundsException.
		return ((inAppPurchaseItems == null) ? null : inAppPurchaseItems.get(groupPosition));
	}

	/**
	 * Returns null for any position outside the current lists instead of throwing.
	 */
	@Override
	public SKU getChild(final int groupPosition, final int childPosition)
	{
		// check if we can return the child
		if (inAppPurchaseItems == null || groupPosition < 0 || groupPosition >= inAppPurchaseItems.size() || inAppPurchaseItems.get(groupPosition) == null || childPosition < 0 || childPosition >= inAppPurchaseItems.get(groupPosition).size())
			return null;
		
		// all is good, so get the according child
		return inAppPurchaseItems.get(groupPosition).get(childPosition);
	}

	/**
	 * Every group, child and combined ID below is 0, so IDs cannot tell rows apart.
	 */
	@Override
	public long getGroupId(final int groupPosition)
	{
		return 0;
	}

	@Override
	public long getChildId(final int groupPosition, final int childPosition)
	{
		return 0;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	@Override
	public void onGroupExpanded(int groupPosition)
	{
	}

	@Override
	public void onGroupCollapsed(int groupPosition)
	{
	}

	@Override
	public long getCombinedChildId(long groupId, long childId)
	{
		return 0;
	}

	@Override
	public long getCombinedGroupId(long groupId)
	{
		return 0;
	}

	public void setInAppBillingListener(InAppBillingListener billingListener)
	{
		this.billingListener = billingListener;
	}

	/**
	 * Replaces one existing group in place; the list never grows, so a group index out of range or
	 * a null list changes nothing, yet the view is still told to refresh.
	 */
	public void setSKUList(final ArrayList<SKU> skuList, final int group)
	{
		if (inAppPurchaseItems != null)
		{
			if (group >= 0 && group < inAppPurchaseItems.size())
			{
				inAppPurchaseItems.set(group, skuList);
			}
		}

		notifyDataSetChanged();
	}
	
	public void setAppStore(final AppStores appStore)
	{
		this.appStore = appStore;
	}
	
	// a signature subscription may only be bought if none is among the purchased items
	private boolean isPurchaseAllowed(final int groupPosition, final int childPosition)
	{
		// Starts as allowed, so any store without a rule, and any failure below, permits the
		// purchase.
		boolean allowed = true;
		
		// Only Google Play has a rule; the Amazon and Samsung branches leave the result true.
		if (appStore == AppStores.GOOGLE_PLAY)
		{
			try
			{
				final SKU skuItem = inAppPurchaseItems.get(groupPosition).get(childPosition);
				
				// The check applies only when the candidate is one of these two product IDs; every
				// other SKU stays allowed.
				if (skuItem.getSKUProductID().equals("com.google.play.evberel.sku_signature_subscription")
					|| skuItem.getSKUProductID().equals("com.google.play.evberel.sku_signature_subscription_year"))
				{
					// Group 1 is read as the purchased items; if it holds either of the two IDs,
					// the first match sets false and ends the scan, e.g. candidate with the second
					// ID and group 1 containing the first gives false.
					final ArrayList<SKU> purchasedItems = inAppPurchaseItems.get(1);
					
					for (SKU purchasedItemSKU : purchasedItems)
					{
						if (purchasedItemSKU.getSKUProductID().equals("com.google.play.evberel.sku_signature_subscription")
							|| purchasedItemSKU.getSKUProductID().equals("com.google.play.evberel.sku_signature_subscription_year"))
						{
							allowed = false;
							break;
						}
					}
				}
			}
			catch (Exception ex)
			{
				// An exception here, such as a missing group 1 or a null product ID, is thrown
				// before allowed can become false, so the method then returns true.
				ex.printStackTrace();
			}
		}
		else if (appStore == AppStores.AMAZON_APP_STORE)
		{
		}
		else if (appStore == AppStores.SAMSUNG_APP_STORE)
		{
		}
		
		return allowed;
	}
	
	/**
	 * One instance per inflated child view, filled once in getChildView and reused through the
	 * view's tag.
	 */
	public static class InAppItemContainer
	{
		public TextView mItemTitle;
		public TextView mItemDescription;
		public TextView mPurchaseTime;
		public TextView mPurchaseState;
		
		public TextView mItemTypeText;
		
		public ImageView mItemType;
		public Button mBuyButton;
		
		public RelativeLayout mContainer;
	}
	
	/**
	 * One instance per inflated group view, filled once in getGroupView and reused through the
	 * view's tag.
	 */
	public static class InAppItemGroupContainer
	{
		public ImageView mGroupIcon;
		public TextView mGroupTitle;
		public TextView mChildInGroupCount;
	}
}
