/*
 * Turns a sign-task server reply into plain fields that callers read through getters; the reply
 * comes either as a ksoap2 SoapObject or as a JSON object. Both parsers follow the same path. They
 * read the success flag, then either the error code and message or the Result block, and the task
 * state in that block decides whether the description is read at all. The description supplies the
 * licence flag, the certificate, the background image, the signing and document rectangles, the
 * binding XML and the positioning type. Only the SOAP path fills the caption-to-text map, and it
 * parses the description only when the caller marks the task as initially loaded. The class has no
 * setters, so all state is set inside the constructors.
 */
package com.evberel.webservice.result;

import android.text.TextUtils;

import com.evberel.enums.SigPositioningType;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.online.SOPOnlineCommunication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.repackage.ksoap2.serialization.SoapObject;

public class GetSignTaskResult extends AbstractWebServiceResult {
	
	private static final String ERROR_KEY = "Error";
	private static final String CODE_KEY = "Code";
	private static final String MESSAGE_KEY = "Message";
	private static final String DESCRIPTION_KEY = "Description";
	private static final String HAS_DESCRIPTION_KEY = "HasDescription";
	private static final String TEXTS_KEY = "Texts";
	private static final String TEXT_KEY = "Text";
	private static final String CAPTION_KEY = "Caption";
	private static final String BIOMETRIC_CERTIFICATE_KEY = "BiometricEncryptionCertificate";
	private static final String IS_LICENSED_KEY = "IsLicensed";
	private static final String V1_RESULT_KEY = "GetSignTask_V1Result";
	private static final String V2_RESULT_KEY = "GetSignTask_V2Result";
	private static final String RESULT_KEY = "Result";
	private static final String TASK_STATE_KEY = "TaskState";
	private static final String SUCCESS_KEY = "Success";
	private static final String BACKGROUND_IMAGE_KEY = "SigningBackgroundImage";
	private static final String X_KEY = "";
	private static final String Y_KEY = "";
	private static final String WIDTH_KEY = "Width";
	private static final String SIGNING_AREA_KEY = "SigningAreaInPixelsFromUpperLeft";
	private static final String CREATION_TICKS_KEY = "CreationTicks";
	private static final String DOCUMENT_AREA_KEY = "DocumentAreaInPixelsFromUpperLeft";
	private static final String SIGNATURE_POSITIONING_KEY = "SignaturePositioning";
	private static final String HEIGHT_KEY = "Height";
	private static final String BINDING_XML_KEY = "BindingXml";

	private boolean success;
	private String errorCode;
	private String errorMessage;
	private HashMap<String, String> texts;
	private String biometricEncryptionCertificate;
	private String signingBackgroundImage;
	/**
	 * Holds four values in the fixed order X, Y, width, height, so readers index 0 to 3; it stays
	 * null when no description was parsed.
	 */
	private ArrayList<Float> signingAreaInPixelsFromUpperLeft;
	private String bindingXml;
	private long creationTicks;
	/**
	 * Starts as withinfield and keeps that value whenever the reply carries no positioning,
	 * including replies without a description.
	 */
	private SigPositioningType signaturePositioning = SigPositioningType.withinfield;
	/**
	 * Never null: the initializer and every later assignment create a list, so with no document
	 * area this list is empty rather than null.
	 */
	private ArrayList<Float> documentAreaInPixelsFromUpperLeft = new ArrayList<Float>();
	private boolean licensed;
	/**
	 * Only the no-argument constructor sets this to Active up front; in the parsing constructors
	 * it stays null until a state is read.
	 */
	private TaskState taskState;
	private boolean hasDescription;
	
	/**
	 * Constant names must match the server's state strings exactly, since the SOAP parser maps
	 * them with valueOf; the JSON parser maps numeric codes to them instead.
	 */
	public enum TaskState {
		Deleted,
		Active,
		InactiveAccepted,
		InactiveRejected,
		InactiveUndefined
	}
	
	/**
	 * Builds an empty successful result: Active state, no description, and every other field at
	 * its default.
	 */
	public GetSignTaskResult() {
		success = true;
		taskState = TaskState.valueOf("Active");
		hasDescription = false;
	}
	
	/*
  	<Result>
  	 	<TaskState><!-- string enum [ Deleted | Active | InactiveAccepted | InactiveRejected | InactiveUndefined ] --></TaskState>
  	 	<HasDescription><!-- bool --></HasDescription>
  	 	<CreationTicks><!-- long --></CreationTicks>
  	 	<Description><!-- only evaluated if HasDescription=true, otherwise can be omitted -->
	 		<Texts>
		 		<Text>
		 			<Caption>string</Caption>
		 			<Text>string</Text>
		 		</Text>
			 	... n times ...
	 		</Texts>
	 		<IsLicensed><!-- bool --></IsLicensed>
	 		<SigningBackgroundImage><!-- string --></SigningBackgroundImage>
	 		<SigningAreaInPixelsFromUpperLeft>
	 			<X><!-- float --></X>
	 			<Y><!-- float --></Y>
	 			<Width><!-- float --></Width>
	 			<Height><!-- float --></Height>
	 		</SigningAreaInPixelsFromUpperLeft>
	 		<BiometricEncryptionCertificate><!-- string --></BiometricEncryptionCertificate>
	 		<BindingXml><!-- string --></BindingXml>
	 		<SignaturePositioning><!-- int --></SignaturePositioning>
		 	<DocumentAreaInPixelsFromUpperLeft>
			 	<X><!-- float --></X>
			 	<Y><!-- float --></Y>
			 	<Width><!-- float --></Width>
			 	<Height><!-- float --></Height>
		 	</DocumentAreaInPixelsFromUpperLeft>
	 	</Description>
  	</Result>
  	 */
	public GetSignTaskResult(SOPOnlineCommunication.ServerVersion version, SoapObject pResult, boolean initiallyLoaded) 
	{
		// The version picks which wrapper property holds the reply, and initiallyLoaded gates the
		// whole description block. With false, only success, errors, state, the description flag
		// and creation ticks are set.
		parseSoapResponse(version, pResult, initiallyLoaded);
	}
	
	/**
	 * Parses the JSON form of the reply; a missing required key or a wrong type raises
	 * JSONException. Unlike the SOAP path, it reads creation ticks only for active tasks and never
	 * fills the text map.
	 */
	public GetSignTaskResult(JSONObject jsonResult) throws JSONException {
		
		success = jsonResult.getBoolean(SUCCESS_KEY);
		
		if (!success) {
			
			// On failure only the error code and message are filled; the task state stays null
			// because this constructor does not chain to the no-argument one.
			JSONObject errors = jsonResult.getJSONObject(ERROR_KEY);
			
			errorCode = errors.getString(CODE_KEY);
			errorMessage = errors.getString(MESSAGE_KEY);
		}
		else {
			
			JSONObject result = jsonResult.getJSONObject(RESULT_KEY);
			
			if (result == JSONObject.NULL)
				return;
			 
			// Maps numeric state codes, for example "3" to InactiveRejected; any other value
			// leaves the state null, which skips all further parsing.
			switch (result.getString(TASK_STATE_KEY)) {
			
			case "1":
				taskState = TaskState.valueOf("Active");
				break;
			case "2":
				taskState = TaskState.valueOf("InactiveAccepted");
				break;
			case "3":
				taskState = TaskState.valueOf("InactiveRejected");
				break;
			case "4":
				taskState = TaskState.valueOf("InactiveUndefined");
				break;
			case "5":
				taskState = TaskState.valueOf("Deleted");
				break;
			}
			
			// Only active tasks carry ticks and a description; for other states those fields keep
			// their defaults of 0, false or null.
			if (taskState == TaskState.Active) {
				hasDescription = result.getBoolean(HAS_DESCRIPTION_KEY);
				creationTicks = result.getLong(CREATION_TICKS_KEY);
				
				if (hasDescription) {
					
					// With HasDescription true but a JSON null description, nothing more is read
					// and the description fields stay at their defaults.
					if (!result.isNull(DESCRIPTION_KEY)) {
						
						JSONObject description = result.getJSONObject(DESCRIPTION_KEY);
						licensed = description.getBoolean(IS_LICENSED_KEY);
						biometricEncryptionCertificate = description.getString(BIOMETRIC_CERTIFICATE_KEY);
						signingBackgroundImage = description.getString(BACKGROUND_IMAGE_KEY);
						
						JSONObject areaInPixels = description.getJSONObject(SIGNING_AREA_KEY);
						// Filled in the order X, Y, width, height. Float.valueOf throws
						// NumberFormatException on non-numeric text, and that exception is not a
						// JSONException.
						signingAreaInPixelsFromUpperLeft = new ArrayList<Float>();
						signingAreaInPixelsFromUpperLeft.add(Float.valueOf(areaInPixels.getString(X_KEY)));
						signingAreaInPixelsFromUpperLeft.add(Float.valueOf(areaInPixels.getString(Y_KEY)));
						signingAreaInPixelsFromUpperLeft.add(Float.valueOf(areaInPixels.getString(WIDTH_KEY)));
						signingAreaInPixelsFromUpperLeft.add(Float.valueOf(areaInPixels.getString(HEIGHT_KEY)));
						
							bindingXml = description.getString(BINDING_XML_KEY);
							// Only bindings containing HashBinding lose their declaration, and
							// only when it matches this exact text including the trailing newline.
							// Any other declaration is kept, unlike in the SOAP path, which uses a
							// regex.
							if (bindingXml.contains("HashBinding")) {
								bindingXml = bindingXml.replace("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n", "");
							}
							
							// The integer is an index into the enum's declaration order, so 0
							// gives the first constant; an index outside the enum throws
							// ArrayIndexOutOfBoundsException.
							if (description.has(SIGNATURE_POSITIONING_KEY))
								signaturePositioning = SigPositioningType.values()[description.getInt(SIGNATURE_POSITIONING_KEY)];
							
							// get positioning
							this.documentAreaInPixelsFromUpperLeft = new ArrayList<>();
							// The document rectangle is optional and uses the same X, Y, width,
							// height order as the signing area.
							if (description.has(DOCUMENT_AREA_KEY)) {
								JSONObject docAreaInPixels = description.getJSONObject(DOCUMENT_AREA_KEY);
								this.documentAreaInPixelsFromUpperLeft.add(Float.valueOf(docAreaInPixels.getString(X_KEY)));
								this.documentAreaInPixelsFromUpperLeft.add(Float.valueOf(docAreaInPixels.getString(Y_KEY)));
								this.documentAreaInPixelsFromUpperLeft.add(Float.valueOf(docAreaInPixels.getString(WIDTH_KEY)));
								this.documentAreaInPixelsFromUpperLeft.add(Float.valueOf(docAreaInPixels.getString(HEIGHT_KEY)));
							}
					}
				}
			}
		}
	}

	/**
	 * Parses the SOAP response. An unknown task state makes {@link TaskState#valueOf(String)} throw an
	 * {@link IllegalArgumentException}, which is passed on to the caller.
	 */
	private void parseSoapResponse(SOPOnlineCommunication.ServerVersion version, SoapObject pResult, boolean initiallyLoaded) throws IllegalArgumentException {
		SoapObject soapResult;
		// V1 and V2 servers wrap the structure under differently named result properties; any
		// version other than V1 is treated as V2.
		if (version == SOPOnlineCommunication.ServerVersion.V1) {
			soapResult = (SoapObject) pResult.getProperty(V1_RESULT_KEY);
		}
		else {
			soapResult = (SoapObject) pResult.getProperty(V2_RESULT_KEY);
		}

		// Boolean.parseBoolean yields true only for "true" in any letter case, so any other flag
		// text counts as failure and the Error block is read instead.
		success = Boolean.parseBoolean(soapResult.getPrimitivePropertySafelyAsString(SUCCESS_KEY));
		
		if (!success) {
			
			SoapObject errors = (SoapObject) soapResult.getProperty(ERROR_KEY);
			
			errorCode = errors.getPrimitivePropertySafelyAsString(CODE_KEY);
			errorMessage = errors.getPrimitivePropertySafelyAsString(MESSAGE_KEY);
		}
		else {
			SoapObject result = (SoapObject) soapResult.getProperty(RESULT_KEY);
			
			// The state is read by name, so the server string must match an enum constant exactly;
			// "Active" works, while "active" throws.
			taskState = TaskState.valueOf(result.getPrimitivePropertySafelyAsString(TASK_STATE_KEY));
			
			if (taskState == TaskState.Active) {
 				hasDescription = Boolean.parseBoolean(result.getPrimitivePropertySafelyAsString(HAS_DESCRIPTION_KEY));
				
				// With initiallyLoaded false the description is skipped even when the server sends
				// one, so texts, the signing area and the other description fields stay null or at
				// their defaults.
				if (hasDescription && initiallyLoaded) {
					
					SoapObject description = (SoapObject) result.getProperty(DESCRIPTION_KEY);
					
					SoapObject soapTexts = (SoapObject) description.getProperty(TEXTS_KEY);
					texts = new HashMap<String, String>();
					// Each child of Texts is a Caption/Text pair; a repeated caption overwrites
					// the earlier text, since the map keeps one value per key.
					for (int i = 0; i < soapTexts.getPropertyCount(); i++) {
						SoapObject soapText = (SoapObject) soapTexts.getProperty(i);
	
						String key = soapText.getPrimitivePropertySafelyAsString(CAPTION_KEY);
						String value = soapText.getPrimitivePropertySafelyAsString(TEXT_KEY);
						texts.put(key, value);
					}
					licensed = Boolean.parseBoolean(description.getPrimitivePropertySafelyAsString(IS_LICENSED_KEY));
					biometricEncryptionCertificate = description.getPrimitivePropertySafelyAsString(BIOMETRIC_CERTIFICATE_KEY);
					signingBackgroundImage = description.getPrimitivePropertySafelyAsString(BACKGROUND_IMAGE_KEY);
					
					SoapObject areaInPixels = (SoapObject) description.getProperty(SIGNING_AREA_KEY);
					signingAreaInPixelsFromUpperLeft = new ArrayList<Float>();
					signingAreaInPixelsFromUpperLeft.add(Float.valueOf(areaInPixels.getPrimitivePropertySafelyAsString(X_KEY)));
					signingAreaInPixelsFromUpperLeft.add(Float.valueOf(areaInPixels.getPrimitivePropertySafelyAsString(Y_KEY)));
					signingAreaInPixelsFromUpperLeft.add(Float.valueOf(areaInPixels.getPrimitivePropertySafelyAsString(WIDTH_KEY)));
					signingAreaInPixelsFromUpperLeft.add(Float.valueOf(areaInPixels.getPrimitivePropertySafelyAsString(HEIGHT_KEY)));
					
		    		// These logs read indexes 0 to 3, which relies on the add order just above.
		    		SIGNificantLog.d("GetSignTaskResult: X: " + signingAreaInPixelsFromUpperLeft.get(0));
		    		SIGNificantLog.d("GetSignTaskResult: Y: " + signingAreaInPixelsFromUpperLeft.get(1));
		    		SIGNificantLog.d("GetSignTaskResult: Width: " + signingAreaInPixelsFromUpperLeft.get(2));
		    		SIGNificantLog.d("GetSignTaskResult: Height: " + signingAreaInPixelsFromUpperLeft.get(3));
		    		
					// strip the XML declaration from the binding
					bindingXml = description.getPrimitivePropertySafelyAsString(BINDING_XML_KEY);
					// The non-greedy pattern removes every declaration, then trim drops leftover
					// whitespace; for example, <?xml version="1.0"?> followed by a newline and
					// <b/> becomes <b/>.
					bindingXml = bindingXml.replaceAll("\\<\\?xml(.+?)\\?\\>", "").trim();
					
					// get positioning
					String tmpSigningPositioning = description.getPrimitivePropertySafelyAsString(SIGNATURE_POSITIONING_KEY);
					if (!TextUtils.isEmpty(tmpSigningPositioning)) {
						// The text is parsed as an index into the enum's declaration order:
						// non-numeric text throws NumberFormatException, and an out-of-range index
						// throws ArrayIndexOutOfBoundsException.
						signaturePositioning = SigPositioningType.values()[Integer.parseInt(tmpSigningPositioning)];
					}
					else {
						// fallback if the server sends no positioning
						signaturePositioning = SigPositioningType.withinfield;
					}

					this.documentAreaInPixelsFromUpperLeft = new ArrayList<>();
					// Passing null as the default yields null instead of an exception when the
					// server omits the document area, which leaves the list empty.
					SoapObject docAreaInPixels = (SoapObject) description.getPropertySafely(DOCUMENT_AREA_KEY, null);
					if (docAreaInPixels != null) {
						this.documentAreaInPixelsFromUpperLeft.add(Float.valueOf(docAreaInPixels.getPrimitivePropertySafelyAsString(X_KEY)));
						this.documentAreaInPixelsFromUpperLeft.add(Float.valueOf(docAreaInPixels.getPrimitivePropertySafelyAsString(Y_KEY)));
						this.documentAreaInPixelsFromUpperLeft.add(Float.valueOf(docAreaInPixels.getPrimitivePropertySafelyAsString(WIDTH_KEY)));
						this.documentAreaInPixelsFromUpperLeft.add(Float.valueOf(docAreaInPixels.getPrimitivePropertySafelyAsString(HEIGHT_KEY)));
					}
				}
			}
			
			// Unlike the JSON path, creation ticks are read for every state on success;
			// non-numeric text throws NumberFormatException.
			creationTicks = Long.parseLong(result.getPrimitivePropertySafelyAsString(CREATION_TICKS_KEY));
		}
	}
	
	/**
	 * Returns null both for null input and for text that org.json cannot parse, after printing the
	 * stack trace; other exceptions from the constructor still propagate.
	 */
	public static com.evberel.webservice.result.GetSignTaskResult fromJSONString(String json) {
		
		if (json == null) {
			return null;
		}
		else {
			
			// Logs the full raw reply, prefixed with the current thread name, under a fixed tag.
			SIGNificantLog.d("SOPDesktopActivity", Thread.currentThread().getName() + ": "+ json);
			
			try {
				JSONObject jsonObject = new JSONObject(json);
				return new com.evberel.webservice.result.GetSignTaskResult(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	public boolean hasDescription() {
		return hasDescription;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
	
	public TaskState getTaskState() {
		return taskState;
	}
	
	public boolean isLicensed() {
		return licensed;
	}
	
	/**
	 * Null for results built from JSON, and for SOAP results whose description was not loaded.
	 */
	public HashMap<String, String> getTexts() {
		return texts;
	}
	
	public String getBiometricEncryptionCertificate() {
		return biometricEncryptionCertificate;
	}
	
	public String getSigningBackgroundImage() {
		return signingBackgroundImage;
	}
	
	public ArrayList<Float> getSigningAreaInPixelsFromUpperLeft() {
		return signingAreaInPixelsFromUpperLeft;
	}
	
	public String getBindingXml() {
		return bindingXml;
	}

	public long getCreationTicks() {
		return creationTicks;
	}

	public SigPositioningType getSignaturePositioning() {
		return signaturePositioning;
	}

	public ArrayList<Float> getDocumentAreaInPixelsFromUpperLeft() {
		return documentAreaInPixelsFromUpperLeft;
	}

	/**
	 * Reads a boolean resource rather than any parsed field, so the answer does not depend on the
	 * server reply.
	 */
	public boolean getShowSignatureBackgroundAsFullscreen() {
		final boolean showBackgroundAsFullscreen = AppContext.mResources.getBoolean(R.bool.SIGNificantClient_returns_fullPage_image);
		return showBackgroundAsFullscreen;
	}
}
