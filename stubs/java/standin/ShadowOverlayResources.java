/*
 * getString and getInteger take overlay values by entry name alone, so same-named resources of any
 * type share one value; Android resolves each id separately.
 */
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for a device maker's runtime resource overlay: values set with
 * {@link Phone#overlay} replace the app's string and integer resources of the same name.
 */
@Implements(Resources.class)
public class ShadowOverlayResources extends ShadowResources {
    static final Map<String, String> overlay = new HashMap<>();

    @RealObject Resources realResources;

    private String overlaid(int id) {
        return overlay.isEmpty() ? null : overlay.get(realResources.getResourceEntryName(id));
    }

    @Implementation
    protected String getString(int id) {
        String value = overlaid(id);
        return value != null ? value : reflector(ResourcesReflector.class, realResources).getString(id);
    }

    @Implementation
    protected int getInteger(int id) {
        String value = overlaid(id);
        return value != null ? Integer.parseInt(value) : reflector(ResourcesReflector.class, realResources).getInteger(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct String getString(int id);
        @Direct int getInteger(int id);
    }
}
