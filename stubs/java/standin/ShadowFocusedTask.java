package standin;

import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import android.content.ComponentName;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityTaskManager;

/**
 * The phone's activity task manager: its focused root task has the foreground app of the stand-in
 * phone as its top activity; everything else is Robolectric's.
 */
@Implements(value = ActivityTaskManager.class, isInAndroidSdk = false)
public class ShadowFocusedTask extends ShadowActivityTaskManager {
    static String foregroundPackage;

    @Implementation
    protected static IActivityTaskManager getService() {
        IActivityTaskManager robolectric = ShadowActivityTaskManager.getService();
        return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(),
                new Class<?>[] {IActivityTaskManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getFocusedRootTaskInfo")) {
                        if (foregroundPackage == null) return null;
                        ActivityTaskManager.RootTaskInfo task = new ActivityTaskManager.RootTaskInfo();
                        // The activity name is always the package plus ".MainActivity", not the
                        // app's real activity, and no other task field is filled.
                        task.topActivity = new ComponentName(foregroundPackage, foregroundPackage + ".MainActivity");
                        return task;
                    }
                    try {
                        return method.invoke(robolectric, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
