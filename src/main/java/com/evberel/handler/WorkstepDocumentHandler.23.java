package com.evberel.handler;

import android.os.Bundle;
import android.view.View;

import com.support.crypto.StylusStateManager;
import com.evberel.enums.EditMode;
import com.evberel.enums.WorkstepDocumentComparatorTypes;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.WorkstepDocumentComparator;
import com.evberel.preference.EncryptedPreferenceDataStore;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.WorkstepModification;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import org.jdom2.Element;

public class WorkstepDocumentHandler
{
	private static int flowCounter = 1;
	private static int lastFlowCounter;
	    public static WorkstepDocument mWorkstepDocument;
		public static ArrayList<WorkstepDocument> mWorkstepDocumentList;

		public static HashMap<String,PDFDocument> sDocumentsToUpload;
		private static int[] mKeySchedule;
		public static HashMap<String,String> sDocumentsToUploadIdRelations;
		public static ArrayList<PDFDocument> sCurEnvelopeDocumentsToUpload;

		private static Element convertpdf2jpgConfig;

		static final String BULKLOADING_KEY = "Bulkloading";
		/**
		 * A negative DPI means the document has none set. The stored preference is used, falling
		 * back to the resource default. The result is written back, so later calls leave the
		 * document unchanged. A non-numeric stored value makes Float.valueOf throw
		 * NumberFormatException.
		 */
		public static void setDpiFromPrefs(WorkstepDocument wrkdoc) {
			float dpi = wrkdoc.getDefaultDocumentDPI();
			if (dpi < 0) {
				int i = flowCounter + 33;
				lastFlowCounter = i % 128;
				int i1 = i % 2;
				dpi = Float.valueOf(AppContext.mResources.getString(R.string.pref_default_gfx_resolution));
				String dpi_str = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_gfx_resolution), Float.toString(dpi));
				dpi = Float.valueOf(dpi_str);
				wrkdoc.setDefaultDocumentDPI(dpi);
				int i2 = flowCounter + 83;
				lastFlowCounter = i2 % 128;
				int i3 = i2 % 2;
			}
		}


		/**
		 * The keys must match those written in onSaveInstanceState. A key that was skipped there
		 * because its field was null restores here as null.
		 */
		public static void onCreateSavedInstanceState(Bundle savedInstanceState)
		{
			int i = lastFlowCounter + 35;
			flowCounter = i % 128;
			int i1 = i % 2;
			sDocumentsToUpload = (HashMap<String,PDFDocument>)savedInstanceState.getSerializable("documentToUpload");
			sDocumentsToUploadIdRelations = (HashMap<String,String>)savedInstanceState.getSerializable("documentToUploadIdRelations");
			sCurEnvelopeDocumentsToUpload = savedInstanceState.getParcelableArrayList("envelope_upload_documents");
			int i2 = lastFlowCounter + 113;
			flowCounter = i2 % 128;
			if (i2 % 2 != 0) {
				return;
			}
			throw null;
		}

		/**
		 * This reads the same three keys that onRetainCustomNonConfigurationInstance puts into the
		 * map.
		 */
		public static void onCreateLastDocumentViewData(HashMap<String,Object> data)
		{
			int i = flowCounter + 57;
			lastFlowCounter = i % 128;
			sDocumentsToUpload = (HashMap<String,PDFDocument>)data.get("documentToUpload");
			sDocumentsToUploadIdRelations = (HashMap<String,String>)data.get("documentToUploadIdRelations");
			sCurEnvelopeDocumentsToUpload = (ArrayList<PDFDocument>)data.get("envelope_upload_documents");
			if (i % 2 != 0) {
				throw null;
			}
		}
		
		/**
		 * Null fields are not written. They therefore come back as null from
		 * onCreateSavedInstanceState.
		 */
		public static void onSaveInstanceState(Bundle savedInstanceState)
		{	
			if (sDocumentsToUpload != null)
			{
				savedInstanceState.putSerializable("documentToUpload",sDocumentsToUpload);
			}
			
			if (sDocumentsToUploadIdRelations != null)
			{
				savedInstanceState.putSerializable("documentToUploadIdRelations",sDocumentsToUploadIdRelations);
			}
			
			if (sCurEnvelopeDocumentsToUpload != null)
			{
				int i = lastFlowCounter + 5;
				flowCounter = i % 128;
				int i1 = i % 2;
				savedInstanceState.putParcelableArrayList("envelope_upload_documents",sCurEnvelopeDocumentsToUpload);
				int i2 = flowCounter + 45;
				lastFlowCounter = i2 % 128;
				int i3 = i2 % 2;
			}
			
		}

		/**
		 * All three entries are stored even when null, so onCreateLastDocumentViewData always
		 * finds the keys.
		 */
		public static void onRetainCustomNonConfigurationInstance(HashMap<String,Object> data)
		{
			int i = lastFlowCounter + 1;
			flowCounter = i % 128;
			int i1 = i % 2;
			data.put("documentToUpload",sDocumentsToUpload);	
			data.put("documentToUploadIdRelations",sDocumentsToUploadIdRelations);
			data.put("envelope_upload_documents",sCurEnvelopeDocumentsToUpload);
			int i2 = lastFlowCounter + 101;
			flowCounter = i2 % 128;
			if (i2 % 2 != 0) {
				return;
			}
			throw null;
		}

		/**
		 * Only the document references and the conversion config are dropped. The upload maps and
		 * lists are kept for the save and retain paths.
		 */
		public static void onDestroy() {
			int i = flowCounter + 87;
			lastFlowCounter = i % 128;
			int i2 = i % 2;
			mWorkstepDocument = null;
			mWorkstepDocumentList = null;
			convertpdf2jpgConfig = null;
			int i3 = flowCounter + 55;
			lastFlowCounter = i3 % 128;
			int i4 = i3 % 2;
		}

		/**
		 * The preference holds an enum constant name. An unknown name makes valueOf throw, which
		 * is caught here. Both that case and a null preference store fall back to NAME_ASCENDING.
		 */
		public static Comparator<WorkstepDocument> getDefinedWorkstepComparator() 
	    {
	    	Comparator<WorkstepDocument> comp = null;

	    	EncryptedPreferenceDataStore prefs = AppContext.mPreferences;
	    
	    	
	    	if (prefs != null)
	    	{
				int i = lastFlowCounter + 97;
				flowCounter = i % 128;
				int i2 = i % 2;
	    		try {
	    			String name;
					WorkstepDocumentComparatorTypes comptype;
		    		if (i2 != 0) {
						name = prefs.getString(AppContext.mResources.getString(R.string.pref_key_workstep_comparator_type_selection), AppContext.mResources.getString(R.string.pref_default_workstep_comparator_selection));
						comptype = WorkstepDocumentComparatorTypes.valueOf(name);
						comp = WorkstepDocumentComparator.getWorkstepDocumentComparator(comptype);
						return comp;
					} else {
						name = prefs.getString(AppContext.mResources.getString(R.string.pref_key_workstep_comparator_type_selection), AppContext.mResources.getString(R.string.pref_default_workstep_comparator_selection));
						comptype = WorkstepDocumentComparatorTypes.valueOf(name);
						comp = WorkstepDocumentComparator.getWorkstepDocumentComparator(comptype);
						throw null;
					}
				}
	    		catch (Exception e)
	    		{
					e.printStackTrace();
				}
	    	}
	    
	    	comp = WorkstepDocumentComparator.NAME_ASCENDING;
	    	int i3 = flowCounter + 47;
			lastFlowCounter = i3 % 128;
			if ((i3 % 2 != 0 ? '+' : 'K') != 'K') {
				throw null;
			}
			return comp;
	    }  
	    
	    // closes all active editors except the one of the given mode
	    public static void closeAllEditors(EditMode showMode, boolean page_is_selected)
	    {
	    	// Unlike closeSomeEditors, the one mode passed in stays open here and every other mode
	    	// is closed.
	    	if (EditMode.Autostep != showMode) {
            	AutoSteppingHandler.autoStepCanceled();
            }
			int i;
	    	if (EditMode.Formfilling != showMode)
            {
				FormFillingHandler.endFormFillingMode(page_is_selected);
			}
			if (
				EditMode.CreateNewSignRect != showMode
				&& AppMembers.sDocumentView != null)
			{
				i = flowCounter + 125;
				lastFlowCounter = i % 128;
				int i2 = i % 2;
				AppMembers.sDocumentView.setCreateNewAktRect(false);
			}
			if (EditMode.Textannotation != showMode) {
				i = lastFlowCounter + 105;
				flowCounter = i % 128;
				int i3 = i % 2;
				TextAnnotateHandler.cancelTextAnnotationEdit();
			}
			if (EditMode.FreehandAnnotation != showMode) {
				i = lastFlowCounter + 101;
				flowCounter = i % 128;
				if (!(i % 2 == 0)) {
					FreehandAnnotationHandler.sharedInstance().cancelFreehandAnnotation();
				} else {
					FreehandAnnotationHandler.sharedInstance().cancelFreehandAnnotation();
					throw null;
				}
			}
			if (EditMode.PictureAnnotation != showMode) {
				i = flowCounter + 55;
				lastFlowCounter = i % 128;
				if (i % 2 != 0) {
					throw null;
				}
				if (AppMembers.sDocumentView != null) {
					AppMembers.sDocumentView.setCreateNewPictRect(false);
					i = lastFlowCounter + 19;
					flowCounter = i % 128;
					int i4 = i % 2;
				}
				PictureAnnotationHandler.sharedInstance().cancelPictureAnnotation();
			}
			// The thumbnail list is only hidden if it exists and is currently visible. A missing
			// list is left alone.
			if (
				EditMode.ThumbnailShow != showMode
				&& ThumbnailHandler.sharedInstance().mThumbnailListView != null
				&& ThumbnailHandler.sharedInstance().mThumbnailListView.getVisibility() == View.VISIBLE)
			{
				ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
			}
	    }
	    
	    public static void rotateDocument()
	    {
	    	int i = flowCounter + 63;
			lastFlowCounter = i % 128;
			int i2 = i % 2;
			AppContext.mCurrentActivity.showDialog(115);
			i = lastFlowCounter + 15;
			flowCounter = i % 128;
			int i3 = i % 2;
	    }
	    
	    /**
	     * Each mode whose number has all its bits set in modesToExclude gets closed; modes whose
	     * bits are clear stay open. For example, a mask holding only Formfilling's number ends
	     * form filling and nothing else.
	     */
	    public static void closeSomeEditors(int modesToExclude, boolean page_is_selected)
	    {
	    	EditMode showMode = EditMode.Autostep;
	    	
	        if ((showMode.getNumber() & modesToExclude) ==  showMode.getNumber())
	        {
	        	AutoSteppingHandler.autoStepCanceled();
	        }
	        
	        showMode = EditMode.Formfilling;
	    	if ((showMode.getNumber() & modesToExclude) ==  showMode.getNumber())
	    	{
				int i3 = flowCounter + 7;
				lastFlowCounter = i3 % 128;
				if (i3 % 2 != 0) {
					FormFillingHandler.endFormFillingMode(page_is_selected);
					int i4 = 88 / 0;
				} else {
					FormFillingHandler.endFormFillingMode(page_is_selected);
				}
	    	}
	        
	        showMode = EditMode.CreateNewSignRect;
	    	if ((showMode.getNumber() & modesToExclude) ==  showMode.getNumber() && AppMembers.sDocumentView != null)
			{
		    	AppMembers.sDocumentView.setCreateNewAktRect(false);
			}
	        
	    	showMode = EditMode.Textannotation;
	    	if ((showMode.getNumber() & modesToExclude) ==  showMode.getNumber())
	    	{
	    		TextAnnotateHandler.cancelTextAnnotationEdit();
	    	}
	    	
	    	showMode = EditMode.FreehandAnnotation;
	    	if ((showMode.getNumber() & modesToExclude) ==  showMode.getNumber())
	    	{
	    		int i = lastFlowCounter + 33;
				flowCounter = i % 128;
				int i2 = i % 2;
				FreehandAnnotationHandler.sharedInstance().cancelFreehandAnnotation();
	    	}
	    	
	    	showMode = EditMode.PictureAnnotation;
	    	if ((showMode.getNumber() & modesToExclude) ==  showMode.getNumber())
	    	{
	    		if (AppMembers.sDocumentView != null) {
					int i = flowCounter + 11;
					lastFlowCounter = i % 128;
					int i22 = i % 2;
					AppMembers.sDocumentView.setCreateNewPictRect(false);
				}
	    		PictureAnnotationHandler.sharedInstance().cancelPictureAnnotation();
	    	}
	    	
	    	showMode = EditMode.ThumbnailShow;
	    	if ((showMode.getNumber() & modesToExclude) ==  showMode.getNumber()) {
				int i = flowCounter + 125;
				lastFlowCounter = i % 128;
				int i2 = i % 2;
				if ((ThumbnailHandler.sharedInstance().mThumbnailListView != null) && (ThumbnailHandler.sharedInstance().mThumbnailListView.getVisibility() == View.VISIBLE)) {
					i = flowCounter + 71;
					lastFlowCounter = i % 128;
					int i3 = i % 2;
					ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
				}
			}

	    }

	    /**
	     * Resolves the id to a document and then uses the overload that takes a document.
	     */
	    public static boolean detectMidAirCollision(String curWorkstepDocumentId, ArrayList<WorkstepModification> localTransactions, ArrayList<WorkstepModification> transactionsToSync, ArrayList<WorkstepWebserviceRequestData> offlineTransactions)
	    {
	    	int i = flowCounter + 51;
			lastFlowCounter = i % 128;
			boolean ret = false;
			if ((i % 2 != 0 ? 'C' : ';') != 'C') {
				WorkstepDocument workstepDocument = findWorkstepDocumentById(curWorkstepDocumentId);
				ret = detectMidAirCollision(workstepDocument, localTransactions, transactionsToSync, offlineTransactions);
				i = lastFlowCounter + 35;
				flowCounter = i % 128;
				if (i % 2 == 0) {
					throw null;
				}
			} else {
				WorkstepDocument curWorkstepDocument3 = findWorkstepDocumentById(curWorkstepDocumentId);
				detectMidAirCollision(curWorkstepDocument3, localTransactions, transactionsToSync, offlineTransactions);
				throw null;
			}
	    	return ret;
	    }
	    
	    /**
	     * Returns true on the first local transaction whose id is found nowhere else. Sources are
	     * checked in order: transactionsToSync, then offlineTransactions, then the documents saved
	     * to disk. A null or empty localTransactions yields false, and a null source is skipped.
	     */
	    public static boolean detectMidAirCollision(WorkstepDocument wrktecDocument, ArrayList<WorkstepModification> localTransactions, ArrayList<WorkstepModification> transactionsToSync, ArrayList<WorkstepWebserviceRequestData> offlineTransactions)
	    {

	    	boolean retVal = false;
	    	if (localTransactions != null) {
				int i = flowCounter + 45;
				lastFlowCounter = i % 128;
				int i1 = i % 2;
	    		for (WorkstepModification wsDocTransaction : localTransactions) {
					
	    			// Toggling policy and validity checks never counts as a collision. The type
	    			// match ignores case, but the id match below is case-sensitive.
	    			if (wsDocTransaction.getType().equalsIgnoreCase("DisablePolicyAndValidityChecks")
							|| wsDocTransaction.getType().equalsIgnoreCase("EnablePolicyAndValidityChecks"))
		    			continue;
	    			
	    			
	    			boolean transactionFound = false;
	    			String transactionId = wsDocTransaction.getTransactionId();
	    			if (transactionsToSync != null) {
						int i2 = flowCounter + 55;
						lastFlowCounter = i2 % 128;
						Iterator<WorkstepModification> it = transactionsToSync.iterator();
						if (i2 % 2 != 0) {
							int i3 = 84 / 0;
						}
						while (it.hasNext()) {
							WorkstepModification tmpTransaction = it.next();
							if (transactionId.equals(tmpTransaction.getTransactionId())) {
								transactionFound = true;
								break;
							}
						}
					}

					if (!transactionFound && offlineTransactions != null) {
						Iterator<WorkstepWebserviceRequestData> it2 = offlineTransactions.iterator();
						while (it2.hasNext()) {
							int i3 = flowCounter + 103;
							lastFlowCounter = i3 % 128;
							int i4 = i3 % 2;
							WorkstepWebserviceRequestData tmpRequestData2 = it2.next();
							if (transactionId.equals(tmpRequestData2.mTransactionId)) {
								int i5 = lastFlowCounter + 77;
								flowCounter = i5 % 128;
								int i6 = i5 % 2;
								transactionFound = true;
								break;
							}
						}
					}
					
    				// This is the most expensive check, so it only runs when neither in-memory
    				// list holds the id. Each saved offline file is loaded from disk and its
    				// modifications are scanned.
    				if (!transactionFound && wrktecDocument != null) {
						int i3 = lastFlowCounter + 23;
						flowCounter = i3 % 128;
						int i4 = i3 % 2;
						for (int i2 = 0; i2 < wrktecDocument.mOfflineFilenames.size(); i2++) {
							String prefPath = wrktecDocument.getPath4Saving2Disk(i2);
							if (prefPath != null) {
								// This local shadows the static field of the same name, so loading
								// here leaves the current document untouched.
								WorkstepDocument mWorkstepDocument = loadWorkstepDocumentfromFile(prefPath);
								if (mWorkstepDocument != null) {
				    				ArrayList<WorkstepModification> prefWSDocTransactions = mWorkstepDocument.mWorkstepInfo.getWorkstepModifications();
				    				if (prefWSDocTransactions != null) {
										int i5 = lastFlowCounter + 37;
										flowCounter = i5 % 128;
										int i6 = i5 % 2;
										for (WorkstepModification tmpTransaction : prefWSDocTransactions) {
											if (!transactionId.equals(tmpTransaction.getTransactionId())) {
												int i7 = flowCounter + 89;
												lastFlowCounter = i7 % 128;
												int i8 = i7 % 2;
												continue;
											}
											transactionFound = true;
											break;
										}
									}
								}
							}
						}
					}
	    				

					// A single unmatched transaction is enough. The loop stops here and the
					// remaining transactions are not checked.
					if (!transactionFound) {
						SIGNificantLog.w("AsyncMethods.detectMidAirCollision => WorkstepModification, userid: " + wsDocTransaction.getUserId() + ", clientid: " + wsDocTransaction.getClientId() +
								", transactionid: " + wsDocTransaction.getTransactionId() + " NOT found in my list: MidAir Collision Alarm!");
						return true;
					}

				}
			}
	    	
	    	return retVal;
	    }

    // Decodes an int-encoded string with a 16-round Feistel cipher.
    private static void decryptToString(int[] enc, int len, Object[] out){
        String str;
        // The cipher state (sIndex, sLeft, sRight) lives in static fields of StylusStateManager.
        // Every caller must hold sLock, or concurrent decodes would overwrite each other's blocks.
        synchronized (StylusStateManager.sLock)
        {
            char[] in = new char[4];
            // Each int carries two chars, so the output holds enc.length * 2 chars. For example, 4
            // ints give 8 chars, and len = 7 keeps the first 7. len must not exceed that size.
            char[] po = new char[enc.length << 1];
            // The rounds work on a copy, so writes through keys never reach mKeySchedule.
            // mKeySchedule must already be set by clearBulkLoading and hold at least 18 entries,
            // because keys[16] and keys[17] are read below.
            int[] keys = new int[mKeySchedule.length];
            System.arraycopy(mKeySchedule, 0, keys, 0, mKeySchedule.length);
            StylusStateManager.sIndex = 0;
            // Two ints form one block, so enc.length must be even; otherwise enc[sIndex+1] runs
            // past the end.
            for ( ;StylusStateManager.sIndex < enc.length; StylusStateManager.sIndex+=2)
            {
                // The signed shift followed by the char cast keeps only the upper 16 bits. The
                // plain cast keeps the lower 16.
                in[0] = (char)(enc[StylusStateManager.sIndex] >> 16);
                in[1] = (char)enc[StylusStateManager.sIndex];
                in[2] = (char)(enc[StylusStateManager.sIndex+1] >> 16);
                in[3] = (char)enc[StylusStateManager.sIndex+1];
                StylusStateManager.sLeft = (int) (in[0] << 16) + in[1];
                StylusStateManager.sRight = (int) (in[2] << 16) + in[3];
                StylusStateManager.generateKeySchedule(keys);
                for (int j = 0; j < 16;j++)
                {
                    StylusStateManager.sLeft = StylusStateManager.sLeft ^ keys[j];
                    StylusStateManager.sRight = StylusStateManager.roundFunction(StylusStateManager.sLeft) ^ StylusStateManager.sRight;
                    // These three XORs swap the two halves without a temporary variable.
                    StylusStateManager.sLeft = StylusStateManager.sLeft ^ StylusStateManager.sRight;
                    StylusStateManager.sRight = StylusStateManager.sLeft ^ StylusStateManager.sRight;
                    StylusStateManager.sLeft = StylusStateManager.sLeft ^ StylusStateManager.sRight;
                }
                // This undoes the swap made by the last round, so the halves come out unswapped.
                StylusStateManager.sLeft = StylusStateManager.sLeft ^ StylusStateManager.sRight;
                StylusStateManager.sRight = StylusStateManager.sLeft ^ StylusStateManager.sRight;
                StylusStateManager.sLeft = StylusStateManager.sLeft ^ StylusStateManager.sRight;

                // The final two schedule entries are XORed onto the halves after the 16 rounds.
                StylusStateManager.sRight = StylusStateManager.sRight ^ keys[16];
                StylusStateManager.sLeft = StylusStateManager.sLeft ^ keys[17];
                // The unsigned shift splits each half back into two chars, high part first.
                in[0] = (char)(StylusStateManager.sLeft >>> 16);
                in[1] = (char)StylusStateManager.sLeft;
                in[2] = (char)(StylusStateManager.sRight >>> 16);
                in[3] = (char)StylusStateManager.sRight;


                StylusStateManager.generateKeySchedule(keys);
                po[StylusStateManager.sIndex<<1]=in[0];
                po[(StylusStateManager.sIndex<<1)+1]=in[1];
                po[(StylusStateManager.sIndex<<1)+2]=in[2];
                po[(StylusStateManager.sIndex<<1)+3]=in[3];

            }
            str = new String(po,0,len);
        }
        out[0] = str;
    }

    static void clearBulkLoading() {
        // The schedule must have 18 entries, matching keys[0..15] for the rounds plus keys[16] and
        // keys[17] at the end.
        mKeySchedule = new int[]
        	{0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000,
        	0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000};
    }

}
