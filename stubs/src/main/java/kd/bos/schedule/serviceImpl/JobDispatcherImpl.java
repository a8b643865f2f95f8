// Stand-in for the host platform (kd.bos): the job scheduler. A dispatched job is recorded
// (kd.bos.stub.Dispatched); when its task class is on the classpath (this project's), the task
// runs at once on the caller's thread, under the caller's RequestContext; a failure is logged.
package kd.bos.schedule.serviceImpl;

import java.util.HashMap;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.stub.Dispatched;

public class JobDispatcherImpl {

    private static final Log LOG = LogFactory.getLog(JobDispatcherImpl.class);

    public void dispatch(JobInfo job) {
        Dispatched.record("dispatch job " + job.getName() + " (" + job.getJobType() + ", app " + job.getAppId()
                + ", id " + job.getId() + ") task " + job.getTaskClassname());
        Class<?> taskClass;
        try {
            taskClass = Class.forName(job.getTaskClassname());
        } catch (ClassNotFoundException e) {
            return;
        }
        try {
            AbstractTask task = (AbstractTask) taskClass.getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), new HashMap<>());
        } catch (Exception e) {
            LOG.error("job " + job.getName() + " failed", e);
        }
    }
}
