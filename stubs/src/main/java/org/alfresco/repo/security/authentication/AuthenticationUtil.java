/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.repo.security.authentication;

import org.alfresco.error.AlfrescoRuntimeException;

public class AuthenticationUtil {
    private static final ThreadLocal<String> RUN_AS_USER = new ThreadLocal<>();

    public interface RunAsWork<Result> {
        Result doWork() throws Exception;
    }

    public static String getAdminUserName() { return "admin"; }

    public static String getRunAsUser() { return RUN_AS_USER.get(); }

    public static <R> R runAs(RunAsWork<R> work, String uid) {
        String previous = RUN_AS_USER.get();
        RUN_AS_USER.set(uid);
        try {
            return work.doWork();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AlfrescoRuntimeException("Error during run as " + uid, e);
        } finally {
            RUN_AS_USER.set(previous);
        }
    }
}
