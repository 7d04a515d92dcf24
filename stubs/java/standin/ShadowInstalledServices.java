package standin;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The phone's service binding for other apps' services: a bind reaches the binder of the installed
 * service that its intent names; everything else is Robolectric's.
 */
@Implements(Instrumentation.class)
public class ShadowInstalledServices extends ShadowInstrumentation {
    final Map<ComponentName, IBinder> installed = new HashMap<>();

    @Override
    protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
        IBinder binder = installed.get(intent.getComponent());
        return binder == null ? super.getServiceConnectionDataWrapper(intent)
                : new ServiceConnectionDataWrapper(intent.getComponent(), binder);
    }
}
