/*
 * Robolectric tests that run the standalone handlers on a copy of the bundled demo contract, so
 * the resource under src/main is never written. The first test opens the copy, renders its only
 * page to a PNG, and turns a freehand stroke recorded in screen pixels into an ink annotation. It
 * then saves to a second file and reopens that file to check where the ink landed. The second test
 * loads a picked file whose name matches a file in the app's files directory. It checks that the
 * app file is left untouched and that the result is a separate file with the picked content.
 */
package com.evberel.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Matrix;

import com.evberel.handler.FileHandler;
import com.evberel.handler.StandaloneWorkstepHandler;
import com.evberel.helper.AppContext;
import com.evberel.signature.FreehandAnnotation;
import com.evberel.signature.FreehandAnnotationStroke;
import com.evberel.signature.FreehandAnnotationStrokePoint;
import com.evberel.testing.Host;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.Rect;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The standalone workstep on a local PDF (dormant: AppType is never set to standalone),
 * called directly: the demo contract opened as the standalone handlers open it, a page rendered,
 * a freehand annotation added and saved, and the saved file read back.
 */
@RunWith(RobolectricTestRunner.class)
public class StandalonePdfJobTest {

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File contract() throws Exception {
        // newFile has already created an empty contract.pdf, so the copy needs REPLACE_EXISTING.
        // Without it, Files.copy throws FileAlreadyExistsException.
        File copy = folder.newFile("contract.pdf");
        Files.copy(new File("src/main/res/raw/demo_contract.pdf").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    @Test
    public void pageIsRenderedAndFreehandAnnotationIsSavedIntoThePdf() throws Exception {
        File source = contract();
        PdfDocument document = StandaloneWorkstepHandler.getTextAnnotatedDocument(source, null, true,
                Collections.emptyList());
        // The demo contract has a single page, which RenderPage and GetPageSize address as page 1.
        assertEquals(1, document.NumberOfPages());

        File png = new File(folder.getRoot(), "page1.png");
        document.RenderPage(1, 72, true, png.getAbsolutePath());
        byte[] header = new byte[4];
        try (FileInputStream in = new FileInputStream(png)) {
            // A PNG file starts with the byte 0x89 followed by 'P', 'N', 'G', so the first two
            // bytes are enough to tell the render wrote a PNG.
            in.read(header);
        }
        assertEquals((byte) 0x89, header[0]);
        assertEquals('P', header[1]);

        // a stroke as the freehand screen records it: screen points, page at 144 dpi
        FreehandAnnotationStroke stroke = new FreehandAnnotationStroke();
        // Gives the stroke the page height in points, 842 for this page, against which the screen
        // y from the top is flipped.
        stroke.setReferenceDocHeightPoints((float) document.GetPageSize(1).mPageSizeInPoints.mHeight);
        // In points the three samples are (100, 150), (130, 160) and (160, 145), measured from the
        // upper-left corner.
        stroke.add(new FreehandAnnotationStrokePoint(200, 300, new Matrix(), 144));
        stroke.add(new FreehandAnnotationStrokePoint(260, 320, new Matrix(), 144));
        stroke.add(new FreehandAnnotationStrokePoint(320, 290, new Matrix(), 144));
        ArrayList<FreehandAnnotationStroke> strokes = new ArrayList<FreehandAnnotationStroke>();
        strokes.add(stroke);
        FreehandAnnotation annotation = new FreehandAnnotation(strokes);
        annotation.setColor(Color.BLUE);
        annotation.setThicknessPoints(2);
        // The annotation's page index is zero-based, while GetPageSize and RenderPage above took 1
        // for the same single page.
        annotation.setPageIndex(0);

        File target = new File(folder.getRoot(), "annotated.pdf");
        StandaloneWorkstepHandler.freehandAnnotateDocument(document, null, true,
                Collections.singletonList(annotation), target);

        PdfDocument saved = new PdfDocument(target.getAbsolutePath(), null);
        // Exactly one ink annotation, the kind the saved freehand stroke becomes.
        assertEquals(1, saved.GetNumberOfSpecificAnnotationsInPdf(Annot.e_Ink));
        // placed in PDF points: 144 dpi pixels are half points, y counted up from the page foot
        Rect placed = saved.extractFreehandAndTextAnnotations().get(0).getPosition();
        // x spans 100 to 160 points, centred at 130. y spans 145 to 160 from the top, centred at
        // 152.5, which is 689.5 above the foot. Centres are compared within half a point, so any
        // margin added equally on both sides does not matter.
        assertEquals((100 + 160) / 2.0, (placed.getX1() + placed.getX2()) / 2, 0.5);
        assertEquals(842 - (145 + 160) / 2.0, (placed.getY1() + placed.getY2()) / 2, 0.5);
        saved.Close();
    }

    @Test
    public void localFileNamedLikeAnAppFileDoesNotOverwriteIt() throws Exception {
        // A file in the app's own files directory, filled with known text so that any overwrite
        // shows.
        File appFile = new File(AppContext.mContext.getFilesDir(), "recentWorkstepDocLinks");
        Files.write(appFile.toPath(), "links".getBytes(StandardCharsets.UTF_8));
        File picked = new File(folder.getRoot(), "recentWorkstepDocLinks");
        // The picked file has the same name but lies in the temporary folder and holds the
        // contract.
        Files.copy(contract().toPath(), picked.toPath());

        File local = FileHandler.loadFileFromLocalSystem(null, picked.getAbsolutePath(), 0);

        assertEquals("links", new String(Files.readAllBytes(appFile.toPath()), StandardCharsets.UTF_8));
        // Canonical paths are compared, so two spellings of one path cannot pass as two different
        // files.
        assertNotEquals(appFile.getCanonicalPath(), local.getCanonicalPath());
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(local.toPath()));
    }
}
