/*
 * Plays both the phone and the uni-app host for the plug-in under Robolectric shadows. load reads
 * package.json, runs the hooks class and creates the module it names. step then applies one script
 * line: a phone event, a wait, or a call to a @JSMethod. After every line, settle drains the main
 * looper one task at a time, and look turns each change it notices into a line in seen. init's
 * config and the gatt from the last connection are shared state, so advertise needs init first,
 * and frame and lose need a connected tag. BGBleModuleTest drives step directly, while run reads a
 * script named by the script property and also prints each line.
 */
package com.example.athree_BGBle;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import io.dcloud.PandoraEntry;
import io.dcloud.weex.AppHookProxy;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The example host: plays the app that loads this plug-in (as uni-app does, from package.json) and the
 * phone, runs a script of JS calls and phone events, a step a line, and prints what a person would see
 * or hear. Start: mvn -q test -Dtest=ExampleHost -Dscript=example/session.txt
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor. The tag's notify
     * characteristic carries it so notifications can be switched on.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** What a person saw or heard, a line each. */
    public final List<String> seen = new ArrayList<>();
    /**
     * Public so tests can check which class package.json produced.
     */
    public WXModule module;
    private Application app;
    private PandoraEntry activity;
    /**
     * Holds init's JSON. It stays empty until init is called, and advertise reads its UUIDs from
     * it.
     */
    private JSONObject config = new JSONObject();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Players last seen in STARTED. A player is reported again only after it leaves that state and
     * starts once more.
     */
    private final Set<ShadowMediaPlayer> playing = new HashSet<>();
    /**
     * Titles and texts of all notifications shown at the last look, joined together. An empty
     * string means none were shown.
     */
    private String notification = "";
    /**
     * Toast count already reported, compared against ShadowToast's running total.
     */
    private int toasts;
    private boolean vibrating;
    /**
     * The written array last reported, compared by identity, because every new write gives a new
     * array.
     */
    private byte[] written;
    /**
     * The permission request already answered, compared by identity, so each request gets exactly
     * one answer.
     */
    private PermissionsRequest answered;
    private boolean allowInDialog;

    @Test
    public void run() throws Exception {
        load();
        // Blank lines are skipped, and every other line is echoed with a > prefix before it runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (!line.isBlank()) {
                System.out.println("> " + line);
                step(line);
            }
        }
    }

    /** The phone with Bluetooth LE on and location allowed; the app with the plug-in that package.json names. */
    public void load() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The BleManager instance is static and outlives each Robolectric application, so its
        // application is cleared to make init run as in a fresh process.
        ReflectionHelpers.setField(com.clj.fastble.BleManager.getInstance(), "application", null); // a new process
        shadowOf(app).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
        // Every sound lasts 2000 ms of simulated time and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Registers every MediaPlayer created, so look can notice when one starts.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Reads the _dp_nativeplugin.android block of package.json, runs its hooks class's
        // onCreate with the application, then builds the module from the first plugin entry.
        JSONObject android = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), UTF_8))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android");
        ((AppHookProxy) Class.forName(android.getString("hooksClass")).getDeclaredConstructor().newInstance()).onCreate(app);
        // A fully set-up activity gives the module's instance a real Activity to request
        // permissions and start screens from.
        activity = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        String moduleClass = android.getJSONArray("plugins").getJSONObject(0).getString("class");
        module = (WXModule) Class.forName(moduleClass).getDeclaredConstructor().newInstance();
        module.mWXSDKInstance = new WXSDKInstance(activity);
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void step(String line) throws Exception {
        String[] words = line.trim().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "device":
                advertise(rest);
                break;
            case "frame":
                // HexFormat rejects an odd number of digits, so frame lines must hold whole bytes.
                byte[] value = HexFormat.of().parseHex(rest);
                // The value is stored on the characteristic as well as passed along, because a
                // listener may read it back with getValue.
                notifyCharacteristic.setValue(value);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic, value);
                break;
            case "lose":
                // The disconnection is reported for the current gatt's device, so a tag must have
                // connected earlier.
                shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
                break;
            case "deny":
                shadowOf(app).denyPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION);
                break;
            case "bluetooth":
                shadowOf(adapter()).setEnabled(!rest.equals("off"));
                break;
            case "ask":
                // Location starts withheld, as with deny, but look will grant it when the
                // permission dialog appears.
                shadowOf(app).denyPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION);
                allowInDialog = true;
                break;
            case "background":
                ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
                process.processName = app.getPackageName();
                process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
                // Replaces the process list with this single entry, so the app's process no longer
                // reports foreground importance.
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
                break;
            case "wait":
                // Slices of 50 ms: a real sleep lets network threads progress, the clock advance
                // makes delayed looper tasks due, and settle runs them in order. For example, wait
                // 120 runs three slices and so covers 150 ms.
                for (long waited = 0; waited < Long.parseLong(rest); waited += 50) {
                    Thread.sleep(50);
                    ShadowSystemClock.advanceBy(Duration.ofMillis(50));
                    settle();
                }
                break;
            default:
                // Any other first word is taken as the name of a @JSMethod.
                call(words[0], rest);
        }
        // Runs after every line, so each step's effects are recorded before the next step.
        settle();
    }

    /** A tag with that name advertises the service and characteristics that init named. */
    private void advertise(String name) {
        // The last address byte is the name's length: OMNINET-0001 has 12 characters and gets
        // 00:11:22:33:44:0C, while Phone gets …:05. Names of equal length share an address.
        BluetoothDevice device = adapter().getRemoteDevice(String.format("00:11:22:33:44:%02X", name.length()));
        shadowOf(device).setName(name);
        // Built from the UUIDs init named, so the module finds exactly the service it asks for.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(config.getString("serviceUUID")),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(config.getString("notifyUUID")),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(config.getString("writeUUID")),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Runs when the module connects to this device. It records the gatt and notify
        // characteristic for later frame and lose lines, makes the service discoverable, allows
        // notification and reports the connection.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            notifyCharacteristic = notify;
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).allowCharacteristicNotification(notify);
            shadowOf(newGatt).notifyConnection(device.getAddress());
        });
        // An RSSI of -50, a timestamp of 0 and no scan record.
        ScanResult result = new ScanResult(device, null, -50, 0);
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(result);
        // Loops over a copy, because a callback may stop the scan and change the shadow's list
        // while the loop runs.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Calls the module's @JSMethod of that name, its args the items of a JSON array. */
    private void call(String name, String args) throws Exception {
        // The text is wrapped in brackets and parsed as a JSON array, so empty args give an empty
        // array.
        JSONArray values = JSON.parseArray("[" + args + "]");
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] params = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Each JSCallback parameter gets a callback that records under the method's
                    // name. Other parameters take the JSON items in order, converted to the
                    // parameter type, or null once the items run out.
                    params[i] = types[i] == JSCallback.class ? callback(name) : i < values.size() ? values.getObject(i, types[i]) : null;
                }
                if (name.equals("init")) {
                    // Kept so advertise can build the tag from init's UUIDs.
                    config = (JSONObject) params[0];
                }
                Object result = method.invoke(module, params);
                if (method.getReturnType() != void.class) {
                    // Only methods that return something record a returned line.
                    see(name + " returned " + JSON.toJSONString(result));
                }
                // Stops at the first method with that name and annotation.
                return;
            }
        }
        throw new IllegalArgumentException("no @JSMethod " + name);
    }

    private JSCallback callback(final String name) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                // Records only; keep-alive calls record the same way.
                see(name + " callback " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    /** Runs what is due on the main looper, a task at a time, playing Android's part and looking after each. */
    private void settle() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            // Stopped services are destroyed before started ones are handled, so a stop followed
            // by a start within one pass gives a new instance.
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
                ServiceController<?> service = services.remove(intent.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                }
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    // One controller per service class. It is created on the first start intent,
                    // and every start intent then gets its own startCommand.
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create());
                }
                services.get(name).startCommand(0, 1);
            }
            look();
            // An idle looper ends the settle. Running one task at a time lets look see states that
            // last for only a single task.
            if (looper.isIdle()) {
                return;
            }
            looper.runOneTask();
        }
    }

    private void look() {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // New requests only. When allowed, the permissions are granted first, so the results below
        // reflect that grant.
        if (request != null && request != answered) {
            answered = request;
            if (allowInDialog) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                // Results are read from the activity's actual permission state, as Android would
                // report them.
                results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
            }
            // Delivered straight to the module, standing in for the activity passing the result
            // on.
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // Only the latest toast text is available, which is enough because look runs between
        // tasks.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            see("toast " + ShadowToast.getTextOfLatestToast());
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            see("activity " + intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData()));
        }
        String shown = "";
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Joins title and text for every notification shown. An empty result, once something
            // had been shown, is recorded as removed.
            shown += n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
        }
        if (!shown.equals(notification)) {
            notification = shown;
            see("notification " + (shown.isEmpty() ? "removed" : shown));
        }
        for (ShadowMediaPlayer player : players) {
            if (player.getState() != ShadowMediaPlayer.State.STARTED) {
                playing.remove(player);
            } else if (playing.add(player)) {
                // Reads the DataSource's private field to print the path or URI that was set on
                // the player.
                see("plays " + ReflectionHelpers.getField(player.getDataSource(), "dataSource"));
            }
        }
        boolean vibratingNow = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
        // Recorded only on the change from still to vibrating, so a continuous vibration counts
        // once.
        if (vibratingNow && !vibrating) {
            see("vibrates");
        }
        vibrating = vibratingNow;
        byte[] bytes = gatt == null ? null : shadowOf(gatt).getLatestWrittenBytes();
        // A different array from the one last seen means a new write has happened.
        if (bytes != null && bytes != written) {
            written = bytes;
            see("tag written " + HexFormat.of().withUpperCase().formatHex(bytes));
        }
    }

    private void see(String text) {
        seen.add(text);
        // Prints only when the host is run from a script; tests just collect the lines.
        if (System.getProperty("script") != null) {
            System.out.println("  " + text);
        }
    }
}
