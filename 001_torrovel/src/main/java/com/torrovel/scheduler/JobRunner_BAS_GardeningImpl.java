/*
 * Runs the scheduled table gardening job: it starts from built-in defaults for days, enabled days
 * and table limit. It replaces them with values from the stored BAS_GARDENING_SETTING when that
 * setting exists and parses, then passes the result to BasService.tablesGardening. runJob wraps
 * this and reports any failure with the exception message.
 */
package com.torrovel.scheduler;

import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.torrovel.confluence.plugins.mockups.ao.BasService;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

import org.json.simple.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobRunner_BAS_GardeningImpl implements JobRunner_BAS_Gardening
{
    Logger log = LoggerFactory.getLogger(JobRunner_BAS_GardeningImpl.class);

    private final BasService basService;

    public JobRunner_BAS_GardeningImpl(BasService basService)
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
            runTablesGardening(parameters);
            log.info("Successfully terminated");
            return JobRunnerResponse.success("Successfully terminated!");
        }
        catch (Exception e)
        {
            return JobRunnerResponse.failed("runTablesGardening failed: " + e.getMessage());
        }
    }

    private void runTablesGardening(Map<String, Serializable> parameters) throws Exception
    {


        int maxTables;
        // Defaults used when no setting is stored or it cannot be read: days 31, daysEnabled {7,
        // 1}, maxTables 10.
        int[] daysEnabled = {7, 1};
        int days = 31;
        maxTables = 10;

        // Defaults above are overridden by the stored gardening setting, if present
        try
        {
            // The setting is fetched again for each field it supplies, four lookups in all when it
            // exists.
            if (basService.getAppSetting("BAS_GARDENING_SETTING") != null)
            {
                JSONArray array = (JSONArray) basService.getAppSetting("BAS_GARDENING_SETTING").get("daysEnabled");
                daysEnabled = new int[array.size()];
                for (int i = 0; i < array.size(); i++)
                {
                    // json-simple yields JSON integers as Long, hence the cast and narrowing; a
                    // non-integer element throws ClassCastException and lands in the catch below.
                    daysEnabled[i] = ((Long) array.get(i)).intValue();
                }

                days = ((Long) basService.getAppSetting("BAS_GARDENING_SETTING").get("days")).intValue();
                maxTables = ((Long) basService.getAppSetting("BAS_GARDENING_SETTING").get("maxTables")).intValue();
            }
        }
        catch (Exception e)
        {
            // Fields are assigned one by one, so a failure midway keeps what was already read: if
            // daysEnabled parses but "days" is missing, the null unboxing throws, daysEnabled
            // holds the stored values, days stays 31 and maxTables stays 10.
            log.debug("There was a problem on parsing BAS_GARDENING_SETTING");
        }

        log.debug("JobRunner_BAS_GardeningImpl in progress with parameters: days - " + days +
                " daysEnabled - " + Arrays.toString(daysEnabled) +
                " maxTables - "   + maxTables);
        // Exceptions from the gardening call are not caught here and reach runJob, which reports
        // them as a failed response.
        basService.tablesGardening(days, daysEnabled, maxTables);
    }
}
