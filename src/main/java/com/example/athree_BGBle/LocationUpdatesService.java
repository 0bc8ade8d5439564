/*
 * Runs a foreground service that scans for and connects to a BLE device, subscribes to its
 * notifications and turns each notification into hex text. That text is sent over HTTP on a new
 * thread and checked by detailBLEData for alarm, battery and info conditions. Results and errors
 * go to detailData with Callback as JSON objects. Alarms play a looping track in the shared static
 * audioPlayer and start the static runnable, which vibrates and repeats while the app is in the
 * background and longTip is set. onCreate starts a silent looping player, onStartCommand registers
 * the screen receiver, posts the notification and starts scanning, and onDestroy undoes these
 * steps.
 */
package com.example.athree_BGBle;

import static com.example.athree_BGBle.BGBleModule.*;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;

import io.dcloud.PandoraEntry;

import java.io.IOException;
import java.util.List;

public class LocationUpdatesService extends Service {
  /**
   * Delay in milliseconds between repeats of runnable, so the alarm vibrates for 500 ms once per
   * second.
   */
  static int returnTime = 1000;
  static Handler handler = new Handler();
  /**
   * Shared by detailBLEData and detailInfo, which remove any pending copy before posting it again,
   * so only one repeat chain runs at a time.
   */
  static Runnable runnable = new Runnable() {
    @Override
    public synchronized void run() {
      Vibrator vibrator = (Vibrator) Mainactivity.getSystemService(Context.VIBRATOR_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        vibrator.vibrate(
          500,
          new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_ALARM)
            .build()
        );
      } else {
        vibrator.vibrate(500);
      }

      // isBackground returns false when this app's process is not listed, which also ends the
      // repeat.
      if (LocationUpdatesService.isBackground(Mainactivity) && longTip) {
        handler.postDelayed(this, returnTime);
      } else {
        // When repeating stops, looping is turned off and playback resumes, so the alarm track
        // plays to its end once and then stops.
        if (audioPlayer != null) {
          audioPlayer.pause();
          audioPlayer.setLooping(false);
          audioPlayer.start();
        }
      }

    }
  };
  private MediaPlayer mediaPlayer;
  private static final int LOCATION_INTERVAL = 10000;
  private PowerManager powerManager = null;
  private PowerManager.WakeLock wakeLock = null;
  private WakeLockScreenReceiver wakeLockScreenReceiver = null;
  private boolean isRegisterReceiver = false;
  /**
   * True from onStartCommand until onDestroy.
   */
  public static boolean isCheck;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The wake lock and the screen receiver are both tied to Mainactivity rather than to this
    // service.
    powerManager = (PowerManager) Mainactivity
      .getSystemService(Context.POWER_SERVICE);
    // Guarded by isRegisterReceiver, so repeated start commands do not register the receiver
    // twice.
    registerReceiverAndPower();

    mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // The channel must exist before startForeground on API 26 and above, because the notification
    // names the channel "RunBLE".
    createNotificationChannel();
    startForeground(NOTIFICATION_ID, getNotification());
    isCheck = true;

    // Each start command begins a new scan-and-connect.
    BleManager.getInstance().scanAndConnect(new BleScanAndConnectCallback() {

      @Override
      public void onScanStarted(boolean success) {
        Log.e("###on onScanStarted ", " ");
        if (!success) {
          try {
            // Waits five seconds after a failed scan start before checking whether the adapter is
            // off.
            Thread.sleep(5000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }

          if (!BleManager.getInstance().isBlueEnable()) {
            BleManager.getInstance().enableBluetooth();
            JSONObject errorObject = new JSONObject();
            errorObject.put("type", "Bluetooth not enable");
            errorObject.put("error", "Bluetooth not enable");
            // Leaves the foreground state before the error is reported, while the service itself
            // keeps running.
            stopForeground(true);
            detailData(Callback, true, errorObject);
          }
        }
      }

      @Override
      public void onScanning(BleDevice result) {
        Log.e("###on onScanning ", result.getName());


      }

      @Override
      public void onScanFinished(BleDevice scanResult) {
        if (scanResult != null) {
          Log.e("###on onScanFinished ", "  " + scanResult.getName());
        } else {
          JSONObject errorObject = new JSONObject();
          errorObject.put("error", "没有搜索到设备");
          detailData(Callback, true, errorObject);
        }
      }

      @Override
      public void onStartConnect() {
        Log.e("on onStartConnect ", " s");

      }

      @Override
      public void onConnectFail(BleDevice bleDevice, BleException exception) {
        Log.e("###on onConnectFail ", exception.getDescription() + "  " + bleDevice.getName());
        JSONObject errorObject = new JSONObject();
        errorObject.put("error", exception.getDescription());
        detailData(Callback, true, errorObject);


      }

      @Override
      public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
        JSONObject successObject = new JSONObject();
        successObject.put("ConnectSuccess", bleDevice.getName());
        detailData(Callback, true, successObject);
        // The connected device is kept in the shared mBleDevice, and notifications are subscribed
        // on serviceUUID and notifyUUID.
        mBleDevice = bleDevice;
        BleManager.getInstance().notify(
          mBleDevice,
          serviceUUID,
          notifyUUID,
          new BleNotifyCallback() {

            @Override
            public void onNotifySuccess() {
              Log.e("###on onNotifySuccess ", " ");
            }

            @Override
            public void onNotifyFailure(final BleException exception) {
              Log.e("###on onNotifyFailure ", " " + exception.getDescription());
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
              String s = Bytes2HexString(data);
              Log.e("###on notify ", " " + data);
              // The HTTP call runs on its own thread so it does not block the notify callback.
              // detailBLEData then runs right away, without waiting for the request.
              new Thread() {
                @Override
                public void run() {
                  BGBleModule.doHttp(s);
                }
              }.start();
              detailBLEData(s);
            }
          });
      }

      @Override
      public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
        // The previous disconnect player is released before it is replaced. If loading or
        // preparing the sound fails, losePlayer is left null.
        if (losePlayer != null) {
          losePlayer.release();
        }
        losePlayer = new MediaPlayer();
        losePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
          losePlayer.setDataSource(musicLose);
          losePlayer.setLooping(false);
          losePlayer.prepare();
          losePlayer.start();
        } catch (IOException e) {
          losePlayer = null;
        }

        JSONObject successObject = new JSONObject();
        successObject.put("disconnect", "断开连接");
        detailData(Callback, true, successObject);

      }
    });
    // START_STICKY asks the system to recreate the service after it is killed.
    return START_STICKY;
  }

  private void detailBLEData(String s) {
    if (s == null) {
      return;
    }
    // Every non-null reading is forwarded as "data" before any checks run.
    JSONObject successObject = new JSONObject();
    successObject.put("data", s);
    detailData(Callback, true, successObject);

    // A 24-character reading is 12 bytes, and each field is one byte read as two hex characters.
    // For example, wdzs "23" = 35 and wdxs "05" = 5 give wd = 5/10 + 35 = 35.5.
    if (s.length() == 24) {
      int energy = Integer.parseInt(s.substring(18, 20), 16);
      int bt01 = Integer.parseInt(s.substring(4, 6), 16);
      int wdbhl = Integer.parseInt(s.substring(16, 18), 16);
      int sdxs = Integer.parseInt(s.substring(14, 16), 16);
      int sdzs = Integer.parseInt(s.substring(12, 14), 16);
      int wdxs = Integer.parseInt(s.substring(10, 12), 16);
      int wdzs = Integer.parseInt(s.substring(8, 10), 16);
      float wd = wdxs / 10f + wdzs;
      // The alarm needs wd in the range (33, ParmWD], sd at least ParmSD, wdbhl at least ParmSDBHL
      // and bt01 not 1. When it fires, the method returns, so the battery check is skipped for
      // that reading.
      if (wd > 33 && wd <= ParmWD) {
        float sd = sdxs / 10f + sdzs;
        if (sd >= ParmSD && wdbhl >= ParmSDBHL && bt01 != 1) {
          if (musicWDSD == null || musicWDSD.length() == 0) {
            // An empty alarm track path ends handling without an alarm, and the battery check is
            // skipped too.
            return;
          }
          // The earlier alarm player is stopped and released before it is replaced, so only one
          // alarm track plays.
          if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
          }
          audioPlayer = new MediaPlayer();
          audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
          try {
            audioPlayer.setDataSource(musicWDSD);
            audioPlayer.setLooping(true);
            audioPlayer.prepare();
            audioPlayer.start();
          } catch (IOException e) {
            audioPlayer = null;
          }
          handler.removeCallbacks(runnable);
          // A delay of 0 runs the first vibration at once, and the runnable then schedules its own
          // repeats.
          handler.postDelayed(runnable, 0);
          return;
        }
      }

      // Below 20 with bt01 not 1, the battery is reported at most once per energyTime seconds. An
      // energyDate of 0 or less means no earlier report.
      if (energy < 20 && bt01 != 1) {
        if (energyDate > 0) {
          long timeNow = System.currentTimeMillis() / 1000;
          long timePassed = timeNow - energyDate;
          // Example: with energyTime 600, energyDate 1000 and a current time of 1500 seconds, 500
          // is not greater than 600, so nothing is reported.
          if (timePassed > energyTime) {
            JSONObject energyObject = new JSONObject();
            energyObject.put("battery", energy);
            detailData(Callback, true, energyObject);
            energyDate = timeNow;

            // The previous battery player is released before a new one is created. A failed load
            // leaves energyPlayer null.
            if (energyPlayer != null) {
              energyPlayer.release();
            }
            energyPlayer = new MediaPlayer();
            energyPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
              energyPlayer.setDataSource(musicEnergy);
              energyPlayer.setLooping(false);
              energyPlayer.prepare();
              energyPlayer.start();
            } catch (IOException e) {
              energyPlayer = null;
            }
          }
        } else {
          JSONObject energyObject = new JSONObject();
          energyObject.put("battery", energy);
          detailData(Callback, true, energyObject);
          energyDate = System.currentTimeMillis() / 1000;

          if (energyPlayer != null) {
            energyPlayer.release();
          }
          energyPlayer = new MediaPlayer();
          energyPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
          try {
            energyPlayer.setDataSource(musicEnergy);
            energyPlayer.setLooping(false);
            energyPlayer.prepare();
            energyPlayer.start();
          } catch (IOException e) {
            energyPlayer = null;
          }
        }
        // energyDate is set only when a report is made, so a suppressed reading does not push the
        // next report back.
        return;
      }
    }
    // A 24-character reading can never match these tests, so they only apply to readings of other
    // lengths: a 20-character one starting with f106, or the exact 10-character value, in either
    // case.
    if ((s.length() == 20 && (s.startsWith("f106") || s.startsWith("F106"))) || s.equals("f10102030d") || s.equals("F10102030D")) {
      detailInfo();
    }


  }

  /**
   * Same playback and vibration start as the alarm branch of detailBLEData, but with the music
   * track.
   */
  public static void detailInfo() {
    if (music == null || music.length() == 0) {
      return;
    }
    // Stopping and releasing the old player first keeps a single looping track playing.
    if (audioPlayer != null) {
      audioPlayer.stop();
      audioPlayer.release();
      audioPlayer = null;
    }
    audioPlayer = new MediaPlayer();
    audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    try {
      audioPlayer.setDataSource(music);
      audioPlayer.setLooping(true);
      audioPlayer.prepare();
      audioPlayer.start();
    } catch (IOException e) {
      audioPlayer = null;
    }
    handler.removeCallbacks(runnable);
    handler.postDelayed(runnable, 0);
  }

  /**
   * Returns true only when this app's process is listed with less than foreground importance.
   */
  static boolean isBackground(Context context) {
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
    if (processes != null) {
      for (ActivityManager.RunningAppProcessInfo process : processes) {
        if (process.processName.equals(context.getPackageName())) {
          return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
      }
    }
    return false;
  }


  /**
   * Each byte becomes two uppercase hex characters, high nibble first. For example, byte 0xA5
   * gives 'A' from (b >> 4) & 0x0f = 10 and '5' from b & 0x0f. The mask also removes sign
   * extension from negative bytes.
   */
  public String Bytes2HexString(byte[] b) {
    byte[] buff = new byte[2 * b.length];
    for (int i = 0; i < b.length; i++) {
      buff[2 * i] = hex[(b[i] >> 4) & 0x0f];
      buff[2 * i + 1] = hex[b[i] & 0x0f];
    }
    return new String(buff);
  }

  private static final byte[] hex = "0123456789ABCDEF".getBytes();


  /**
   * Input is uppercased and read two characters per byte. For example, "1f" gives (1 << 4) | 15 =
   * 31. With an odd length, the last character is dropped.
   */
  public byte[] hexStringToBytes(String hexString) {
    if (hexString == null || hexString.equals("")) {
      return null;
    }
    hexString = hexString.toUpperCase();
    int length = hexString.length() / 2;
    char[] hexChars = hexString.toCharArray();
    byte[] d = new byte[length];
    for (int i = 0; i < length; i++) {
      int pos = i * 2;
      d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
    }
    return d;
  }

  /**
   * Gives the digit value by position in the uppercase table, so callers must pass uppercase
   * characters.
   */
  public static byte charToByte(char c) {
    return (byte) "0123456789ABCDEF".indexOf(c);
  }


  public static final int NOTIFICATION_ID = 1001;
  NotificationManager mNotificationManager;

  private Notification getNotification() {
    // Tapping the notification opens PandoraEntry.
    Intent notificationIntent = new Intent(this, PandoraEntry.class);
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0
    );

    // The channel id must match the one created in createNotificationChannel.
    return new NotificationCompat.Builder(this, "RunBLE")
      .setContentTitle(getApplicationName())
      .setContentText("正在运行中")
      .setSmallIcon(R.drawable.icon)
      .setChannelId("RunBLE")
      .setContentIntent(pendingIntent)
      .build();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    isCheck = false;
    try {
      // The scan is cancelled only while one is running. The devices are then disconnected, and
      // any exception is logged rather than stopping the teardown.
      if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
        BleManager.getInstance().cancelScan();
      }
      BleManager.getInstance().disconnectAllDevice();
    } catch (Exception e) {
      Log.e("####", e.getLocalizedMessage());
    }

    stopForeground(true);
    unregisterPowerReceiver();
    // Releases the silent player started in onCreate.
    mediaPlayer.release();
  }

  private void createNotificationChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel serviceChannel = new NotificationChannel(
        "RunBLE",
        "Foreground Service Channel",
        NotificationManager.IMPORTANCE_LOW
      );
      mNotificationManager.createNotificationChannel(serviceChannel);
    }
  }

  public String getApplicationName() {
    PackageManager packageManager = null;
    ApplicationInfo applicationInfo = null;
    try {
      packageManager = getApplicationContext().getPackageManager();
      applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      applicationInfo = null;
    }
    // Returns the label from the package manager, which is used as the notification title.
    return (String) packageManager.getApplicationLabel(applicationInfo);
  }

  private void registerReceiverAndPower() {
    if (isRegisterReceiver) {
      return;
    }
    registerPowerReceiver();
    isRegisterReceiver = true;
  }

  private void registerPowerReceiver() {
    // The partial wake lock and the receiver are created once and reused across later
    // registrations.
    if (wakeLock == null) {
      wakeLock = powerManager.newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK, "track:upload");
    }
    // 监听屏幕状态，接收器持有wakeLock
    if (wakeLockScreenReceiver == null) {
      wakeLockScreenReceiver = new WakeLockScreenReceiver(wakeLock);
    }
    // 注册监听
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_USER_PRESENT);
    // Registered on Mainactivity, so unregisterPowerReceiver must unregister on the same context.
    Mainactivity.registerReceiver(wakeLockScreenReceiver, filter);
  }

  private void unregisterPowerReceiver() {
    if (!isRegisterReceiver) {
      return;
    }
    if (wakeLockScreenReceiver != null) {
      Mainactivity.unregisterReceiver(wakeLockScreenReceiver);
    }
    // Clearing the flag lets a later start command register the receiver again.
    isRegisterReceiver = false;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Plays R.raw.slient on a loop with a partial wake mode, which keeps the CPU awake while it
    // plays. This runs before onStartCommand, and the player lives until onDestroy.
    mediaPlayer = MediaPlayer.create(Mainactivity, R.raw.slient);
    mediaPlayer.setWakeMode(Mainactivity, PowerManager.PARTIAL_WAKE_LOCK);
    mediaPlayer.setLooping(true);
    mediaPlayer.start();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported, so the service runs only as a started service.
    return null;
  }
}
