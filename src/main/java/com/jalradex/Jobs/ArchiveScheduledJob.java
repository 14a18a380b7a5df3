package com.jalradex.Jobs;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.schedule.AbstractScheduledLockedJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * This scheduler moves the documents past their end or archive date into the archive
 * folder of their site
 */
public class ArchiveScheduledJob extends AbstractScheduledLockedJob implements StatefulJob 
{

	/**
	 * Runs under the cluster lock taken by AbstractScheduledLockedJob, and StatefulJob stops
	 * Quartz from starting a second run while one is active.
	 */
	public void executeJob(JobExecutionContext context) throws JobExecutionException 
	{
		// get the archive job executer associated with the job
		JobDataMap jobData = context.getJobDetail().getJobDataMap();
		Object executerObj = jobData.get("archiveExecuter");
	
		// A missing or wrongly typed "archiveExecuter" entry fails the run loudly instead of
		// doing nothing.
		if (executerObj == null || !(executerObj instanceof ArchiveScheduledJobExecuter)) 
		{
			throw new AlfrescoRuntimeException("Valid 'Executer' reference not found for ArchiveScheduledJobExecuter");
		}
	
		final ArchiveScheduledJobExecuter archiveExecuter = (ArchiveScheduledJobExecuter) executerObj;
	
		// The executer reads nodes, properties and permissions, so it runs as the admin user.
		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Object>() 
		{
			public Object doWork() throws Exception 
			{
				archiveExecuter.execute();

				return null;
			}
		}, AuthenticationUtil.getAdminUserName());
	}
}
