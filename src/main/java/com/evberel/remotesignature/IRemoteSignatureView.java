package com.evberel.remotesignature;

import com.evberel.enums.WebServiceCall;
import com.evberel.signature.WorkstepDocument;
import com.evberel.workstepcontroller.ErrorInfo;

/**
 * A screen of the remote signature flow (user, device, sign), updated by the
 * RemoteSignatureHandler while its web service calls run.
 */
public interface IRemoteSignatureView
{
	void onWebserviceRunningRepresentation();

	void onWebserviceNotRunningRepresentation();

	void onUpdateValues();

	void showErrorMessage(ErrorInfo info, WorkstepDocument workstepDocument, WebServiceCall webServiceCall);
}
