/*
 * Runs the scheduled notification pass: runJob reads and logs the job parameters, then calls
 * sendNotifications and turns any exception it throws into a failed response. For each platform in
 * an inline JSON list, sendNotifications loads pending user events from basService. A
 * NotificationFlusherManager resolves the project members and builds render data, and each
 * rendered item's data goes back to basService.notify. If anything in that loop fails, the stored
 * confluence-server events are deleted instead.
 */
package com.torrovel.scheduler;

import com.atlassian.sal.api.ApplicationProperties;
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
    public final static String PRODUCT_NAME_GD          = "Mockup Studio for Google Drive";
    public final static String PRODUCT_NAME_JIRA        = "Mockup Studio for Jira";
    public final static String PRODUCT_NAME_CONFLUENCE  = "Mockup Studio for Confluence";

    public final static String NOTIFICATION_EMAIL       = "notifications@mailer.example";

	/**
	 * Shared with the inner command class, which reaches it through the enclosing instance.
	 */
	private final BasService basService;

	public JobRunnerNotificationImpl(BasService basService, ApplicationProperties applicationProperties)
	{
		this.basService = basService;
	}


	@Override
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
			// The response carries a fixed message, not the exception's text.
			return JobRunnerResponse.failed("Failed!");
		}
	}


    /**
     * Non-static inner class, so execute can call the enclosing runner's basService;
     * getProjectMembers uses it to look up user info and settings.
     */
    private class getUsersInfoAndSettingsCommand implements NotificationFlusherManager.Command {
        @Override
        public JSONObject execute(JSONObject data){
            return basService.getUsersInfoAndSettings(data);
        }
    }

	private void sendNotifications(Map<String, Serializable> parameters) throws Exception
	{
		// The list holds one platform object whose product name and sender address come from the
		// constants above; json-simple parses a JSON array into a JSONArray, which implements
		// List.
		List<JSONObject> platforms = (List<JSONObject>)JSONValue.parse(
            "[\n" +
            "    {\n" +
            "        \"platformKind\": \"confluence-server\",\n" +
            "        \"productName\": \"" +PRODUCT_NAME_CONFLUENCE+ "\",\n" +
            "        \"notificationEmail\": \"" +NOTIFICATION_EMAIL+ "\",\n" +
            "        \"postmark\": false\n" +
            "    }\n" +
            "]"
        );

		try{
            for (Iterator<JSONObject> platformIterator = platforms.iterator(); platformIterator.hasNext();) {
                JSONObject platform = platformIterator.next();
                List<JSONObject> userEvents = basService.getUserEvents((String)platform.get("platformKind"), true);
                NotificationFlusherManager manager = new NotificationFlusherManager(
                    userEvents,
                    NotificationFlusherManager.getProjectMembers(userEvents, (String)platform.get("platformKind"), new JobRunnerNotificationImpl.getUsersInfoAndSettingsCommand()),
                    (String)platform.get("productName"),
                    (String)platform.get("notificationEmail"),
                    (String)platform.get("platformKind")
                );
                // execute must run before get_renderData, which returns the items it built; each
                // item's payload is read from its "data" key.
                manager.execute();
                List<JSONObject> renderData = manager.get_renderData();
                for (Iterator<JSONObject> it = renderData.iterator(); it.hasNext();) {
                    JSONObject data = it.next();
                    basService.notify((JSONObject) data.get("data"));
                }
            }
		}catch(Exception e){
			// A failure in getUserEvents, the manager or notify ends the loop, so later items are
			// not sent and the working events are removed.
			log.error("error : "+e.toString());
			basService.deleteUserEvents("confluence-server");
            // in this plugin we only have confluence platform, so we simply delete the working table!
		}
	}
}
