/*
 * Runs the scheduled table cleanup: runJob logs the request and calls runTablesGardening, and if
 * that throws it returns a failed response that includes the exception message. runTablesGardening
 * starts from built-in defaults and overrides them from the BAS_GARDENING_SETTING app setting when
 * it is present. It passes the result to basService.tablesGardening.
 */
package com.torrovel.scheduler;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.torrovel.confluence.plugins.mockups.ao.BasService;

import java.io.Serializable;
import java.util.Map;

import org.json.simple.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobRunner_BAS_GardeningImpl implements JobRunner_BAS_Gardening
{
	Logger log = LoggerFactory.getLogger(JobRunner_BAS_GardeningImpl.class);

	private final BasService basService;

	public JobRunner_BAS_GardeningImpl(BasService basService, ApplicationProperties applicationProperties)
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
			runTablesGardening(parameters);
			log.info("Successfully terminated");
			return JobRunnerResponse.success("Successfully terminated!");
		}
		catch (Exception e)
		{
			return JobRunnerResponse.failed("runTablesGardening failed: " + e.getMessage());
		}
	}


    private void runTablesGardening(Map<String, Serializable> parameters) throws Exception {
        // Defaults used when the setting is absent or cannot be read: daysEnabled 7 and 1, days
        // 31, maxTables 10.
        int[] daysEnabled = {7, 1};
        int days = 31;
        int maxTables = 10;
		try
		{
			if(basService.getAppSetting("BAS_GARDENING_SETTING") != null){
				// Values are read in order, so a failure partway keeps what was already assigned;
				// for example a missing days key throws on unboxing after daysEnabled was
				// replaced, leaving days at 31 and maxTables at 10.
				JSONArray array = (JSONArray) basService.getAppSetting("BAS_GARDENING_SETTING").get("daysEnabled");
				daysEnabled = new int[array.size()];
				// Each element must be a Long, as json-simple parses integers; any other type
				// throws ClassCastException, which the catch below absorbs.
				for(int i=0; i<array.size(); i++) daysEnabled[i] = ((Long) array.get(i)).intValue();
				days = ((Long)basService.getAppSetting("BAS_GARDENING_SETTING").get("days")).intValue();
                maxTables = ((Long)basService.getAppSetting("BAS_GARDENING_SETTING").get("maxTables")).intValue();
			}
		}
		catch(Exception e)
		{
			log.debug("There was a problem on parsing BAS_GARDENING_SETTING");
		}

		log.debug("JobRunner_BAS_GardeningImpl in progress with parameters: days - "+days+" daysEnabled - "+daysEnabled.toString()+" maxTables - "+maxTables);
		basService.tablesGardening(days, daysEnabled, maxTables);
	}


}
