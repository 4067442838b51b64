package com.evberel.webservice;

import android.app.Activity;

import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AppContext;
import com.evberel.testing.StandInHost;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.junit.Before;
import org.robolectric.Robolectric;

import standin.server.StandInServer;

/**
 * The stand-in server with the demo contract as a workstep, and the general web service task the
 * app sends a workstep's edits with.
 */
public abstract class StandInTasks extends StandInHost {

    /** The tasks send only while someone listens for their results; here nobody acts on them. */
    static final ConfigChangeAwareAsyncTaskListener LISTENER = (ConfigChangeAwareAsyncTaskListener) Proxy.newProxyInstance(
            StandInTasks.class.getClassLoader(), new Class<?>[] { ConfigChangeAwareAsyncTaskListener.class }, (p, m, a) -> null);

    String workstepId;

    @Before
    public void start() throws Exception {
        server = StandInServer.start(0, new File("src/main/res/raw/demo_contract.pdf"));
        workstepId = server.getSeededWorkstepIds().get(0);
        // the screen the task shows its progress on (DocumentImage in the app, which can't start here)
        AppContext.mCurrentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    ConfigChangeAwareAsyncTaskGeneral send(WebServiceCall call, WorkstepWebserviceRequestData request) throws Exception {
        ConfigChangeAwareAsyncTaskGeneral task = new ConfigChangeAwareAsyncTaskGeneral(LISTENER);
        task.mShowProgressDialog = false;
        task.mWebService = new WebService(server.getWorkstepControllerUrlPre());
        task.mWorkstepId = workstepId;
        task.mWorkstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
        task.mWorkstepWebserviceRequestDataArrayList.add(request);
        task.setTransactionInformationXMLString(new TransactionInformation().toXMLString());
        task.executeOnExecutor(Runnable::run, call);
        return task;
    }

    /** The WorkStepInformation the server answers now. */
    String info() {
        return server.getWorkstepInformation(workstepId);
    }
}
