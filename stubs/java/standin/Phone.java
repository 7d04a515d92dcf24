package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothCodecConfig;
import android.bluetooth.BluetoothCodecStatus;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothLeAudio;
import android.bluetooth.BluetoothLeAudioCodecConfig;
import android.bluetooth.BluetoothLeAudioCodecStatus;
import android.bluetooth.BluetoothPbap;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.AttributionSource;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.IBinder;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.manifest.AndroidManifest;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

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

    /** The companion app's service, which the app binds to send it notices. */
    public static final ComponentName ACU = new ComponentName("com.qualcomm.qtil.aptxacu",
            "com.qualcomm.qtil.aptxacu.aptxacuService");

    /** Installs another app's service: binding its component gives the app this binder. */
    public static void installService(ComponentName component, IBinder binder) {
        prepare();
        unbindable().remove(component);
        instrumentation().installed.put(component, binder);
    }

    private static ShadowInstalledServices instrumentation() {
        return Shadow.extract(android.app.ActivityThread.currentActivityThread().getInstrumentation());
    }

    /** Components whose binding fails, as on a phone where they are not installed. */
    private static List<ComponentName> unbindable() {
        return ReflectionHelpers.getField(instrumentation(), "unbindableComponents");
    }

    /** A device maker's overlay value for one of the app's resources; set before boot. */
    public static void overlay(String name, String value) {
        forgetLastTest();
        ShadowOverlayResources.overlay.put(name, value);
    }

    /** Boots the app with the user unlocked. */
    public static aptxalsApplication boot() {
        return boot(true);
    }

    public static aptxalsApplication boot(boolean userUnlocked) {
        prepare();
        shadowOf(systemContext().getSystemService(UserManager.class)).setUserUnlocked(userUnlocked);
        aptxalsApplication app = (aptxalsApplication) RuntimeEnvironment.getApplication();
        atBoot.forEach(Runnable::run);
        atBoot.clear();
        if (userUnlocked) {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(PACKAGE));
        }
        idle();
        return app;
    }

    public static aptxalsApplication app() {
        return (aptxalsApplication) RuntimeEnvironment.getApplication();
    }

    // ---- Bluetooth: the adapter, its profile services and the headsets linked to them ----

    public static BluetoothAdapter adapter;
    public static BluetoothA2dp a2dp;
    private static BluetoothHeadset headset;
    public static BluetoothPbap pbap;
    public static BluetoothLeAudio leAudio;

    private static Object currentTest;

    /** Forgets the last test's phone state; Robolectric gives each test a new ActivityThread. */
    private static void forgetLastTest() {
        Object test = android.app.ActivityThread.currentActivityThread();
        if (test == currentTest) return;
        currentTest = test;
        adapter = null;
        atBoot.clear();
        deniedPermissions.clear();
        ShadowOverlayResources.overlay.clear();
        ShadowVendorBluetoothDevice.twsPlusAddresses.clear();
        ShadowVendorBluetoothAdapter.broadcastActive = false;
        ShadowAudioService.forget();
        ShadowSpatializerService.forget();
        ShadowFocusedTask.foregroundPackage = null;
        processes.clear();
        tracks.clear();
        writeTracks();
    }

    /**
     * The phone up to the app's start, once a test: a fresh process with its permissions granted,
     * and the Bluetooth adapter, on, with its profile services ready to hand to the app.
     */
    private static void prepare() {
        forgetLastTest();
        if (adapter != null) return;
        freshProcess();
        grantRequestedPermissions();
        // the companion apps are not installed on this phone, unless a test installs them
        unbindable().add(ACU);
        String uiPackage = ShadowOverlayResources.overlay.getOrDefault("ui_app_package_name", "");
        unbindable().add(new ComponentName(uiPackage,
                uiPackage + "." + ShadowOverlayResources.overlay.getOrDefault("ui_app_service_class", "")));
        // made here, with the app's identity, so that getting it creates no app before boot
        adapter = BluetoothAdapter.createAdapter(new AttributionSource.Builder(android.os.Process.myUid())
                .setPackageName(PACKAGE).build());
        ReflectionHelpers.setStaticField(BluetoothAdapter.class, "sAdapter", adapter);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        pbap = Shadow.newInstanceOf(BluetoothPbap.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.PBAP, pbap);
        leAudio = Shadow.newInstanceOf(BluetoothLeAudio.class);
        shadowOf(adapter).setLeAudioSupported(BluetoothStatusCodes.FEATURE_SUPPORTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.LE_AUDIO, leAudio);
    }

    public static BluetoothDevice device(String address) {
        prepare();
        return adapter.getRemoteDevice(address);
    }

    /** Marks a device as a TWS+ earbud, as the vendor framework reports it. */
    public static void twsPlus(BluetoothDevice device) {
        forgetLastTest();
        ShadowVendorBluetoothDevice.twsPlusAddresses.add(device.getAddress());
    }

    /** Whether an LE Audio broadcast is active, as the vendor framework reports it. */
    public static void broadcastActive(boolean active) {
        forgetLastTest();
        ShadowVendorBluetoothAdapter.broadcastActive = active;
    }

    /** A codec config as a headset's link reports it; rate and bits are the SAMPLE_RATE_ and BITS_PER_SAMPLE_ masks. */
    public static BluetoothCodecConfig codec(int type, int sampleRate, int bits, long cs3, long cs4) {
        return new BluetoothCodecConfig(type, BluetoothCodecConfig.CODEC_PRIORITY_DEFAULT, sampleRate, bits,
                BluetoothCodecConfig.CHANNEL_MODE_STEREO, 0, 0, cs3, cs4);
    }

    /** What an A2DP link reports: the current codec config and the selectable capabilities. */
    public static BluetoothCodecStatus codecStatus(BluetoothCodecConfig current, BluetoothCodecConfig... selectable) {
        return new BluetoothCodecStatus.Builder().setCodecConfig(current)
                .setCodecsLocalCapabilities(List.of(selectable))
                .setCodecsSelectableCapabilities(List.of(selectable)).build();
    }

    /** What links up once the app's process exists: the devices of links up at boot. */
    private static final List<Runnable> atBoot = new ArrayList<>();

    /**
     * A headset is up on A2DP when the app starts: the adapter reports the profile connected, and
     * the link is there by the time the app reads the profile's devices.
     */
    public static void a2dpLinkedAtBoot(String address, BluetoothCodecStatus status) {
        prepare();
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        atBoot.add(() -> {
            BluetoothDevice device = device(address);
            shadowOf(a2dp).setCodecStatus(device, status);
            shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
            ReflectionHelpers.setField(shadowOf(a2dp), "activeBluetoothDevice", device);
        });
    }

    /** The same for a headset of an LE Audio group. */
    public static void leAudioLinkedAtBoot(String address, int groupId, BluetoothLeAudioCodecStatus status) {
        prepare();
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.LE_AUDIO, BluetoothProfile.STATE_CONNECTED);
        atBoot.add(() -> {
            BluetoothDevice device = device(address);
            leAudioService().codecStatus.put(groupId, status);
            leAudioService().groups.put(device, groupId);
            leAudioService().active.add(device);
        });
    }

    /** A headset connects on A2DP and becomes the active device, with the broadcasts the stack sends. */
    public static void connectA2dp(BluetoothDevice device, BluetoothCodecStatus status) {
        shadowOf(a2dp).setCodecStatus(device, status);
        a2dpState(device, BluetoothProfile.STATE_CONNECTING);
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        ShadowAudioService.deviceAdded(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build());
        a2dpState(device, BluetoothProfile.STATE_CONNECTED);
        a2dpActive(device);
    }

    /** A headset's A2DP connection state changes; the stack broadcasts it. */
    public static void a2dpState(BluetoothDevice device, int state) {
        broadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** The A2DP active device changes (null: none); the stack broadcasts it. */
    public static void a2dpActive(BluetoothDevice device) {
        a2dp.setActiveDevice(device);
        idle();
    }

    /** The headset's link reports a new codec status. */
    public static void a2dpCodecChanged(BluetoothDevice device, BluetoothCodecStatus status) {
        shadowOf(a2dp).setCodecStatus(device, status);
        broadcast(new Intent(BluetoothA2dp.ACTION_CODEC_CONFIG_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Every codec config preference the app sent to the A2DP stack for this device, in order. */
    public static List<BluetoothCodecConfig> a2dpPreferences(BluetoothDevice device) {
        ShadowA2dpStack stack = Shadow.extract(a2dp);
        List<BluetoothCodecConfig> sent = new ArrayList<>();
        for (int i = 0; i < stack.devices.size(); i++) {
            if (stack.devices.get(i).equals(device)) sent.add(stack.preferences.get(i));
        }
        return sent;
    }

    // ---- LE Audio ----

    /** An LE Audio codec config as a headset's link reports it, with its codec-specific 3 and 4. */
    public static BluetoothLeAudioCodecConfig leCodec(int type, int sampleRate, int bits, long cs3, long cs4) {
        return new BluetoothLeAudioCodecConfig.Builder().setCodecType(type).setSampleRate(sampleRate)
                .setBitsPerSample(bits).setChannelCount(BluetoothLeAudioCodecConfig.CHANNEL_COUNT_2)
                .setCodecSpecific3(cs3).setCodecSpecific4(cs4).build();
    }

    /** What an LE Audio group reports: input and output configs, and the output capabilities. */
    public static BluetoothLeAudioCodecStatus leCodecStatus(BluetoothLeAudioCodecConfig input,
            BluetoothLeAudioCodecConfig output, BluetoothLeAudioCodecConfig... outputCapabilities) {
        return new BluetoothLeAudioCodecStatus(input, output, List.of(input), List.of(outputCapabilities),
                List.of(input), List.of(outputCapabilities));
    }

    private static ShadowBluetoothLeAudio leAudioService() {
        return Shadow.extract(leAudio);
    }

    /** A headset of an LE Audio group links up, then becomes the active device. */
    public static void connectLeAudio(BluetoothDevice device, int groupId, BluetoothLeAudioCodecStatus status) {
        leAudioService().codecStatus.put(groupId, status);
        leAudioState(device, BluetoothProfile.STATE_CONNECTING);
        leAudioService().groups.put(device, groupId);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.LE_AUDIO, BluetoothProfile.STATE_CONNECTED);
        ShadowAudioService.deviceAdded(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLE_HEADSET).build());
        leAudioState(device, BluetoothProfile.STATE_CONNECTED);
        leAudioActive(device);
    }

    private static void leAudioState(BluetoothDevice device, int state) {
        broadcast(new Intent(BluetoothLeAudio.ACTION_LE_AUDIO_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** The LE Audio active device changes (null: none). */
    public static void leAudioActive(BluetoothDevice device) {
        leAudioService().active.clear();
        if (device != null) leAudioService().active.add(device);
        broadcast(new Intent(BluetoothLeAudio.ACTION_LE_AUDIO_ACTIVE_DEVICE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** A group's codec config changes; the stack calls the registered callbacks. */
    public static void leAudioCodecChanged(int groupId, BluetoothLeAudioCodecStatus status) {
        leAudioService().codecConfigChanged(groupId, status);
        idle();
    }

    /** The last {input, output} preference the app sent to an LE Audio group. */
    public static BluetoothLeAudioCodecConfig[] leAudioPreference(int groupId) {
        List<BluetoothLeAudioCodecConfig[]> sent = leAudioService().preferences.getOrDefault(groupId, List.of());
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    // ---- Apps and audio ----

    private static final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
    private static final List<String> tracks = new ArrayList<>();

    /** An app's process runs on the phone at the given importance; its uid is its pid here. */
    public static void runApp(String packageName, int pid, int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                packageName, pid, new String[] {packageName});
        process.uid = pid;
        process.importance = importance;
        processes.removeIf(running -> running.pid == pid);
        processes.add(process);
        ActivityManager am = app().getSystemService(ActivityManager.class);
        shadowOf(am).setProcesses(new ArrayList<>(processes));
        shadowOf(am).setUidImportance(pid, importance);
        idle();
    }

    /** The app comes to the front: its process is foreground and its activity tops the focused task. */
    public static void foreground(String packageName, int pid) {
        ShadowFocusedTask.foregroundPackage = packageName;
        for (ActivityManager.RunningAppProcessInfo other : new ArrayList<>(processes)) {
            if (other.pid != pid && other.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                runApp(other.processName, other.pid, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
            }
        }
        runApp(packageName, pid, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    }

    /**
     * An app plays a track: audio_flinger lists it (kind normal, fast, mmap or spatializer, its
     * format in hex, its sample rate) and the audio service reports the player, started or not.
     */
    public static void play(int pid, int trackId, String kind, String format, int sampleRate, boolean started) {
        tracks.add(kind + " " + trackId + " " + pid + " " + format + " " + sampleRate + " " + (started ? "yes" : "no"));
        writeTracks();
        AudioPlaybackConfiguration player = ReflectionHelpers.callConstructor(AudioPlaybackConfiguration.class,
                ReflectionHelpers.ClassParameter.from(int.class, trackId));
        ReflectionHelpers.setField(player, "mClientPid", pid);
        ReflectionHelpers.setField(player, "mClientUid", pid);
        ReflectionHelpers.setField(player, "mPlayerState", started
                ? AudioPlaybackConfiguration.PLAYER_STATE_STARTED : AudioPlaybackConfiguration.PLAYER_STATE_PAUSED);
        ShadowAudioService.playback.add(player);
        ShadowAudioService.playbackChanged();
        idleFor(300);
    }

    /** A row audio_flinger prints as it is, in its mixer track table. */
    public static void audioFlingerRow(String row) {
        tracks.add("row " + row);
        writeTracks();
    }

    /** What the stand-in dumpsys (stubs/bin/dumpsys) prints as audio_flinger's tracks. */
    private static void writeTracks() {
        String file = System.getenv("AUDIO_FLINGER_TRACKS");
        if (file == null) return;
        try {
            java.nio.file.Files.write(Paths.get(file), tracks);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An app starts recording (null: every recording stops). */
    public static void record(String packageName, int pid) {
        if (packageName == null) {
            ShadowAudioService.recording.clear();
        } else {
            AudioFormat format = new AudioFormat.Builder().setSampleRate(48000).build();
            ShadowAudioService.recording.add(new AudioRecordingConfiguration(pid, 0,
                    MediaRecorder.AudioSource.MIC, format, format, 0, packageName));
        }
        ShadowAudioService.recordingChanged();
        idle();
    }

    /** The spatializer's state, as the user and the headset set it. */
    public static void spatializer(boolean enabled, boolean available, boolean headTracker) {
        ShadowSpatializerService.set(app().getSystemService(AudioManager.class).getSpatializer(),
                enabled, available, headTracker);
        idleFor(300);
    }

    /** The screen turns on or off. */
    public static void screen(boolean on) {
        broadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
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
        forgetLastTest();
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
                    intent.setComponent(ComponentName.unflattenFromString(words.get(++i)));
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
            String[] args = words.subList(4, words.size()).toArray(new String[0]);
            out.write(dump(ComponentName.unflattenFromString(words.get(3)).getClassName(), args));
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

    /** The system creates one of the app's services, as when a client binds or calls it. */
    static ServiceController<? extends Service> createService(String serviceClass, Intent intent) {
        try {
            return Robolectric.buildService(Class.forName(serviceClass).asSubclass(Service.class), intent).create();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A client binds one of the app's services: the system creates it and hands on its binder. */
    public static IBinder bind(Intent intent) {
        return createService(intent.getComponent().getClassName(), intent).get().onBind(intent);
    }

    /** What dumpsys prints for one of the app's services. */
    public static String dump(String serviceClass, String... args) {
        try {
            Service service = createService(serviceClass, null).get();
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
