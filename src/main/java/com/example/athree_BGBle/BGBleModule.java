/*
 * Connects a Weex page to a Bluetooth LE device, a WebSocket server and an HTTP logging endpoint,
 * and adds Android permission and settings helpers. init copies the page's configuration into
 * static fields, asks for location permission and configures the BleManager singleton. start then
 * installs a scan rule and launches LocationUpdatesService. send writes hex commands to
 * mBleDevice, while startWS and stopWS manage one WebSocketManager with a repeating ping and
 * forward its events to the page through CallbackWS. Because the state is static, every module
 * instance shares one configuration, one device and one set of callbacks.
 */
package com.example.athree_BGBle;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.zhangke.websocket.SocketListener;
import com.zhangke.websocket.WebSocketHandler;
import com.zhangke.websocket.WebSocketManager;
import com.zhangke.websocket.WebSocketSetting;
import com.zhangke.websocket.response.ErrorResponse;

import dc.squareup.okhttp3.FormBody;
import dc.squareup.okhttp3.OkHttpClient;
import dc.squareup.okhttp3.Request;
import dc.squareup.okhttp3.Response;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.java_websocket.framing.Framedata;

public class  BGBleModule  extends WXModule implements SocketListener {

    /**
     * Uppercase digit table indexed by a nibble value 0 to 15, used by Bytes2HexString.
     */
    private static final byte[] hex="0123456789ABCDEF".getBytes();
    /**
     * The single live WebSocket connection; stopWS sets it to null and startWS replaces it.
     */
    private WebSocketManager manager;

   /**
    * Refreshed from mWXSDKInstance at the start of almost every JS method; the cast assumes the
    * Weex context is an Activity.
    */
   public static Activity Mainactivity = null;
   public static Context mContext = null;
    public static JSCallback  Callback=null;
    public static JSCallback  CallbackWS=null;

   /**
    * send writes only while this is non-null.
    */
   public static  BleDevice mBleDevice = null;
   /**
    * Filled by init, except mUser, which startWS sets; mIp is the URL doHttp posts to and mUid is
    * its uid field.
    */
   public static String name,serviceUUID,writeUUID,notifyUUID,music,musicLose,musicEnergy,musicWDSD,mIp,mUid,mUser;
   public static boolean longTip=true;
   public  static  MediaPlayer audioPlayer = null,losePlayer = null,energyPlayer = null;
   /**
    * Read by init from the page keys wd, sd and sdbhl.
    */
   public static      float   ParmWD , ParmSD,ParmSDBHL;

    /**
     * init resets energyDate to 0 and sets energyTime to 300 unless the page sends energyTime.
     */
    public static long  energyTime;
    public static  long  energyDate=0;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Bitwise AND of one flag per result: for GRANTED and DENIED this gives 1&1=1, then 1&0=0.
        // An empty result array leaves the value at 1, so it counts as granted.
        int isGrantedAll = 1;
        for (int i = 0; i < grantResults.length; i++) {
            isGrantedAll = isGrantedAll & (grantResults[i] == PackageManager.PERMISSION_GRANTED ? 1 : 0);
        }
        // 321 is the request code isGrantLocationPermission uses, so only that prompt is handled
        // here.
        if (requestCode == 321 && isGrantedAll == 0) {
            Toast.makeText(Mainactivity, "没有定位权限",Toast.LENGTH_LONG).show();
        } else if (requestCode == 321) {
            // This repeats init's BLE setup, which init skipped while permission was missing, so
            // BLE is configured once the user grants it.
            BleManager.getInstance().init(Mainactivity.getApplication());
            // Up to 1000000 reconnects 5000 ms apart, writes split into 20-byte packets, a 10 s
            // connect timeout and a 5 s operation timeout.
            BleManager.getInstance()
                    .enableLog(true)
                    .setReConnectCount(1000000, 5000)
                    .setSplitWriteNum(20)
                    .setConnectOverTime(10000)
                    .setOperateTimeout(5000);
        }
    }
    @JSMethod(uiThread = true)
    public  void enableBle(JSONObject obj , JSCallback jsFunc){
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity)mWXSDKInstance.getContext();

        BleManager.getInstance().enableBluetooth();

    }
    @JSMethod(uiThread = true)
    public void stop(){
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity)mWXSDKInstance.getContext();
        // A reconnect count of 0 stops BleManager from reconnecting before the location service is
        // stopped.
        BleManager.getInstance().setReConnectCount(0, 1000000);
        Intent intent = new Intent(Mainactivity, LocationUpdatesService.class);
        Mainactivity.stopService(intent);

    }
    @JSMethod(uiThread = true)
    public void reStart(){
        // start ignores its arguments, so passing null is enough to restart the scan rule and the
        // service.
        this.stop();
        this.start(null,null);
    }

    @JSMethod(uiThread = true)
    public  void  init(JSONObject obj,JSCallback jsFunc){
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity)mWXSDKInstance.getContext();
        // Assigned through this, but the field is static and shared by every instance.
        this.Callback  = jsFunc;
        UtilsContextOfGaode.init(Mainactivity);

        // These must be set before the logging thread below runs; doHttp returns early while mIp
        // is empty.
        mIp = obj.getString("ip");
        mUid = obj.getString("uid");

        energyDate=0;
        energyTime=300;
        if(obj.containsKey("energyTime")) {
            energyTime=obj.getInteger("energyTime");
        }
        name = obj.getString("name");
        // The scan filter in start uses this fixed prefix, not the name key read just above.
        name="OMNINET-";
        notifyUUID = obj.getString("notifyUUID");
        writeUUID = obj.getString("writeUUID");
        serviceUUID = obj.getString("serviceUUID");
        music = obj.getString("music");
        musicLose = obj.getString("musicLose");
        musicEnergy = obj.getString("musicEnergy");
        musicWDSD = obj.getString("musicWDSD");

        ParmWD=obj.getFloat("wd");
        ParmSD=obj.getFloat("sd");
        ParmSDBHL=obj.getFloat("sdbhl");



        // Without the key, longTip keeps its earlier value, which starts as true.
        if(obj.containsKey("longTip")) {
           this.longTip = obj.getBoolean("longTip");
        }

           // doHttp blocks on a network call and init runs on the UI thread, so the request goes
           // on its own thread.
           new Thread() {
            public void run() {
              doHttp("######开始    插件初始化  #####");
            }
        }.start();

        // When permission is missing, a prompt has just been issued and BLE setup continues in
        // onRequestPermissionsResult.
        if(  isGrantLocationPermission(Mainactivity)  ) {
            BleManager.getInstance().init(Mainactivity.getApplication());
            // When BLE support is reported false, Bluetooth is turned on and the method returns
            // without applying the settings below.
            if(  !BleManager.getInstance().isSupportBle()){
                BleManager.getInstance().enableBluetooth();
                return;
            }

            BleManager.getInstance()
                    .enableLog(true)
                    .setReConnectCount(1000000, 5000)
                    .setSplitWriteNum(20)
                    .setConnectOverTime(10000)
                    .setOperateTimeout(5000);
        }
    }

    @JSMethod(uiThread = true)
    public void start(JSONObject obj , JSCallback jsFunc){
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity)mWXSDKInstance.getContext();

        UtilsContextOfGaode.init(Mainactivity);
        // Fuzzy name matching lets any device whose name contains the prefix match; a 1000000000
        // ms timeout is about 11.6 days, so scanning does not time out in practice.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true, this.name)   // 只扫描指定广播名的设备
                .setAutoConnect(true)      // 连接时的autoConnect参数
                .setScanTimeOut(1000000000L)              // 扫描超时时间
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
        // Replaces the settings from init: 100000 reconnects, 10000 ms apart.
        BleManager.getInstance().setReConnectCount(100000, 10000);

        Intent intent = new Intent(Mainactivity, LocationUpdatesService.class);

        // From API 26 a service started from the background must be started as a foreground
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Mainactivity.startForegroundService(intent);
        } else {
            Mainactivity.startService(intent);
        }

    }
    /**
     * Below API 23 there are no runtime permissions, so it returns true. Otherwise, without fine
     * location it asks for fine and coarse location under code 321 and returns false; the answer
     * arrives later in onRequestPermissionsResult.
     */
    public static boolean isGrantLocationPermission(Activity activity) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            int checkLocation = activity.checkSelfPermission(permission.ACCESS_FINE_LOCATION);
            if ( checkLocation != PackageManager.PERMISSION_GRANTED ) {
                activity.requestPermissions(new String[] {
                        permission.ACCESS_FINE_LOCATION,
                        permission.ACCESS_COARSE_LOCATION,
                }, 321);
                return  false;
            }
            else
            {
                return  true;
            }
        }
        return  true;

    }

    /**
     * Created when the class loads and bound to that thread's looper; the ping runnable runs on
     * it.
     */
    static Handler pingHandler = new Handler();
    private int pingInterval = 20000;
    /**
     * Re-posts itself every 20000 ms whether or not the socket is connected, so only
     * removeCallbacks ends the loop; the ping is sent only while connected.
     */
    Runnable pingRunnable = new Runnable() {
        @Override
        public  void run() {
            JSONObject data = new JSONObject();
               data.put("type","1001");
               data.put("data","ping");
            if( manager!=null && manager.isConnect())
            manager.send( data.toJSONString());
            pingHandler.postDelayed(this, pingInterval);

            Log.e("###on runnable2  todo ", " ");
        }
    };



    /**
     * Two uppercase characters per byte; for example {0x1F, (byte)0xA0} gives "1FA0". The 0x0f
     * mask drops the sign bits that shifting a negative byte brings in.
     */
    public String Bytes2HexString(byte[] b) {
        byte[] buff = new byte[2 * b.length];
        for (int i=0; i<b.length; i++) {
            buff[2*i] = hex[(b[i] >> 4) & 0x0f];
            buff[2*i+1] = hex[b[i] & 0x0f];
        }
        return new String(buff);
    }

    /**
     * Reads two characters per byte after uppercasing, so "ab01" gives {0xAB, 0x01}. With an odd
     * length the last character is dropped: "ABC" gives {0xAB}. Null or empty input returns null.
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
     * Returns the character's position 0 to 15 in the digit table, or -1 when it is not an
     * uppercase hex digit.
     */
    public static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }



    @JSMethod(uiThread = true)
    public void send(String Hex , JSCallback jsFunc){
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity)mWXSDKInstance.getContext();

        // Null or empty Hex gives null bytes, which are still handed to the write below.
        byte[] bHex = hexStringToBytes(Hex);
        try
        {

            // Without a device the command is dropped silently. BleManager splits the data into
            // 20-byte packets, and onWriteSuccess reports each one with its current index and the
            // total.
            if( mBleDevice != null )
            {
                BleManager.getInstance().write(  mBleDevice, serviceUUID, writeUUID, bHex,   new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                  Log.e("####  write onSuccess "  , new String(justWrite) );
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                Log.e("####  write onFailure "  , exception.getDescription() );
                            }
                });
            }
        }
        catch (Exception e)
        {
            Log.e("###", "");
        }
    }


    @JSMethod(uiThread = true)
    public void  startWS(String socketURL,String tel,JSCallback jsFunc){
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity)mWXSDKInstance.getContext();

        this.mUser = tel;
        this.CallbackWS = jsFunc;

        // Tears down any earlier connection and ping, so at most one manager and one ping loop
        // exist.
        stopWS();

        WebSocketSetting setting = new WebSocketSetting();
        setting.setConnectUrl(socketURL);//必填
        setting.setConnectTimeout(10 * 1000);
        // Reconnect every 5 s, up to 1000000 times, and also when the network changes.
        setting.setReconnectTime(5*1000);//重连间隔时间。毫秒
        setting.setConnectionLostTimeout(0);
        setting.setReconnectFrequency(1000000);
        setting.setProcessDataOnBackground(true);
        setting.setReconnectWithNetworkChanged(true);

        // The listener is attached right after start, and onConnected reads mUser, which is set
        // above.
        manager = WebSocketHandler.init(setting);
        manager.start();
        manager.addListener(this);


        // Removing before posting keeps a repeated startWS from stacking several ping loops.
        pingHandler.removeCallbacks(pingRunnable);
        pingHandler.postDelayed(pingRunnable, pingInterval);


    }

    @JSMethod(uiThread = true)
    public void stopWS(){
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity)mWXSDKInstance.getContext();

        pingHandler.removeCallbacks(pingRunnable);
        if(manager!=null) {
            manager.disConnect();
            // Detaching the listener stops the old manager from calling back into this module.
            manager.removeListener(BGBleModule.this);
            manager=null;
        }
    }

    //获取当前通知栏权限是否开启
    @JSMethod(uiThread = false)
    public    JSONObject isNotificationsEnabled() {
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity) mWXSDKInstance.getContext();

        // uiThread is false, so the result goes back to JS synchronously as a JSONObject.
        boolean isOpened = NotificationManagerCompat.from(Mainactivity).areNotificationsEnabled();

        JSONObject   MSGReturn = new JSONObject();
        MSGReturn.put("isNotificationsEnabled",isOpened);

        return  MSGReturn;
    }

    //跳转到当前应用设置界面
    @JSMethod(uiThread = true)
    public void NotificationsEnabled(JSCallback jsFunc) {
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity) mWXSDKInstance.getContext();

        // Chooses the settings screen by API level; whichever branch runs, the same intent is
        // started at the end.
        Intent intent = new Intent();
        // 根据版本跳转新版或者旧版
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", Mainactivity.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", Mainactivity.getPackageName());
            intent.putExtra("app_uid", Mainactivity.getApplicationInfo().uid);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + Mainactivity.getPackageName()));
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", Mainactivity.getPackageName(), null));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings", "com.android.setting.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName", Mainactivity.getPackageName());
            }
        }
        Mainactivity.startActivity(intent);
    }

    //获取是否已忽略电池优化
    @JSMethod(uiThread = false)
    public    JSONObject isIgnoreBattery() {
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity) mWXSDKInstance.getContext();

        PowerManager pm = (PowerManager) Mainactivity.getSystemService(Context.POWER_SERVICE);
        boolean hasIgnored = false;
        // Battery optimisation exists only from API 23, so older devices report false.
        if (pm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasIgnored = pm.isIgnoringBatteryOptimizations(Mainactivity.getPackageName());
        }


        JSONObject   MSGReturn = new JSONObject();
        MSGReturn.put("isIgnoreBattery",hasIgnored);

        return  MSGReturn;
    }

    //申请电池不优化
    @JSMethod(uiThread = true)
    public void ignoreBattery(JSCallback jsFunc) {
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity) mWXSDKInstance.getContext();
        // The catch keeps the page running when starting this activity throws, for example when no
        // activity handles the intent.
        try
        {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + Mainactivity.getPackageName()));
        Mainactivity.startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


   /**
    * Blocking POST of cmd to mIp, so callers must run it off the UI thread. It returns early when
    * mIp or cmd is empty. The token is md5 of the eight-digit yyyyMMdd local date plus a fixed
    * suffix, so it changes each day.
    */
   public static void  doHttp(String cmd)
    {
        if( TextUtils.isEmpty(mIp))
            return;

        if(cmd.equals(""))
            return;

        OkHttpClient client = new OkHttpClient();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String time = format.format(new Date());
        FormBody body = new FormBody.Builder()
                .add("action", "send_datas").add("cmd", cmd)
                .add("token", md5( time + "TOKEN_SALT_PLACEHOLDER")).add("uid", mUid).build();

        Request request = new Request.Builder()
                .url(mIp).post(body).build();

        try {
            Response response = client.newCall(request).execute();
            Log.e("### doHttp  result",  response.body().string()  + " ");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("### doHttp  Exception", e.getLocalizedMessage() + " ");
        }
    }
    /**
     * Returns 32 uppercase hex characters, or "" for empty input or when MD5 is unavailable. Each
     * byte is padded to two digits, so 0x0a becomes "0a" before uppercasing. getBytes uses the
     * platform default charset.
     */
    public static String md5(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result.toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    // 给定时间已过（或无法解析）返回1，否则返回0
    private int TimeCompare(String time) {
        // Parses in the device's default time zone. Returns 1 when now is strictly after the given
        // time, 0 when it is equal or later.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date now = new Date(System.currentTimeMillis());
            Date date = format.parse(time);
            if (now.getTime() - date.getTime() > 0) {
                Log.w("ddd", "ddddddd");
                return 1;
            }
            Log.w("2ddd", "2ddddddd");
            return 0;
        } catch (ParseException e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Lowercase counterpart of Bytes2HexString: {(byte)0xAB} gives "ab".
     */
    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; ++i) {
            sb.append(hexchar((byte) ((b[i] & 0xF0) >> 4)));
            sb.append(hexchar((byte) (b[i] & 0x0F)));
        }
        return sb.toString();
    }

    /**
     * Values outside 0 to 15 give a space; toHexString passes only masked nibbles, so that case
     * does not arise there.
     */
    private static char hexchar(byte data) {
        char res = ' ';
        if (data>=0 && data<=9 ) {
            res = (char)(data+'0');
        } else if (data>=10 && data<=15) {
            res = (char)(data+'a'-10);
        }
        return res;
    }

    /**
     * The data is always logged locally, but with a null callback the method returns before the
     * HTTP copy is sent. keep chooses invokeAndKeepAlive, which lets the JS callback fire again
     * later, over invoke.
     */
    public static void   detailData ( final JSCallback jsFunc , final  boolean keep ,final JSONObject data)
    {
        Log.e("#####",data.toJSONString() + " " );
        if(jsFunc==null)
            return;

        new Thread() {
            public void run() {
                doHttp("logcat ####数据 " + data.toJSONString()  + "###");
            }
        }.start();

        if( keep ) {
            jsFunc.invokeAndKeepAlive(data);
        }else
        {
            jsFunc.invoke(data);
        }

    }

    @Override public void onActivityDestroy() {
        Log.e("####","onActivityDestroy");
    }

    /**
     * Logs in by sending type 1000 with the number given to startWS, then tells the page with an
     * onConnected event.
     */
    @Override public void onConnected(){
        Log.e("###onConnected "," ");
        JSONObject msg = new JSONObject();
        msg.put("type", "1000");
        msg.put("tel", mUser);
        if( manager!=null && manager.isConnect())
        manager.send( msg.toJSONString());
        JSONObject msg2 = new JSONObject();
        msg2.put("type", "onConnected");
        if(CallbackWS !=null)
           CallbackWS.invokeAndKeepAlive(msg2);
    }


    @Override public void onDisconnect(){
        Log.e("###onDisconnect ","  " );
        JSONObject msg = new JSONObject();
        msg.put("type", "onDisconnect");
        if(CallbackWS !=null)
            CallbackWS.invokeAndKeepAlive(msg);
    }
    @Override public void onConnectFailed(Throwable e){
        Log.e("###onConnectFailed ",e.getLocalizedMessage() + " " );
        JSONObject msg = new JSONObject();
        msg.put("type", "onConnectFailed");
        if(CallbackWS !=null)
            CallbackWS.invokeAndKeepAlive(msg);
    }
    @Override public void onSendDataError(ErrorResponse errorResponse){

    }
    /**
     * Type 2003 makes LocationUpdatesService run detailInfo. Every text message, 2003 included, is
     * then passed to the page unchanged. Text that is not JSON throws during parsing, so the catch
     * skips forwarding it.
     */
    @Override public <T> void onMessage(String message, T data)
    {
        Log.e("###onMessage ", message );
        try
        {
            JSONObject obj = JSON.parseObject(message);
            if( obj.containsKey("type") )
            {
                String type = obj.getString("type");
                if( type.equals("2003"))
                {

                    LocationUpdatesService.detailInfo();
                }
            }

            JSONObject msg = new JSONObject();
             msg.put("type", "onMessage");
             msg.put("msg",message);
            if(CallbackWS !=null)
            CallbackWS.invokeAndKeepAlive(msg);

        }
        catch (Exception e)
        {
            Log.e("####onMessage 报错", "闪退了");
        }
    }
    /**
     * Binary messages, pings and pongs are accepted but have no effect.
     */
    @Override public <T> void onMessage(ByteBuffer byteBuffer, T data){

    }
    @Override public void onPing(Framedata f){

    }
    @Override public void onPong(Framedata f){

    }

}
