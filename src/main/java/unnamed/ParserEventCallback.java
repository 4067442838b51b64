/*
 * Bridges parser events to the library. A button change becomes a batch of MotionEvents stamped
 * with SystemClock.uptimeMillis, the time base MotionEvent uses, and is dispatched as hover
 * events. A state-check request is forwarded to checkStateOf.
 */
package unnamed;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.renreria.android.library.RenreriaLibrary;

public class ParserEventCallback implements RenreriaLibrary.RenreriaParserCallback {
    private RenreriaLibrary library;

    public ParserEventCallback(RenreriaLibrary library) {
        this.library = library;
    }

    @Override
    public void onButtonsChanged(int buttons) {
        long time = SystemClock.uptimeMillis();
        MotionEvent[] eventArray = EventMaker.generateButtonEvents(buttons, time);
        RenreriaLibrary.dispatchHoverEvents(this.library, eventArray);
    }

    @Override
    public void onCheckState() {
        RenreriaLibrary.checkStateOf(this.library);
    }
}
