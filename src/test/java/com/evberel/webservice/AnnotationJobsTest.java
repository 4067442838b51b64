/*
 * Sends three kinds of workstep edits through the general task inherited from StandInTasks, then
 * checks what the server recorded in its WorkStepInformation. Each test fills only the
 * WorkstepWebserviceRequestData field its call reads and passes it to send(). send() runs the task
 * on the calling thread, so the task's parsed controller result is ready when it returns. The test
 * then searches the XML from info() for a counter or task element. The reading-task test first
 * uploads the demo contract and creates its own workstep with a ReadingTasks configuration. It
 * reassigns the inherited workstepId, so send() and info() then address that new workstep.
 */
package com.evberel.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceCall;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.FreehandAnnotation;
import com.evberel.signature.FreehandAnnotationStroke;
import com.evberel.signature.FreehandAnnotationStrokePoint;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.workstepcontroller.ReadingTask;
import com.evberel.workstepcontroller.ReadingTaskInfo;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kobjects.base64.Base64;
import org.robolectric.RobolectricTestRunner;

/**
 * A freehand annotation, a picture annotation and a confirmed reading task go to
 * the server through the app's general web service task, and the server records them.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationJobsTest extends StandInTasks {

    @Test
    public void freehandStrokesAreDrawnOnThePage() throws Exception {
        // a stroke as the document view records it: screen points, its screen-to-page matrix and DPI
        FreehandAnnotationStroke stroke = new FreehandAnnotationStroke();
        // 842 is the height of an A4 page in points, the page height the stroke's points are
        // related to.
        stroke.setReferenceDocHeightPoints(842);
        for (int i = 0; i < 5; i++) {
            // Five points on a straight line: i = 0 gives (100, 300) and i = 4 gives (180, 340).
            // Each point gets an identity Matrix, so no screen-to-page transform is applied, and a
            // DPI of 72.
            stroke.add(new FreehandAnnotationStrokePoint(100 + 20 * i, 300 + 10 * i, new Matrix(), 72));
        }
        FreehandAnnotation annotation = new FreehandAnnotation();
        annotation.addStroke(stroke);
        annotation.setPageIndex(0);
        annotation.setThicknessPoints(2);
        WorkstepWebserviceRequestData request = new WorkstepWebserviceRequestData();
        // The request carries freehand annotations as a list. With exactly one annotation here,
        // the server's counter below must read 1.
        request.mFreehandAnnotations = new ArrayList<FreehandAnnotation>();
        request.mFreehandAnnotations.add(annotation);

        // send() has finished when it returns, so the task's controller result can be read
        // directly.
        assertEquals(BaseResult.ok, send(WebServiceCall.AddFreeHandAnnotations_v2, request).mWorkstepControllerResult.mBaseResult);
        // info() is passed as the assertion message, so a failure prints the whole workstep XML.
        assertTrue(info(), info().contains("<appliedFreeHandAnnotations>1</appliedFreeHandAnnotations>"));
    }

    @Test
    public void pictureIsPlacedOnThePage() throws Exception {
        // A blank 40×30 image encoded as PNG. Only the validity of the PNG bytes matters, not what
        // the image shows.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        PictureRectangle picture = new PictureRectangle();
        picture.mId = "adhoc_1";
        picture.setPage(1);
        // The placement is in PDF coordinates: a 120×90 box at (100, 400) on page 1, the same 4:3
        // aspect as the 40×30 image.
        picture.mPDF_X = 100;
        picture.mPDF_Y = 400;
        picture.mPDF_Width = 120;
        picture.mPDF_Height = 90;
        picture.mPictureImageBytes = png.toByteArray();
        WorkstepWebserviceRequestData request = new WorkstepWebserviceRequestData();
        request.mPictureRectangleAnnotation = picture;

        assertEquals(BaseResult.ok, send(WebServiceCall.AddPictureAnnotation_v1, request).mWorkstepControllerResult.mBaseResult);
        assertTrue(info(), info().contains("<appliedPictureAnnotations>1</appliedPictureAnnotations>"));
    }

    @Test
    public void readingTaskOfTheConfigurationIsConfirmed() throws Exception {
        // This test builds its own workstep because the seeded one has no reading task.
        WebService webService = new WebService(server.getWorkstepControllerUrlPre());
        // The path is relative to the working directory, so the test must run from the module
        // directory. UploadDocument_v2 takes the PDF as a Base64 string.
        String pdf = Base64.encode(Files.readAllBytes(new File("src/main/res/raw/demo_contract.pdf").toPath()));
        String fileId = WorkstepControllerResult.FromXmlString(webService.UploadDocument_v2(pdf, "terms.pdf", 60, ""))
                .mOkInfo.getChildText("DocumentId");
        // One reading task, id read_terms, on page 1, covering a 400×200 box at (50, 400).
        Element configuration = new SAXBuilder().build(new StringReader("<WorkstepConfiguration><ReadingTasks><ReadingTask id=\"read_terms\">"
                + "<page>1</page><positionX>50</positionX><positionY>400</positionY><width>400</width><height>200</height>"
                + "</ReadingTask></ReadingTasks></WorkstepConfiguration>")).detachRootElement();
        // After this reassignment, info() and send() use the new workstep instead of the seeded
        // one.
        workstepId = WorkstepControllerResult.FromXmlString(webService.CreateWorkstepAdobe_v1(fileId, configuration, ""))
                .mOkInfo.getChildText("WorkstepId");

        // the reading task as the app reads it from the workstep information (with the element parser
        // WorkStepInformation uses: the whole parse stops in SignatureTemplate's hidden version name)
        Element information = new SAXBuilder().build(new StringReader(info())).getRootElement();
        // The configuration has one reading task, so index 0 is read_terms.
        ReadingTask task = ReadingTaskInfo.FromXmlElement(information.getChild(ReadingTaskInfo.XmlRootNode)).getReadingTasks().get(0);
        assertEquals(1, task.getPageNumber());
        ReadingTaskRectangle rect = new ReadingTaskRectangle();
        // Only the id is set, because the confirmation names the task by its id.
        rect.mId = task.getId();
        WorkstepWebserviceRequestData request = new WorkstepWebserviceRequestData();
        request.mConfirmReadingRect = rect;

        assertEquals(BaseResult.ok, send(WebServiceCall.ConfirmReading_v2, request).mWorkstepControllerResult.mBaseResult);
        // completed="1" appears only after the server has applied the confirmation.
        assertTrue(info(), info().contains("<Task id=\"read_terms\" type=\"ConfirmReading\" DocRefNumber=\"1\" page=\"1\" required=\"1\" completed=\"1\""));
    }
}
