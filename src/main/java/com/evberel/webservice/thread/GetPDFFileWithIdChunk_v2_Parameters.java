/*
 * Adds the inputs needed when the chunked fetch concerns a PDF tied to a workstep: the workstep
 * id, its request data, and three enum settings. It inherits the file id, byte range, WebService,
 * transaction string and content-information flag from GetFileWithIdChunk_v2_Parameters. Like its
 * parent, it is a plain holder whose setters store values without checks.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

public class GetPDFFileWithIdChunk_v2_Parameters extends GetFileWithIdChunk_v2_Parameters {
    /**
     * Kept apart from the inherited file id, so a fetch carries both identifiers.
     */
    private String workstepId;
    private WorkstepWebserviceRequestData workstepWebserviceRequestData;

    /**
     * This and the two enum fields below stay null until set; nothing here picks a default or
     * checks that their values fit together.
     */
    private WebServiceCall sendOrSave;
    private SendOrExportFileMode sendOrExportFileMode;
    private DocumentContentNeeded4 save4Mode;

    public String getWorkstepId() {
        return workstepId;
    }

    public void setWorkstepId(String workstepId) {
        this.workstepId = workstepId;
    }

    public WorkstepWebserviceRequestData getWorkstepWebserviceRequestData() {
        return workstepWebserviceRequestData;
    }

    public void setWorkstepWebserviceRequestData(WorkstepWebserviceRequestData workstepWebserviceRequestData) {
        this.workstepWebserviceRequestData = workstepWebserviceRequestData;
    }

    public WebServiceCall getSendOrSave() {
        return sendOrSave;
    }

    public void setSendOrSave(WebServiceCall sendOrSave) {
        this.sendOrSave = sendOrSave;
    }

    public SendOrExportFileMode getSendOrExportFileMode() {
        return sendOrExportFileMode;
    }

    public void setSendOrExportFileMode(SendOrExportFileMode sendOrExportFileMode) {
        this.sendOrExportFileMode = sendOrExportFileMode;
    }

    public DocumentContentNeeded4 getSave4Mode() {
        return save4Mode;
    }

    public void setSave4Mode(DocumentContentNeeded4 save4Mode) {
        this.save4Mode = save4Mode;
    }
}
