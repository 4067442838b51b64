/*
 * Runs one signing-workstep web-service operation on an AsyncTask background thread, shows a
 * ProgressDialog while it runs, and hands the resulting WebServiceResult to a listener. Callers
 * fill the public fields and setters first: web service client, workstep id, request data,
 * transaction information XML and local modifications. Then they call execute with the
 * WebServiceCall to perform. For the calls that submit workstep actions, doInBackground first
 * compares server-side modifications with local ones and stops on a mid-air collision. Otherwise
 * it dispatches on the call and stores the controller results and any caught exception on the
 * task, where the listener can read them. The listener and dialog can be detached and reattached
 * through removeListener and setListener. Because an AsyncTask instance can execute only once,
 * clone and cloneInto carry the configuration over to a fresh task.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.evberel.enums.BaseResult;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.signature.AnnotationConfigElementParser;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepModification;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import exceptions.NtlmAuthenticationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Element;
import org.repackage.xmlpull.v1.XmlPullParserException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Of the generic parameters, only the first WebServiceCall passed to execute is read. The Integer
 * progress values feed the horizontal dialog's count. The WebServiceResult returned by
 * doInBackground reaches onPostExecute, or onCancelled if the task was cancelled, and both pass it
 * on to the listener together with the handler's static workstep document.
 */
@SuppressLint("NewApi")
public class ConfigChangeAwareAsyncTaskGeneral
        extends
        AsyncTask<WebServiceCall, Integer, WebServiceResult>
{
    /**
     * Receives every finished or cancelled result. While it is null, onPreExecute shows no dialog,
     * and onPostExecute and onCancelled log and return. A result produced while the task is
     * detached is therefore dropped, not kept for a later listener.
     */
    protected ConfigChangeAwareAsyncTaskListener mListener = null;

    /**
     * Transaction information XML. It is passed as the last argument to most web-service calls and
     * to the retrieval of server modifications for the mid-air check. UndoLastAction,
     * AcceptWorkstepAgreement and DeclineWorkstepAgreement take element 0's
     * mTransactionInformationXMLString instead.
     */
    private String transactionInformationXMLString = null;


    /**
     * License configuration XML. It is sent by UpdateLicenseActiveState_v1 and
     * GetLicenseDetailsForUser_v1 and parsed by getLicenseConfigurationEmail. cloneInto does not
     * assign it, so a cloned task needs setLicenseConfiguration again before running a license
     * call.
     */
    private String licenseConfigurationXMLString = null;

    /**
     * Dialog created against AppContext.mCurrentActivity by createProgressDialog. cloneInto hands
     * the same reference to the copy, so dismissing or replacing it through one task affects what
     * the other one shows.
     */
    ProgressDialog progressDialog = null;

    /**
     * creates a copy of this task with the same listener
     * @return the copy
     */
    @Override
    public ConfigChangeAwareAsyncTaskGeneral clone()
    {
        // The constructor runs setListener, which already builds a fresh dialog for the new task.
        // cloneInto then overwrites progressDialog with this task's instance, so the freshly built
        // one is never shown.
        final ConfigChangeAwareAsyncTaskGeneral self = new ConfigChangeAwareAsyncTaskGeneral(
                this.mListener
        );
        cloneInto(
                self
        );

        return self;
    }

    /**
     * copies properties to passed task 
     * @param task 
     * @return the passed task
     */
    public ConfigChangeAwareAsyncTaskGeneral cloneInto( final ConfigChangeAwareAsyncTaskGeneral task )
    {
        // Only references are assigned, here and below. The modification list, the request data
        // list and the result list are the same objects in both tasks, and editing them through
        // one task changes what the other sends. mWorkstepDocument and mException are not assigned
        // by this method.
        task.setClientId(
                this.getClientId()
        );

        task.setTransactionInformationXMLString(
                this.getTransactionInformationXMLString()
        );

        task.setUserId(
                this.getUserId()
        );

        task.setWorkstepModifications(
                this.getWorkstepModifications()
        );

        task.progressDialog                      = this.progressDialog;
        task.mProgressDialogMessage              = this.mProgressDialogMessage;
        task.mProgressDialogTitle                = this.mProgressDialogTitle;
        task.mSendOrExportFileMode               = this.mSendOrExportFileMode;
        task.mSave4Mode                          = this.mSave4Mode;
        task.mShowProgressDialog                 = this.mShowProgressDialog;
        task.mWebService                         = this.mWebService;
        task.mWebservice2Call                    = this.mWebservice2Call;
        // Previous results are copied as well. A clone reports the earlier mWebServiceResult until
        // doInBackground clears it after the mid-air check. Its controller results stay until the
        // executed case overwrites them.
        task.mWebServiceResult                   = this.mWebServiceResult;
        task.mWorkstepControllerResult           = this.mWorkstepControllerResult;
        task.mWorkstepControllerResult2          = this.mWorkstepControllerResult2;
        task.mWorkstepControllerResultList       = this.mWorkstepControllerResultList;
        task.mWorkstepId                         = this.mWorkstepId;
        task.mWorkstepWebserviceRequestDataArrayList = this.mWorkstepWebserviceRequestDataArrayList;
        task.mShowCancelButton = this.mShowCancelButton;

        return task;

    }

    public String getTransactionInformationXMLString()
    {
        return transactionInformationXMLString;
    }

    public void setTransactionInformationXMLString( String transactionInformationXMLString )
    {
        this.transactionInformationXMLString = transactionInformationXMLString;
    }

    public void setLicenseConfiguration( String licenseConfigurationXMLString )
    {
        this.licenseConfigurationXMLString = licenseConfigurationXMLString;
    }

    /**
     * Parses the license XML with a default DOM builder and returns the text of the first Email
     * element found anywhere in the tree. For example, a document holding two Email elements, "x"
     * then "y", yields "x". Parse and configuration failures are printed and give null, the same
     * as a document without an Email element. The license string must be set first, because a null
     * string fails at getBytes, which none of the listed catches handles.
     */
    public String getLicenseConfigurationEmail()
    {
        NodeList nl = null;
        try
        {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            // The bytes come from the platform default charset, which is UTF-8 on Android. The
            // parser then decodes them according to the XML declaration, or as UTF-8 when there is
            // none.
            ByteArrayInputStream bais = new ByteArrayInputStream( this.licenseConfigurationXMLString
                    .getBytes() );

            Document doc = db.parse( bais );
            nl = doc.getElementsByTagName( "Email" );

        }
        catch (SAXException | IOException | ParserConfigurationException e)
        {
            e.printStackTrace();
        }

        // no parsable configuration or no e-mail element
        if ( nl == null || nl.getLength() == 0 )
        {
            return null;
        }

        // getTextContent concatenates all descendant text. Markup nested inside the Email element
        // is flattened into a single string.
        return nl.item( 0 ).getTextContent();

    }

    public String getLicenseConfigurationXMLString()
    {
        return licenseConfigurationXMLString;
    }

    /**
     * setListener runs while the task status is still PENDING, so it only creates the dialog.
     * Showing it is left to onPreExecute once execute is called.
     */
    public ConfigChangeAwareAsyncTaskGeneral( ConfigChangeAwareAsyncTaskListener listener )
    {
        setListener( listener );

    }

    public ArrayList<WorkstepModification> getWorkstepModifications()
    {
        return workstepModifications;
    }

    public void setWorkstepModifications( ArrayList<WorkstepModification> workstepModifications )
    {
        this.workstepModifications = workstepModifications;
    }

    public String getClientId()
    {
        return clientId;
    }

    public void setClientId( String clientId )
    {
        this.clientId = clientId;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId( String userId )
    {
        this.userId = userId;
    }

    private String clientId;

    private String userId;

    /**
     * Local modifications that the mid-air check compares against the server's list. They are held
     * by reference and shared with clones.
     */
    private ArrayList<WorkstepModification> workstepModifications;

    /**
     * Runs on the UI thread before doInBackground. showProgressDialog reads mWebservice2Call and
     * the request data size here, but doInBackground assigns mWebservice2Call from the execute
     * argument only afterwards. The horizontal SyncOfflineWorksteps style is therefore chosen only
     * if the field was set before execute.
     */
    @Override
    protected void onPreExecute()
    {
        if (null != mListener)
        {
            showProgressDialog();
        }
    }

    /**
     * The title and message are applied on every showProgressDialog call. Changing them before
     * reattaching with setListener on a running task updates the recreated dialog.
     */
    public String mProgressDialogTitle = null;

    public String mProgressDialogMessage = null;

    /**
     * Client used by every case of doInBackground and by the mid-air check. Every case
     * dereferences it without a null test.
     */
    public WebService mWebService;

    /**
     * Read only by the GetDocumentContent cases. hasEnvelopes chooses between a loop over
     * getEnvelopeCount envelopes and a single document addressed by mDocRefNumber. cloneInto does
     * not assign it.
     */
    public WorkstepDocument mWorkstepDocument;

    /**
     * Overwritten from the first execute argument at the start of doInBackground. Setting it
     * earlier only matters to showProgressDialog's style choice.
     */
    public WebServiceCall mWebservice2Call;

    /**
     * Chooses which content variants the GetDocumentContent cases fetch. original fetches
     * unflattened content and flattened fetches flattened content. both and flattenedAfterOriginal
     * fetch the original first and then the flattened version. Any other value fetches nothing.
     */
    public SendOrExportFileMode mSendOrExportFileMode;

    public DocumentContentNeeded4 mSave4Mode;

    public String mWorkstepId = null;

    /**
     * Filled only by the GetDocumentContent cases and recreated on each such run. With envelopes
     * it holds one entry per fetched variant per envelope. Without envelopes it holds at most the
     * typewriter-annotation result.
     */
    public ArrayList<WorkstepControllerResult> mWorkstepControllerResultList = null;

    /**
     * Main controller result. For calls with a typewriter-annotation pre-step it first holds that
     * step's result and is then overwritten by the main call's response. Error paths usually set
     * it to null.
     */
    public WorkstepControllerResult mWorkstepControllerResult;

    /**
     * Second content result, filled only for documents without envelopes in the both and
     * flattenedAfterOriginal modes. It holds the flattened content, while
     * mWorkstepControllerResult holds the original.
     */
    public WorkstepControllerResult mWorkstepControllerResult2;

    public WebServiceResult mWebServiceResult;

    /**
     * Last caught exception, cleared after the mid-air check on each run. The listener can read it
     * next to the returned WebServiceResult to tell apart failures that map to the same value.
     */
    public Exception mException;

    /**
     * Request data for the call. Element 0 supplies the input for most cases, so those cases need
     * at least one entry. For SyncOfflineWorksteps the list size sets the maximum of the
     * horizontal progress bar.
     */
    public ArrayList<WorkstepWebserviceRequestData> mWorkstepWebserviceRequestDataArrayList = null;

    /**
     * Only takes effect in the horizontal dialog style, where it adds a neutral button that
     * cancels the task.
     */
    public boolean mShowCancelButton = false;

    /**
     * When false, createProgressDialog and showProgressDialog return immediately, and
     * onPostExecute skips dismissal. A dialog that already exists is left untouched.
     */
    public boolean mShowProgressDialog = true;

    /**
     * True for the sixteen calls listed below, which all name an action on a workstep. The
     * document-content and license calls are not listed and skip the collision check.
     */
    private boolean requiresMidAirCheck()
    {
        boolean midAirCheckRequired = false;
        if ( mWebservice2Call == WebServiceCall.FinishWorkstep_v2
                || mWebservice2Call == WebServiceCall.RejectWorkstep_v2
                || mWebservice2Call == WebServiceCall.SignWorkstepDocument_v2
                || mWebservice2Call == WebServiceCall.FillFormsGroup_v2
                || mWebservice2Call == WebServiceCall.AddFreeHandAnnotations_v2
                || mWebservice2Call == WebServiceCall.AddPictureAnnotation_v1
                || mWebservice2Call == WebServiceCall.UndoLastAction_v2
                || mWebservice2Call == WebServiceCall.ConfirmReading_v2
                || mWebservice2Call == WebServiceCall.RotateWorkstepDocumentPages_v1
                || mWebservice2Call == WebServiceCall.AppendDocumentToWorkstepDocument_v2
                || mWebservice2Call == WebServiceCall.AppendDocumentToWorkstepDocument_v3
                || mWebservice2Call == WebServiceCall.AddAttachmentToWorkstepDocument_v2
                || mWebservice2Call == WebServiceCall.AddAttachmentToWorkstepDocument_v3
                || mWebservice2Call == WebServiceCall.AddAttachmentToWorkstepDocument_v4
                || mWebservice2Call == WebServiceCall.AcceptWorkstepAgreement_v1
                || mWebservice2Call == WebServiceCall.DeclineWorkstepAgreement_v1 )
        {
            midAirCheckRequired = true;
        }

        return midAirCheckRequired;
    }

    @Override
    protected WebServiceResult doInBackground( WebServiceCall... _arrayList )
    {
        SIGNificantLog.d( "ConfigChangeAwareAsyncTask, doInBackground" );

        GenericWorkstepControllerReturnTypeClass gwcrtc;
        // Only the first argument is read, and further ones are ignored. Calling execute with no
        // argument fails here with an ArrayIndexOutOfBoundsException.
        mWebservice2Call = _arrayList[0];

        if ( requiresMidAirCheck() )
        {
            SIGNificantLog.d("ConfigChangeAwareAsyncTask, doInBackground" +
                            " => checking for potential mid air collision ..."
            );
            final String workstepId = mWorkstepId;

            // Fetches the server's current modification list for the workstep, using the task's
            // transaction information. detectMidAirCollision then compares it with the local
            // workstepModifications and the pending request data.
            ArrayList<WorkstepModification> wscr = AsyncMethods.retrieveServerModifications(
                    mWebService,
                    workstepId,
                    transactionInformationXMLString
            );

            // checks if mid air collision has occured
            if ( WorkstepDocumentHandler.detectMidAirCollision(
                    workstepId,
                    wscr,
                    workstepModifications,
                    mWorkstepWebserviceRequestDataArrayList
                )
            )
            {
                // The return happens before any action call is sent and before the reset below.
                // mException therefore still holds whatever it held before this run.
                return WebServiceResult.MidAir_Collision_Error;
            }
        }

        // Both fields are cleared, so an earlier run's outcome is not reported again. A call
        // without a matching case returns the null left here.
        mWebServiceResult = null;
        mException = null;

        switch (mWebservice2Call)
        {

            case SignWorkstepDocument_v2:

                // AsyncMethods returns a bundle of controller result, web-service result and
                // exception. Copying all three into the fields gives the listener the same view as
                // in the inline cases.
                gwcrtc = AsyncMethods.signWorkstepDocument_v2(
                        mWorkstepWebserviceRequestDataArrayList,
                        mWorkstepId,
                        mWebService,
                        transactionInformationXMLString
                );

                mWorkstepControllerResult = gwcrtc.getWorkstepControllerResult();
                mWebServiceResult = gwcrtc.getWebServiceResult();
                mException = gwcrtc.getException();
                break;

            case FinishWorkstep_v2:

                gwcrtc = AsyncMethods.finishWorkstep_v2(
                        mWorkstepWebserviceRequestDataArrayList,
                        mWorkstepId,
                        mWebService,
                        transactionInformationXMLString
                );

                mWorkstepControllerResult = gwcrtc.getWorkstepControllerResult();
                mWebServiceResult = gwcrtc.getWebServiceResult();
                mException = gwcrtc.getException();
                break;

            // Sends element 0's mRejectReason. Failures map as follows: OutOfMemoryException to
            // OutOfMemoryError, a wrong server result to WebService_Wrong_Result_Error, SOAP
            // faults and XML pull errors to WebService_Generic_Error, NTLM failures to
            // ServerAuthentication_Error, and a missing connection to NoInternetConnection. Most
            // later cases repeat the same mapping.
            case RejectWorkstep_v2:

                this.mWorkstepControllerResult = null;

                try
                {
                    this.mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(
                            this.mWebService.RejectWorkstep_v2(
                                    this.mWorkstepId,
                                    mWorkstepWebserviceRequestDataArrayList.get( 0 ).mRejectReason,
                                    transactionInformationXMLString
                            )
                    );
                }
                catch (OutOfMemoryException e)
                {
                    mException = e;
                    return WebServiceResult.OutOfMemoryError;
                }
                catch (WebServiceWrongResultException e)
                {
                    e.printStackTrace();
                    mException = e;

                    return WebServiceResult.WebService_Wrong_Result_Error;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    mException = e;

                    // check4AuthError inspects the exception message to separate authentication
                    // failures, which return ServerAuthentication_Error at once, from other I/O
                    // errors.
                    if ( WebService.check4AuthError( e.getMessage() ) )
                    {
                        mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
                        this.mWorkstepControllerResult = null;

                        return mWebServiceResult;
                    }
                    else
                    {
                        this.mWorkstepControllerResult = null;
                    }
                }
                catch (WebServiceSoapFaultException | XmlPullParserException e)
                {
                    e.printStackTrace();
                    mException = e;

                    return WebServiceResult.WebService_Generic_Error;
                }
                catch (NtlmAuthenticationException e)
                {
                    e.printStackTrace();
                    mException = e;

                    mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
                    this.mWorkstepControllerResult = null;

                    return mWebServiceResult;
                }
                catch (NoInternetException e)
                {
                    e.printStackTrace();
                    mException = e;
                    return WebServiceResult.NoInternetConnection;
                }

                mWebServiceResult = WebServiceResult.RejectedWorkstep_v1;
                break;


            // Element 0's forms group is turned into a JDOM element and serialized to an XML
            // string, because the web-service method takes the group as text.
            case FillFormsGroup_v2:

                this.mWorkstepControllerResult = null;

                try
                {

                    final String serializedFormsGroup = XmlHandling.elementToString(
                            mWorkstepWebserviceRequestDataArrayList.get(0).mFormsGroup
                                    .toXmlElement()

                    );

                    this.mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(
                            this.mWebService.FillFormsGroup_v2(
                                    this.mWorkstepId,
                                    serializedFormsGroup,
                                    transactionInformationXMLString
                            )
                    );
                }
                catch (OutOfMemoryException e)
                {
                    mException = e;
                    return WebServiceResult.OutOfMemoryError;
                }
                catch (WebServiceWrongResultException e)
                {
                    e.printStackTrace();
                    mException = e;

                    return WebServiceResult.WebService_Wrong_Result_Error;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    mException = e;

                    if ( WebService.check4AuthError( e.getMessage() ) )
                    {
                        mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
                        this.mWorkstepControllerResult = null;

                        return mWebServiceResult;
                    }
                    else
                    {
                        this.mWorkstepControllerResult = null;
                    }
                }
                catch (WebServiceSoapFaultException | XmlPullParserException e)
                {
                    e.printStackTrace();
                    mException = e;

                    return WebServiceResult.WebService_Generic_Error;
                }
                catch (NtlmAuthenticationException e)
                {
                    e.printStackTrace();
                    mException = e;

                    mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
                    this.mWorkstepControllerResult = null;

                    return mWebServiceResult;
                }
                catch (NoInternetException e)
                {
                    e.printStackTrace();
                    mException = e;
                    return WebServiceResult.NoInternetConnection;
                }

                mWebServiceResult = WebServiceResult.FilledFormsGroup_v1;

                break;

            case ConfirmReading_v2:

                this.mWorkstepControllerResult = null;

                try
                {
                    // Pending typewriter annotations are sent before the reading confirmation. A
                    // failed result ends the call; otherwise the ConfirmReading_v2 result replaces it.
                    this.mWorkstepControllerResult = AsyncMethods.addTypewriterAnnotations_v2(
                            mWorkstepWebserviceRequestDataArrayList.get( 0 ).mTextAnnotations,
                            mWorkstepId,
                            this.mWebService,
                            this.transactionInformationXMLString
                    );
                    if ( this.mWorkstepControllerResult != null && this.mWorkstepControllerResult.mBaseResult != BaseResult.ok )
                    {
                        return WebServiceResult.WebService_Wrong_Result_Error;
                    }

                    // The reading-confirmation rectangle of element 0 identifies by its id which
                    // confirmation the server records. A null rectangle fails here, and no listed
                    // catch handles that.
                    final String confirmReadingId = mWorkstepWebserviceRequestDataArrayList.get( 0 ).mConfirmReadingRect.mId;

                    this.mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(
                            this.mWebService.ConfirmReading_v2(
                                    this.mWorkstepId,
                                    confirmReadingId,
                                    transactionInformationXMLString
                            )
                    );
                }
                catch (OutOfMemoryException e)
                {
                    mException = e;
                    return WebServiceResult.OutOfMemoryError;
                }
                catch (WebServiceWrongResultException e)
                {
                    e.printStackTrace();
                    mException = e;

                    return WebServiceResult.WebService_Wrong_Result_Error;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    mException = e;

                    if ( WebService.check4AuthError( e.getMessage() ) )
                    {
                        mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
                        this.mWorkstepControllerResult = null;

                        return mWebServiceResult;
                    }
                    else
                    {
                        this.mWorkstepControllerResult = null;
                    }
                }
                catch (WebServiceSoapFaultException | XmlPullParserException e)
                {
                    e.printStackTrace();
                    mException = e;

                    return WebServiceResult.WebService_Generic_Error;
                }
                catch (NtlmAuthenticationException e)
                {
                    e.printStackTrace();
                    mException = e;

                    mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
                    this.mWorkstepControllerResult = null;

                    return mWebServiceResult;
                }
                catch (NoInternetException e)
                {
                    e.printStackTrace();
                    mException = e;
                    return WebServiceResult.NoInternetConnection;
                }

                mWebServiceResult = WebServiceResult.ConfirmReadingResult_v1;

                break;


            case AddFreeHandAnnotations_v2:
                this.mWorkstepControllerResult = null;

                try
                {
                    // Pending typewriter annotations from element 0 are sent first. A failed result
                    // ends the call; otherwise it is replaced by the result of the main call below.
                    this.mWorkstepControllerResult = AsyncMethods.addTypewriterAnnotations_v2(
                            mWorkstepWebserviceRequestDataArrayList.get( 0 ).mTextAnnotations,
                            mWorkstepId,
                            this.mWebService,
                            this.transactionInformationXMLString
                    );
                    if ( this.mWorkstepControllerResult != null && this.mWorkstepControllerResult.mBaseResult != BaseResult.ok )
                    {
                        return WebServiceResult.WebService_Wrong_Result_Error;
                    }

                    // All freehand annotations of element 0 are merged into a single JDOM element,
                    // so one call uploads them together.
                    final org.jdom2.Element freeHandAnnotationsJdomElement = AnnotationConfigElementParser
                            .multipleFreeHandAnnotationsToJdomElement(
                                    mWorkstepWebserviceRequestDataArrayList.get( 0 ).mFreehandAnnotations
                            );

                    this.mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(
                            this.mWebService.AddFreeHandAnnotations_v2(
                                    this.mWorkstepId,
                                    freeHandAnnotationsJdomElement,
                                    transactionInformationXMLString
                            )
                    );
                }
                catch (OutOfMemoryException e)
                {
                    mException = e;
                    return WebServiceResult.OutOfMemoryError;
                }
                catch (WebServiceWrongResultException e)
                {
                    e.printStackTrace();
                    mException = e;

                    return WebServiceResult.WebService_Wrong_Result_Error;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    mException = e;

                    if ( WebService.check4AuthError( e.getMessage() ) )
                    {
                        mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
                        this.mWorkstepControllerResult = null;

                        return mWebServiceResult;
                    }
                    else
                    {
                        this.mWorkstepControllerResult = null;
                    }
                }
                catch (WebServiceSoapFaultException | XmlPullParserException e)
                {
                    e.printStackTrace();
                    mException = e;

                    return WebServiceResult.WebService_Generic_Error;
                }
                catch (NtlmAuthenticationException e)
                {
                    e.printStackTrace();
                    mException = e;

                    mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
                    this.mWorkstepControllerResult = null;

                    return mWebServiceResult;
                }
                catch (NoInternetException e)
                {
                    e.printStackTrace();
                    mException = e;
                    return WebServiceResult.NoInternetConnection;
                }

                mWebServiceResult = WebServiceResult.FreeHandAnnotations_v1Added;

                break;

            // Both labels share the fetching and checking code. Only the final result at the end
            // of the case differs between them.
            case GetDocumentContent_v3:

            case GetDocumentContent_v3_4Send:

                this.mWorkstepControllerResult = null;

                try
                {

                    // Unlike the action cases, this result is not checked here. With envelopes it
                    // stays in mWorkstepControllerResult and is not validated. Without envelopes
                    // it is put into the list, and the fetch below then replaces
                    // mWorkstepControllerResult.
                    this.mWorkstepControllerResult = AsyncMethods.addTypewriterAnnotations_v2(
                            mWorkstepWebserviceRequestDataArrayList.get( 0 ).mTextAnnotations,
                            mWorkstepId,
                            this.mWebService,
                            this.transactionInformationXMLString
                    );

                    mWorkstepControllerResultList = new ArrayList<WorkstepControllerResult>();

                    if ( mWorkstepDocument.hasEnvelopes() )
                    {

                        // for all envelopes ...
                        for ( int index = 0; index < mWorkstepDocument.getEnvelopeCount(); index++ )
                        {

                            switch (mSendOrExportFileMode)
                            {
                                case flattened:

                                    mWorkstepControllerResultList.add(
                                            WorkstepControllerResult.FromXmlString(
                                                    this.mWebService
                                                            .GetFlattenedDocumentContent_v3(
                                                                    this.mWorkstepId,
                                                                    new GetFlattenedDocumentContentConfiguration( index + 1 ),
                                                                    transactionInformationXMLString
                                                            )

                                            )
                                    )
                                    ;
                                    break;

                                case original:

                                    mWorkstepControllerResultList.add(
                                            WorkstepControllerResult.FromXmlString(
                                                    this.mWebService
                                                            .GetDocumentContent_v3(
                                                                    mWorkstepId,
                                                                    index + 1,
                                                                    transactionInformationXMLString
                                                            )
                                            )
                                    )
                                    ;
                                    break;

                                case both:

                                    mWorkstepControllerResultList.add(
                                            WorkstepControllerResult.FromXmlString(
                                                    this.mWebService
                                                            .GetDocumentContent_v3(
                                                                    mWorkstepId,
                                                                    index + 1,
                                                                    transactionInformationXMLString
                                                            )
                                            )
                                    )
                                    ;

                                    mWorkstepControllerResultList.add(
                                            WorkstepControllerResult.FromXmlString(
                                                    this.mWebService
                                                            .GetFlattenedDocumentContent_v3(
                                                                    this.mWorkstepId,
                                                                    new GetFlattenedDocumentContentConfiguration( index + 1 ),
                                                                    transactionInformationXMLString
                                                            )

                                            )
                                    )
                                    ;

                                    break;


                                case flattenedAfterOriginal:

                                    mWorkstepControllerResultList.add(
                                            WorkstepControllerResult.FromXmlString(
                                                    this.mWebService
                                                            .GetDocumentContent_v3(
                                                                    mWorkstepId,
                                                                    index + 1,
                                                                    transactionInformationXMLString
                                                            )
                                            )
                                    )
                                    ;

                                    mWorkstepControllerResultList.add(
                                            WorkstepControllerResult.FromXmlString(
                                                    this.mWebService
                                                            .GetFlattenedDocumentContent_v3(
                                                                    this.mWorkstepId,
                                                                    new GetFlattenedDocumentContentConfiguration( index + 1 ),
                                                                    transactionInformationXMLString
                                                            )

                                            )
                                    )
                                    ;

                                    break;

                                default:
                                    break;
                            } // switch (mSendOrExportFileMode)

                        } // for ( int index = 0; index < mWorkstepDocument.getEnvelopeCount(); index++ )

                    } // if
                    else
                    {
                        // there are no envelopes
                        if ( null != mWorkstepControllerResult )
                        {
                            // A typewriter result is kept only in the list. The document content
                            // itself goes to mWorkstepControllerResult, and in the two-variant
                            // modes also to mWorkstepControllerResult2.
                            mWorkstepControllerResultList.add( mWorkstepControllerResult );
                        }


                        switch (mSendOrExportFileMode)
                        {
                            case flattened:

                                // The single document is addressed by its own reference number,
                                // mDocRefNumber, rather than by a loop index.
                                this.mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(
                                        this.mWebService
                                                .GetFlattenedDocumentContent_v3(
                                                        this.mWorkstepId,
                                                        new GetFlattenedDocumentContentConfiguration( mWorkstepDocument.mDocRefNumber ),
                                                        transactionInformationXMLString
                                                )
                                );

                                break;

                            case original:

                                this.mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(
                                        this.mWebService
                                                .GetDocumentContent_v3(
                                                        mWorkstepId,
                                                        mWorkstepDocument.mDocRefNumber,
                                                        transactionInformationXMLString
                                                )
                                );

                                break;

                            case both:
                                // The original goes into the first result field and the flattened
                                // version into mWorkstepControllerResult2. flattenedAfterOriginal
                                // below performs the same two calls.
                                this.mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(
                                        this.mWebService
                                                .GetDocumentContent_v3(
                                                        mWorkstepId,
                                                        mWorkstepDocument.mDocRefNumber,
                                                        transactionInformationXMLString
                                                )
                                );


                                mWorkstepControllerResult2 = WorkstepControllerResult.FromXmlString(
                                        this.mWebService
                                                .GetFlattenedDocumentContent_v3(
                                                        this.mWorkstepId,
                                                        new GetFlattenedDocumentContentConfiguration( mWorkstepDocument.mDocRefNumber ),
                                                        transactionInformationXMLString
                                                )
                                );

                                break;

                            case flattenedAfterOriginal:

                                this.mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(
                                        this.mWebService
                                                .GetDocumentContent_v3(
                                                        mWorkstepId,
                                                        mWorkstepDocument.mDocRefNumber,
                                                        transactionInformationXMLString
                                                )
                                );


                                mWorkstepControllerResult2 = WorkstepControllerResult.FromXmlString(
                                        this.mWebService
                                                .GetFlattenedDocumentContent_v3(
                                                        this.mWorkstepId,
                                                        new GetFlattenedDocumentContentConfiguration( mWorkstepDocument.mDocRefNumber ),
                                                        transactionInformationXMLString
                                                )
                                );

                                break;

                            // Nothing is fetched, and mWorkstepControllerResult keeps the
                            // typewriter result, or null. The check below then decides the outcome
                            // from that value.
                            default:
                                break;
                        } // switch (mSendOrExportFileMode)

                    } // if 

                }
                catch (WebServiceWrongResultException e)
                {
                    e.printStackTrace();
                    mException = e;

                    return WebServiceResult.WebService_Wrong_Result_Error;
                }
                catch (IOException e)
                {
                    e.printStackTrace();

                    // Unlike most action cases, an I/O error that is not an authentication failure
                    // ends here with Network_Generic_Error.
                    if ( WebService.check4AuthError( e.getMessage() ) )
                    {
                        mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
                        this.mWorkstepControllerResult = null;

                        return mWebServiceResult;
                    }
                    else
                    {
                        this.mWorkstepControllerResult = null;
                        mException = e;
                        return WebServiceResult.Network_Generic_Error;
                    }
                }
                catch (WebServiceSoapFaultException | XmlPullParserException e)
                {
                    e.printStackTrace();
                    mException = e;

                    return WebServiceResult.WebService_Generic_Error;
                }
                catch (OutOfMemoryException e)
                {
                    e.printStackTrace();
                    mException = e;

                    return WebServiceResult.OutOfMemoryError;
                }
                catch(final Exception e)
                {
                    e.printStackTrace();
                    mException = e;

                    return WebServiceResult.WebService_Generic_Error;
                }


                // With envelopes, an empty list or any entry whose base result is not ok gives
                // DocumentContent_v3_Error, and the first failing entry stops the loop. Without
                // envelopes, only mWorkstepControllerResult is tested: a null value or a non-ok
                // base result is an error.
                if ( mWorkstepDocument.hasEnvelopes() )
                {
                    if ( null == mWorkstepControllerResultList || mWorkstepControllerResultList.isEmpty() )
                    {
                        SIGNificantLog.d("ConfigChangeAwareAsyncTask, doInBackground," +
                                        " GetDocumentContent_v3, mWorkstepControllerResult == null!"
                        );
                        return WebServiceResult.DocumentContent_v3_Error;
                    }
                    else
                    {
                        for ( WorkstepControllerResult workstepControllerResult : mWorkstepControllerResultList )
                        {
                            if ( workstepControllerResult.mBaseResult != BaseResult.ok )
                            {
                                SIGNificantLog.d("ConfigChangeAwareAsyncTask, doInBackground," +
                                                " GetDocumentContent_v3," +
                                                " mWorkstepControllerResult.mBaseResult != BaseResult.ok!"
                                );

                                return WebServiceResult.DocumentContent_v3_Error;
                            }
                        }
                    }
                }
                else
                {
                    if ( null != mWorkstepControllerResult )
                    {
                        if ( mWorkstepControllerResult.mBaseResult != BaseResult.ok )
                        {
                            SIGNificantLog.d("ConfigChangeAwareAsyncTask, doInBackground," +
                                            " GetDocumentContent_v3," +
                                            " mWorkstepControllerResult.mBaseResult != BaseResult.ok!"
                            );

                            return WebServiceResult.DocumentContent_v3_Error;
                        }
                    }
                    else
                    {
                        SIGNificantLog.d("ConfigChangeAwareAsyncTask, doInBackground," +
                                        " GetDocumentContent_v3, mWorkstepControllerResult == null!"
                        );

                        return WebServiceResult.DocumentContent_v3_Error;
                    }
                }

                // The outcome depends on two choices: envelope or single document, and the sending
                // variant or the plain one. For example, a document without envelopes fetched for
                // sending yields DocumentContent_v3Ready2Send.
                if (mWebservice2Call == WebServiceCall.GetDocumentContent_v3_4Send )
                {
                    this.mWebServiceResult =
                            mWorkstepDocument.hasEnvelopes()
                                    ? WebServiceResult.EnvelopeContent_v3Ready2Send
                                    : WebServiceResult.DocumentContent_v3Ready2Send;
                }
                else
                {
                    this.mWebServiceResult =
                            mWorkstepDocument.hasEnvelopes()
                                    ? WebServiceResult.EnvelopeContent_v3
                                    : WebServiceResult.DocumentContent_v3;

                }
                break;

            case AddAttachmentToWorkstepDocument_v2:
            case AddAttachmentToWorkstepDocument_v3:
            case AddAttachmentToWorkstepDocument_v4:

                this.mWorkstepControllerResult = null;

                try
                {
                    WorkstepWebserviceRequestData data =
                            mWorkstepWebserviceRequestDataArrayList.get( 0 );

                    // Pending typewriter annotations from element 0 are sent first. A non-ok
                    // result stops the call with WebService_Wrong_Result_Error. A null result lets
                    // the attachment call proceed.
                    this.mWorkstepControllerResult = AsyncMethods.addTypewriterAnnotations_v2(
                            data.mTextAnnotations,
                            mWorkstepId,
                            this.mWebService,
                            this.transactionInformationXMLString
                    );
                    if ( this.mWorkstepControllerResult != null && this.mWorkstepControllerResult.mBaseResult != BaseResult.ok )
                    {
                        return WebServiceResult.WebService_Wrong_Result_Error;
                    }

                    // Only the three attachment labels reach this code, and each has its own
                    // branch below, so the empty string is always replaced before parsing.
                    String xmlString = "";

                    if ( mWebservice2Call == WebServiceCall.AddAttachmentToWorkstepDocument_v2 )
                    {
                        xmlString = this.mWebService.AddAttachmentToWorkstepDocument_v2(
                                this.mWorkstepId,
                                data.mAttachmentbytes,
                                data.mAttachmentFilename,
                                data.mAttachmentId,
                                transactionInformationXMLString
                        );

                    }
                    else if ( mWebservice2Call == WebServiceCall.AddAttachmentToWorkstepDocument_v3 )
                    {
                        xmlString = this.mWebService.AddAttachmentToWorkstepDocument_v3(
                                this.mWorkstepId,
                                data.mAttachmentbytes,
                                data.mAttachmentFilename,
                                data.mAttachmentId,
                                data.mDocRefNumber,
                                transactionInformationXMLString
                        );
                    }
                    else if ( mWebservice2Call == WebServiceCall.AddAttachmentToWorkstepDocument_v4 )
                    {
                        Element addAttachmentConfigElement = new Element( "dummy" );
                        try
                        {
                            // Version 4 sends the attachment metadata as a serialized
                            // configuration element: filename, id, document reference number and
                            // local time in UTC. The raw bytes travel as a separate argument.
                            addAttachmentConfigElement = Attachment.toAddAttachmentConfigurationJDomElement(
                                    data.mAttachmentFilename,
                                    data.mAttachmentId,
                                    data.mDocRefNumber,
                                    data.mLocalTimeInUtc
                            );
                        }
                        catch (ParserConfigurationException e)
                        {
                            e.printStackTrace();
                        }

                        final String addAttachmentConfigXmlString =
                                XmlHandling.elementToString( addAttachmentConfigElement );

                        xmlString = this.mWebService.AddAttachmentToWorkstepDocument_v4(
                                this.mWorkstepId,
                                data.mAttachmentbytes,
                                addAttachmentConfigXmlString,
                                transactionInformationXMLString
                        );
                    }

                    this.mWorkstepControllerResult = WorkstepControllerResult.FromXmlString( xmlString );
                }
                catch (OutOfMemoryException e)
                {
                    this.mException = e;
                    return WebServiceResult.OutOfMemoryError;
                }
                catch (WebServiceWrongResultException e)
                {
                    e.printStackTrace();
                    this.mException = e;

                    return WebServiceResult.WebService_Wrong_Result_Error;
                }
                catch (IOException e)
                {
                    this.mException = e;

                    if ( WebService.check4AuthError( e.getMessage() ) )
                    {
                        mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
                        this.mWorkstepControllerResult = null;

                        return mWebServiceResult;
                    }
                    else
                    {
                        this.mWorkstepControllerResult = null;
                    }
                }
                catch (WebServiceSoapFaultException | XmlPullParserException e)
                {
                    e.printStackTrace();
                    this.mException = e;

                    return WebServiceResult.WebService_Generic_Error;
                }
                catch (NtlmAuthenticationException e)
                {
                    this.mException = e;

                    mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
                    this.mWorkstepControllerResult = null;

                    return mWebServiceResult;
                }
                catch (NoInternetException e)
                {
                    e.printStackTrace();
                    mException = e;
                    return WebServiceResult.NoInternetConnection;
                }

                mWebServiceResult = WebServiceResult.AttachmentToWorkstepDocument_v1Added;

                break;

            // The picture annotation of element 0 is required. A null value is only logged, and
            // the toXml call below then fails outside the listed catches.
            case AddPictureAnnotation_v1:

                this.mWorkstepControllerResult = null;

                try
                {
                    WorkstepWebserviceRequestData data =
                            mWorkstepWebserviceRequestDataArrayList.get( 0 );

                    if ( null == data.mPictureRectangleAnnotation )
                    {
                        SIGNificantLog.d(
                                "ConfigChangeAwareAsyncTask, doInBackground," +
                                        " AddPictureAnnotation_v1: kein PictureRectangle!!!!"
                        );
                    }

                    this.mWorkstepControllerResult = AsyncMethods.addTypewriterAnnotations_v2(
                            data.mTextAnnotations,
                            mWorkstepId,
                            this.mWebService,
                            this.transactionInformationXMLString
                    );
                    if ( this.mWorkstepControllerResult != null && this.mWorkstepControllerResult.mBaseResult != BaseResult.ok )
                    {
                        return WebServiceResult.WebService_Wrong_Result_Error;
                    }

                    // The annotation's placement XML and its raw image bytes are passed to the
                    // service as separate arguments.
                    final org.jdom2.Element pictureAnnotationElement =
                            data.mPictureRectangleAnnotation.toXml();
                    final byte[] imageBytes =
                            data.mPictureRectangleAnnotation.mPictureImageBytes;

                    this.mWorkstepControllerResult =
                            WorkstepControllerResult.FromXmlString(
                                    this.mWebService.AddPictureAnnotation_v1(
                                            this.mWorkstepId,
                                            pictureAnnotationElement,
                                            imageBytes,
                                            transactionInformationXMLString
                                    )
                            );
                }
                catch (OutOfMemoryException e)
                {
                    this.mException = e;
                    return WebServiceResult.OutOfMemoryError;
                }
                catch (WebServiceWrongResultException e)
                {
                    e.printStackTrace();
                    this.mException = e;

                    return WebServiceResult.WebService_Wrong_Result_Error;
                }
                catch (IOException e)
                {
                    this.mException = e;

                    if ( WebService.check4AuthError( e.getMessage() ) )
                    {
                        mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
                        this.mWorkstepControllerResult = null;

                        return mWebServiceResult;
                    }
                    else
                    {
                        this.mWorkstepControllerResult = null;
                    }
                }
                catch (WebServiceSoapFaultException | XmlPullParserException e)
                {
                    e.printStackTrace();
                    this.mException = e;

                    return WebServiceResult.WebService_Generic_Error;
                }
                catch (NtlmAuthenticationException e)
                {
                    this.mException = e;

                    mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
                    this.mWorkstepControllerResult = null;

                    return mWebServiceResult;
                }
                catch (NoInternetException e)
                {
                    e.printStackTrace();
                    mException = e;
                    return WebServiceResult.NoInternetConnection;
                }

                mWebServiceResult = WebServiceResult.AddPictureAnnotation_v1_Result;

                break;

            // Version 3 adds element 0's document reference number to the same arguments as
            // version 2.
            case AppendDocumentToWorkstepDocument_v2:
            case AppendDocumentToWorkstepDocument_v3:

                this.mWorkstepControllerResult = null;

                try
                {
                    WorkstepWebserviceRequestData data =
                            mWorkstepWebserviceRequestDataArrayList.get( 0 );

                    this.mWorkstepControllerResult = AsyncMethods.addTypewriterAnnotations_v2(
                            data.mTextAnnotations,
                            mWorkstepId,
                            this.mWebService,
                            this.transactionInformationXMLString
                    );
                    if ( this.mWorkstepControllerResult != null && this.mWorkstepControllerResult.mBaseResult != BaseResult.ok )
                    {
                        return WebServiceResult.WebService_Wrong_Result_Error;
                    }

                    String xmlString = "";

                    if ( this.mWebservice2Call == WebServiceCall.AppendDocumentToWorkstepDocument_v2 )
                    {
                        xmlString =
                                // appends the document to the workstep document
                                this.mWebService.AppendDocumentToWorkstepDocument_v2(
                                        this.mWorkstepId,
                                        data.mAttachmentbytes,
                                        data.mAttachmentFilename,
                                        data.mAttachmentId,
                                        transactionInformationXMLString
                                );
                    }
                    else if ( this.mWebservice2Call == WebServiceCall.AppendDocumentToWorkstepDocument_v3 )
                    {
                        xmlString =
                                // appends the document to the workstep document
                                this.mWebService.AppendDocumentToWorkstepDocument_v3(
                                        this.mWorkstepId,
                                        data.mAttachmentbytes,
                                        data.mAttachmentFilename,
                                        data.mAttachmentId,
                                        data.mDocRefNumber,
                                        transactionInformationXMLString
                                );
                    }
                    this.mWorkstepControllerResult = WorkstepControllerResult.FromXmlString( xmlString );
                }
                catch (OutOfMemoryException e)
                {
                    this.mException = e;
                    return WebServiceResult.OutOfMemoryError;
                }
                catch (WebServiceWrongResultException e)
                {
                    e.printStackTrace();
                    this.mException = e;

                    return WebServiceResult.WebService_Wrong_Result_Error;
                }
                catch (IOException e)
                {
                    this.mException = e;

                    if ( WebService.check4AuthError( e.getMessage() ) )
                    {
                        mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
                        this.mWorkstepControllerResult = null;

                        return mWebServiceResult;
                    }
                    else
                    {
                        this.mWorkstepControllerResult = null;
                    }
                }
                catch (WebServiceSoapFaultException | XmlPullParserException e)
                {
                    e.printStackTrace();
                    this.mException = e;

                    return WebServiceResult.WebService_Generic_Error;
                }
                catch (NtlmAuthenticationException e)
                {
                    this.mException = e;

                    mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
                    this.mWorkstepControllerResult = null;

                    return mWebServiceResult;
                }
                catch (NoInternetException e)
                {
                    e.printStackTrace();
                    mException = e;
                    return WebServiceResult.NoInternetConnection;
                }

                mWebServiceResult = WebServiceResult.DocumentToWorkstepDocument_v1Appended;

                break;

            case UndoLastAction_v2:

                this.mWorkstepControllerResult = null;

                try
                {

                    // Neither a typewriter pre-step nor the task's transaction field is used. The
                    // transaction information comes from element 0.
                    this.mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(
                            this.mWebService.UndoLastAction_v2(
                                    this.mWorkstepId,
                                    mWorkstepWebserviceRequestDataArrayList.get( 0 ).mTransactionInformationXMLString
                            )
                    );
                }
                catch (OutOfMemoryException e)
                {
                    this.mException = e;
                    return WebServiceResult.OutOfMemoryError;
                }
                catch (WebServiceWrongResultException e)
                {
                    e.printStackTrace();
                    this.mException = e;

                    return WebServiceResult.WebService_Wrong_Result_Error;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    this.mException = e;

                    if ( WebService.check4AuthError( e.getMessage() ) )
                    {
                        mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
                        this.mWorkstepControllerResult = null;

                        return mWebServiceResult;
                    }
                    else
                    {
                        this.mWorkstepControllerResult = null;
                        // A non-authentication I/O error ends this case with
                        // Network_Generic_Error, and mWorkstepControllerResult is cleared.
                        return WebServiceResult.Network_Generic_Error;
                    }
                }
                catch (WebServiceSoapFaultException | XmlPullParserException e)
                {
                    e.printStackTrace();
                    this.mException = e;

                    return WebServiceResult.WebService_Generic_Error;
                }
                catch (NtlmAuthenticationException e)
                {
                    e.printStackTrace();
                    this.mException = e;

                    mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
                    this.mWorkstepControllerResult = null;

                    return mWebServiceResult;
                }
                catch (NoInternetException e)
                {
                    e.printStackTrace();
                    mException = e;
                    return WebServiceResult.NoInternetConnection;
                }

                mWebServiceResult = WebServiceResult.UndoneLastAction_v1;

                break;

            // Does not address any workstep. It sends the license configuration XML, and the base
            // result decides between LicenseConfigurationProcessed and WebService_Generic_Error.
            // On any listed exception only mException is set, and the value returned is the
            // mWebServiceResult cleared before the switch.
            case UpdateLicenseActiveState_v1:

                try
                {

                    this.mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(
                            this.mWebService.UpdateLicenseActiveState_v1(
                                    licenseConfigurationXMLString,
                                    this.transactionInformationXMLString
                            )
                    );

                    if ( mWorkstepControllerResult.mBaseResult == BaseResult.ok )
                    {
                        mWebServiceResult = WebServiceResult.LicenseConfigurationProcessed;
                    }
                    else
                    {
                        mWebServiceResult = WebServiceResult.WebService_Generic_Error;
                    }

                }
                catch (IOException | WebServiceWrongResultException | XmlPullParserException
                        | WebServiceSoapFaultException | NtlmAuthenticationException
                        | OutOfMemoryException | NoInternetException e)
                {
                    e.printStackTrace();
                    mException = e;
                }


                break;


            case GetLicenseDetailsForUser_v1:

                try
                {

                    // Same flow as the license update. An ok base result gives
                    // GetLicenseDetailsForUserProcessed, and any other gives
                    // WebService_Generic_Error.
                    this.mWorkstepControllerResult =
                            WorkstepControllerResult.FromXmlString(
                                    this.mWebService.GetLincenseDetailsForUser(
                                            licenseConfigurationXMLString,
                                            this.transactionInformationXMLString
                                    )
                            )
                    ;

                    if ( this.mWorkstepControllerResult.mBaseResult == BaseResult.ok )
                    {
                        this.mWebServiceResult = WebServiceResult.GetLicenseDetailsForUserProcessed;
                    }
                    else
                    {
                        this.mWebServiceResult = WebServiceResult.WebService_Generic_Error;
                    }

                }
                catch (IOException | WebServiceWrongResultException | XmlPullParserException
                        | WebServiceSoapFaultException | NtlmAuthenticationException
                        | OutOfMemoryException | NoInternetException e)
                {
                    e.printStackTrace();
                    this.mException = e;
                }

                break;

            case RotateWorkstepDocumentPages_v1:

                this.mWorkstepControllerResult = null;

                try
                {

                    WorkstepWebserviceRequestData data = mWorkstepWebserviceRequestDataArrayList.get( 0 );

                    // The page rotation configuration of element 0 is required. A null value is
                    // only logged, and toXml below then fails outside the listed catches.
                    if ( null == data.mPageRotationConfig )
                    {
                        SIGNificantLog.d(
                                "ConfigChangeAwareAsyncTask, doInBackground," +
                                        " RotatePages_v1: kein Configuration!!!!"
                        );
                    }

                    this.mWorkstepControllerResult =
                            AsyncMethods.addTypewriterAnnotations_v2(
                                    data.mTextAnnotations,
                                    mWorkstepId,
                                    this.mWebService, this.transactionInformationXMLString
                            );
                    if ( this.mWorkstepControllerResult != null && this.mWorkstepControllerResult.mBaseResult != BaseResult.ok )
                    {
                        return WebServiceResult.WebService_Wrong_Result_Error;
                    }

                    final org.jdom2.Element rotatePageConfigurationElement =
                            data.mPageRotationConfig.toXml();

                    this.mWorkstepControllerResult =
                            WorkstepControllerResult.FromXmlString(
                                    this.mWebService.RotateWorkstepDocumentPages_v1(
                                            this.mWorkstepId,
                                            rotatePageConfigurationElement,
                                            transactionInformationXMLString
                                    )
                            );

                }
                catch (OutOfMemoryException e)
                {
                    this.mException = e;
                    return WebServiceResult.OutOfMemoryError;
                }
                catch (WebServiceWrongResultException e)
                {
                    e.printStackTrace();
                    this.mException = e;

                    return WebServiceResult.WebService_Wrong_Result_Error;
                }
                catch (IOException e)
                {
                    this.mException = e;

                    if ( WebService.check4AuthError( e.getMessage() ) )
                    {
                        mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
                        this.mWorkstepControllerResult = null;

                        return mWebServiceResult;
                    }
                    else
                    {
                        this.mWorkstepControllerResult = null;
                    }
                }
                catch (WebServiceSoapFaultException | XmlPullParserException e)
                {
                    e.printStackTrace();
                    this.mException = e;

                    return WebServiceResult.WebService_Generic_Error;
                }
                catch (NtlmAuthenticationException e)
                {
                    this.mException = e;

                    mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
                    this.mWorkstepControllerResult = null;

                    return mWebServiceResult;
                }
                catch (NoInternetException e)
                {
                    e.printStackTrace();
                    mException = e;
                    return WebServiceResult.NoInternetConnection;
                }

                mWebServiceResult = WebServiceResult.RotateWorkstepDocumentPages_v1_Result;

                break;

            case AcceptWorkstepAgreement_v1:

                this.mWorkstepControllerResult = null;

                try
                {

                    // Any failure, including authentication or connectivity, becomes
                    // WebService_Generic_Error here. Accept and decline both succeed with
                    // ReadAgreement_v1_Result, so only mWebservice2Call tells them apart.
                    this.mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(
                            this.mWebService.AcceptWorkstepAgreement_v1(
                                    this.mWorkstepId,
                                    mWorkstepWebserviceRequestDataArrayList.get( 0 ).mTransactionInformationXMLString
                            )
                    );

                }
                catch (final Exception e)
                {
                    e.printStackTrace();
                    this.mException = e;
                    return WebServiceResult.WebService_Generic_Error;
                }

                mWebServiceResult = WebServiceResult.ReadAgreement_v1_Result;


                break;


            case DeclineWorkstepAgreement_v1:

                this.mWorkstepControllerResult = null;

                try
                {

                    // Sends element 0's reject reason together with element 0's transaction
                    // information, not the task's transaction field.
                    this.mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(
                            this.mWebService.DeclineWorkstepAgreement_v1(
                                    this.mWorkstepId,
                                    mWorkstepWebserviceRequestDataArrayList.get( 0 ).mRejectReason,
                                    mWorkstepWebserviceRequestDataArrayList.get( 0 ).mTransactionInformationXMLString
                            )
                    );

                }
                catch (final Exception e)
                {
                    e.printStackTrace();
                    this.mException = e;
                    return WebServiceResult.WebService_Generic_Error;
                }

                mWebServiceResult = WebServiceResult.ReadAgreement_v1_Result;


                break;

            default:
                break;

        } // switch

        // Successful cases and the license cases reach this return. Any other case has already
        // returned its error value directly.
        return mWebServiceResult;
    }

    /**
     * Runs on the UI thread in place of onPostExecute after cancel. It does not dismiss the
     * dialog; the cancel button dismisses it before cancelling. The document passed on is the
     * handler's static one, not this task's mWorkstepDocument.
     */
    @Override
    protected void onCancelled( WebServiceResult webServiceResult )
    {
        if ( null == mListener )
        {
            SIGNificantLog.d(
                    "ConfigChangeAwareAsyncTask, onCancelled() skipped -- no mListener"
            );
            return;
        } // if
        mListener.handleAsyncTaskResult(
                webServiceResult,
                WorkstepDocumentHandler.mWorkstepDocument
        );
    }

    /**
     * The listener check comes first. After removeListener the dialog is already gone, and a
     * missing listener means the result is dropped. A failing dismiss is printed and does not stop
     * delivery of the result.
     */
    @Override
    protected void onPostExecute( WebServiceResult webServiceResult )
    {

        if ( null == mListener )
        {
            SIGNificantLog.d( "ConfigChangeAwareAsyncTask, onPostExecute() skipped"
                    + " -- no mListener" );

            return;
        }

        if (mShowProgressDialog && null != this.progressDialog)
        {
            try
            {
                this.progressDialog.dismiss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        mListener.handleAsyncTaskResult(
                webServiceResult,
                WorkstepDocumentHandler.mWorkstepDocument
        );


    }

    /**
     * Dismisses and drops the dialog, then detaches the listener. Results arriving before the next
     * setListener are discarded by the null checks in onPostExecute and onCancelled.
     */
    public void removeListener()
    {
        if ( progressDialog != null )
        {
            try
            {
                this.progressDialog.dismiss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            this.progressDialog = null;
        }

        mListener = null;
    }

    /**
     * Always rebuilds the dialog against the current AppContext.mCurrentActivity and dismisses any
     * previous one. On a running task it shows the new dialog immediately. In the horizontal style
     * the bar restarts at 0 until the next progress update arrives.
     */
    public void setListener( ConfigChangeAwareAsyncTaskListener listener )
    {
        mListener = listener;
        createProgressDialog();


        if ( getStatus() == Status.RUNNING )
        {
            showProgressDialog();
        }
    }

    void showProgressDialog()
    {

        if ( !mShowProgressDialog )
        {
            return;
        }

        if ( progressDialog == null )
        {
            createProgressDialog();
        }

        progressDialog.setTitle( mProgressDialogTitle );

        // The horizontal style is used only for SyncOfflineWorksteps with more than one
        // request-data entry. For example, four entries give a maximum of 4 and a starting
        // progress of 0. A single entry, a missing list or any other call gets a non-cancelable
        // spinner.
        if ( null == mWebservice2Call || mWebservice2Call != WebServiceCall.SyncOfflineWorksteps
                || null == mWorkstepWebserviceRequestDataArrayList
                || mWorkstepWebserviceRequestDataArrayList.size() <= 1
                )
        {
            progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
            progressDialog.setCancelable( false );
        }
        else
        {
            // Style horizontal
            progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
            progressDialog.setMax( mWorkstepWebserviceRequestDataArrayList.size() );
            progressDialog.setProgress( 0 );

            if ( mShowCancelButton )
            {
                progressDialog.setCancelable( true );
                final ConfigChangeAwareAsyncTaskGeneral self = this;
                // The neutral button's label comes from the shared application resources, and its
                // click listener keeps a reference to this task through self.
                progressDialog.setButton(
                        DialogInterface.BUTTON_NEUTRAL,
                        AppContext.mResources.getText( R.string.cancelText ),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which
                            )
                            {
                                // The dialog is dismissed before cancel because onCancelled does
                                // not dismiss it. cancel(true) also interrupts a blocked
                                // background thread.
                                dialog.dismiss();
                                self.cancel( true );
                            }
                        }
                );
            }
            else
            {
                progressDialog.setCancelable( false );
            }
        }

        progressDialog.setMessage( mProgressDialogMessage );

        try
        {
            // Exceptions from show are printed and swallowed. The task then keeps running without
            // a visible dialog.
            progressDialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses any existing dialog before replacing it, so an old activity's dialog is not left
     * on screen. The new dialog is bound to whatever activity AppContext.mCurrentActivity holds at
     * this moment.
     */
    void createProgressDialog()
    {

        if ( !mShowProgressDialog )
        {
            return;
        }

        if ( null != progressDialog )
        {
            progressDialog.dismiss();
            progressDialog = null;
        }

        progressDialog = new ProgressDialog( AppContext.mCurrentActivity );
    }

    /**
     * The first value becomes the bar's position against the maximum set in showProgressDialog;
     * for example, 2 with a maximum of 4 fills half the bar. The update is ignored while no dialog
     * exists, such as after removeListener.
     */
    @Override
    protected void onProgressUpdate( Integer... values )
    {
        if ( null == progressDialog )
        {
            return;
        }

        int count = values[0].intValue();
        progressDialog.setProgress( count );

    }

}
