package com.evberel.handler;

import android.content.Intent;
import android.os.Bundle;
import com.evberel.crypto.EncryptedSerialization;
import com.evberel.dataTypes.WorkstepDocumentLoaded;
import com.evberel.dataTypes.WorkstepDocumentLoadedList;
import com.evberel.enums.EditMode;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.dialog.GenericSimpleDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WorkstepDocumentHandler
{
	public static ArrayList<WorkstepDocument> mWorkstepDocumentList;
	public static HashMap<String, PDFDocument> sDocumentsToUpload;
	public static HashMap<String, String> sDocumentsToUploadIdRelations;
	public static HashMap<String, String> mFaultyLoadedWorksteps;


	public static WorkstepDocument loadWorkstepDocumentfromFile(String strFileName)
	{
		WorkstepDocument objWorkstepDoc = null;

		try
		{
			// This overload drops the out-of-memory flag and yields null on any failure.
			objWorkstepDoc = loadWorkstepDocumentfromFile(strFileName, false, false).getLoadedWorkstep();
		}
		catch(java.lang.OutOfMemoryError e)
		{
			SIGNificantLog.w("loadWorkstepDocumentfromFile - failed with out of memory error", e);
		}

		return objWorkstepDoc;
	}

	/* WorkstepDocument is null if hadOutOfMemoryError is true! */
	public static WorkstepDocumentLoaded loadWorkstepDocumentfromFile(String strRecentFileName, boolean forceValidation, boolean isLastTry)
	{
		if(strRecentFileName == null)
			return new WorkstepDocumentLoaded(null, false);

		WorkstepDocument objWorkstepDoc = null;

		boolean hadOutOfMemoryError = false;

		File fileWorkstep = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(strRecentFileName);

		try
		{
			// The parent directory name of the workstep file is passed as the key material for
			// decryption.
			objWorkstepDoc = (WorkstepDocument) EncryptedSerialization.readObject(fileWorkstep, fileWorkstep.getParentFile().getName(), forceValidation, isLastTry);
		}
		catch(java.lang.OutOfMemoryError e)
		{
			hadOutOfMemoryError = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if (objWorkstepDoc != null)
		{
			objWorkstepDoc.setDefaultDPIinBitmapRefsWithoutDPI();
		}

		return new WorkstepDocumentLoaded(objWorkstepDoc, hadOutOfMemoryError);
	}

	public static void loadWorkstepDocumentFromIntent()
	{
		final Intent intent = AppContext.mCurrentActivity.getIntent();

		Action2CallAfterSyncHandler.clear();

		SIGNificantLog.i("Significant", "Significant loadWorkstepDocumentFromIntent, Intent daten zum starten intent type: "+intent.getType()+", intent package: "+intent.getPackage()+", intent action: "+intent.getAction()+", intent schema: "+intent.getScheme()+", intent class: "+intent.getClass()+", intent component: "+intent.getComponent());
		SIGNificantLog.i("Significant", "Significant loadWorkstepDocumentFromIntent, daten zum starten erhalten: "+intent.getDataString());

		// A null or MAIN action means a launcher start, so the last preserved document is shown
		// instead of loading a URI.
		if(intent.getAction() == null || intent.getAction().equals("android.intent.action.MAIN"))
		{
			SIGNificantLog.i("Significant", "Significant loadWorkstepDocumentFromIntent, keine Intent daten zum starten erhalten, Start vom Launcher es wird das letzte dokument angezeigt, wenn erw\u00fcnscht!");
			loadPreservedDocumentToScreen();
		}
		else
		{
			// Open editors are closed before a new document replaces the current one.
			closeAllEditors(EditMode.none, true);
			loadWorkstepDocumentFromUri(intent, intent.getData(), true, true);
		}
	}

	public static void saveWorkstepDocument2File(WorkstepDocument objWorkstepDoc, boolean createNewFilename)
	{
		// Help demo documents are never written to disk.
		if(objWorkstepDoc.isOnlyHelpDemoDocument())
			return;

		// A new filename must be generated before the save path is read below.
		if(createNewFilename)
			objWorkstepDoc.generateNewOfflineFilename();

		if(objWorkstepDoc.getPath4Saving2Disk() != null)
		{
			saveWorkstepDocument2File(objWorkstepDoc, objWorkstepDoc.getPath4Saving2Disk());
		}
	}

	public static void saveWorkstepDocument2File(WorkstepDocument objWorkstepDoc, String strRecentFileName)
	{
		if(objWorkstepDoc == null)
			return;

		if(strRecentFileName != null)
		{
			File fileWorkstep = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(strRecentFileName);

			FileHandler.saveObject2EncryptedFile(objWorkstepDoc, fileWorkstep.getAbsolutePath(), objWorkstepDoc.getWorkstepId());
		}
	}

	public static WorkstepDocument findWorkstepDocumentById(String workstepId)
	{
		if(mWorkstepDocumentList != null)
		{
			for(WorkstepDocument ws : mWorkstepDocumentList)
			{
				// Assumes every listed document has a non-null local workstep id.
				if(ws.getWorkstepId().equals(workstepId)
					|| (ws.getWorkstepIdOnServer() != null && ws.getWorkstepIdOnServer().equals(workstepId)))
				{
					return ws;
				}
			}
		}

		return null;
	}

	public static WorkstepDocument findWorkstepDocumentByWorkstepIdOnServerOrLocal(String workstepIdOnServerOrLocal)
	{
		if(mWorkstepDocumentList == null)
			return null;

		for(WorkstepDocument ws : mWorkstepDocumentList)
		{
			// The server id is checked before the local id for each document; the first match in
			// list order wins.
			if(ws.getWorkstepIdOnServer() != null && ws.getWorkstepIdOnServer().equals(workstepIdOnServerOrLocal))
			{
				return ws;
			}
			if(ws.getWorkstepId() != null && ws.getWorkstepId().equals(workstepIdOnServerOrLocal))
			{
				return ws;
			}
		}

		return null;
	}

	public static ArrayList<WorkstepDocument> createWorkstepDocumentListFromLinkMap()
	{
		// Stays null when no link map could be read, so callers must handle a null list as well as
		// an empty one.
		ArrayList<WorkstepDocument> workstepDocumentList = null;

		HashMap<String, String> recentWorkstepDocumentLinkMap = loadRecentWorkstepDocumentLinkMapfromFile();
		if(recentWorkstepDocumentLinkMap != null)
		{
			workstepDocumentList = new ArrayList<WorkstepDocument>(recentWorkstepDocumentLinkMap.size());

			WorkstepDocumentLoadedList workstepsLoaded = loadWorkstepDocumentFromHashMap(recentWorkstepDocumentLinkMap, false, false);
			if(workstepsLoaded.hasLoadedWorksteps())
			{
				workstepDocumentList.addAll(workstepsLoaded.getLoadedWorksteps());
			}

			/* retry the faulty worksteps once more with validation, as the last try */
			if (workstepsLoaded.hasFaultyLoadedWorksteps())
			{
				// The retry forces validation and marks this as the last try; only worksteps still
				// faulty after it end up in mFaultyLoadedWorksteps.
				workstepsLoaded = loadWorkstepDocumentFromHashMap(workstepsLoaded.getFaultyLoadedWorkstepsHashMap(), true, true);
			}

			if (workstepsLoaded.hasFaultyLoadedWorksteps())
			{
				mFaultyLoadedWorksteps = workstepsLoaded.getFaultyLoadedWorkstepsHashMap();
				// The dialog is shown only when an out-of-memory error occurred; other load
				// failures are only logged.
				if(workstepsLoaded.happenedOutOfMemoryError())
				{
					Bundle bundle = new Bundle();
					bundle.putInt("DialogParameter_FaultyLoadedWorksteps", mFaultyLoadedWorksteps.size());
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FAULTY_LOADED_WORKSTEPS, bundle);
				}
				SIGNificantLog.w("createWorkstepDocumentListFromLinkMap - "+mFaultyLoadedWorksteps.size()+" workstep(s) could not be loaded");
			}

			// Sorting after all loads keeps the list order independent of the map's iteration
			// order.
			Collections.sort(workstepDocumentList, getDefinedWorkstepComparator());
		}

		return workstepDocumentList;
	}

	public static HashMap<String,String> loadRecentWorkstepDocumentLinkMapfromFile()
	{
		FileInputStream is = null;
		ObjectInputStream in = null;
		HashMap<String, String> recentWorkstepDocumentMap = null;
		try
		{
			is = AppContext.mContext.openFileInput("recentWorkstepDocLinks");
			in = new ObjectInputStream(is);
			recentWorkstepDocumentMap = (HashMap<String, String>) in.readObject();
		}
		catch (FileNotFoundException fileNotFoundException)
		{
			// no link map saved yet
		}
		catch (Exception fileEx)
		{
			fileEx.printStackTrace();
		}
		finally
		{
			GeneralUtils.closeQuietly(is);
			GeneralUtils.closeQuietly(in);
		}

		return recentWorkstepDocumentMap;
	}

	public static void removeDocumentFromHashMaps(String workstepId, String workstepIdOnServer)
	{
		boolean stop = false;
		Iterator<Map.Entry<String, PDFDocument>> iterator = sDocumentsToUpload.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, PDFDocument> entry = iterator.next();
			// Matching is by substring in either direction, so a key that contains the workstep
			// id, or is contained in it, counts as a hit; workstepId, both maps and every relation
			// value must be non-null.
			if (workstepId.contains(entry.getKey()) || entry.getKey().contains(workstepId))
			{
				Iterator<Map.Entry<String, String>> iterator2 = sDocumentsToUploadIdRelations.entrySet().iterator();
				while (iterator2.hasNext())
				{
					Map.Entry<String, String> entry2 = iterator2.next();
					if (entry2.getValue().equals(workstepIdOnServer))
					{
						// Both maps are keyed by the same upload key, so one key removes the entry
						// from each; only the first match is removed.
						sDocumentsToUpload.remove(entry.getKey());
						sDocumentsToUploadIdRelations.remove(entry.getKey());
						stop = true;
						break;
					}
				}
			}

			// Returning right after the removal means the outer iterator is never advanced over
			// the changed map, which would otherwise risk a ConcurrentModificationException.
			if(stop)
			{
				return;
			}
		}
	}

}
