/*
 * Runs the scheduled notification job: for each platform in an embedded JSON list, it loads that
 * platform's pending user events from BasService. It hands them, with the matching project
 * members, to a NotificationFlusherManager, and passes each render entry the manager produces back
 * to BasService.notify. runJob is the scheduler entry point and turns the outcome of
 * sendNotifications into a success or failure response. The inner command class lets the manager
 * fetch user info and settings through the same BasService the runner holds.
 */
package com.torrovel.scheduler;

import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.torrovel.confluence.plugins.mockups.ao.BasService;
import com.torrovel.dispatcher.NotificationFlusherManager;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobRunnerNotificationImpl implements JobRunnerNotification
{
    Logger log = LoggerFactory.getLogger(JobRunnerNotificationImpl.class);
    public static final String PRODUCT_NAME_GD = "Torrovel Wireframes for Google Drive";
    public static final String PRODUCT_NAME_JIRA = "Torrovel Wireframes for Jira";
    public static final String PRODUCT_NAME_CONFLUENCE = "Torrovel Wireframes for Confluence";
    public static final String NOTIFICATION_EMAIL = "notifications@notify.example";


    /**
     * Used both by sendNotifications and by the inner command class, which reaches it through the
     * enclosing runner instance.
     */
    private final BasService basService;

    public JobRunnerNotificationImpl(BasService basService)
    {
        this.basService = basService;
    }

    public JobRunnerResponse runJob(JobRunnerRequest request)
    {
        log.info("Executing scheduled service");
        log.info("JobId is: {}", request.getJobId());
        Map<String, Serializable> parameters = request.getJobConfig().getParameters();
        log.info("Parameters are {}", parameters);
        try
        {
            sendNotifications(parameters);
            log.info("Successfully terminated");
            return JobRunnerResponse.success("Successfully terminated!");
        }
        catch (Exception e)
        {
            // Any exception from sendNotifications ends here as a failed response with a fixed
            // message; its text reaches the log only through the error line written in
            // sendNotifications before the rethrow.
            return JobRunnerResponse.failed("Failed!");
        }
    }

    /**
     * Non-static inner class, so it can only be created from a runner instance and always calls
     * that runner's basService.
     */
    private class getUsersInfoAndSettingsCommand implements NotificationFlusherManager.Command
    {
        @Override
        public JSONObject execute(JSONObject data)
        {
            return basService.getUsersInfoAndSettings(data);
        }
    }

    private void sendNotifications(Map<String, Serializable> parameters)
            throws Exception
    {
        // Platforms whose pending user events are flushed as notifications
        String platformString = "[\n" +
                "    {\n" +
                "        \"platformKind\": \"confluence-server\",\n" +
                "        \"productName\": \"Torrovel Wireframes for Confluence\",\n" +
                "        \"notificationEmail\": \"notifications@notify.example\",\n" +
                "        \"postmark\": false\n" +
                "    }\n" +
                "]";

        // json-simple parses the array into a JSONArray, which is a List of JSONObject maps; with
        // the single entry above, the loop body runs once.
        List<JSONObject> platforms = (List<JSONObject>) JSONValue.parse(platformString);

        try
        {
            for (Iterator<JSONObject> platformIterator = platforms.iterator(); platformIterator.hasNext(); )
            {
                JSONObject platform = platformIterator.next();

                // The same platformKind string keys the event lookup, the project-member lookup
                // and the manager, so all three work on one platform's data.
                List<JSONObject> userEvents = basService.getUserEvents((String) platform.get("platformKind"), true);

                NotificationFlusherManager manager = new NotificationFlusherManager(
                        userEvents,
                        NotificationFlusherManager.getProjectMembers(
                                userEvents,
                                (String) platform.get("platformKind"),
                                new getUsersInfoAndSettingsCommand()),
                        (String) platform.get("productName"),
                        (String) platform.get("notificationEmail"),
                        (String) platform.get("platformKind"));

                manager.execute();

                // Render data is read only after execute returns, so notify sees whatever the
                // manager built during that call.
                List<JSONObject> renderData = manager.get_renderData();
                for (Iterator<JSONObject> it = renderData.iterator(); it.hasNext(); )
                {
                    JSONObject data = it.next();
                    // Each render entry wraps its payload under the key "data" and only that inner
                    // object is sent; an exception from notify abandons the remaining entries and
                    // goes to the catch below.
                    basService.notify((JSONObject) data.get("data"));

                }
            }
        }
        catch (Exception e)
        {
            log.error("error : " + e.toString());
            // Any failure, on whichever platform, deletes the pending confluence-server events,
            // and notifications sent before the failure stay sent. The exception is rethrown, so
            // runJob reports the failure.
            basService.deleteUserEvents("confluence-server");
            throw e;
        }
    }
}
