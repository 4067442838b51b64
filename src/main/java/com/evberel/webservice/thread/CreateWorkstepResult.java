/*
 * Carries a workstep controller or web service outcome, together with the id of a created workstep
 * that callers set separately after construction.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;
import com.evberel.workstepcontroller.WorkstepControllerResult;

public class CreateWorkstepResult extends GenericWorkstepControllerReturnTypeClass
{
    /**
     * Null until setWorkstepId is called; neither constructor sets it.
     */
    private String workstepId = null;

    public CreateWorkstepResult(WebServiceResult pWebServiceResult)
    {
        super(pWebServiceResult);
    }

    public CreateWorkstepResult(WorkstepControllerResult workstepResult)
    {
        super(workstepResult);
    }

    public String getWorkstepId()
    {
        return workstepId;
    }

    public void setWorkstepId(String pWorkstepId)
    {
        workstepId = pWorkstepId;
    }

}
