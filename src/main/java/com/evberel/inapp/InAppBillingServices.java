package com.evberel.inapp;

import android.content.Context;

import com.evberel.enums.AppStores;
import com.evberel.inapp.googleplay.GooglePlayIABManager;
import com.evberel.ui.dialog.InAppPurchaseDialog;

import java.util.ArrayList;

/**
 * Routes billing calls to the manager of the configured store. Only GOOGLE_PLAY gets a manager.
 * For any other store the calls do nothing, list getters return empty lists and checks return
 * false.
 */
public class InAppBillingServices implements InAppBillingListener {

	/**
	 * A variable, defining what appstore is the app store in which we are in.
	 */
	private AppStores appStore;

	/**
	 * The current application context.
	 */
	private Context context;
	/**
	 * The in app purchase listener variable.
	 */
	private InAppBillingConnectionListener connectionListener;
	/**
	 * The in app purchase dialog.
	 */
	private InAppPurchaseDialog dialog;
	/**
	 * A variable for handling the Google Play in app purchases
	 */
	private GooglePlayIABManager googlePlayManager;

	/**
	 * A flag indicating whether in-app purchases shall be disabled even if the
	 * selected App Store would allow it.
	 */
	private boolean inAppPurchaseDisabled;

	private boolean signatureLifetimeEnabled;

	/**
	 * Public constructor
	 * 
	 * @param context
	 *            the application context
	 */
	public InAppBillingServices(final Context context, final AppStores appStore,
			final InAppBillingConnectionListener connectionListener,
			final boolean signatureLifetimeEnabled, final boolean inAppPurchaseDisabled) {
		//initialize
		this.setAppStore(appStore);
		// appStore is already set here because the dialog built below receives this.appStore.
		this.context = context;
		this.connectionListener = connectionListener;

		// initialize dialog
		this.dialog = new InAppPurchaseDialog(this.context, this,
				this.appStore);

		// The flags and the manager are assigned after the dialog. The Google Play manager is
		// created last, so callbacks it fires find the dialog in place.
		this.inAppPurchaseDisabled = inAppPurchaseDisabled;

		this.signatureLifetimeEnabled = signatureLifetimeEnabled;

		// select the app store
		if (this.appStore == AppStores.GOOGLE_PLAY) {
			// GOOGLE PLAY
			this.googlePlayManager = new GooglePlayIABManager(this.context, this,
					connectionListener);
		} else if (this.appStore == AppStores.AMAZON_APP_STORE) {
			// AMAZON
		} else if (this.appStore == AppStores.SAMSUNG_APP_STORE) {
			// SAMSUNG
		}
	}

	/**
	 * Delegates to the Google Play manager; unbindService is its counterpart.
	 */
	public void bindService() {
		// select the app store
		if (this.appStore == AppStores.GOOGLE_PLAY) {
			// GOOGLE PLAY
			if (this.googlePlayManager != null) {
				this.googlePlayManager.bindService();
			}
		} else if (this.appStore == AppStores.AMAZON_APP_STORE) {
			// AMAZON
		} else if (this.appStore == AppStores.SAMSUNG_APP_STORE) {
			// SAMSUNG
		}
	}

	public void unbindService() {
		// select the app store
		if (this.appStore == AppStores.GOOGLE_PLAY) {
			// GOOGLE PLAY
			if (this.googlePlayManager != null) {
				this.googlePlayManager.unbindService();
			}
		} else if (this.appStore == AppStores.AMAZON_APP_STORE) {
			// AMAZON
		} else if (this.appStore == AppStores.SAMSUNG_APP_STORE) {
			// SAMSUNG
		}
	}

	/**
	 * Methode to pass through to all plugins the querying of available and
	 * purchased in app items, but only for the required implementations for the
	 * specific app store
	 */
	public void queryAllData() {
		// select the app store
		if (this.appStore == AppStores.GOOGLE_PLAY) {
			// GOOGLE PLAY
			if (this.googlePlayManager != null) {
				// The manager received this object as its listener, so query results return
				// through the on...Queried methods.
				this.googlePlayManager.queryAllData();
			}
		} else if (this.appStore == AppStores.AMAZON_APP_STORE) {
			// AMAZON
		} else if (this.appStore == AppStores.SAMSUNG_APP_STORE) {
			// SAMSUNG
		}
	}
	
	/**
	 * Re-reads the list from the manager, since the callback carries no data.
	 */
	public void onAvailableInAppItemsQueried() {
		if (this.dialog != null) {
			this.dialog
			.setAvailableInAppItems(this.getAvailableInAppItemsForPurchase());
		}
	}

	public void onAvailableSubscriptionsQueried() {
		if (this.dialog != null) {
			this.dialog
			.setAvailableSubscriptions(this.getAvailableSubscriptionsForPurchase());
		}
	}

	/**
	 * Called from the in app plugins. Used to notify the InAppBillingServices
	 * class, to change the list of available SKU's or wether or not one
	 * already performed purchase exists
	 */
	public void onPurchasedInAppItemsQueried() {
		// The dialog gets one list, with in-app items first and then subscriptions. Both purchase
		// callbacks send this full combination, so the later call does not drop the other kind.
		if (this.dialog != null) {
			final ArrayList<SKU> skuList = new ArrayList<SKU>();
			skuList.addAll(this.getPurchasedInAppItems());

			skuList.addAll(this.getPurchasedSubscriptions());
			this.dialog.setPurchasedSKUs(skuList);
		}
	}

	/**
	 * Called from the in app plugins. Used to notify the InAppBillingServices
	 * class, to change the list of available SKU's or wether or not one
	 * already performed purchase exists
	 */
	public void onPurchasedSubscriptionsQueried() {
		if (this.dialog != null) {
			final ArrayList<SKU> skuList = new ArrayList<SKU>();
			skuList.addAll(this.getPurchasedInAppItems());

			skuList.addAll(this.getPurchasedSubscriptions());
			this.dialog.setPurchasedSKUs(skuList);
		}
	}

	/**
	 * Called from InAppPurchaseDialog. Used to notify the
	 * InAppBillingServices class, to kick of the selected in app item
	 * purchase.
	 * 
	 * @param sku
	 *            the selected item sku
	 */
	public void performInAppItemPurchase(final String sku) {
		// select the app store
		if (this.appStore == AppStores.GOOGLE_PLAY) {
			// GOOGLE PLAY
			if (this.googlePlayManager != null) {
				this.googlePlayManager.purchaseInAppItem(sku);
			}
		} else if (this.appStore == AppStores.AMAZON_APP_STORE) {
			// AMAZON
		} else if (this.appStore == AppStores.SAMSUNG_APP_STORE) {
			// SAMSUNG
		}
	}

	/**
	 * responseCode is expected among the GOOGLE_BILLING_RESPONSE_* bytes. Purchase data and
	 * signature are passed to the manager unchanged.
	 */
	public void handleInAppItemPurchase(final byte responseCode,
			final String purchaseData, final String dataSignature) {
		// select the app store
		if (this.appStore == AppStores.GOOGLE_PLAY) {
			// GOOGLE PLAY
			if (this.googlePlayManager != null) {
				this.googlePlayManager.handleInAppItemPurchase(responseCode,
						purchaseData, dataSignature);
			}
		} else if (this.appStore == AppStores.AMAZON_APP_STORE) {
			// AMAZON
		} else if (this.appStore == AppStores.SAMSUNG_APP_STORE) {
			// SAMSUNG
		}
	}

	/**
	 * Called from InAppPurchaseDialog. Used to notify the
	 * InAppBillingServices class, to kick of the selected subscription
	 * purchase.
	 * 
	 * @param sku
	 *            the selected item sku
	 */
	public void performSubscriptionPurchase(final String sku) {
		// select the app store
		if (this.appStore == AppStores.GOOGLE_PLAY) {
			// GOOGLE PLAY
			if (this.googlePlayManager != null) {
				this.googlePlayManager.purchaseSubscription(sku);
			}
		} else if (this.appStore == AppStores.AMAZON_APP_STORE) {
			// AMAZON
		} else if (this.appStore == AppStores.SAMSUNG_APP_STORE) {
			// SAMSUNG
		}
	}

	public void handleSubscriptionPurchase(final byte responseCode,
			final String purchaseData, final String dataSignature) {
		// select the app store
		if (this.appStore == AppStores.GOOGLE_PLAY) {
			// GOOGLE PLAY
			if (this.googlePlayManager != null) {
				this.googlePlayManager.handleSubscriptionPurchase(responseCode,
						purchaseData, dataSignature);
			}
		} else if (this.appStore == AppStores.AMAZON_APP_STORE) {
			// AMAZON
		} else if (this.appStore == AppStores.SAMSUNG_APP_STORE) {
			// SAMSUNG
		}
	}

	/**
	 * Retrieve the available in app items list from the selected app store
	 * 
	 * @return returns the list of available items for the selected app
	 *         store, otherwise an empty list
	 */
	public ArrayList<SKU> getAvailableInAppItemsForPurchase() {
		// select the app store
		ArrayList<SKU> availableInAppPackages = new ArrayList<SKU>();
		// Other stores, or a missing manager, yield a fresh empty list.
		if (this.appStore == AppStores.GOOGLE_PLAY) {
			// GOOGLE
			if (this.googlePlayManager != null) {
				availableInAppPackages = this.googlePlayManager
						.getAvailableInAppItemsForPurchase();
			}
		} else if (this.appStore == AppStores.AMAZON_APP_STORE) {
			// AMAZON
		} else if (this.appStore == AppStores.SAMSUNG_APP_STORE) {
			// SAMSUNG
		}

		return availableInAppPackages;
	}

	/**
	 * Retrieve the available subscriptions list from the selected app store
	 * 
	 * @return returns the list of available subscriptions for the selected app
	 *         store, otherwise an empty list
	 */
	public ArrayList<SKU> getAvailableSubscriptionsForPurchase() {
		// select the app store
		ArrayList<SKU> availableSubscriptions = new ArrayList<SKU>();
		if (this.appStore == AppStores.GOOGLE_PLAY) {
			// GOOGLE
			if (this.googlePlayManager != null) {
				availableSubscriptions = this.googlePlayManager
						.getAvailableSubscriptionsForPurchase();
			}
		} else if (this.appStore == AppStores.AMAZON_APP_STORE) {
			// AMAZON
		} else if (this.appStore == AppStores.SAMSUNG_APP_STORE) {
			// SAMSUNG
		}

		return availableSubscriptions;
	}

	/**
	 * Retrieve the purchased items list from the selected app store
	 * 
	 * @return returns the list of purchased items for the selected app
	 *         store, otherwise an empty list
	 */
	public ArrayList<SKU> getPurchasedInAppItems() {
		// select the app store
		ArrayList<SKU> purchasedItems = new ArrayList<SKU>();
		if (this.appStore == AppStores.GOOGLE_PLAY) {
			// GOOGLE
			if (this.googlePlayManager != null) {
				purchasedItems = this.googlePlayManager
						.getPurchasedInAppItems();
			}
		} else if (this.appStore == AppStores.AMAZON_APP_STORE) {
			// AMAZON
		} else if (this.appStore == AppStores.SAMSUNG_APP_STORE) {
			// SAMSUNG
		}

		return purchasedItems;
	}

	/**
	 * Retrieve the purchased subscriptions list from the selected app store
	 * 
	 * @return returns the list of purchased subscriptions for the selected app
	 *         store, otherwise an empty list
	 */
	public ArrayList<SKU> getPurchasedSubscriptions() {
		// select the app store
		ArrayList<SKU> purchasedSubscriptions = new ArrayList<SKU>();
		if (this.appStore == AppStores.GOOGLE_PLAY) {
			// GOOGLE
			if (this.googlePlayManager != null) {
				purchasedSubscriptions = this.googlePlayManager
						.getPurchasedSubscriptions();
			}
		} else if (this.appStore == AppStores.AMAZON_APP_STORE) {
			// AMAZON
		} else if (this.appStore == AppStores.SAMSUNG_APP_STORE) {
			// SAMSUNG
		}

		return purchasedSubscriptions;
	}

	/**
	 * Gets the app store.
	 * 
	 * @return the app store
	 */
	public AppStores getAppStore() {
		return this.appStore;
	}

	/**
	 * Sets the app store.
	 * 
	 * @param appStore
	 *            the new app store
	 */
	public void setAppStore(final AppStores appStore) {
		// Only the field changes: no manager is created or released, and the dialog keeps the
		// store it was built with. Switching from GOOGLE_PLAY to another store leaves the manager
		// in place but unused.
		this.appStore = appStore;
	}

	public boolean enableInAppPurchases() {
		// True only when the store reports availability and purchases were not disabled at
		// construction.
		return this.isAppStoreAvailable()
				&& !this.inAppPurchaseDisabled;
	}

	public boolean isAppStoreAvailable() {
		boolean available = false;
		if (this.appStore == AppStores.GOOGLE_PLAY) {
			if (this.googlePlayManager != null) {
				// Reads the manager's field directly, so the result is whatever the manager last
				// set.
				available = this.googlePlayManager.mIsGooglePlayAvailable;
			}
		} else if (this.appStore == AppStores.AMAZON_APP_STORE) {
		} else if (this.appStore == AppStores.SAMSUNG_APP_STORE) {
		}

		return available;
	}

	public InAppPurchaseDialog getDialog() {
		return this.dialog;
	}

	public boolean hasSignatureSubscriptionLifetimeSupport() {
		return this.inAppPurchaseDisabled
				|| !this.signatureLifetimeEnabled;
	}

	public boolean hasValidSignatureSubscription() {
		// Returns false for every store other than GOOGLE_PLAY.
		boolean hasSignatureSubscription = false;
		if (this.appStore == AppStores.GOOGLE_PLAY) {
			// GOOGLE
			if (this.googlePlayManager != null) {
				hasSignatureSubscription = this.googlePlayManager
						.hasValidSignatureSubscription();
			}
		} else if (this.appStore == AppStores.AMAZON_APP_STORE) {
			// AMAZON
		} else if (this.appStore == AppStores.SAMSUNG_APP_STORE) {
			// SAMSUNG
		}

		return hasSignatureSubscription;
	}

}
