/*
 * Holds a web service outcome together with the id of the task that produced it and any exception
 * it raised, all set through plain accessors.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;

public class GenericWebServiceAsyncTaskReturnType
{
    public GenericWebServiceAsyncTaskReturnType(WebServiceResult result)
    {
        this.result = result;
    }

    /**
     * Leaves result, taskID and exception null until their setters are called.
     */
    public GenericWebServiceAsyncTaskReturnType()
    {

    }

    public WebServiceResult getResult()
    {
        return result;
    }

    public void setResult(WebServiceResult result)
    {
        this.result = result;
    }

    private WebServiceResult result;
    private String taskID;
    /**
     * Stays null unless setException is called; no constructor sets it.
     */
    private Exception exception;

    public String getTaskID()
    {
        return taskID;
    }

    public void setTaskID(String taskID)
    {
        this.taskID = taskID;
    }

    public Exception getException()
    {
        return exception;
    }

    public void setException(Exception pException)
    {
        exception = pException;
    }


}
