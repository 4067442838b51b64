/*
 * Builds an e-mail send intent for issue reports and opens an app chooser for it from the current
 * activity. The message body is an HTML block of device information, with workstep details added
 * when a document is given. The attachments (workstep XML, PDF, log files, screenshot) are packed
 * by createShareFile into one zip, or into one copied file when only one path is listed.
 * sendIssueReport decides whether a workstep goes into the report, while
 * sendSignOnPhoneIssueReportIntent attaches only the freshly generated log. The generated log, and
 * for the full report the screenshot, are deleted only after createShareFile has packed them.
 */
package com.evberel.handler;

import android.content.Intent;
import android.os.Build;
import android.text.Html;

import com.evberel.enums.EditMode;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.Compress;
import com.evberel.helper.LogHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.ScreenshotHelper;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * handles things about SIGNificant issue reporting
 */
public class IssueReportHandler
{
    /**
     * sends an issue report (e-mail intent) including the workstep XML file, pdf-form-fields-datacapture-file, log files...
     */
    public static void sendIssueReport()
    {
        // Falls back to a report without workstep data when there is no document, it has no
        // workstep id, or its mURLpre is unset.
        if (WorkstepDocumentHandler.mWorkstepDocument == null
            || WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() == null
            || WorkstepDocumentHandler.mWorkstepDocument.mURLpre == null)
        {
            sendIssueReportIntent(null);
        }
        else
        {
            // close all open editors first
            WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);

            // Runs only after the editors have been closed.
            sendIssueReportIntent(WorkstepDocumentHandler.mWorkstepDocument);
        }
    }

    /**
     * sends an issue report only including log-files which belongs to SIGNonPhone (only)
     */
    public static void sendSignOnPhoneIssueReportIntent()
    {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        // The recipient list depends on the app flavour: one resource array for isESAWApp, another
        // otherwise.
        String[] toEmailAddresses = AppContext.isESAWApp() ? AppContext.mResources.getStringArray(R.array.signanywhere_issueReportEmailAddressesValuesArray)
                                                           : AppContext.mResources.getStringArray(R.array.signonphone_issueReportEmailAddressesValuesArray);

        // cancel because no recipients given
        if (toEmailAddresses == null || toEmailAddresses.length <= 0)
        {
            // Without recipients no intent is built and nothing is generated or deleted.
            return;
        }

        // Marks the intent as an e-mail message, so the chooser lists mail-capable apps.
        sendIntent.setType("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, toEmailAddresses);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                AppContext.mResources.getString(R.string.issueReportEmailSubject, AppContext.getAppName()));

        String deviceInformation = buildDeviceInfoHtml();

        // Closes the HTML document that buildDeviceInfoHtml leaves open.
        String msgBody = deviceInformation + "</body></html>";


        File actLogFile = LogHelper.generateLogFile();

        ArrayList<String> shareFileList = new ArrayList<String>();

        shareFileList.add(actLogFile.getAbsolutePath());

        // With exactly one path in the list, createShareFile returns a copy of the log rather than
        // a zip.
        File issueReportFile = createShareFile(shareFileList);

        /* always delete log files */
        LogHelper.deleteLogFile();

        // If no share file could be produced, the method ends without any feedback to the user.
        if (issueReportFile != null)
        {
            SIGNificantFileProvider.prepareSendIntentForShareFile(sendIntent, issueReportFile);

            // Html.fromHtml(String) is deprecated from API 24, so newer devices pass
            // FROM_HTML_MODE_LEGACY to keep the same parsing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msgBody,
                                                                     Html.FROM_HTML_MODE_LEGACY));
            }
            else
            {
                sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msgBody));
            }

            // let the user choose the app to send the mail with
            SIGNificantLog.i("Significant", "IssueReport, sende IssueReport mail");
            // The chooser title is the feedback string with a colon appended.
            AppContext.mCurrentActivity.startActivity(Intent.createChooser(sendIntent, AppContext.mResources.getText(R.string.opt_send_feedback_title) + ":"));
        }
    }

    /**
     * sends an issue report (e-mail intent)
     * @param workstepDocument
     */
    public static void sendIssueReportIntent(WorkstepDocument workstepDocument)
    {
        /* generate the screenshot file */
        ScreenshotHelper.generateAppScreenshot(true);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        // Decides three things: the recipient array, whether web links are added to the body, and
        // which PDF is attached.
        boolean isStandalone = AppContext.isStandaloneApp();

        // Standalone apps use their own recipient array, and all other apps use the generic one.
        String[] toEmailAddresses = isStandalone ? AppContext.mResources
                .getStringArray(R.array.standalone_issueReportEmailAddressesValuesArray)
                                                 : AppContext.mResources
                                                         .getStringArray(R.array.issueReportEmailAddressesValuesArray);


        // cancel because no recipients given
        if (toEmailAddresses == null || toEmailAddresses.length <= 0)
        {
            // Returning here leaves the screenshot generated above on disk, because it is deleted
            // only further down.
            return;
        }

        sendIntent.setType("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, toEmailAddresses);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                AppContext.mResources.getString(R.string.issueReportEmailSubject, AppContext.getAppName()));

        // Empty defaults keep the body paragraphs present but blank when there is no workstep, or
        // in standalone mode.
        String folderStr = "";
        String worksteplink = "";
        String workstepName = "";

        if (workstepDocument != null)
        {
            workstepName = workstepDocument.mWorkstepName;

            if (!isStandalone)
            {
                // The link string carries the workstep link and the folder joined by the degree
                // sign; for example, "L°F" gives link L and folder F, and "L" alone leaves the
                // folder empty.
                String webWorkstepLinks = WorkstepDocumentHandler.generateDocumentLinks(workstepDocument);
                String[] split = null;
                if (webWorkstepLinks != null)
                {
                    split = webWorkstepLinks.split("°");
                }

                if (split != null && split.length > 0)
                {
                    worksteplink = split[0];
                    if (split.length > 1)
                    {
                        folderStr = split[1];
                    }
                }
            }
        }

        String deviceInformation = buildDeviceInfoHtml();
        String msgBody = "";

        if (workstepDocument != null)
        {
            // Adds the document DPI, link, folder and workstep name after the device block, each
            // in its own paragraph, then closes the document.
            msgBody = deviceInformation + "<br>\nused DPI: " + workstepDocument.getDefaultDocumentDPI() + "</p><p>\n"
                    + worksteplink + "</p><p>\n" + folderStr + "</p><p>\nworkstepname: " + workstepName
                    + "</p>\n</body></html>";
        }
        else
        {
            msgBody = deviceInformation + "</body></html>";
        }

        File actLogFile = LogHelper.generateLogFile();

        File screenShotFile = AbsoluteFile.getAbsoluteInternalAppDirPath2IssueReportScreenshot();

        ArrayList<String> shareFileList = new ArrayList<String>();

        if (workstepDocument != null)
        {

            // The workstep's directory is derived from its id, and its WorkStepInformation.xml is
            // listed without an existence check, unlike the log and the screenshot below.
            String absoluteInternalAppDirPathStr = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(new File(
                    workstepDocument.getWorkstepId()).getPath()).toString();
            shareFileList.add(absoluteInternalAppDirPathStr + File.separator + "WorkStepInformation.xml");

            if (isStandalone)
            {
                // Standalone PDFs live in a per-workstep folder and are named after the last
                // offline file name plus ".pdf".
                File pdfFilePath = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(workstepDocument
                        .getWorkstepId());
                File absolutePath2StandalonePDF = new File(pdfFilePath, workstepDocument.getLastOfflineFileName()
                        + ".pdf");
                shareFileList.add(absolutePath2StandalonePDF.getAbsolutePath());
            }
            else
            {

                // Non-standalone reports attach the document's own file path.
                shareFileList.add(workstepDocument.getDocument().getFilewithAbsolutePath());
            }
        }

        if (actLogFile != null && actLogFile.exists())
        {
            shareFileList.add(actLogFile.getAbsolutePath());
        }

        if (screenShotFile != null && screenShotFile.exists())
        {
            shareFileList.add(screenShotFile.getAbsolutePath());
        }

        // use last two logfiles as attachment too
        File[] lastTwoLogFiles = SIGNificantLog.getLastTwoLogFiles();
        // A null result means there are no earlier log files to attach.
        if (lastTwoLogFiles != null)
        {
            for (File actFile : lastTwoLogFiles)
            {
                shareFileList.add(actFile.getAbsolutePath());
            }
        }


        // For example, XML, PDF, log and screenshot give four paths and therefore a zip; a report
        // with no workstep and no screenshot may list one path and get a plain copy.
        File issueReportFile = createShareFile(shareFileList);

        /* always delete log files */
        LogHelper.deleteLogFile();

        // at the end delete existing screenshot file
        if (screenShotFile != null && screenShotFile.exists())
        {
            // Safe to delete at this point, because createShareFile has already read the file.
            screenShotFile.delete();
        }

        if (issueReportFile != null)
        {
            SIGNificantFileProvider.prepareSendIntentForShareFile(sendIntent, issueReportFile);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msgBody,
                                                                     Html.FROM_HTML_MODE_LEGACY));
            }
            else
            {
                sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msgBody));
            }

            // let the user choose the app to send the mail with
            SIGNificantLog.i("Significant", "IssueReport, sende IssueReport mail");
            AppContext.mCurrentActivity.startActivity(Intent.createChooser(sendIntent, AppContext.mResources.getText(R.string.opt_send_feedback_title) + ":"));
        }
    }

    /**
     * creates a zip file out of the passed fileList or if there is only one file in this list it returns a copy of this
     * file which caller can use as zip file
     *
     * @param fileList
     * @return a zip file containing the passed fileList
     */
    private static File createShareFile(ArrayList<String> fileList)
    {
        // A null or empty list yields null, which callers treat as "send nothing".
        if (fileList != null && fileList.size() > 0)
        {
            if (fileList.size() > 1)
            {
                // The zip always goes to the same path in the provider's shared folder, so each
                // report reuses that location.
                String zipShareFileLocation = SIGNificantFileProvider.getSharedFolder().getAbsolutePath() + File.separator + "issueReport.zip";

                Compress sharedZipFileComp = new Compress(fileList, zipShareFileLocation);
                sharedZipFileComp.zip();

                return new File(zipShareFileLocation);
            }
            else if (fileList.size() == 1)
            {
                // A single file is not zipped; copySharedFile places a copy where the file
                // provider can share it.
                File sharedFile = new File(fileList.get(0));

                return SIGNificantFileProvider.copySharedFile(sharedFile);
            }
        }

        return null;
    }

    /**
     * @return a HTML string which contains important device information
     */
    private static String buildDeviceInfoHtml()
    {
        // Starts with a placeholder prompt for the user's description, and deliberately leaves
        // body and html unclosed so callers can append paragraphs before closing them.
        String deviceInformation = "<!DOCTYPE html><html><body><p><b>[Please describe your problem here!]</b></p><br><p>"
                + "&nbsp;" + "</p><p><br>\n"
                + "<p><b>"
                + "Additional information:</b></p>"
                + AppContext.getProductName()
                + " Version: "
                + AppContext.getAppVersionWithGitHash()
                + "<br>\nPackage: "
                + AppContext.mContext.getPackageName()
                + "<br>\nDevice Language: "
                + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                   Locale.getDefault(Locale.Category.DISPLAY).getDisplayLanguage() : Locale.getDefault().getDisplayLanguage())
                + "<br>\nDevice: "
                + Build.MANUFACTURER
                + " "
                + Build.MODEL
                + "<br>\nAndroid Version: "
                + Build.ID
                + " "
                + Build.VERSION.CODENAME
                + " "
                + Build.VERSION.INCREMENTAL
                + " "
                + Build.VERSION.RELEASE
                + "<br>\nDisplay Resolution: "
                + AppContext.mResources.getDisplayMetrics().widthPixels
                + " x " + AppContext.mResources.getDisplayMetrics().heightPixels;
        // The license line appears only for client or standalone apps, and getLicenseTypeString
        // recomputes the combination type before returning it.
        if (AppContext.isClientApp() || AppContext.isStandaloneApp())
        {
            deviceInformation += "<br>\nLicense type: "
                    + LicenseCombinationHandler.sharedInstance().getLicenseTypeString();
        }

        return deviceInformation;
    }
}
