/*
 * Sets up the app process. Crash reports go as JSON, sent by PUT to the configured form address.
 * onCreate starts InsightCore, ACRA, the GUID listener and panel registration, in that order. When
 * InsightCore reports a new GUID, the crash report data is updated and, once the terms are
 * acknowledged, the GUID is registered.
 */
package com.alvonia.feedback;

import android.app.Application;

import com.alvonia.feedback.panel.PanelRegistrationManager;
import com.alvonia.insight.InsightCore;
import com.alvonia.insight.utils.ProcessUtils;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(
        formUri = "https://crash-reports.example/acra/acraproxyfeedback.php",
        httpMethod = HttpSender.Method.PUT,
        reportType = HttpSender.Type.JSON
)
public class FeedbackApp extends Application implements InsightCore.OnGuidChangedListener
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Setup runs only in the process named after the package, so any other process of the app
        // skips it.
        if (ProcessUtils.processEqualsPackageName(this))
        {
            //init insight
            InsightCore.init(this, R.raw.insightconfig);

            //initialize ACRA for exception tracking
            ACRA.init(this);
            // InsightCore must be initialised first so that its GUID exists to tag reports.
            ACRA.getErrorReporter().putCustomData("GUID", InsightCore.getGUID());
            ACRA.getErrorReporter().putCustomData("CORE", "20170410105555");

            //register as listener for guid changes
            InsightCore.setOnGuidChangedListener(this);

            //init panel registration  manager
            PanelRegistrationManager.init(this);
        }
    }

    @Override
    public void OnGuidChanged(String guid)
    {
        //update custom guid
        ACRA.getErrorReporter().putCustomData("GUID", guid);

        //check if terms were already acknowledged
        if(new AppSettings(this).getAckTerms())
        {
            //trigger panel registration
            PanelRegistrationManager.registerGuid(guid);
        }
    }
}
