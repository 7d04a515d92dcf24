package standin;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Stand-in for the phone's job scheduler: work enqueued for a job service is handed to that
 * service on the main looper, as the system's job host would, one item at a time.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobWorkScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        int result = super.enqueue(job, work);
        new Handler(Looper.getMainLooper()).post(() -> run(job.getService().getClassName(), work.getIntent()));
        return result;
    }

    private static void run(String serviceClass, Intent intent) {
        try {
            ServiceController<? extends Service> controller = Phone.createService(serviceClass, null);
            Method onHandleWork = controller.get().getClass().getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(controller.get(), intent);
            controller.destroy();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("job service " + serviceClass + " failed", e);
        }
    }
}
