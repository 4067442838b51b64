/*
 * Bundles a workstep controller result, a web service result and an optional exception into one
 * return value. Each constructor takes a different subset of the three. Any part a constructor
 * does not take stays null, and the setters can fill in or replace each part afterwards.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;
import com.evberel.workstepcontroller.WorkstepControllerResult;

public class GenericWorkstepControllerReturnTypeClass
{
    public GenericWorkstepControllerReturnTypeClass(WorkstepControllerResult workstepResult,
                                                        WebServiceResult result,
                                                        Exception exception)
    {
        this.workstepControllerResult = workstepResult;
        this.webServiceResult = result;
        this.exception = exception;
    }

    /**
     * Leaves exception null; only the three-argument constructor and the
     * web-service-plus-exception constructor set it.
     */
    public GenericWorkstepControllerReturnTypeClass(WorkstepControllerResult workstepControllerResult,
                                                        WebServiceResult webServiceResult)
    {
        this.workstepControllerResult = workstepControllerResult;
        this.webServiceResult = webServiceResult;
    }

    /**
     * For an outcome from the workstep controller alone; webServiceResult and exception stay null.
     */
    public GenericWorkstepControllerReturnTypeClass(WorkstepControllerResult workstepResult)
    {
        this.workstepControllerResult = workstepResult;
        this.webServiceResult = null;
    }

    /**
     * Pairs a web service outcome with the exception behind it, leaving the workstep controller
     * result null.
     */
    public GenericWorkstepControllerReturnTypeClass(WebServiceResult webServiceResult,
                                                        Exception exception)
    {
        this.workstepControllerResult = null;
        this.webServiceResult = webServiceResult;
        this.exception = exception;
    }

    /**
     * For a web service outcome alone; workstepControllerResult and exception stay null.
     */
    public GenericWorkstepControllerReturnTypeClass(WebServiceResult webServiceResult)
    {
        this.workstepControllerResult = null;
        this.webServiceResult = webServiceResult;
    }

    public WorkstepControllerResult getWorkstepControllerResult()
    {
        return workstepControllerResult;
    }

    public void setWorkstepControllerResult(WorkstepControllerResult workstepControllerResult)
    {
        this.workstepControllerResult = workstepControllerResult;
    }

    public WebServiceResult getWebServiceResult()
    {
        return webServiceResult;
    }

    public void setWebServiceResult(WebServiceResult webServiceResult)
    {
        this.webServiceResult = webServiceResult;
    }

    public Exception getException()
    {
        return exception;
    }

    public void setException(Exception pException)
    {
        exception = pException;
    }


    /**
     * Java's default null applies wherever a constructor skips a field, as it does for exception
     * in three of the five constructors.
     */
    private WorkstepControllerResult workstepControllerResult;
    private WebServiceResult webServiceResult;
    private Exception exception;
}
