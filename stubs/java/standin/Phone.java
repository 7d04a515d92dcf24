package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.UserManager;

import com.qualcomm.qtil.aptxals.aptxalsApplication;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.manifest.AndroidManifest;

/**
 * The stand-in phone the app runs on under Robolectric: it boots the app as the system would
 * (permissions granted, process fresh, user unlocked, BOOT_COMPLETED sent), holds the device state
 * the app reads, and runs adb-style commands. Test classes using it carry
 * {@code @LazyApplication(LazyLoad.ON)}, so that the app is created by {@link #boot}.
 */
public final class Phone {
    public static final String PACKAGE = "com.qualcomm.qtil.aptxals";

    private static final Map<Field, Object> initialStatics = new HashMap<>();

    private Phone() {}

    /** A device maker's overlay value for one of the app's resources; set before boot. */
    public static void overlay(String name, String value) {
        ShadowOverlayResources.overlay.put(name, value);
    }

    /** Boots the app with the user unlocked. */
    public static aptxalsApplication boot() {
        return boot(true);
    }

    public static aptxalsApplication boot(boolean userUnlocked) {
        freshProcess();
        grantRequestedPermissions();
        deniedPermissions.clear();
        shadowOf(systemContext().getSystemService(UserManager.class)).setUserUnlocked(userUnlocked);
        aptxalsApplication app = (aptxalsApplication) RuntimeEnvironment.getApplication();
        if (userUnlocked) {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(PACKAGE));
        }
        idle();
        return app;
    }

    public static aptxalsApplication app() {
        return (aptxalsApplication) RuntimeEnvironment.getApplication();
    }

    /** Unlocks a user that was locked at boot. */
    public static void unlockUser() {
        shadowOf(app().getSystemService(UserManager.class)).setUserUnlocked(true);
        app().sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(PACKAGE));
        idle();
    }

    /** Runs what is due on the main looper, the app's handlers included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Sends a broadcast as the system would, and lets the app handle it. */
    public static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        idle();
    }

    /** The system's context, there before the app is created. */
    private static android.content.Context systemContext() {
        return android.app.ActivityThread.currentActivityThread().getSystemContext();
    }

    /** The system grants a privileged app what its manifest requests, and its own permission. */
    private static void grantRequestedPermissions() {
        try (java.io.InputStream in = Phone.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            java.util.Properties config = new java.util.Properties();
            config.load(in);
            AndroidManifest manifest = new AndroidManifest(
                    Paths.get(config.getProperty("android_merged_manifest")), null, null);
            List<String> granted = new ArrayList<>(manifest.getUsedPermissions());
            granted.addAll(manifest.getPermissions().keySet());
            granted.removeAll(deniedPermissions);
            shadowOf(new ContextWrapper(systemContext())).grantPermissions(granted.toArray(new String[0]));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static final List<String> deniedPermissions = new ArrayList<>();

    /** Leaves a permission ungranted at the next boot, as a phone whose policy withholds it. */
    public static void deny(String permission) {
        deniedPermissions.add(permission);
    }

    /**
     * A new process: the app's static fields hold the values they had when its classes were first
     * loaded, as Robolectric keeps one class loader across tests.
     */
    private static void freshProcess() {
        try {
            if (initialStatics.isEmpty()) {
                File dir = new File(aptxalsApplication.class.getResource("aptxalsApplication.class")
                        .toURI()).getParentFile();
                for (String name : dir.list()) {
                    if (!name.endsWith(".class")) continue;
                    Class<?> type = Class.forName(PACKAGE + "." + name.replace(".class", ""), true,
                            aptxalsApplication.class.getClassLoader());
                    for (Field field : type.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                            field.setAccessible(true);
                            initialStatics.put(field, field.get(null));
                        }
                    }
                }
            }
            for (Map.Entry<Field, Object> entry : initialStatics.entrySet()) {
                entry.getKey().set(null, entry.getValue());
            }
        } catch (ReflectiveOperationException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs one adb-style command and returns what it prints:
     * {@code am start -n PKG/.Activity [--es KEY VALUE]...},
     * {@code am broadcast -a ACTION [--es KEY VALUE] [--ei KEY N]...} and
     * {@code dumpsys activity service PKG/.Service [ARGS]...}.
     */
    public static String run(String command) {
        List<String> words = new ArrayList<>(List.of(command.trim().split("\\s+")));
        StringWriter out = new StringWriter();
        if (words.size() >= 3 && words.get(0).equals("am")) {
            Intent intent = new Intent();
            for (int i = 2; i < words.size(); i++) {
                String word = words.get(i);
                if (word.equals("-n")) {
                    String[] component = words.get(++i).split("/");
                    String cls = component[1].startsWith(".") ? component[0] + component[1] : component[1];
                    intent.setClassName(component[0], cls);
                } else if (word.equals("-a")) {
                    intent.setAction(words.get(++i));
                } else if (word.equals("--es")) {
                    intent.putExtra(words.get(++i), words.get(++i));
                } else if (word.equals("--ei")) {
                    intent.putExtra(words.get(++i), Integer.parseInt(words.get(++i)));
                }
            }
            if (words.get(1).equals("start")) {
                Robolectric.buildActivity(activityClass(intent), intent).setup();
                out.write("Starting: " + intent + "\n");
            } else if (words.get(1).equals("broadcast")) {
                app().sendBroadcast(intent);
                out.write("Broadcasting: " + intent + "\n");
            }
            idle();
        } else if (words.size() >= 4 && words.get(0).equals("dumpsys")) {
            String[] component = words.get(3).split("/");
            String cls = component[1].startsWith(".") ? component[0] + component[1] : component[1];
            String[] args = words.subList(4, words.size()).toArray(new String[0]);
            out.write(dump(cls, args));
        } else {
            out.write("unknown command: " + command + "\n");
        }
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends android.app.Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends android.app.Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** What dumpsys prints for one of the app's services. */
    public static String dump(String serviceClass, String... args) {
        try {
            Class<? extends Service> type = Class.forName(serviceClass).asSubclass(Service.class);
            Service service = Robolectric.buildService(type).create().get();
            Method dump = Service.class.getDeclaredMethod("dump", FileDescriptor.class, PrintWriter.class, String[].class);
            dump.setAccessible(true);
            StringWriter text = new StringWriter();
            PrintWriter writer = new PrintWriter(text);
            dump.invoke(service, FileDescriptor.out, writer, args);
            writer.flush();
            return text.toString();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
