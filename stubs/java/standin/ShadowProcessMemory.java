package standin;

import android.app.ActivityManager;
import android.os.Debug;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The phone's process memory figures: one Debug.MemoryInfo per pid asked, whose private dirty
 * memory is the running process's, in KB, measured when asked; everything else is Robolectric's.
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) throws IOException {
        int privateDirty = Files.readAllLines(Paths.get("/proc/self/smaps_rollup")).stream()
                .filter(line -> line.startsWith("Private_Dirty:"))
                .mapToInt(line -> Integer.parseInt(line.replaceAll("\\D", ""))).sum();
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            infos[i].otherPrivateDirty = privateDirty;
        }
        return infos;
    }
}
