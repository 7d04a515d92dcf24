package standin;

import android.os.FileObserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone kernel's file watching (inotify) behind FileObserver: a file written in a watched
 * directory is reported as CLOSE_WRITE, a file removed as DELETE, on the observer's own thread.
 * Robolectric's own FileObserver reports MODIFY and CREATE only.
 */
@Implements(FileObserver.class)
public class ShadowInotify {
    @RealObject FileObserver realObserver;
    private WatchService watcher;

    @Implementation
    protected void startWatching() {
        if (watcher != null) return;
        try {
            watcher = FileSystems.getDefault().newWatchService();
            List<File> files = ReflectionHelpers.getField(realObserver, "mFiles");
            for (File dir : files) {
                // Every path in mFiles is registered as a directory, so a plain file path fails
                // here with IllegalStateException, while FileObserver can watch single files.
                dir.toPath().register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        WatchService service = watcher;
        // Each observer gets its own daemon thread, not one thread shared by all observers.
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    WatchKey key = service.take();
                    for (WatchEvent<?> event : key.pollEvents()) {
                        if (event.kind() == StandardWatchEventKinds.OVERFLOW) continue;
                        // Created and modified entries both become CLOSE_WRITE, so one write can
                        // arrive as several events, and overflow is dropped, unlike inotify, which
                        // reports each kind apart.
                        int mask = event.kind() == StandardWatchEventKinds.ENTRY_DELETE
                                ? FileObserver.DELETE : FileObserver.CLOSE_WRITE;
                        realObserver.onEvent(mask, ((Path) event.context()).toString());
                    }
                    key.reset();
                }
            } catch (InterruptedException | ClosedWatchServiceException e) {
                // stopped watching
            }
        }, "FileObserver");
        thread.setDaemon(true);
        thread.start();
    }

    @Implementation
    protected void stopWatching() {
        try {
            if (watcher != null) watcher.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        watcher = null;
    }
}
