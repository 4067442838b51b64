/*
 * Flags a tracked touch as having jumped when a new sample lands more than 100 px from its last
 * position, and records the filtering in RenreriaLibrary.touchFiltered; motionType and allTouches
 * are not consulted.
 */
package unnamed;

import android.util.Log;

import com.renreria.android.library.RenreriaLibrary;

import java.util.ArrayList;

public class TouchJumpDetector {
    public static boolean isJumpTouch(PointerSample potentialJumpTouch
            , PointerSample sample, int motionType, ArrayList allTouches) {
        // Null inputs report no jump rather than throwing.
        if (potentialJumpTouch == null || sample == null) {
            Log.e("Predictor", "there's an error someplace else, don't make it worse");
            return false;
        }

        double dist = MotionEventUtil.distance(potentialJumpTouch.positionX
                , potentialJumpTouch.positionY
                , sample.positionX
                , sample.positionY);

        // A 60 by 80 px offset gives exactly 100, which is not a jump since the test is strict.
        boolean jumped = Math.abs(dist) > 100;

        if (jumped) {
            RenreriaLibrary.touchFiltered = true;
            return true;
        } else {
            return false;
        }
    }
}
