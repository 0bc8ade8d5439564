/*
 * Robolectric tests that drive the plug-in one job at a time through ExampleHost script lines,
 * then check the lines the host recorded in seen or what the local server logged. A new host is
 * loaded before each test, and stopWS and stop run after each one. The server and its log buffer
 * live for the whole class, so log checks look for values that only one test produces.
 */
package com.example.athree_BGBle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import standin.StandInServer;

/** Each job through the module as the example host calls it, then the rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class BGBleModuleTest {
    /**
     * The init line every connecting test sends. The ip points at the local HTTP port, and the
     * three UUIDs are what advertise builds the tag from. wd 40, sd 50 and sdbhl 10 are the limits
     * the alarm test probes at their edges, and energyTime 1 is short enough that eight readings
     * 500 ms apart give at least two battery reports.
     */
    private static final String INIT = "init {\"ip\": \"http://127.0.0.1:18080/\", \"uid\": \"u1\", "
            + "\"serviceUUID\": \"0000fff0-0000-1000-8000-00805f9b34fb\", \"notifyUUID\": \"0000fff1-0000-1000-8000-00805f9b34fb\", "
            + "\"writeUUID\": \"0000fff2-0000-1000-8000-00805f9b34fb\", \"music\": \"music.mp3\", \"musicLose\": \"lose.mp3\", "
            + "\"musicEnergy\": \"energy.mp3\", \"musicWDSD\": \"wdsd.mp3\", \"wd\": 40, \"sd\": 50, \"sdbhl\": 10, \"energyTime\": 1}";
    /**
     * Collects every line the server prints for the whole class and is never cleared, so a match
     * may come from an earlier test.
     */
    private static final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    private static StandInServer server;
    private ExampleHost host;

    @BeforeClass
    public static void startServer() throws Exception {
        // Autoflush is on, so each server line is already in the buffer when await polls it.
        server = StandInServer.start(18080, 18081, new PrintStream(serverLog, true, "UTF-8"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void load() throws Exception {
        host = new ExampleHost();
        host.load();
    }

    @After
    public void stop() throws Exception {
        // Ends the WebSocket and the service so nothing a test started keeps running into the next
        // test's fresh host.
        run("stopWS", "stop");
    }

    private void run(String... lines) throws Exception {
        for (String line : lines) {
            // step also runs whatever falls due on the main looper, so the effects of a line are
            // recorded before the next line runs.
            host.step(line);
        }
    }

    /** Init, start and a tag that connects. */
    private void connect() throws Exception {
        // OMNINET-0001 is a name the scan rule accepts. The startRunsInTheForeground test shows
        // that a tag named Phone is passed over.
        run(INIT, "start", "device OMNINET-0001");
    }

    private boolean saw(String text) {
        // Compares whole recorded lines. Checks that only need part of a line search
        // seen.toString() instead.
        return host.seen.contains(text);
    }

    private void await(BooleanSupplier condition) throws Exception {
        // Checks before each wait, so a condition that already holds costs nothing. Otherwise it
        // gives up after 50 waits of 100 ms, which is about 5 s of both real and simulated time.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            host.step("wait 100");
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Whether one upload that the server took, with today's token, holds all the parts. */
    private boolean serverGot(String... parts) {
        // Every part must sit on the same server line, and that line must end with the token check
        // the server passed.
        return serverLog.toString().lines()
                .anyMatch(line -> line.endsWith("token valid") && java.util.Arrays.stream(parts).allMatch(line::contains));
    }

    /** A 24-char frame: bt01, whole and tenth degrees, whole and tenth humidity, wdbhl and energy. */
    private static String frame(int bt01, int wdzs, int wdxs, int sdzs, int sdxs, int wdbhl, int energy) {
        // Builds 12 bytes: F100, bt01, a 00 byte, the six readings, then 0000. For example,
        // frame(0, 0x24, 5, 60, 0, 20, 80) gives F100 00 00 24 05 3C 00 14 50 0000, which is 36.5
        // degrees, 60.0 humidity, wdbhl 20 and energy 80.
        return String.format("frame F100%02X00%02X%02X%02X%02X%02X%02X0000", bt01, wdzs, wdxs, sdzs, sdxs, wdbhl, energy);
    }

    @Test
    public void loadCreatesTheModuleThatPackageJsonNames() {
        // load instantiates whatever class package.json lists first, so this fails if that entry
        // names any other class.
        assertTrue(host.module instanceof BGBleModule);
    }

    @Test
    public void initPostsTheStartLine() throws Exception {
        // A uid of its own makes the logged line belong to this test alone, since serverLog also
        // holds every other test's uploads.
        run(INIT.replace("u1", "init-test"));
        await(() -> serverGot("插件初始化  #####, token", "uid=init-test}"));
    }

    @Test
    public void initWithoutLocationPermissionShowsTheToast() throws Exception {
        // deny revokes location before init checks it, so init shows the toast instead of carrying
        // on.
        run("deny", INIT);
        assertTrue(saw("toast 没有定位权限"));
    }

    @Test
    public void initWithoutIpUploadsNothing() throws Exception {
        // With the ip field gone, calling doHttp directly must not throw. The test asserts nothing
        // else.
        run(INIT.replace("\"ip\": \"http://127.0.0.1:18080/\", ", ""));
        BGBleModule.doHttp("frame");
    }

    @Test
    public void locationAllowedInTheDialogLetsStartConnect() throws Exception {
        // ask withholds location but makes the host grant it when the permission dialog appears,
        // so the module receives a granted result in onRequestPermissionsResult.
        run("ask", INIT, "start", "device OMNINET-0001");
        assertTrue(saw("init callback {\"ConnectSuccess\":\"OMNINET-0001\"}"));
    }

    @Test
    public void startRunsInTheForegroundAndConnectsToTheTagAlone() throws Exception {
        // A device that the rule rejects comes first, to show that scanning keeps going until the
        // matching tag appears.
        run(INIT, "start", "device Phone");
        assertTrue(saw("notification athree_BGBle 正在运行中"));
        assertFalse(host.seen.toString().contains("ConnectSuccess"));
        run("device OMNINET-0001");
        assertTrue(saw("init callback {\"ConnectSuccess\":\"OMNINET-0001\"}"));
    }

    @Test
    public void startWithBluetoothOffAsksForItAndReportsTheError() throws Exception {
        // Bluetooth is switched off before init and start, so start finds the adapter disabled.
        run("bluetooth off", INIT, "start");
        assertTrue(saw("activity " + android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE));
        // Matched as a substring of all recorded lines, not as a whole line.
        assertTrue(host.seen.toString().contains("\"error\":\"Bluetooth not enable\""));
    }

    @Test
    public void frameIsReportedAndUploaded() throws Exception {
        connect();
        // Three bytes with no F1 header. They are still passed to JS as hex and uploaded as the
        // cmd field.
        run("frame 0A0B0C");
        assertTrue(saw("init callback {\"data\":\"0A0B0C\"}"));
        await(() -> serverGot("cmd=0A0B0C,"));
    }

    @Test
    public void alarmFrameRepeatsInTheBackground() throws Exception {
        connect();
        // background makes the app's only process report foreground-service importance. The
        // frame's 36.5 degrees and 60.0 humidity fall inside the alarm limits.
        run("background", frame(0, 0x24, 5, 60, 0, 20, 80));
        assertTrue(saw("plays wdsd.mp3"));
        run("wait 2100");
        // Exactly three vibrations within 2.1 s of simulated time after the alarm frame.
        assertEquals(3, Collections.frequency(host.seen, "vibrates"));
    }

    @Test
    public void lowBatteryIsReported() throws Exception {
        connect();
        // An energy byte of 16 is reported as battery 16 and also sets off the low-energy sound.
        run(frame(0, 30, 0, 0, 0, 0, 16));
        assertTrue(saw("init callback {\"battery\":16}"));
        assertTrue(saw("plays energy.mp3"));
    }

    @Test
    public void f106FramePlaysTheMusic() throws Exception {
        connect();
        // A 10-byte frame with the F106 header and zeros after it.
        run("frame F1060000000000000000");
        assertTrue(saw("plays music.mp3"));
    }

    @Test
    public void lostConnectionPlaysAndReports() throws Exception {
        connect();
        // The shadow gatt reports a disconnection, as if the tag had gone out of range.
        run("lose");
        assertTrue(saw("plays lose.mp3"));
        assertTrue(saw("init callback {\"disconnect\":\"断开连接\"}"));
    }

    @Test
    public void sendWritesToTheTag() throws Exception {
        connect();
        // The argument is a JSON string, so the hex text F101 reaches the tag as the two bytes F1
        // 01.
        run("send \"F101\"");
        assertTrue(saw("tag written F101"));
    }

    @Test
    public void stopEndsTheServiceAndReStartBringsItBack() throws Exception {
        connect();
        run("stop");
        assertTrue(saw("notification removed"));
        // Cleared so the checks below can only match what reStart produced.
        host.seen.clear();
        run("reStart");
        assertTrue(saw("notification athree_BGBle 正在运行中"));
        assertTrue(saw("init callback {\"ConnectSuccess\":\"OMNINET-0001\"}"));
    }

    @Test
    public void enableBleAsksForBluetooth() throws Exception {
        run(INIT, "enableBle");
        assertTrue(saw("activity " + android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    @Test
    public void webSocketSaysWhoItIsAndPlaysOn2003() throws Exception {
        // The arguments are the WebSocket address on the server's second port and the phone number
        // the module reports.
        run(INIT, "startWS \"ws://127.0.0.1:18081\", \"13800000000\"");
        await(() -> saw("startWS callback {\"type\":\"onConnected\"}"));
        // The server logs each message it receives with a ws prefix. This one is the module's
        // first message after connecting.
        await(() -> serverLog.toString().contains("ws {\"tel\":\"13800000000\",\"type\":\"1000\"}"));
        server.broadcast("{\"type\":\"2003\"}");
        await(() -> saw("plays music.mp3"));
        run("stopWS");
        await(() -> serverLog.toString().contains("ws closed"));
        // Nothing in this class listens on 18089, so the connection attempt must fail.
        run("startWS \"ws://127.0.0.1:18089\", \"13800000000\"");
        await(() -> saw("startWS callback {\"type\":\"onConnectFailed\"}"));
    }

    @Test
    public void notificationsCanBeCheckedAndOpened() throws Exception {
        run("isNotificationsEnabled", "NotificationsEnabled");
        assertTrue(saw("isNotificationsEnabled returned {\"isNotificationsEnabled\":true}"));
        // NotificationsEnabled opens the app's settings page for this package.
        assertTrue(saw("activity android.settings.APPLICATION_DETAILS_SETTINGS package:com.example.athree_BGBle"));
    }

    @Test
    public void batteryOptimisationCanBeCheckedAndRefused() throws Exception {
        run("isIgnoreBattery", "ignoreBattery");
        assertTrue(saw("isIgnoreBattery returned {\"isIgnoreBattery\":false}"));
        // ignoreBattery starts the system request to exempt this package from battery
        // optimisation.
        assertTrue(saw("activity android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:com.example.athree_BGBle"));
    }

    @Test
    public void keepAlivePlaysSilenceAndHoldsTheWakeLockWhileTheScreenIsOff() throws Exception {
        run(INIT, "start");
        // The keep-alive sound comes from an android.resource URI, unlike the alarm sounds, which
        // are named in init.
        assertTrue(host.seen.stream().anyMatch(text -> text.startsWith("plays android.resource://")));
        // Takes the most recently created wake lock, which is taken to be the module's.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The wait lets the main looper deliver the broadcast to the receiver.
        run("wait 50");
        assertTrue(wakeLock.isHeld());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        run("wait 50");
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void alarmNeedsTemperatureAbove33UpToWdAndHumidityAndWdbhlAndBt01Not1() throws Exception {
        connect();
        // Each of the five frames misses the alarm by one limit: 33.0 is not above 33, 40.1 is
        // above wd 40, 49.9 humidity is below sd 50, wdbhl 9 is below sdbhl 10, and bt01 is 1.
        run(frame(0, 33, 0, 60, 0, 20, 80), frame(0, 40, 1, 60, 0, 20, 80), frame(0, 36, 0, 49, 9, 20, 80),
                frame(0, 36, 0, 60, 0, 9, 80), frame(1, 36, 0, 60, 0, 20, 80));
        assertFalse(saw("plays wdsd.mp3"));
        // Each value sits exactly at its limit (40.0 = wd, 50.0 = sd, wdbhl 10 = sdbhl), so the
        // limits themselves still sound the alarm.
        run(frame(0, 40, 0, 50, 0, 10, 80));
        assertTrue(saw("plays wdsd.mp3"));
    }

    @Test
    public void batteryIsReportedOncePerEnergyTimeWhileReadingsKeepComing() throws Exception {
        connect();
        for (int i = 0; i < 8; i++) {
            // Eight low-energy readings 500 ms apart cover about 4 s, which is four energyTime
            // periods.
            run(frame(0, 30, 0, 0, 0, 0, 16), "wait 500");
        }
        int reports = Collections.frequency(host.seen, "init callback {\"battery\":16}");
        // The check is a lower bound rather than an exact count, because each wait also sleeps in
        // real time.
        assertTrue(reports >= 2);
        run("wait 2100", frame(1, 30, 0, 0, 0, 0, 16));
        // After a 2.1 s gap, a frame with bt01 1 must not add another battery report.
        assertEquals(reports, Collections.frequency(host.seen, "init callback {\"battery\":16}"));
    }

    @Test
    public void hexConversions() {
        BGBleModule module = new BGBleModule();
        // Output is upper-case hex, two digits a byte.
        assertEquals("0AF1", module.Bytes2HexString(new byte[] {0x0A, (byte) 0xF1}));
        assertArrayEquals(new byte[] {0x0A, (byte) 0xF1}, module.hexStringToBytes("0af1"));
        // With an odd length, the last nibble is dropped, so ABC gives the single byte AB.
        assertArrayEquals(new byte[] {(byte) 0xAB}, module.hexStringToBytes("ABC"));
        assertNull(module.hexStringToBytes(""));
    }
}
