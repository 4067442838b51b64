package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import com.evberel.enums.AppType;
import com.evberel.handler.AppLockHandler;
import com.evberel.handler.ConfigChangeAwareAsyncTaskHandler;
import com.evberel.handler.FileHandler;
import com.evberel.handler.WorkstepListenerHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.broadcast.DocumentImageBroadcastReceiver;
import com.evberel.signature_sdk.R$string;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;

/**
 * Activity which displays the document image.
 */
@SuppressLint("InlinedApi")
public class DocumentImage extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        View.OnDragListener, View.OnTouchListener {
    private static TextView pageNumberView;
    private static View actionButtonView;
    private static TextView envelopeTitleView;
    private static View infoView;
    // Parity counters driving the control-flow checks
    private static int flowCounterA = 1;
    private static int sIndex;
    public static final boolean sIsEnterpriseVersion = false;
    public static ConfigChangeAwareAsyncTaskHandler sConfigChangeAwareAsyncTaskHandler;
    public static WorkstepListenerHandler sWorkstepListenerHandler;
    public static ConfigChangeAwareAsyncTaskGeneral mAsyncWebServiceTask;
    public static ConfigChangeAwareAsyncTask sCurAsyncTask;
    // Language codes written right-to-left
    private static final Set<String> rtlLanguageCodes;
    private static int flowCounterB;
    private TextView dragIndicatorText;
    private ImageView dragIndicatorImage;
    private Menu mOptionsMenu;
    private RelativeLayout dragIndicatorContainer;
    private GestureDetectorCompat mGestureDetector;
    private Timer mTimer;
    private DocumentImageBroadcastReceiver broadcastReceiver = new DocumentImageBroadcastReceiver(this);
    private boolean mNeedsRefresh = false;
    private boolean alreadyRootDetected = false;
    private boolean alreadyHookDetected = false;
    private boolean mInitialized = false;
    /**
     * Only these MIME types are accepted as documents.
     */
    private List<String> mAllowedMimeTypes = Arrays.asList(
            "application/pdf",
            "application/xml",
            "application/octet-stream",
            "text/xml"
    );

    static {
        initStatics();
        sConfigChangeAwareAsyncTaskHandler = new ConfigChangeAwareAsyncTaskHandler();
        sWorkstepListenerHandler = new WorkstepListenerHandler();
        mAsyncWebServiceTask = null;
        sCurAsyncTask = null;
        Set hashSet = new HashSet();
        hashSet.add("ar");
        hashSet.add("dv");
        hashSet.add("fa");
        hashSet.add("ha");
        hashSet.add("he");
        hashSet.add("iw");
        hashSet.add("ji");
        hashSet.add("ps");
        hashSet.add("ur");
        hashSet.add("yi");
        // The set is read-only once built, so checks against it cannot be changed at runtime.
        // Hebrew and Yiddish appear under both their current and legacy codes, so either form a
        // Locale reports will match.
        rtlLanguageCodes = Collections.unmodifiableSet(hashSet);
        int i = flowCounterA + 101;
        // Starting from flowCounterA = 1, this gives 1 + 101 = 102, and 102 % 128 = 102.
        flowCounterB = i % 128;
        int i2 = i % 2;
    }

    @Override
    public void onUserInteraction() {
        int i = flowCounterA + 21;
        flowCounterB = i % 128;
        // With flowCounterA = 1, i is 22, which is even, so this branch runs.
        if (i % 2 == 0) {
            super.onUserInteraction();
            // Every touch or key interaction renews the app lock session after the default
            // handling.
            AppLockHandler.updateSession();
            return;
        }
        super.onUserInteraction();
        AppLockHandler.updateSession();
        throw null;
    }

    private void initAppConfiguration() {
        int i = flowCounterA + 115;
        flowCounterB = i % 128;
        // With flowCounterA = 1, i is 1 + 115 = 116, which is even, so the configuration below is
        // applied.
        if (i % 2 == 0) {
            // Only the client enroll and client sign-on-phone variants are switched to this type.
            // Other app types keep theirs.
            if (AppContext.isClientAndEnrollApp() || AppContext.isClientAndSignOnPhoneApp()) {
                AppContext.setAppType(AppType.SIGNificant4Android);
            }
            TransactionInformation.mNameProductName = AppContext.getProductName();
            // Both defaults come from string resources, so they follow the app's resource
            // configuration.
            FileHandler.sDefaultPublicsigdatafolder = getResources().getString(R$string.pref_default_sigdata_folder);
            AppMembers.sUrlKeySignificantScheme = getResources().getString(R$string.URL_KEY_SIGNIFICANT_SCHEME);
            int i1 = flowCounterA + 103;
            flowCounterB = i1 % 128;
            int i2 = i1 % 2;
            return;
        }
        AppContext.isClientAndEnrollApp();
        throw null;
    }

}
