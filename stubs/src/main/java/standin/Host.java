/* Stand-in for the start of Alfresco Content Services' repository: loads the host context (which
 * imports each module's module-context.xml), fills the repository from a folder, serves HTTP and
 * runs the named jobs through the Quartz scheduler. */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Usage: Host [FOLDER [JOB ...]]. Each top folder of FOLDER is a site; what is below it goes into
 * the site's documentLibrary. A file's type (where it is not cm:content) and properties come from a
 * sidecar FILE.properties, one name=value a line, such as type=mikdoc:mik_doc and
 * mikdoc:endDate=2026-12-01. With jobs
 * named, each runs at once and the repository is printed after it; with none, the host serves
 * until stopped and the jobs fire on their cron.
 */
public class Host {

    public static final String CONTEXT = "alfresco/application-context.xml";
    public static final String REPORTS = "/u01/mikhub";

    public static void main(String[] args) throws Exception {
        new File(REPORTS).mkdirs();
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(CONTEXT);
        context.registerShutdownHook();
        try {
            Repository repository = context.getBean(Repository.class);
            if (args.length > 0) {
                load(repository, Paths.get(args[0]));
            }
            repository.printTree(System.out);
            if (args.length < 2) {
                System.out.println("Serving; the jobs fire on their cron. Stop with Ctrl-C.");
                Thread.currentThread().join();
            }
            Scheduler scheduler = context.getBean(Scheduler.class);
            for (int i = 1; i < args.length; i++) {
                runJob(scheduler, args[i]);
                System.out.println("== Repository after " + args[i]);
                repository.printTree(System.out);
            }
        } finally {
            context.close();
        }
    }

    /** Fires the job now and waits until it has run. */
    public static void runJob(Scheduler scheduler, String name) throws Exception {
        JobKey key = JobKey.jobKey(name);
        if (!scheduler.checkExists(key)) {
            throw new IllegalArgumentException("No job " + name + "; the jobs are " + scheduler.getJobKeys(GroupMatcher.anyJobGroup()));
        }
        CountDownLatch done = new CountDownLatch(1);
        String listener = "wait-" + name + "-" + System.nanoTime();
        scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
            @Override
            public String getName() { return listener; }

            @Override
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) { done.countDown(); }
        }, KeyMatcher.keyEquals(key));
        try {
            scheduler.triggerJob(key);
            done.await();
        } finally {
            scheduler.getListenerManager().removeJobListener(listener);
        }
    }

    public static void load(Repository repository, Path folder) throws IOException {
        for (Path site : sorted(folder)) {
            if (Files.isDirectory(site)) {
                NodeRef siteRef = repository.createSite(site.getFileName().toString());
                load(repository, site, repository.getChildByName(siteRef, ContentModel.ASSOC_CONTAINS, "documentLibrary"));
            }
        }
    }

    private static void load(Repository repository, Path folder, NodeRef parent) throws IOException {
        for (Path file : sorted(folder)) {
            String name = file.getFileName().toString();
            if (Files.isDirectory(file)) {
                load(repository, file, repository.create(parent, name, ContentModel.TYPE_FOLDER).getNodeRef());
            } else if (!name.endsWith(".properties") || !Files.exists(file.resolveSibling(name.replaceAll("\\.properties$", "")))) {
                Path sidecar = file.resolveSibling(name + ".properties");
                QName type = ContentModel.TYPE_CONTENT;
                Map<QName, Serializable> props = new HashMap<>();
                for (String line : Files.exists(sidecar) ? Files.readAllLines(sidecar) : List.<String>of()) {
                    int eq = line.indexOf('=');
                    if (eq > 0 && !line.startsWith("#")) {
                        String key = line.substring(0, eq).trim();
                        String value = line.substring(eq + 1).trim();
                        if (key.equals("type")) {
                            type = repository.resolve(value);
                        } else {
                            props.put(repository.resolve(key), value);
                        }
                    }
                }
                repository.createNode(parent, name, type, props, Files.readAllBytes(file));
            }
        }
    }

    private static List<Path> sorted(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.sorted().collect(Collectors.toList());
        }
    }
}
