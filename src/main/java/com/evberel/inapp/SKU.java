package com.evberel.inapp;

import com.evberel.enums.InAppPurchaseItemTypes;

/**
 * An in-app store item (product id, type, title, description and price) and, for an owned item,
 * the data of its purchase.
 */
public class SKU
{
	private String mSKUProductID;
	private InAppPurchaseItemTypes mSKUType;
	private String mSKUTitle;
	private String mSKUDescription;
	private String mSKUPrice;

	private String mPurchaseOrderID;
	private String mPurchasePackageName;
	private long mPurchaseTime;
	private int mPurchaseState;
	private String mPurchaseDeveloperPayload;
	private String mPurchaseToken;
	private String mPurchaseSignatureData;

	public String getSKUProductID() { return mSKUProductID; }
	public void setSKUProductID(String productID) { mSKUProductID = productID; }

	public InAppPurchaseItemTypes getSKUType() { return mSKUType; }
	public void setSKUType(InAppPurchaseItemTypes type) { mSKUType = type; }

	public String getSKUTitle() { return mSKUTitle; }
	public void setSKUTitle(String title) { mSKUTitle = title; }

	/**
	 * The store appends the app name in brackets to an item's title ("Title (App name)"); this is
	 * the title without it. Null when there is no title.
	 */
	public String getCroppedSKUTitle()
	{
		if (mSKUTitle == null)
		{
			return null;
		}
		String title = mSKUTitle.trim();
		int bracket = title.lastIndexOf(" (");
		if (bracket > 0 && title.endsWith(")"))
		{
			return title.substring(0, bracket);
		}
		return title;
	}

	public String getSKUDescription() { return mSKUDescription; }
	public void setSKUDescription(String description) { mSKUDescription = description; }

	public String getSKUPrice() { return mSKUPrice; }
	public void setSKUPrice(String price) { mSKUPrice = price; }

	public String getPurchaseOrderID() { return mPurchaseOrderID; }
	public void setPurchaseOrderID(String orderID) { mPurchaseOrderID = orderID; }

	public void setPurchasePackageName(String packageName) { mPurchasePackageName = packageName; }

	public long getPurchaseTime() { return mPurchaseTime; }
	public void setPurchaseTime(long purchaseTime) { mPurchaseTime = purchaseTime; }

	/**
	 * 0 purchased, 1 canceled, 2 refunded.
	 */
	public int getPurchaseState() { return mPurchaseState; }
	public void setPurchaseState(int purchaseState) { mPurchaseState = purchaseState; }

	public void setPurchaseDeveloperPayload(String developerPayload) { mPurchaseDeveloperPayload = developerPayload; }

	public String getPurchaseToken() { return mPurchaseToken; }
	public void setPurchaseToken(String purchaseToken) { mPurchaseToken = purchaseToken; }

	public void setPurchaseSignatureData(String signatureData) { mPurchaseSignatureData = signatureData; }
}
