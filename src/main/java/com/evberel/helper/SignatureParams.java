package com.evberel.helper;

import android.os.Build;
import android.os.Bundle;

import com.evberel.enums.SigPositioningType;
import com.evberel.enums.SigType;
import com.evberel.enums.TransactionModeType;
import com.evberel.workstepcontroller.signature.AllowedSignatureTypes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public final class SignatureParams {
	
	/*
	 * ############# [STATIC GETTER-METHODS] ##############
	 */
	
	/**
	 * Gets the sigType value specified in the method params.
	 * 
	 * @return {@link SigType}
	 */
	public static SigType getSigType(HashMap<String, String> transactionParams) {
		// A missing sigType defaults to biometricsignature. A value matching no constant after
		// lowercasing gives UNKNOWN; a null map throws.
		final String sigTypeStr = getMapParamValue(transactionParams, "sigType");
		
		SigType sigType;
		if (sigTypeStr == null) {
			sigType = SigType.biometricsignature;
		}
		else {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// Lowercased with the root locale before valueOf, so "BiometricSignature"
					// matches biometricsignature.
					sigType = SigType.valueOf(sigTypeStr.toLowerCase(Locale.ROOT));
				} else {
					sigType = SigType.valueOf(sigTypeStr.toLowerCase(Locale.ROOT));
				}
			}
			catch(Exception ex)
			{
				sigType = SigType.UNKNOWN;
			}
		}
		return sigType;
	}

	/**
	 * Gets the sigType value specified in the method params.
	 *
	 * @return {@link SigType}
	 */
	public static SigType getSigType(Bundle transactionParams, AllowedSignatureTypes allowedSignatureTypes) {
		final String sigTypeStr = getGenericParamValue(transactionParams, "sigType");

		SigType sigType;
		// When allowedSignatureTypes is given, its mSigType is returned whatever sigType says.
		if (sigTypeStr == null && allowedSignatureTypes == null) {
			sigType = SigType.biometricsignature;
		}
		else {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					sigType = SigType.valueOf(sigTypeStr.toLowerCase(Locale.ROOT));
				} else {
					sigType = SigType.valueOf(sigTypeStr.toLowerCase(Locale.ROOT));
				}
			}
			catch(Exception ex)
			{
				sigType = SigType.UNKNOWN;
			}
		}
		return allowedSignatureTypes != null ? allowedSignatureTypes.mSigType : sigType;
	}

	/**
	 * Gets the sigPositioning value specified in the method params.
	 * 
	 * @return {@link SigPositioningType}
	 */
	public static SigPositioningType getSigPositioning(HashMap<String, String> transactionParams) {
		// A missing value defaults to onpage. valueOf throws IllegalArgumentException for an
		// unknown name, and it is not caught here.
		final String sigPosId = getMapParamValue(transactionParams, "positioning");
		
		if (sigPosId == null) {
			return SigPositioningType.onpage;
		}
		
		SigPositioningType sigPos = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			sigPos = SigPositioningType.valueOf(sigPosId.toLowerCase(Locale.ROOT));
		} else {
			sigPos = SigPositioningType.valueOf(sigPosId.toLowerCase(Locale.ROOT));
		}

		if(sigPos == null)
		{
			sigPos = SigPositioningType.UNKNOWN;
		}
			
		return sigPos;
	}
	
	/**
	 * Gets the sigPositioningType value specified in the method params.
	 *
	 * @return {@link SigPositioningType}
	 */
	public static SigPositioningType getSigPositioning(Bundle transactionParams) {
		final String sigPosId = getGenericParamValue(transactionParams, "positioning");

		if (sigPosId == null) {
			return SigPositioningType.onpage;
		}

		SigPositioningType sigPos = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			sigPos = SigPositioningType.valueOf(sigPosId.toLowerCase(Locale.ROOT));
		} else {
			sigPos = SigPositioningType.valueOf(sigPosId.toLowerCase(Locale.ROOT));
		}

		if(sigPos == null)
		{
			sigPos = SigPositioningType.UNKNOWN;
		}

		return sigPos;
	}
	
	/**
	 * Gets the Fd value specified in the method params.
	 * 
	 * @return String
	 */
	public static String getSigFieldDescriptorText(Bundle transactionParams) {
		// Replaces every "#date#" and "#time#" with the current time formatted by fd_dateformat
		// and fd_timeformat, using the US locale. A placeholder stays as is when its format
		// parameter is missing; an invalid pattern throws.
		String sigFieldDescrText = getGenericParamValue(transactionParams, "fd");
		
		if(sigFieldDescrText != null) {

			final String dateFormat = getGenericParamValue(transactionParams, "fd_dateformat");
			
			if(dateFormat != null && sigFieldDescrText.contains("#date#")) {
				// get parsed date string
				SimpleDateFormat simpledateformat = new SimpleDateFormat(dateFormat, Locale.US);
				String date = simpledateformat.format(new Date());
				
				// replace placeholder with parsed date
				sigFieldDescrText =  sigFieldDescrText.replaceAll("#date#", date);
			}
			

			final String timeFormat = getGenericParamValue(transactionParams, "fd_timeformat");
			
			if(timeFormat != null && sigFieldDescrText.contains("#time#")) {
				// get parsed time string
				SimpleDateFormat simpledateformat = new SimpleDateFormat(timeFormat, Locale.US);
				String currentTime = simpledateformat.format(new Date());
				
				// replace placeholder with parsed time
				sigFieldDescrText =  sigFieldDescrText.replaceAll("#time#", currentTime);
			}
		}
		
		return sigFieldDescrText;
	}
	
	/*
	 * ################### [HELPER-METHODS] ################### 
	 */
	
	/* Extracts the value from a param-list based on a key. */
	private static String getMapParamValue(HashMap<String, String> transactionParams, String paramKey)
	{
		if(checkMapNotNull(transactionParams))
		{
			return transactionParams.get(paramKey);
		}
		
		return null;
	}
	
	/* Validates that params are not null. */
	private static boolean checkMapNotNull(HashMap<String, String> transactionParams)
	{
		if(transactionParams != null)
			return true;
		
		// A null map throws, so callers never get null back because of missing params.
		throw new IllegalArgumentException("Params must not be null");
	}

	/* Extracts the value from a param-set based on a key. */
	public static String getGenericParamValue(Bundle transactionParams, String paramKey)
	{
		if(checkBundleNotNull(transactionParams))
		{
			return transactionParams.getString(paramKey);
		}

		return null;
	}

	/* Extracts the value from a param-set based on a key. */
	public static Boolean getGenericBooleanParamValue(Bundle transactionParams, String paramKey)
	{
		if(checkBundleNotNull(transactionParams))
		{
			// True for "1" or "true" in any case. Anything else, including a missing key, gives
			// false.
			return "1".equalsIgnoreCase(transactionParams.getString(paramKey)) || Boolean.parseBoolean(transactionParams.getString(paramKey));
		}

		return null;
	}

	/* Validates that params are not null. */
	private static boolean checkBundleNotNull(Bundle transactionParams)
	{
		if(transactionParams != null)
			return true;

		throw new IllegalArgumentException("Params must not be null");
	}

	/**
	 * Matching is case-sensitive here, unlike the other getters. A missing key, an unknown name or
	 * a null bundle logs a warning and returns null.
	 */
	public static TransactionModeType getTransactionModeType(Bundle signingParams) {
		String modeType = "";
		try {
			modeType = getGenericParamValue(signingParams, "trModType");
			return TransactionModeType.valueOf(modeType);
		}
		catch (Exception ex) {
			SIGNificantLog.w("Significant", "Failed to retrieve 'TransactionModeType'-enum value for 'trModType': " + modeType);
			return null;
		}
	}
}
