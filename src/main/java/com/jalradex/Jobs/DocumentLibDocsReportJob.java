/*
 * Quartz job that takes a DocumentLibDocsReportJobExecuter from its job data map and runs its
 * execute method as the admin user. Because it is a StatefulJob, Quartz does not run two firings
 * of the same job detail at once.
 */
package com.jalradex.Jobs;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.schedule.AbstractScheduledLockedJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

public class DocumentLibDocsReportJob extends AbstractScheduledLockedJob implements StatefulJob
{
    /**
     * Job method executed. Delegates to the executer as the admin user.
     * @param  jobContext     Context
     */
    @Override
    public void executeJob( JobExecutionContext jobContext ) throws JobExecutionException
    {
        JobDataMap jobDataMap = jobContext.getJobDetail().getJobDataMap();
        Object executer = jobDataMap.get("documentLibReportExecuter");
        // Without an executer of the right type under this key, the job fails at once with a
        // runtime exception instead of quietly doing nothing.
        if( executer == null || ! (executer instanceof DocumentLibDocsReportJobExecuter))
        {
            throw new AlfrescoRuntimeException("Valid 'Executer' reference not found for DocumentLibDocsReportJobExecuter");
        }
        final DocumentLibDocsReportJobExecuter docLibReportExecuter = (DocumentLibDocsReportJobExecuter)executer;

        // Running as admin means the searches and path lookups inside execute see the repository
        // with admin rights rather than the scheduler's context.
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Object>()
            {
                public Object doWork() throws Exception
                {
                	docLibReportExecuter.execute();
                    return null;
                }
            }, AuthenticationUtil.getAdminUserName());
    }
}
