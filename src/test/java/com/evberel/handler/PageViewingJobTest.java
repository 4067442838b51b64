package com.evberel.handler;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.ThumbnailListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

/**
 * Page viewing, the part that runs: the launcher's thumbnail strip (set up in onCreate before its stop)
 * shown through SdkManager.showThumbnailList. Tapping id/page is wired in DocumentImage.setupViews,
 * which onCreate reaches only after its WorkstepCounter stop.
 */
@RunWith(RobolectricTestRunner.class)
public class PageViewingJobTest extends LauncherHost {

    private static void show(int pages) {
        WorkstepDocument workstep = new WorkstepDocument("ws-" + pages);
        workstep.mBitmapRefVector = new Vector<>();
        for (int i = 0; i < pages; i++) {
            workstep.mBitmapRefVector.add(new BitmapReference());
        }
        WorkstepDocumentHandler.mWorkstepDocument = workstep;
    }

    @Test
    public void thumbnailStripIsShownOnlyForAWorkstepOfSeveralPages() {
        ThumbnailListView strip = ThumbnailHandler.sharedInstance().mThumbnailListView;
        strip.setVisibility(View.GONE);

        show(1);
        SdkManager.sharedInstance().showThumbnailList();
        assertEquals(View.GONE, strip.getVisibility());

        show(2);
        SdkManager.sharedInstance().showThumbnailList();
        assertEquals(View.VISIBLE, strip.getVisibility());
    }
}
