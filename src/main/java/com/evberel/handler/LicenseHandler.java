package com.evberel.handler;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.IpAddressUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.licensing.ProductLicense;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.LicenseDialog;
import com.evberel.webservice.GetLicense_v1Request;
import com.evberel.webservice.GetLicense_v1Response;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.UpdateLicenseActiveStateConfiguration;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ConfigChangeAwareGetLicense_v1Task;

import exceptions.ProductLicenseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * The app's licence: the product licence file of the standalone app (read at start, from a file
 * opened with the app, from the License service's GetLicense_v1 or from the licence dialog), and
 * the per-user device activation of the client app through the License service
 * (GetLicenseDetailsForUser_v1, UpdateLicenseActiveState_v1, the licence-activation link). The
 * app counts as licensed only with a product licence whose checks pass; the answers of the server
 * are handled by the ConfigChangeAwareAsyncTaskHandler.
 */
public class LicenseHandler
{
	private static final String LICENSE_PREFERENCES_NAME = "license";

	private static ProductLicense sProductLicense;
	private static LicenseDialog sLicenseDialog;

	public static void setProductLicense(ProductLicense productLicense)
	{
		sProductLicense = productLicense;
	}

	/**
	 * True only with a product licence whose checks (signature, product, expiry) pass.
	 */
	public static boolean isLicensed()
	{
		if (sProductLicense == null)
		{
			return false;
		}
		try
		{
			return sProductLicense.checkValid();
		}
		catch (ProductLicenseException e)
		{
			SIGNificantLog.w("Significant", "ProductLicense is not valid!");
			return false;
		}
	}

	/**
	 * Per server: the user the device was activated for.
	 */
	public static SharedPreferences getLicensePreference()
	{
		if (AppContext.mContext == null)
		{
			return null;
		}
		return AppContext.mContext.getSharedPreferences(LICENSE_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static Dialog getLicenseDialog()
	{
		sLicenseDialog = new LicenseDialog();
		return sLicenseDialog;
	}

	/**
	 * A licence file opened with the app (SdkManager.activateLicense).
	 */
	public static void activateLicense(Uri licenseFile)
	{
		if (licenseFile == null)
		{
			return;
		}
		InputStream in = null;
		try
		{
			in = AppContext.mContext.getContentResolver().openInputStream(licenseFile);
			if (in == null)
			{
				throw new ProductLicenseException("no licence data");
			}
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0)
			{
				data.write(buffer, 0, read);
			}
			processLicenseFromIntent(ProductLicense.FromByteArray(data.toByteArray()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.error_license_not_found), 1).show();
			SdkManager.sharedInstance().onProductFailedToBeLicensed(e);
		}
		finally
		{
			GeneralUtils.closeQuietly(in);
		}
	}

	/**
	 * Takes a product licence whose checks pass: it is kept for the next start and used from now
	 * on. Any other licence is refused.
	 */
	public static void processLicenseFromIntent(ProductLicense productLicense) throws ProductLicenseException
	{
		if (productLicense == null || !productLicense.checkValid())
		{
			SIGNificantLog.w("Significant", "ProductLicense is not valid!");
			SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.error_license_file_not_valid), 1).show();
			SdkManager.sharedInstance().onProductFailedToBeLicensed(null);
			return;
		}
		productLicense.save2File(AppContext.mContext.getFilesDir().getAbsolutePath() + File.separator + ProductLicense.sFilename);
		setProductLicense(productLicense);
		LicenseCombinationHandler.sharedInstance().updateCombinationType();
		if (sLicenseDialog != null)
		{
			sLicenseDialog.updateStatus();
		}
		SdkManager.sharedInstance().onProductGotLicensed();
	}

	/**
	 * Licence dialog, "request using server": asks the License service for a product licence for
	 * this device.
	 */
	public static void getLicense_v1(String url, String username, String password)
	{
		WebService.setAuthInRequestHeaderProperties(url, username, password, null, true);
		WebService webService = new WebService(url, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
		GetLicense_v1Request request = new GetLicense_v1Request(username,
				TransactionInformation.mNameProductName,
				SdkManager.getAppVersion(),
				SdkManager.getAppBuildDate(),
				DeviceUuidFactory.getEmailAndDeviceIdAsString(AppContext.mContext),
				IpAddressUtils.getDeviceIPAddress(),
				true);
		ConfigChangeAwareGetLicense_v1Task task = new ConfigChangeAwareGetLicense_v1Task(DocumentImage.sConfigChangeAwareAsyncTaskHandler,
				webService, request);
		task.mLastWebServiceCall = WebServiceCall.GetLicense_v1;
		task.execute();
	}

	/**
	 * The License service's answer to getLicense_v1: the licence file, or an error.
	 */
	public static void handleGetLicense_v1Result(AbstractWebServiceResult result)
	{
		if (result instanceof GetLicense_v1Response && ((GetLicense_v1Response) result).getGetLicense_v1Result() != null)
		{
			try
			{
				processLicenseFromIntent(ProductLicense.FromByteArray(((GetLicense_v1Response) result).getGetLicense_v1Result()));
			}
			catch (ProductLicenseException e)
			{
				e.printStackTrace();
				SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.error_license_file_not_valid), 1).show();
				SdkManager.sharedInstance().onProductFailedToBeLicensed(e);
			}
			return;
		}
		SIGNificantLog.w("Significant", "GetLicense_v1 brought no licence");
		SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.error_license_not_found), 1).show();
		SdkManager.sharedInstance().onProductFailedToBeLicensed(null);
		if (sLicenseDialog != null)
		{
			sLicenseDialog.updateStatus();
		}
	}

	/**
	 * Licence-activation link and activation dialog: asks the License service about the licence of
	 * the account (the devices it is active on).
	 */
	public static void getLicenseDetailsForUser_v1(String urlPre, String account)
	{
		startLicenseCall(urlPre, account, WebServiceCall.GetLicenseDetailsForUser_v1);
	}

	/**
	 * Activates (or deactivates) the licence of the account on a device.
	 */
	public static void updateLicenseActiveState_v1(String urlPre, String email, String clientIdentifier, String productString,
			String productVersionString, String productReleaseDate, boolean activeState)
	{
		UpdateLicenseActiveStateConfiguration configuration = new UpdateLicenseActiveStateConfiguration(clientIdentifier, email,
				productString, productVersionString, productReleaseDate, activeState);
		startLicenseCall(urlPre, configuration.toXMLString(), WebServiceCall.UpdateLicenseActiveState_v1);
	}

	private static void startLicenseCall(String urlPre, String licenseConfiguration, WebServiceCall webServiceCall)
	{
		DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
		AppMembers.sOfflineResult = null;

		DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
		WebService.setAuthInRequestHeaderProperties(urlPre, null, null, null, false);
		WebService webService = new WebService(urlPre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
		DocumentImage.mAsyncWebServiceTask.mWebService = webService;
		DocumentImage.mAsyncWebServiceTask.setLicenseConfiguration(licenseConfiguration);
		DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(new TransactionInformation(urlPre).toXMLString());
		DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogDefaultMessage);
		DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.opt_license_activation_title);
		DocumentImage.mAsyncWebServiceTask.execute(webServiceCall);
	}

	public static void onDestroy()
	{
		sLicenseDialog = null;
	}
}
