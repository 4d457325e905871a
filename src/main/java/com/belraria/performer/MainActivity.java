/*
 * Hosts the Flutter engine, registers three plugins on it, and turns phone-state broadcasts, wired
 * and Bluetooth headset broadcasts and window focus changes into calls on a single
 * InterruptListener, which FlutterPlayerPlugin installs. The current activity and application
 * context are published in static fields from configureFlutterEngine until cleanUpFlutterEngine,
 * and Companion exposes the activity to code that has no reference to it. The two receivers are
 * registered and unregistered in the same pair of engine callbacks.
 */
package com.belraria.performer;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import engine.EnginePlugin;

import interrupt.InterruptListener;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import plugin.NativePlugin;

import util.Logger;

public final class MainActivity extends FlutterActivity {
    public static Context appContext;
    public static MainActivity instance;
    /**
     * Only one listener is held, and each setListener call replaces the previous one.
     */
    public InterruptListener listener;

    public final String phoneStateAction = "android.intent.action.PHONE_STATE";
    /**
     * A ringing phone reports an interrupt start and a return to idle reports a headset-status
     * check. Off-hook changes nothing. States are compared case-insensitively, and a missing state
     * is ignored.
     */
    public final BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        @TargetApi(Build.VERSION_CODES.CUPCAKE)
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), phoneStateAction)) {
                String state = intent.getStringExtra("state");
                if (!TextUtils.isEmpty(state)) {
                    Logger.info("comingCallBR=====>" + state);
                    if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                        InterruptListener ringingListener = MainActivity.this.getListener();
                        if (ringingListener != null) {
                            ringingListener.onInterrupt(true);
                        }
                    } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        // off-hook: nothing to do
                    } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                        InterruptListener idleListener = MainActivity.this.getListener();
                        if (idleListener != null) {
                            idleListener.onHeadsetStatus();
                        }
                    }
                }
            }

        }
    };


    public final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, action)) {
                Logger.log("HeadsetPlugReceiver", action);
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // Defaults to -1 when the extra is absent. Only connected and disconnected states
                // act, and intermediate states are ignored.
                int newState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                Logger.log("HeadsetPlugReceiver","newState====>"+newState+" ===state:"+adapter.getProfileConnectionState(BluetoothHeadset.HEADSET));
                switch (newState){
                    case BluetoothHeadset.STATE_CONNECTED:
                        onHeadsetPlug(true);
                        break;
                    case BluetoothHeadset.STATE_DISCONNECTED:
                        onHeadsetPlug(false);
                        break;
                }
            }else if(TextUtils.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, action)){
                Logger.log("a2dp HeadsetPlugReceiver", action);

            } else if (TextUtils.equals(Intent.ACTION_HEADSET_PLUG, action)) {
                // Without a state extra the plug broadcast is ignored. State 1 (plugged in) calls
                // onHeadsetPlug(true), 0 (unplugged) calls onHeadsetPlug(false), and any other
                // value does nothing.
                if (!intent.hasExtra("state")) {
                    return;
                }
                Logger.info("HeadsetPlugReceiver"+intent.getIntExtra("state", -1));
                if (intent.getIntExtra("state", -1) == 0) {
                    onHeadsetPlug(false);
                } else if (intent.getIntExtra("state", 0) == 1) {
                    onHeadsetPlug(true);
                }
            }
        }
    };

    public final InterruptListener getListener() {
        return this.listener;
    }

    public final void setListener(InterruptListener listener) {
        this.listener = listener;
    }

    /**
     * Must mirror configureFlutterEngine: both receivers are unregistered and the static
     * references are cleared, so Companion.getActivity returns null afterwards.
     */
    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {

        super.cleanUpFlutterEngine(flutterEngine);
        unregisterPhoneStateReceiver();
        this.unregisterReceiver( headsetReceiver);
        appContext = null;
        instance = null;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {


        super.configureFlutterEngine(flutterEngine);
        appContext = this.getContext().getApplicationContext();
        // The instance is set before the plugins are added because adding FlutterPlayerPlugin
        // attaches it at once, and its attach code reads this instance to install the listener.
        instance = this;
        flutterEngine.getPlugins().add(new FlutterPlayerPlugin());
        flutterEngine.getPlugins().add(new NativePlugin());
        flutterEngine.getPlugins().add(new EnginePlugin());
        registerPhoneStateReceiver();
        System.out.println("context.packageName"+"======>"+this.getContext().getPackageName());
        registerHeadsetReceiver();
    }

    public final void registerHeadsetReceiver() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        this.registerReceiver(headsetReceiver, intentFilter);
    }

    public final boolean registerPhoneStateReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(phoneStateAction);
        this.registerReceiver(phoneStateReceiver, filter);
        return true;
    }
    public final boolean unregisterPhoneStateReceiver(){
        this.unregisterReceiver(phoneStateReceiver);
        return true;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public final void onHeadsetPlug(boolean isPlugOn) {
        Logger.info("植入监听=====>onHeadsetPlug" + isPlugOn);
        InterruptListener interruptListener = listener;
        if (interruptListener != null) {
            interruptListener.onHeadsetStatus();
        }
        if (isPlugOn) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // A device without Bluetooth has no adapter.
            if (bluetoothAdapter != null && bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) ==
                    BluetoothProfile.STATE_CONNECTED) {
                Logger.info("耳机植入监听 蓝牙设备输出=====>");
                return;
            } else if (bluetoothAdapter != null) {
                bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);

            }
        }
        Logger.info("耳机植入监听 外放=====>");
    }

    /**
     * Losing window focus is reported as an interrupt start, and regaining it as an interrupt end.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        System.out.println("onWindowFocusChanged====>"+hasFocus);
        InterruptListener listener = this.listener;
        if (listener != null) {
            listener.onInterrupt(!hasFocus);
        }
    }


    /**
     * Static accessor for the current activity. It returns null outside the window between
     * configureFlutterEngine and cleanUpFlutterEngine.
     */
    public static final Companion companion = new Companion();


    {
        // Runs for every activity instance. System.loadLibrary ignores repeat loads of the same
        // library within one class loader.
        System.loadLibrary("gyencypt");
    }

    public static final class Companion {
        public Companion() {}

        public final MainActivity getActivity() {
            return instance;
        }
    }

}
