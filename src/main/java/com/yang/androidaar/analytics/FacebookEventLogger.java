/*
 * Sends named app events with optional string parameters to Facebook's AppEventsLogger through one
 * lazily created shared instance. getInstance builds that instance on first use with the current
 * activity as context and SDK debug logging off. logEvent turns the event's params into a Bundle
 * and passes name, value to sum and bundle to the logger, and logNamedEvent builds an event from a
 * bare name and goes through logEvent.
 */
package com.yang.androidaar.analytics;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.yang.androidaar.AppConstants;
import com.yang.androidaar.LogUtil;
import com.yang.androidaar.MainActivity;

import java.util.Map;

public class FacebookEventLogger {
    static FacebookEventLogger instance;
    private AppEventsLogger logger = null;


    /**
     * Only the first call creates and initialises the instance, so init runs once here with
     * whatever MainActivity.currentActivity holds at that moment.
     */
    public static FacebookEventLogger getInstance() {
        if (instance == null) {
            instance = new FacebookEventLogger();
            instance.init(MainActivity.currentActivity, false);
        }
        return instance;
    }

    /**
     * Switches the SDK debug flag and APP_EVENTS logging on or off together, then binds a new
     * logger to the context; logEvent relies on this having run, since logger starts null.
     */
    public void init(Context appContext, boolean bEnableLog) {
        FacebookSdk.setIsDebugEnabled(bEnableLog);

        if(bEnableLog) {
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        } else {
            FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }

        logger = AppEventsLogger.newLogger(appContext);
    }


    public void logEvent(final PackDbOpener.EventData event, final AppConstants.IntStringCallback callback) {
        // Events with an empty name are dropped without logging.
        if(event==null || event.name.length()==0)
            return;

        Bundle bundle = null;
        // The bundle stays null when there are no params; each value is sent in its toString form,
        // so an Integer 5 becomes "5".
        if(event.params!=null && event.params.size()>0) {
            bundle = new Bundle();
            for(Map.Entry<String, Object> p: event.params.entrySet()) {
                bundle.putString(p.getKey(), p.getValue().toString());
            }
        }

        LogUtil.logDebug("--- FbEventHelper", "--- fb logEvent, name: %s", event.name);

        logger.logEvent(event.name, event.valueToSum, bundle);

    } //logEvent

    public void logNamedEvent(final String eventName, final AppConstants.IntStringCallback callback) {

        PackDbOpener.EventData event = PackDbOpener.createEvent(eventName);
        logEvent(event, callback);

    } //logNamedEvent

}
