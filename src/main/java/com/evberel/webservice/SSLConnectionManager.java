/*
 * Installs the process-wide default SSL socket factory for HttpsURLConnection, built from up to
 * three optional sources: a custom trust manager registered through the static setter, a bundled
 * BKS keystore holding the server certificate, and a client certificate from the Android KeyChain.
 * The KeyChain alias is kept in encrypted shared preferences. When no alias is stored,
 * handleSSLConnections asks the user to pick one and blocks its thread until the chooser callback
 * runs. setCustomTrustManager must be called before handleSSLConnections to take effect, and
 * resetClientCertificate clears the alias so the next call prompts again.
 */
package com.evberel.webservice;

import android.content.SharedPreferences;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.widget.Toast;

import com.evberel.extensions.ContextKt;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLConnectionManager
{
	/**
	 * The name of the keychain shared preferences file
	 */
	private static final String keychainPrefsName = "keychain";

	private static final String aliasKey = "alias";

	/**
	 * Static, so every instance shares it; when set, it replaces the trust managers built from the
	 * bundled server keystore.
	 */
	private static TrustManager customTrustManager = null;

	/**
	 * Written by the KeyChain callback thread and polled by the thread running
	 * handleSSLConnections; volatile makes the callback's write visible to the loop.
	 */
	private volatile boolean clientCertificateSelectionPending;

	private KeyManager[] clientKeyManagers;

	public void handleSSLConnections ()
	{
		boolean USE_CLIENT_CERTIFICATE_FROM_KEYCHAIN = AppContext.isClientApp() && AppContext.mResources
				.getBoolean(R.bool.pref_default_use_client_certificate_from_keychain_for_ssl_connections);
		SSLServerCertificateData sslServerCertificateData = SdkManager.sharedInstance().getSSLServerCertificate();

		// Nothing to configure
		if ((customTrustManager == null && USE_CLIENT_CERTIFICATE_FROM_KEYCHAIN == false && sslServerCertificateData == null))
		{
			// With nothing to configure, the current default socket factory is left as it is.
			return;
		}

		InputStream inputStream = null;

		try
		{
			// reset clientKeyManagers each time
			clientKeyManagers = null;

			if (USE_CLIENT_CERTIFICATE_FROM_KEYCHAIN)
			{

				if (getStoredClientCertificateAlias() != null)
				{
					loadClientCertificateFromKeyChain();
				}
				else
				{
					// Set before the chooser opens so the wait loop below blocks; the callback
					// clears it on both the chosen and the denied path.
					clientCertificateSelectionPending = true;
					String preselectedAlias = SdkManager.sharedInstance()
							.onPreselectClientCertificateFromKeyChainForSSLConnections();

					// Opens the system chooser with no key-type, issuer or host filter, port -1,
					// and the alias from the SDK hook preselected; the callback receives null when
					// the user declines.
					KeyChain.choosePrivateKeyAlias(AppContext.mCurrentActivity, new KeyChainAliasCallback()
					{
						@Override
						public void alias (String selectedAlias) {
							SSLConnectionManager.storeClientCertificateAlias(selectedAlias);

							if (selectedAlias != null)
							{
								loadClientCertificateFromKeyChain();
							}
							else
							{
								SIGNificantLog.e("Significant", "handleSSLConnections, User has denied access to any client certificate for SSL connections.", null);
								SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.SSLClientCertificateWasDeniedByUser, null, null);
							}

							clientCertificateSelectionPending = false;
						}
					}, null, null, null, -1, preselectedAlias);
				}
			}

			if (clientCertificateSelectionPending)
			{
				// wait until the user has chosen a client certificate alias
				while (clientCertificateSelectionPending)
					Thread.sleep(200);
			}

			TrustManager[] trustManagers = null;
			if (sslServerCertificateData != null)
			{
				// A keystore load failure is reported but not rethrown, so execution continues to
				// the trust manager factory with this keystore.
				KeyStore keystore = KeyStore.getInstance("BKS");
				try
				{
					inputStream = AppContext.mResources.openRawResource(sslServerCertificateData.mCertificateResourceId);
					keystore.load(inputStream, sslServerCertificateData.mCertificatePassword.toCharArray());
				}
				catch (final Exception e)
				{
					e.printStackTrace();
					SIGNificantLog.e("Significant", "handleSSLConnections, SSL server certificate cannot be read in. Have you configured the wrong resource ID or specified the wrong password?", e);
					SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.SSLServerCertificateCannotBeLoaded, e, null);
				}
				finally
				{
					GeneralUtils.closeQuietly(inputStream);
				}

				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(keystore);
				trustManagers = tmf.getTrustManagers();
			}

			SSLContext sslContext = SSLContext.getInstance("TLS");

			// A custom trust manager takes precedence, and trustManagers is ignored in both custom
			// branches. Example: with a custom manager and KeyChain use off, the key managers are
			// null.
			if (customTrustManager != null && USE_CLIENT_CERTIFICATE_FROM_KEYCHAIN)
			{
				sslContext.init(clientKeyManagers, new TrustManager[] {customTrustManager}, new SecureRandom());
			}
			else if (customTrustManager != null)
			{
				sslContext.init(null, new TrustManager[] {customTrustManager}, new SecureRandom());
			}
			else if (USE_CLIENT_CERTIFICATE_FROM_KEYCHAIN)
			{
				// In the else branch, a null trust manager array makes SSLContext fall back to the
				// platform's default trust managers.
				if (sslServerCertificateData != null && trustManagers != null)
				{
					sslContext.init(clientKeyManagers, trustManagers, new SecureRandom());
				}
				else
				{
					//w/o server cert and certpassword
					sslContext.init(clientKeyManagers, null, new SecureRandom());
				}
			}
			else if (sslServerCertificateData != null && trustManagers != null)
			{
				// Reached only with KeyChain use off, so clientKeyManagers is still null from the
				// reset at the top of the try.
				sslContext.init(clientKeyManagers, trustManagers, new SecureRandom());
			}

			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		}
		catch (Exception e)
		{
			// Restores the interrupt flag that the interrupted sleep cleared, so callers can still
			// see the interruption.
			if (e instanceof InterruptedException)
			{
				Thread.currentThread().interrupt();
			}
			e.printStackTrace();
			SIGNificantLog.e("Significant", "handleSSLConnections, The SSL configuration could not be installed.", e);
		}
	}

	public static void setCustomTrustManager (TrustManager customTrustManager)
	{
		SSLConnectionManager.customTrustManager = customTrustManager;
	}

	private static String getStoredClientCertificateAlias()
	{
		String alias = null;

		SharedPreferences prefs = ContextKt.getEncryptedSharedPreferences(AppContext.mContext, keychainPrefsName);
		if (prefs != null)
		{
			alias = prefs.getString(aliasKey, null);
		}

		return alias;
	}

	/**
	 * SharedPreferences treats a null value in putString as a remove, which is how a denied
	 * selection and resetClientCertificate clear the alias.
	 */
	private static void storeClientCertificateAlias(String alias)
	{
		SharedPreferences prefs = ContextKt.getEncryptedSharedPreferences(AppContext.mContext, keychainPrefsName);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(aliasKey, alias);
			editor.apply();
		}
	}

	public static void resetClientCertificate()
	{
		storeClientCertificateAlias(null);

		SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.toast_reset_client_certificate_successful), Toast.LENGTH_SHORT).show();
	}

	private void loadClientCertificateFromKeyChain()
	{
		String alias = getStoredClientCertificateAlias();

		if (alias != null)
		{
			try
			{
				// Builds an in-memory PKCS12 store holding only the KeyChain key and chain under
				// the alias, with null passwords. clientKeyManagers is assigned last, so on any
				// failure it stays null.
				KeyStore store = KeyStore.getInstance("PKCS12");
				store.load(null);

				X509Certificate[] certificateChain = KeyChain.getCertificateChain(AppContext.mContext, alias);
				PrivateKey privateKey = KeyChain.getPrivateKey(AppContext.mContext, alias);

				store.setKeyEntry(alias, privateKey, null, certificateChain);
				KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
				keyManagerFactory.init(store, null);
				clientKeyManagers = keyManagerFactory.getKeyManagers();

			}
			catch (Exception e)
			{
				e.printStackTrace();
				SIGNificantLog.e("Significant", "handleSSLConnections, There was a problem while loading the client certificate from the Android's keychain", e);
				SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.SSLClientCertificateCannotBeLoaded, e, null);
			}
		}
	}

}
