package com.evberel.handler;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.licensing.ProductLicense;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature.PDFDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import exceptions.ProductLicenseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Routes incoming URIs by type: PDFs become adhoc worksteps, and XML or .significant files become
 * bulk loads, kiosk advertisement screens or product licenses.
 */
public class WorkstepDocumentHandler {

	private static int flowCounter = 1;
	static final String FOLDER_KEY = "folder";
    /**
     * While this list is non-empty, new adhoc envelope creation is refused with a wait dialog.
     */
    public static ArrayList<PDFDocument> sCurEnvelopeDocumentsToUpload;
	private static int flowCounterShadow;

	/**
	 * A null or empty list only logs and returns. Each URI is read on its own, and a read error on
	 * one URI does not stop the next. PDFs are only collected inside the loop and created after
	 * it, so one permission refusal for a file URI drops all of them.
	 */
	public static void loadWorkstepFromNonSignificantUri(final Intent intent, ArrayList<Uri> sURIArray, boolean fromSignificantDialog, boolean asPartOfEnvelope) {
		InputStream inputstream = null;

		if (sURIArray == null || sURIArray.isEmpty()) {
			SIGNificantLog.e("Significant", "Significant loadWorkstepFromNonSignificantUri, keine URI daten zum starten erhalten!", null);
			return;
		}

		ArrayList<PDFDocument> pdfDocuments = new ArrayList<PDFDocument>();
		
		for (Uri sURI : sURIArray) {

			String scheme = sURI.getScheme();

			try {
				final ContentResolver resolver = AppContext.mCurrentActivity.getContentResolver();

				String urifilename = null;
				boolean isFileUri = false;

				if (scheme.equalsIgnoreCase("file")) {
					//ab Android 13 zuerst den Zugriff auf alle Dateien anfragen, sonst die Leseberechtigung
					boolean bAllFilesAccess = false;
					// From Android 13, all-files access is requested first. The read-storage
					// permission is only requested when that access was not granted.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						bAllFilesAccess = PermissionsHandler.sharedInstance().requestAllFilesAccessPermission(sURI, fromSignificantDialog, asPartOfEnvelope);
					}
					if (!bAllFilesAccess) {
						if (!PermissionsHandler.sharedInstance().requestReadExternalStoragePermission(AppContext.mContext, sURI, fromSignificantDialog, asPartOfEnvelope)) {
							//uns fehlt die Berechtigung und die wurde wohl dauerhaft verweigert
							if (!PermissionsHandler.sharedInstance().needsAllFileAccessPermission() &&
									PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.READ_EXTERNAL_STORAGE) == PermissionState.DENIED_ALWAYS)
							{
								AppContext.mCurrentActivity.showDialog(118);
							}
							// Returns from the whole method, not just this URI, so documents
							// collected from earlier URIs are not created.
							return;
						}
					}

					try {
						urifilename = fileNameOnly(sURI.getLastPathSegment());
	                	inputstream = resolver.openInputStream(sURI);
	                	SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, urifilename von getLastPathSegment: : " + urifilename);
	                } catch (SecurityException e) {
	                    e.printStackTrace();
	                }
					// A SecurityException leaves the stream null. Such a URI still counts as a
					// file URI but ends in the path error dialog below.
					isFileUri = true;
				}
				else {
                    Cursor cursor = null;
					try {
	                	inputstream = resolver.openInputStream(sURI);
						cursor = resolver.query(sURI, null, null, null, null);
						if (cursor != null && cursor.moveToFirst()) {
							int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
							if (nameIndex >= 0) {
								if (cursor.moveToFirst()) {
									urifilename = fileNameOnly(cursor.getString(nameIndex));
									SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, urifilename von cursor.getString: " + urifilename);
								}
							}
						}
                    	else if (intent != null && intent.getType().equals("application/xml") || intent.getType().equals("text/xml")) {
                    		urifilename = "no_name.xml";
                    	}
                    	else if (intent.getType().equals("application/pdf")) {
                    		urifilename = "no_name.pdf";
                    	}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}

	            byte[] buffer = null;

                // Both a name and an open stream are required. Otherwise the path error dialog is
                // shown and nothing is added for this URI.
                if (urifilename != null && inputstream != null) {
                    SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, urifilename: " + urifilename +", inputstream vom resolver hat " + inputstream.available() +" bytes, die ich jetzt lese!");
                    try {
                        buffer = new byte[inputstream.available()];
                        inputstream.read(buffer);
                    }
                    catch (OutOfMemoryError ome) {
                        //wenn die datei zu gross ist geben wir auch gleich eine fehlermeldung aus!
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MEMORY);
                    }


                    boolean bStartPDFIntent = false;
                    boolean bIsXMLFile = false;

                    if (intent != null && intent.getType() != null && intent.getType().equals("application/pdf")) {
                        bStartPDFIntent = true;
                    }
                    else if (urifilename.toLowerCase(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).endsWith(".pdf")) {
                        bStartPDFIntent = true;
                    }


                    //xml und .significant Dateien werden nicht als PDF geladen
                    if (intent != null && intent.getType() != null && intent.getType().equals("text/xml")) {
                        bStartPDFIntent = false;
                        bIsXMLFile = true;
                    }
                    else if (intent != null && intent.getType() != null && intent.getType().equals("application/xml")) {
                        bStartPDFIntent = false;
                        bIsXMLFile = true;
                    }
                    else if (urifilename.toLowerCase(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).endsWith(".xml")) {//xml ist natuerlich nicht cs
                        bStartPDFIntent = false;
                        bIsXMLFile = true;
                    }
                    else if (urifilename.toLowerCase(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).endsWith(".significant")) {
                        bStartPDFIntent = false;
                        bIsXMLFile = true;
                    }

                    if (bStartPDFIntent == true) {
                        // The helper's return value replaces the stored task before the new
                        // document is prepared.
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                        SIGNificantLog.d("onActivityResult, start des backgroundtasks!");
                        // The placeholder names are overwritten just below, either with the source
                        // path or with default names plus the URI's file name.
                        PDFDocument aPDFDocument = new PDFDocument(FileHandler.sPublicsigdatapath, "attachment.pdf");	//hole leere files zum befüllen mit denen wir dann erzeugen
                        if (isFileUri) {
                            String path = sURI.getPath();
                            File parentTest = new File(path).getParentFile();
                            // Only a file URI whose parent directory is writable keeps its
                            // original absolute path. Content URIs always get default names.
                            if (parentTest.canWrite()) {
                                aPDFDocument.setFilewithAbsolutePath(sURI.getPath());
                            } else {
                                //und die namen entsprechend ableiten
                                aPDFDocument.useDefaultNames();
                                aPDFDocument.setFileNameOnly(urifilename);
                            }
                        } else {
                            //und die namen entsprechend ableiten
                            aPDFDocument.useDefaultNames();
                            aPDFDocument.setFileNameOnly(urifilename);
                        }
                        aPDFDocument.mDocumentPassword = null;
                        SIGNificantLog.d("Significant", "aus dem intent ermittelte namen und pfade: mPDFFilePath: " + aPDFDocument.getFilePathOnly() +", mPDFFilewithAbsolutePath: " + aPDFDocument.getFilewithAbsolutePath() +", mPDFFileNameOnly: " + aPDFDocument.getFileNameOnly() + ", mProcessedPDFFilename: " + aPDFDocument.getProcessedFilename());
                        try {
                            // If setBytes throws, the document is skipped and the remaining URIs
                            // still load.
                            aPDFDocument.setBytes(buffer);
                            //im nachgang koennen wir dann erzeugen
                            pdfDocuments.add(aPDFDocument);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    else if (bIsXMLFile) {
                        // In non-standalone apps, XML is always handed to the bulk-load parser.
                        if (!AppContext.isStandaloneApp()) {
                            SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, found significant control file");

                            String bulkloadString = new String(buffer, "UTF-8");

                            getWorkstepsFromBulkLoadXMLFileString(bulkloadString);
                        }
                        else {
                            String bulkloadString = new String(buffer, "UTF-8");

                            // In the standalone app, the same bytes are tried as advertisement
                            // screens first and only otherwise as a product license.
                            boolean bIsXMLAdvertisementFile = KioskAdvertisementHandler.getAdvertisementScreensFromString(bulkloadString);

                            if (bIsXMLAdvertisementFile == true) {
                                try {
                                    KioskAdvertisementHandler.startAdvertisementModeActivity();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.KIOSK_ADVERTISEMENT_MODE_SHOW_FAILED);
                                }
                            } else {
                                try {
									ProductLicense productLicense = ProductLicense.FromByteArray(buffer);
									LicenseHandler.processLicenseFromIntent(productLicense);
								} catch (ProductLicenseException e) {
									e.printStackTrace();
									SIGNificantLog.w("Significant", "found no ProductLicense file!");
									// sagen wir mal es ist gar keine Lizenz gewesen
									SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.error_license_not_found), 1).show();
								} catch (Exception e) {
									e.printStackTrace();
									SIGNificantLog.w("Significant", "No valid ProductLicense file!");
									// sagen wir mal es ist keine valide Lizenz
									SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.error_license_file_not_valid), 1).show();
								}
                            }

                        }
                    }
                }
                else {
                    SIGNificantLog.e("Significant", "Significant, loadWorkstepDocumentFromUri: urifilename: " + urifilename + ", Adhoc Workstep wurde nicht erstellt", null);
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDFFILEPATH_ERROR);
                }
			} catch (IOException e) {
				e.printStackTrace();
				DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDFFILEPATH_ERROR);
			} finally {
	            if (inputstream != null) {
	            	try {
	            		inputstream.close();
	            	} catch (IOException e) {
	            		e.printStackTrace();
					}
	            }
			}

			//jeweils wieder neu initialisieren
			inputstream = null;
		}

        //es hat 1 oder mehrere workstep(s)
        if (!pdfDocuments.isEmpty()) {

            // With adhoc envelope creation allowed in the client app, all PDFs go to one call.
            // This is refused while an earlier envelope upload list is still non-empty.
            if (AppContext.isClientApp() && AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_allow_adhoc_envelope_creation), false)) {
                if (sCurEnvelopeDocumentsToUpload != null && !sCurEnvelopeDocumentsToUpload.isEmpty()) {
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ERROR_WAIT_ENVELOPE_UPLOAD);
                }
                else {
                    prepareAdhocWorkstepCreation(pdfDocuments, true, asPartOfEnvelope);
                }
            }
            else {
                //jeden erzuegen
                for (int i = 0; i < pdfDocuments.size(); i++) {

                    // Only the document at index 0 is flagged as first.
                    boolean bFirstDocument = true;

                    if (i > 0) {
                        bFirstDocument = false;
                    }

                    prepareAdhocWorkstepCreation(pdfDocuments.get(i), null, bFirstDocument, asPartOfEnvelope, null);

                }
            }
        }
	}

	/**
	 * Keeps only the text after the last '/' or '\\'. For example, "a/b\\c.pdf" gives "c.pdf". A
	 * name ending in a separator, ".", or ".." gives null, so the caller treats it as having no
	 * usable name.
	 */
	private static String fileNameOnly(String name) {
		if (name == null) {
			return null;
		}
		// If neither separator is present, max(-1, -1) + 1 = 0 and the whole name is kept.
		String result = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (result.isEmpty() || result.equals(".") || result.equals("..")) {
			return null;
		}
		return result;
	}



}
