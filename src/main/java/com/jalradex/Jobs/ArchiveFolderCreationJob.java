/*
 * Quartz job that takes an ArchiveFolderCreationJobExecuter from its job data under the key
 * folderCreationExecuter and calls its execute method as the admin user; as a StatefulJob, Quartz
 * does not run two instances of it at once.
 */
package com.jalradex.Jobs;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.schedule.AbstractScheduledLockedJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

public class ArchiveFolderCreationJob extends AbstractScheduledLockedJob implements StatefulJob 
{
	@Override
	public void executeJob(JobExecutionContext context) throws JobExecutionException  {  
       
        JobDataMap jobData = context.getJobDetail().getJobDataMap();
       // Get the ArchiveFolderCreationJobExecuter from the job data
        Object executerObj = jobData.get("folderCreationExecuter");
    
        // A missing or wrong-typed entry fails the run with AlfrescoRuntimeException before any
        // work starts.
        if (executerObj == null || !(executerObj instanceof ArchiveFolderCreationJobExecuter))
        {
            throw new AlfrescoRuntimeException("Valid 'Executer' reference not found for ArchiveFolderCreationJobExecuter");
        }
    

        final ArchiveFolderCreationJobExecuter jobExecuter = (ArchiveFolderCreationJobExecuter) executerObj;
    
        // execute the executer job with the admin user as the current user
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Object>()
            {
                public Object doWork() throws Exception
                {
                    // The return value of doWork is ignored; it only exists to satisfy RunAsWork.
                    jobExecuter.execute();
                    return null;
                }
            },
            AuthenticationUtil.getAdminUserName());
    }
}
