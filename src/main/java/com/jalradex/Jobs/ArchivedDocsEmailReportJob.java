package com.jalradex.Jobs;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.schedule.AbstractScheduledLockedJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * This scheduler will send the report of the documents in the archive folders
 * via email
 */
public class ArchivedDocsEmailReportJob extends AbstractScheduledLockedJob implements StatefulJob 
{

	/**
	 * Runs under the cluster lock taken by AbstractScheduledLockedJob, and StatefulJob stops
	 * Quartz from starting a second run while one is active.
	 */
	public void executeJob(JobExecutionContext context) throws JobExecutionException 
	{
		// get the archived docs report executer associated with the job
		JobDataMap jobData = context.getJobDetail().getJobDataMap();
		Object executerObj = jobData.get("archivedDocsReportExecuter");
	
		// A missing or wrongly typed "archivedDocsReportExecuter" entry fails the run loudly instead of
		// doing nothing.
		if (executerObj == null || !(executerObj instanceof ArchivedDocsEmailReportJobExecuter)) 
		{
			throw new AlfrescoRuntimeException("Valid 'Executer' reference not found for ArchivedDocsEmailReportJobExecuter");
		}
	
		final ArchivedDocsEmailReportJobExecuter archivedDocsReportExecuter = (ArchivedDocsEmailReportJobExecuter) executerObj;
	
		// The executer reads nodes, properties and permissions, so it runs as the admin user.
		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Object>() 
		{
			public Object doWork() throws Exception 
			{
				archivedDocsReportExecuter.execute();

				return null;
			}
		}, AuthenticationUtil.getAdminUserName());
	}
}
