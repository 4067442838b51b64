// Stand-in for androidx.viewbinding.ViewBinding (androidx.databinding:viewbinding, not served),
// which the generated binding classes of aboutlibraries 8.9.4 implement: a binding gives its root
// view.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {

    View getRoot();
}
