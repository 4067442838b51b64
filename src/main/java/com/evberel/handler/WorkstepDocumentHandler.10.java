package com.evberel.handler;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import com.evberel.enums.AdhocPolicyTypes;
import com.evberel.enums.CheckBoxEvalPolicy;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.enums.GfxFormats;
import com.evberel.enums.SequenceMode;
import com.evberel.enums.SigPositioningType;
import com.evberel.enums.SigType;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SignatureParams;
import com.evberel.pdf.ParsedSignatureField;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.PdfPageInformation;
import com.evberel.pdf.attachments.PdfAttachmentInformation;
import com.evberel.pdf.exceptions.PdfReadPasswordIsInvalidException;
import com.evberel.pdf.exceptions.PdfReadPasswordIsRequiredException;
import com.evberel.pdf.forms.PdfForm;
import com.evberel.pdf.forms.PdfFormCheckBox;
import com.evberel.pdf.forms.PdfFormComboBox;
import com.evberel.pdf.forms.PdfFormListBox;
import com.evberel.pdf.forms.PdfFormListBoxEntry;
import com.evberel.pdf.forms.PdfFormRadioButton;
import com.evberel.pdf.forms.PdfFormTextField;
import com.evberel.pdf.parser.ParsePattern;
import com.evberel.pdf.parser.fields.FieldInformation;
import com.evberel.pdf.parser.fields.FieldInformationCollection;
import com.evberel.sdk.PredefinedSignRect;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.DimensionF;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.CheckBox;
import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBox;
import com.evberel.workstepcontroller.ListBoxItem;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfForms;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.PictureAnnotationTaskInfo;
import com.evberel.workstepcontroller.Policy;
import com.evberel.workstepcontroller.RadioButton;
import com.evberel.workstepcontroller.RadioButtonGroup;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.SignatureTemplate;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.TextBox;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepTasks;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.http.message.BasicNameValuePair;

/**
 * Builds workstep documents and keeps the current one and the list of known ones in static fields.
 */
public class WorkstepDocumentHandler
{
	// running counters shared with other members of this class
	private static int sSequenceCounter = 1;

	static final String FOLDER_KEY = "folder";

	public static WorkstepDocument mWorkstepDocument                                            = null;
	public static ArrayList<WorkstepDocument> mWorkstepDocumentList                             = null;

	private static int sSequenceCounterAlt;

	/**
	 * Creates a workstep from a plain pdf (standalone mode). Signatures are
	 * taken from the signature fields of the pdf, from predefined sign rects
	 * passed in the additional params or, if there are none, from signature
	 * strings found in the pdf by pattern.
	 *
	 * @param _pdfDocument already loaded document, or null to load it from _filePath
	 * @param _filePath path of the pdf file
	 * @param _password pdf password
	 * @param _additionalParams optional parameters, may be null
	 * @param _showProgressDialog whether the loading dialog is shown; the result is then loaded to screen
	 */
	public static void standaloneCreateWorkstep(final PDFDocument _pdfDocument, final String _filePath,
		final String _password, final Bundle _additionalParams, final boolean _showProgressDialog)
	{
		// This id also names the bitmaps, the page image files and the internal pdf folder.
		final String workstepId = GeneralUtils.generateRandomUUIDString();
		final WorkstepDocument workstepDocument = new WorkstepDocument(workstepId);
		setDpiFromPrefs(workstepDocument);

		final WorkStepInformation workstepInfo = new WorkStepInformation();
		workstepDocument.setWorkstepInfo(workstepInfo);
		workstepDocument.mURLpre = AppContext.mResources.getString(R.string.pref_default_server4_url)
			+ "/WorkstepController.";

		if (_pdfDocument != null)
		{
			workstepDocument.mPDFDocument = _pdfDocument;
		}
		else
		{
			// create pdf document
			workstepDocument.mPDFDocument = new PDFDocument(_filePath);
			workstepDocument.getDocument().mDocumentPassword = _password;
			workstepDocument.getDocument().setFilewithAbsolutePath(_filePath);
		}

		workstepInfo.mPdfForms = new PdfForms();
		workstepInfo.mPdfForms.setPdfFormsGroups(new ArrayList<PdfFormsGroup>());

		workstepDocument.mRects = new ArrayList<SignatureRectangle>();
		workstepDocument.mPictureRects = new ArrayList<>();

		workstepDocument.mWorkstepName = workstepDocument.getDocument().getFileNameOnly();

		// fill needed data
		workstepInfo.mPicturesInfo = new PictureAnnotationTaskInfo();
		workstepInfo.mCreationDate = new Date();
		try
		{
			// Parsed in UTC with a US locale, so the far-future expire date does not depend on
			// device settings. On a ParseException mExpireDate stays unset.
			final DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			workstepInfo.mExpireDate = format.parse("9999-12-31T23:59:59.9999999Z");
		}
		catch (final ParseException e1)
		{
			e1.printStackTrace();
		}

		// The parsing library always opens _filePath with _password, even when a loaded
		// _pdfDocument was passed in. The password exceptions it throws are handled by the catch
		// blocks below.
		try
		{
			// start loading pdf into a suitable pdf lib
			// we should be able to read files with a pdf password set
			PdfDocument parsedPdfDoc = new PdfDocument(_filePath, _password);

			boolean enableFinishAndReject;
			boolean st_allowModificationsAfterSignature;

			if (null == _additionalParams)
			{
				enableFinishAndReject = AppContext.mResources.getBoolean(R.bool.pref_default_enable_finish_and_reject);
				// The preference value wins over the resource default, which applies only when the
				// preference is unset.
				st_allowModificationsAfterSignature = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_ST_allow_modifications_after_signature),
					AppContext.mResources.getBoolean(R.bool.pref_default_ST_allow_modifications_after_signature));
			}
			else
			{
				// Each key falls back to the same default as without params when it is missing.
				enableFinishAndReject = _additionalParams.containsKey("enableFinishAndReject") ? _additionalParams.getBoolean("enableFinishAndReject") : AppContext.mResources.getBoolean(R.bool.pref_default_enable_finish_and_reject);
				st_allowModificationsAfterSignature = _additionalParams.containsKey("st_allowModificationsAfterSignature") ? _additionalParams.getBoolean("st_allowModificationsAfterSignature") : AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_ST_allow_modifications_after_signature),
					AppContext.mResources.getBoolean(R.bool.pref_default_ST_allow_modifications_after_signature));
			}

			// Set some values needed
			workstepInfo.mDocumentName = workstepDocument.getDocument().getFileNameOnly();
			workstepInfo.mWorkstepLabel = workstepInfo.mDocumentName;
			workstepInfo.mNumberOfPages = parsedPdfDoc.NumberOfPages();

			workstepInfo.mSignaturesInfo = new SignatureTemplate();
			workstepInfo.mSignaturesInfo.mSignatures = new Vector<Sig>();

			// here we create all those policies that are needed for the
			// functionality of this workstep
			workstepInfo.mPolicyInfo = new Policy();
			workstepInfo.mPolicyInfo.mGeneralPolicies = new HashMap<GeneralPolicyTypes, Boolean>();

			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocFreeHandAnnotations, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocPdfAttachments, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocPdfPageAppending, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocSignatures, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocTypewriterAnnotations, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowEmailDocument, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowFinishWorkstep, enableFinishAndReject);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowPrintDocument, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowRejectWorkstep, enableFinishAndReject);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowSaveAuditTrail, false);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowSaveDocument, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowUndoLastAction, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocPictureAnnotations, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowRotatingPages, Boolean.TRUE);

			workstepInfo.mPolicyInfo.mCurrentPossibleActions = new HashMap<CurrentPossibleActionTypes, Boolean>();
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddAndSignField, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddAndStampField, Boolean.FALSE);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddAttachment, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddFreeHandAnnotation, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddTextAnnotations, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AppendDocument, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.FinishDocument, enableFinishAndReject);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.RejectWorkstep, enableFinishAndReject);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, Boolean.FALSE);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddPictureAnnotation, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.RotatePages, Boolean.TRUE);

			workstepInfo.mPolicyInfo.mWorkstepTasks = new WorkstepTasks();
			// Tasks are sequenced as set by SequenceOnlyRequiredTasks; the required task rule is
			// applied below.
			workstepInfo.mPolicyInfo.mWorkstepTasks.setSequenceMode(SequenceMode.SequenceOnlyRequiredTasks);
			workstepInfo.mPolicyInfo.mAdhocPolicies = new HashMap<AdhocPolicyTypes, Boolean>();
			workstepInfo.mPolicyInfo.mAdhocPolicies.put(AdhocPolicyTypes.AllowModificationsAfterSignature, st_allowModificationsAfterSignature);

			// before we create any signatures, we find out which signature
			// fields
			// exist and already has annotations
			int totalSignatures = 0;
			// Only acrofields can be counted here, since predefined and parsed signatures always
			// start as not completed.
			int alreadySigned = 0;
			// find all acrofields

			final ArrayList<ParsedSignatureField> signatureFields = parsedPdfDoc.FindAllSignatureFields();
			for (final ParsedSignatureField sf : signatureFields)
			{
				final Sig sig = new Sig();
				// The acrofield name becomes the id that tasks and UI rects are matched by.
				sig.mId = sf.mName;
				sig.mX = (float) sf.mPositionLowerLeft.mX;
				sig.mY = (float) sf.mPositionLowerLeft.mY;
				sig.mPage = sf.mPositionPage;
				sig.setDocRefNumber(sf.mDocRefNumber);

				sig.mWidth = (float) sf.size().mWidth;
				sig.mHeight = (float) sf.size().mHeight;

				sig.mParamsBundle = new Bundle();
				sig.mParamsBundle.putString("sigType", SigType.biometricsignature.toString());
				sig.mParamsBundle.putString("positioning", SigPositioningType.onpage.toString());

				sig.mIsEnabled = true;
				sig.mIsBioVerificationEnabled = false;
				sig.mIsCompleted = sf.mSigned;
				sig.mRequired = sf.mIsRequired;

				workstepInfo.mSignaturesInfo.mSignatures.add(sig);

				// And a lot of links between our model and the UI
				final SignatureRectangle rect = new SignatureRectangle();
				rect.mId = sig.mId;
				// This is an assignment, not a comparison. It copies the completed flag and counts
				// already signed fields in the same step.
				if (rect.mIsCompleted = sig.mIsCompleted)
					alreadySigned++;
				rect.mIsEnabled = sig.mIsEnabled;
				rect.setPage(sig.mPage);
				rect.setDocRefNumber(sig.getDocRefNumber());
				rect.mRequired = sig.mRequired;

				rect.mPDF_X = sig.mX;
				rect.mPDF_Y = sig.mY;
				rect.mPDF_Height = sig.mHeight;
				rect.mPDF_Width = sig.mWidth;

				rect.mParamsBundle = sig.mParamsBundle;
				rect.mAllowedSigTypes = sig.mAllowedSigTypes;

				workstepDocument.mRects.add(rect);

				SIGNificantLog.d("Found signature field with id " + sig.mId + " on page " + sig.mPage);
			}
			totalSignatures += signatureFields.size();

			// additionally we create signatures based on defined sign rects (passed in by the sdk caller)
			final HashMap<String, Integer> signatureOrder = new HashMap<String, Integer>();
			final ArrayList<PredefinedSignRect> rects = null == _additionalParams?
					null : _additionalParams.getParcelableArrayList("predefinedSignRects");
			// Predefined rects and sig string parsing exclude each other. Sig strings are parsed
			// only when no rects are passed, or the list is empty.
			if (null != rects && !rects.isEmpty())
			{
				for (final PredefinedSignRect predefinedRect : rects)
				{
					final Sig sig = new Sig();

					// specified id?
					boolean _alreadyHasId = !TextUtils.isEmpty(sig.mId = predefinedRect.getId());
					if (_alreadyHasId)
					{
						// is it uniquely?
						for (final Sig currentSig : workstepInfo.mSignaturesInfo.mSignatures)
						{
							// Ids are checked against every signature collected so far: acrofields
							// and earlier predefined rects. Generated UUIDs and acrofield names
							// are not checked.
							if (currentSig.mId.equals(sig.mId))
							{
								throw new Exception("Failed to create workstep: Signature field '" + sig.mId
									+ "' has a already used id!");
							}
						}
					}
					else
					{
						sig.mId = GeneralUtils.generateRandomUUIDString();
					}

					sig.mX = predefinedRect.getX();
					sig.mY = predefinedRect.getY();
					sig.mPage = predefinedRect.getPage();
					sig.setDocRefNumber(predefinedRect.getDocRefNumber());

					sig.mWidth = predefinedRect.getWidth();
					sig.mHeight = predefinedRect.getHeight();

					sig.mParamsBundle = predefinedRect.getParamsBundle();
					if (null == sig.mParamsBundle)
					{
						sig.mParamsBundle = new Bundle();
					}
					sig.mParamsBundle.putString("sigType", SigType.biometricsignature.toString());

					// An UNKNOWN positioning falls back to onpage. sigType is always overwritten
					// to biometricsignature, whatever the bundle held.
					final SigPositioningType spt = SignatureParams.getSigPositioning(sig.mParamsBundle);
					if (spt != SigPositioningType.UNKNOWN)
					{
						sig.mParamsBundle.putString("positioning", spt.toString());
					}
					else
					{
						sig.mParamsBundle.putString("positioning", SigPositioningType.onpage.toString());
					}

					sig.mIsEnabled = true;
					sig.mIsBioVerificationEnabled = false;
					sig.mIsCompleted = false;
					sig.mRequired = predefinedRect.isRequired();

					// check if signature rect is inside the pdf page size.
					final RectF DIASignRectAsRect = new RectF(sig.mX, sig.mY, sig.mX + sig.mWidth,
						sig.mY + sig.mHeight);
					final PdfPageInformation DIAPageSizeInfo = parsedPdfDoc.GetPageSize(sig.mPage);
					final RectF DIAPageRect = new RectF(0, 0, (float) DIAPageSizeInfo.mPageSizeInPoints.mWidth,
						(float) DIAPageSizeInfo.mPageSizeInPoints.mHeight);
					// Zero-sized rects and rects not fully inside the page (origin 0,0) fail the
					// whole workstep.
					if (sig.mWidth == 0 || sig.mHeight == 0)
					{
						throw new Exception("Failed to create workstep: Signature field '" + sig.mId
							+ "' has invalid size.");
					}
					else if (!DIAPageRect.contains(DIASignRectAsRect))
					{
						throw new Exception("Failed to create workstep: Signature field '" + sig.mId
							+ "' is not inside page bounds.");
					}

					workstepInfo.mSignaturesInfo.mSignatures.add(sig);

					// This should contain all signatures visible on the page,
					// pay attention on ids
					final SignatureRectangle rect = new SignatureRectangle();
					rect.mId = sig.mId;
					rect.mIsCompleted = sig.mIsCompleted;
					rect.mIsEnabled = sig.mIsEnabled;
					rect.setPage(sig.mPage);
					rect.setDocRefNumber(sig.getDocRefNumber());
					rect.mRequired = sig.mRequired;

					rect.mPDF_X = sig.mX;
					rect.mPDF_Y = sig.mY;
					rect.mPDF_Height = sig.mHeight;
					rect.mPDF_Width = sig.mWidth;

					rect.mParamsBundle = sig.mParamsBundle;
					rect.mAllowedSigTypes = sig.mAllowedSigTypes;
					workstepDocument.mRects.add(rect);

					SIGNificantLog.d("Found predefined sig rect with id " + sig.mId + " on page " + sig.mPage);
				}
				totalSignatures += rects.size();
			}
			// without predefined sign rects, the sig strings in the pdf become signatures
			// and are removed from the pdf afterwards
			else
			// handle sig string like signatures, find all signatures by a specific pattern
			// create a pattern handler
			{
				final FieldInformationCollection fieldSignatureInfos;
				ArrayList<ParsePattern> handlers = new ArrayList<ParsePattern>();
				ParsePattern simplePattern = new ParsePattern();
				simplePattern.mStartPattern = AppContext.mResources.getString(R.string.pref_default_standalone_sigstring_pattern_start);
				simplePattern.mEndPattern = AppContext.mResources.getString(R.string.pref_default_standalone_sigstring_pattern_end);
				handlers.add(simplePattern);

				//parse the pdf for information, execute all handlers now
				fieldSignatureInfos = parsedPdfDoc.ParseDocument(handlers);
				for (final FieldInformation sfi : fieldSignatureInfos)
				{
					// save values to an intermediate object
					final Sig parsedSig = new Sig();

					// Parsed sig strings never carry an own id. The UUID keys signatureOrder and
					// the task lookup.
					parsedSig.mId = GeneralUtils.generateRandomUUIDString();
					parsedSig.mX = (float) sfi.lowerLeft().mX;
					parsedSig.mY = (float) sfi.lowerLeft().mY;
					parsedSig.mPage = sfi.mPageNumber;
					parsedSig.setDocRefNumber(sfi.mDocRefNumber);
					// Default size for sig strings, in the same units as the page size in points
					// it is checked against. The sfw/sfh parameters override it.
					parsedSig.mWidth = 170;
					parsedSig.mHeight = 72;
					parsedSig.mParamsBundle = new Bundle();
					parsedSig.mParamsBundle.putString("sigType", SigType.biometricsignature.toString());
					parsedSig.mParamsBundle.putString("positioning", SigPositioningType.onpage.toString());

					parsedSig.mIsEnabled = true;
					parsedSig.mIsBioVerificationEnabled = false;
					parsedSig.mIsCompleted = false;
					parsedSig.mRequired = false;

					// parsing of additional params is done here
					if (null != sfi.mParameters)
					{
						// Null values are skipped, and keys not handled in the switch are ignored.
						for (final String key : sfi.mParameters.keySet())
						{
							String value = sfi.mParameters.get(key);
							if (null == value)
							{
								continue;
							}

							try
							{
								switch (key)
								{
									case "fd_dateformat":
									case "fd_timeformat":
									case "fd":
									{
										// field format, kept in the signature params
										parsedSig.mParamsBundle.putString(key, value);
										// This continue applies to the key loop, not the switch,
										// so it moves on to the next parameter.
										continue;
									}
									case "offx":
									{
										// xDelta [int]
										parsedSig.mX += Integer.parseInt(value);
										continue;
									}
									case "offy":
									{
										// yDelta [int]
										parsedSig.mY += Integer.parseInt(value);
										continue;
									}
									case "sfw":
									{
										// width [int]
										parsedSig.mWidth = Integer.parseInt(value);
										continue;
									}
									case "sfh":
									{
										// height [int]
										parsedSig.mHeight = Integer.parseInt(value);
										continue;
									}
									case "sq":
									{
										// sequence index of the signature task [int]
										signatureOrder.put(parsedSig.mId, Integer.parseInt(value));
										continue;
									}
									case "req":
									{
										// required [boolean 1/0]
										parsedSig.mRequired = value.equals("1");
										continue;
									}
									case "positioning":
									{
										// signature positioning
										value = value.toLowerCase(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?  Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).trim();
										final SigPositioningType spt = SigPositioningType.valueOf(value);
										if (spt == SigPositioningType.UNKNOWN)
										{
											throw new Exception();
										}

										parsedSig.mParamsBundle.putString(key, value);
										continue;
									}
								}
								// other keys are ignored
							}
							catch (final NumberFormatException nfex)
							{
								SIGNificantLog.e("Significant", "Could not parse sig string param value for key '"
									+ key + "'. Ignoring it.", nfex);
							}
							catch (final Exception e)
							{
								throw new Exception("Failed to create workstep: Found invalid signature positioning: '"
									+ value + "'", e);
							}

						}
					}

					// check if signature is inside the pdf page size.
					final RectF DIASignRectAsRect = new RectF(parsedSig.mX, parsedSig.mY, parsedSig.mX
						+ parsedSig.mWidth, parsedSig.mY + parsedSig.mHeight);
					final PdfPageInformation DIAPageSizeInfo = parsedPdfDoc.GetPageSize(parsedSig.mPage);
					final RectF DIAPageRect = new RectF(0, 0, (float) DIAPageSizeInfo.mPageSizeInPoints.mWidth,
						(float) DIAPageSizeInfo.mPageSizeInPoints.mHeight);
					// A width or height of 0, for example from sfw=0, fails the whole workstep.
					if (parsedSig.mWidth == 0 || parsedSig.mHeight == 0)
					{
						throw new Exception("Failed to create workstep: Signature field '" + parsedSig.mId
							+ "' has invalid size.");
					}

					// So, now improve the "creative" placement of the
					// signature, move it left/right or up/down
					//
					// first check if the matching signature area is not fitting
					// into the relevant page anyway
					final RectF cropped = new RectF(DIASignRectAsRect);
					// A rect larger than the page is first shrunk to the page size, keeping its
					// left/top corner. The shift below then moves it inside.
					if (DIASignRectAsRect.width() > DIAPageRect.width()
						|| DIASignRectAsRect.height() > DIAPageRect.height())
					{
						SIGNificantLog
							.d("sig string based signature is too big for the page, now crop it");
						final float xl = DIASignRectAsRect.left;
						final float yt = DIASignRectAsRect.top;

						final float w = Math.min(DIASignRectAsRect.width(), DIAPageRect.width());
						final float h = Math.min(DIASignRectAsRect.height(), DIAPageRect.height());
						cropped.set(xl, yt, xl + w, yt + h);
					}
					// Check if it is offside horizontally or vertically
					float xDelta = 0;
					float yDelta = 0;
					// Shifts the rect back onto the page, horizontally and vertically on their
					// own. Example: page width 595, left 500, width 170 gives right 670 and xDelta
					// -75, so the rect becomes 425..595.
					if (cropped.right > DIAPageRect.right)
					{
						xDelta = DIAPageRect.right - cropped.right;
					}
					else if (cropped.left < DIAPageRect.left)
					{
						xDelta = DIAPageRect.left - cropped.left;
					}
					if (cropped.bottom > DIAPageRect.bottom)
					{
						yDelta = DIAPageRect.bottom - cropped.bottom;
					}
					else if (cropped.top < DIAPageRect.top)
					{
						yDelta = DIAPageRect.top - cropped.top;
					}
					cropped.set(cropped.left + xDelta, cropped.top + yDelta, cropped.right + xDelta, cropped.bottom
						+ yDelta);

					if (xDelta != 0 || yDelta != 0)
					{
						SIGNificantLog
							.d("sig string based signature is offside the page, now move it (left/right: "
								+ xDelta + " | top/bottom: " + yDelta + ")");
					}
					if (!DIAPageRect.contains(cropped))
					{
						throw new Exception("Failed to create workstep: Signature field '" + parsedSig.mId
								+ "' is not inside page bounds.");
					}
					else
					{
						workstepInfo.mSignaturesInfo.mSignatures.add(parsedSig);

						// This should contain all signatures visible on the page,
						// pay attention on ids
						final SignatureRectangle sigRectUI = new SignatureRectangle();

						sigRectUI.mId = parsedSig.mId;
						sigRectUI.mIsCompleted = parsedSig.mIsCompleted;
						sigRectUI.mIsEnabled = parsedSig.mIsEnabled;
						sigRectUI.setPage(parsedSig.mPage);
						sigRectUI.setDocRefNumber(parsedSig.getDocRefNumber());
						sigRectUI.mRequired = parsedSig.mRequired;

						// The UI rect takes the cropped and shifted position, while parsedSig
						// keeps the unadjusted coordinates and size.
						sigRectUI.mPDF_X = cropped.left;
						sigRectUI.mPDF_Y = cropped.top;
						sigRectUI.mPDF_Height = cropped.height();
						sigRectUI.mPDF_Width = cropped.width();

						sigRectUI.mParamsBundle = parsedSig.mParamsBundle;
						sigRectUI.mAllowedSigTypes = parsedSig.mAllowedSigTypes;
						workstepDocument.mRects.add(sigRectUI);

						SIGNificantLog.d("Found sig string with id " + parsedSig.mId + " on page " + parsedSig.mPage);
					}
				}

				totalSignatures += fieldSignatureInfos.size();
				// The parsed sig strings are removed from the parsed document, so the pdf saved
				// below no longer contains them.
				parsedPdfDoc.RemoveFields(fieldSignatureInfos);
			}

			// find all available acroforms now
			final ArrayList<PdfFormField> formFields = new ArrayList<PdfFormField>();
			final ArrayList<PdfFormsGroup> pdfFormGroups = new ArrayList<PdfFormsGroup>();
			final ArrayList<PdfForm> formFieldListFinally = parsedPdfDoc.GetFormFields().mPdfForms;
			if (formFieldListFinally != null)
			{
				for (final PdfForm formField : formFieldListFinally)
				{
					SIGNificantLog.d("Found form field with id " + formField.mId + " on page "
						+ formField.mPageNumber);

					// Global group ID will become valid once the corresponding groups are created
					PdfFormField _formField;
					// this could/should be a factory method(switch case)
					if (formField instanceof PdfFormTextField)
					{
						final TextBox newFormField = new TextBox();
						_formField = newFormField;

						newFormField.setMultiLine(((PdfFormTextField) formField).mIsMultiline);
						newFormField.setIsPassword(((PdfFormTextField) formField).mIsPassword);
						newFormField.setFileSelect(((PdfFormTextField) formField).mIsFileSelect);
						newFormField.setMaxLength(((PdfFormTextField) formField).mMaxLength);
						newFormField.setInitialValue(((PdfFormTextField) formField).mDefaultValue);
						newFormField.setValue(((PdfFormTextField) formField).mValue);
					}
					else if (formField instanceof PdfFormListBox)
					{
						final ListBox newFormField = new ListBox();
						_formField = newFormField;

						newFormField.setMultiSelect(((PdfFormListBox) formField).mIsMultiselect);

						final ArrayList<ListBoxItem> items = new ArrayList<ListBoxItem>();
						if (((PdfFormListBox) formField).mItems != null)
						{
							for (final PdfFormListBoxEntry lbi : ((PdfFormListBox) formField).mItems)
							{
								final ListBoxItem item = new ListBoxItem();
								// for each item
								final BasicNameValuePair keyValuePair = lbi.mListBoxEntry;
								item.setSelected(lbi.mIsSelected);
								if (keyValuePair != null)
								{
									item.setKey(keyValuePair.getName());
									item.setValue(keyValuePair.getValue());
								}
								items.add(item);
							}
						}
						newFormField.setItems(items);
					}
					else if (formField instanceof PdfFormComboBox)
					{
						final ComboBox newFormField = new ComboBox();
						_formField = newFormField;

						newFormField.setEditable(((PdfFormComboBox) formField).mIsEditable);
						final String value = ((PdfFormComboBox) formField).mValue;

						final ArrayList<ListBoxItem> items = new ArrayList<ListBoxItem>();
						if (((PdfFormComboBox) formField).mItems != null)
						{
							for (final PdfFormListBoxEntry lbi : ((PdfFormComboBox) formField).mItems)
							{
								final ListBoxItem item = new ListBoxItem();
								// for each item
								final BasicNameValuePair keyValuePair = lbi.mListBoxEntry;
								if (keyValuePair != null)
								{
									// An item is selected only when its value equals the combo's
									// current value.
									item.setSelected(value.equals(keyValuePair.getValue()));
									item.setKey(keyValuePair.getName());
									item.setValue(keyValuePair.getValue());
								}
								items.add(item);
							}
						}

						newFormField.setItems(items);
					}
					else if (formField instanceof PdfFormCheckBox)
					{
						final CheckBox newFormField = new CheckBox();
						_formField = newFormField;

						newFormField.setRequiredEvalPolicy(CheckBoxEvalPolicy.None);
						newFormField.setChecked(((PdfFormCheckBox) formField).mIsChecked);
					}
					else if (formField instanceof PdfFormRadioButton)
					{
						final RadioButton newFormField = new RadioButton();
						_formField = newFormField;

						newFormField.setGroupName(((PdfFormRadioButton) formField).mGroupName);
						newFormField.setChecked(((PdfFormRadioButton) formField).mIsChecked);
						newFormField.setSelectUnison(((PdfFormRadioButton) formField).mIsSelectInUnison);
						newFormField.setToggleToOff(((PdfFormRadioButton) formField).mIsToggleToOff);
						newFormField.setValue(((PdfFormRadioButton) formField).mValue);
					}
					else
					{
						// an unsupported form field type ends the collection of form fields
						break;
					}

					// Common properties are set after the type-specific ones, on whichever
					// subclass was created.
					_formField.setId(formField.mId);

					_formField.setRequired(formField.mIsRequired);
					_formField.setReadonly(formField.mIsReadonly);

					_formField.setPositionPage(formField.mPageNumber);
					if (formField.mPosition != null)
					{
						_formField.setPositionX(formField.mPosition.x);
						_formField.setPositionY(formField.mPosition.y);
					}
					if (formField.mSize != null)
					{
						_formField.setHeight(formField.mSize.mHeight);
						_formField.setWidth(formField.mSize.mWidth);
					}
					formFields.add(_formField);
				}
			}

			// Groups are built per zero-based page index. Pages without form fields get no group.
			for (int page = 0; page < parsedPdfDoc.NumberOfPages(); page++)
			{
				final PdfFormsGroup group = new PdfFormsGroup();
				group.setId(GeneralUtils.generateRandomUUIDString());
				final ArrayList<PdfFormField> fields = new ArrayList<PdfFormField>();

				final ArrayList<RadioButtonGroup> radioButtonGroups = new ArrayList<RadioButtonGroup>();

				for (final PdfFormField field : formFields)
				{
					if (field.getPositionPageIndex() == page)
					{
						field.setFormsGroup(group);
						fields.add(field);
						// bind each group
					}
				}

				// only pages with form fields get a group
				if (!fields.isEmpty())
				{
					final ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>();

					for (final PdfFormField field : fields)
					{
						if (field instanceof RadioButton)
						{
							radioButtonList.add((RadioButton) field);
						}
					}

					if (!radioButtonList.isEmpty())
					{
						final ArrayList<String> groupNames = new ArrayList<String>();
						for (final RadioButton radioButton : radioButtonList)
						{
							if (!groupNames.contains(radioButton.getGroupName()))
							{
								groupNames.add(radioButton.getGroupName());
							}
						}

						for (final String name : groupNames)
						{
							final RadioButtonGroup rbg = new RadioButtonGroup(name);
							byte count = 0;
							for (final RadioButton radioButton : radioButtonList)
							{
								if (name.equals(radioButton.getGroupName()))
								{
									rbg.addRadioButton(radioButton);
									// assign radio button ids
									radioButton.setId((name + "#EvberelIndexSeparator#") + count++);
								}
							}
							radioButtonGroups.add(rbg);
						}
					}

					group.setFormFields(fields);
					group.setRadioButtonGroups(radioButtonGroups);
					group.setEnabled(true);
					pdfFormGroups.add(group);
				}
			}

			workstepInfo.mPdfForms.setPdfFormsGroups(pdfFormGroups);

			final ArrayList<Task> finalTasks = new ArrayList<Task>();

			// Create a task for each forms group that has form fields
			for (final PdfFormsGroup formGroup : workstepInfo.mPdfForms.getPdfFormsGroups())
			{
				// Form group tasks come first; signature tasks are inserted relative to them
				// below.
				if (formGroup.getFirstFormField() != null)
				{
					finalTasks.add(new Task(formGroup));
				}
			}

			// Create a bunch of tasks for each signature field and add it in
			// correct order
			for (final SignatureRectangle rect : workstepDocument.mRects)
			{
				// not create a task for an ad-hoc or an already completed signature
				if (!rect.isSignatureAdhoc() && !rect.mIsCompleted)
				{
					final Task newTask = new Task(rect);
					final Integer index = signatureOrder.get(rect.mId);
					if (index != null)
					{
						boolean added = false;
						for (int i = 0; i < finalTasks.size(); i++)
						{
							// Looks up the task id in signatureOrder, which holds only signature
							// ids that came with an sq value.
							final Integer currentTaskIndex = signatureOrder.get(finalTasks.get(i).mID);
							if (currentTaskIndex == null || currentTaskIndex > index)
							{
								finalTasks.add(i, newTask);
								added = true;
								break;
							}
						}
						if (!added)
						{
							finalTasks.add(newTask);
						}
					}
					else
					{
						finalTasks.add(newTask);
					}
				}
			}

			// Once a required task is seen, every later task and its matching Sig are disabled.
			// The required task itself stays enabled. The SignatureRectangle entries are not
			// touched here.
			boolean anotherTaskRequired = false;
			for (final Task task : finalTasks)
			{
				if (anotherTaskRequired)
				{
					task.mIsEnabled = false;

					// and now disable the correspondent signature field
					for (final Sig sig : workstepInfo.mSignaturesInfo.mSignatures)
					{
						// Matches the task to its Sig by id; only the first match is disabled.
						if (sig.mId.equals(task.mID))
						{
							sig.mIsEnabled = false;
							break;
						}
					}

					continue;
				}
				if (task.mIsRequired)
				{
					anotherTaskRequired = true;
				}
			}

			workstepInfo.mPolicyInfo.mWorkstepTasks.setTasks(finalTasks);

			// now we update the finish/reject state of the final object
			workstepInfo.updateFinishRejectState();

			workstepDocument.mBitmapRefVector = new Vector<BitmapReference>();
			workstepInfo.mPageSizes = new ArrayList<DimensionF>();

			// index 0 stays empty, page numbers start with 1
			workstepInfo.mPageSizes.add(null);
			final List<PdfPageInformation> tmpPageSizeList = parsedPdfDoc.GetPageSizes();
			final String filePrefix = AppContext.mCurrentActivity.getFilesDir() + File.separator
				+ CheckString.replaceInvalidFilenameString(workstepInfo.mDocumentName);
			final String imageType = GfxFormats.png.toString();
			for (int i = 0; i < workstepInfo.mNumberOfPages; ++i)
			{
				final PdfPageInformation currentPI = tmpPageSizeList.get(i);
				// The DPI comes from the page size, the fixed limits passed here and the
				// document's default DPI.
				final BitmapReference bitmapRef = new BitmapReference(workstepId + "_" + i, Calculate
					.getMaxPossibleDPI((float) currentPI.mPageSizeInPoints.mWidth,
						(float) currentPI.mPageSizeInPoints.mHeight, 842,
						1191, workstepDocument.getDefaultDocumentDPI()));
				bitmapRef.setCached2Disk(true);
				final String lastFileName = filePrefix + "_" + i + "_WorkstepId_" + workstepId + "." + imageType;
				bitmapRef.setPath2File(lastFileName);

				workstepDocument.mBitmapRefVector.add(bitmapRef);
				final DimensionF size = new DimensionF();

				size.setWidth((float) currentPI.mPageSizeInPoints.mWidth);
				size.setHeight((float) currentPI.mPageSizeInPoints.mHeight);
				workstepInfo.mPageSizes.add(size);

				// Every page is rendered to a png file at creation time. Render page numbers are
				// one-based, while bitmap ids and file names use the zero-based index.
				Bitmaps.dumpBitmap(parsedPdfDoc.RenderPage(i + 1, bitmapRef.getDPI(), true, lastFileName));
			}

			// An identity matrix means the form field rects are computed without any view
			// transform.
			workstepDocument.updatePdfFormFieldsDocRect(new Matrix());

			// init form fields
			for (final PdfFormsGroup group : pdfFormGroups)
			{
				group.initOnScreenValues();
			}

			// no text annotations yet
			workstepDocument.setTextAnnotations(new ArrayList<>());

			// take over the attachments embedded in the pdf
			final ArrayList<PdfAttachmentInformation> embeddedFiles = parsedPdfDoc.ExtractAttachments();
			final ArrayList<Attachment> attachments = new ArrayList<Attachment>();
			if (embeddedFiles != null)
			{
				for (final PdfAttachmentInformation f : embeddedFiles)
				{
					// Attachments that cannot be converted come back as null and are skipped.
					final Attachment a = Attachment.fromPdfAttachmentInfo(f, workstepDocument);
					if (a != null)
					{
						attachments.add(a);
					}
				}
			}
			workstepDocument.mWorkstepInfo.mAttachments = attachments;

			// save values to map
			workstepInfo.mWorkstepStatus = new HashMap<>();
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.totalNumberOfSignatures, alreadySigned);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedSignatures, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedAttachments, 0);
			// Every collected signature minus the signed acrofields. Example: 3 acrofields with 1
			// signed, plus 2 sig strings, gives 5 - 1 = 4.
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.unsignedFields, totalSignatures - alreadySigned);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.workstepFinished, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.workstepRejected, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedFreeHandAnnotations, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedTextAnnotations, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedPictureAnnotations, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.workstepRejectMessage, "");
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.filledFormGroups, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appendedDocuments, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.WorkstepModifications, new ArrayList<>());

			// save workstep + pdf stuff
			WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument, true);
			final File internalDir = AbsoluteFile
				.getAbsoluteInternalAppDirPath2StandalonePDF(workstepDocument.getWorkstepId());
			internalDir.mkdir();

			// The pdf file name follows the workstep's last offline file name.
			final String fileOut = workstepDocument.getLastOfflineFileName() + ".pdf";
			parsedPdfDoc.SaveToFile(new File(internalDir, fileOut));
			parsedPdfDoc.Close();

			if (mWorkstepDocumentList == null)
			{
				mWorkstepDocumentList = new ArrayList<WorkstepDocument>();
			}
			mWorkstepDocumentList.add(workstepDocument);
			// The list is re-sorted after every add, so it always follows the defined comparator.
			Collections.sort(mWorkstepDocumentList, WorkstepDocumentHandler.getDefinedWorkstepComparator());
			WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();

			// so in the end we have to prepare some static stuff for a given
			// workstep (maybe:-)
			mWorkstepDocument = workstepDocument;

			// if all goes ok notify the upper layer, all went ok here
			SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentCreated(workstepDocument.getWorkstepId());

			// and display result to user now
			if (_showProgressDialog)
			{
				// Screen loading and dialog handling run on the UI thread of the current activity.
				AppContext.mCurrentActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						loadWorkstepDocumentToScreen(false, false, true);
						// Dialog 55 is removed on success and in every error path, but only when
						// it was shown.
						AppContext.mCurrentActivity.removeDialog(55);
						if (false)
						{
							DialogHandler.getInstance().showGenericDialog(
								GenericSimpleDialog.DialogType.STANDALONE_DPI_CORRECTION);
						}
					}
				});
			}

		}
		catch (final PdfReadPasswordIsRequiredException prper)
		{
			prper.printStackTrace();
			if (_showProgressDialog)
			{
				AppContext.mCurrentActivity.removeDialog(55);
			}
			AppContext.mCurrentActivity.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					final Bundle bundle = new Bundle();
					// The dialog gets the original document and additional params, so the creation
					// input travels with it.
					bundle.putParcelable("pdfDocument", _pdfDocument);
					bundle.putParcelable("additionalParams", _additionalParams);
					AppContext.mCurrentActivity.showDialog(92, bundle);
				}
			});
		}
		catch (final PdfReadPasswordIsInvalidException prpii)
		{
			prpii.printStackTrace();
			if (_showProgressDialog)
			{
				AppContext.mCurrentActivity.removeDialog(55);
			}
			AppContext.mCurrentActivity.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					final Bundle bundle = new Bundle();
					bundle.putParcelable("pdfDocument", _pdfDocument);
					bundle.putParcelable("additionalParams", _additionalParams);
					bundle.putString("invalidPassword", _password);
					AppContext.mCurrentActivity.showDialog(93, bundle);
				}
			});
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			if (_showProgressDialog)
			{
				AppContext.mCurrentActivity.removeDialog(55);
			}
			final Bundle b = new Bundle();
			b.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
			b.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_create_standalone_workstep));

			// Validation failures thrown above end here as well: duplicate id, invalid size, out
			// of bounds, invalid positioning. The user sees only the generic message; the detail
			// goes to the stack trace.
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, b);
		}
	}
}
