/*
 * Checks how MainActivity turns phone-state, headset-plug, Bluetooth-headset, audio-focus and
 * window-focus changes into interruptCallback events on flutter_player/event. Broadcasts go
 * through the activity, and the main looper is idled so receivers run before any assertion. Most
 * headset reports appear only after a player has been loaded through loadPlayer. The last tests
 * cover an event posted from another thread after Dart cancels, and the teardown on destroy.
 */
package com.belraria.performer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import example.StartApp;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class InterruptTest {
    /**
     * Events are compared as whole maps, so any extra key in a real event fails the assertion.
     */
    static final Map<String, Object> START = Map.of("eventName", "interruptCallback", "type", "interruptStart");
    static final Map<String, Object> HEADSET = Map.of("eventName", "interruptCallback", "type", "headsetStatus");

    ActivityController<MainActivity> controller;
    /**
     * Every event the activity sends, in order, filled by the listener that launch sets up.
     */
    final List<Object> events = new ArrayList<>();

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        StartApp.listen(controller.get(), events::add);
    }

    /**
     * Loads a one-note song on tid 5 from example/files and waits a second for the load to finish.
     * Clearing events afterwards drops the load's own events, so each test sees only interrupt
     * events.
     */
    void loadPlayer() throws Exception {
        StartApp.copyFiles(Paths.get("example/files"), controller.get().getFilesDir().toPath());
        StartApp.call(controller.get(), "loadMultiInstrumentTimbre", "{mid: 1, version: 1, midiJson: {time: {tempo: 480000,"
                + " quarter: 960}, tracks: [{notes: [{number: 60}]}]}, tones: [{trackIndex: 0, chosenTid: 5, enable: true}]}");
        StartApp.pass(1000);
        events.clear();
    }

    void send(Intent intent) {
        controller.get().sendBroadcast(intent);
        // Receivers run on the main looper, so it is idled before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent phone(String state) {
        Intent intent = new Intent("android.intent.action.PHONE_STATE");
        // A null state builds an intent with no state extra, so a test can check that such a
        // broadcast reports nothing.
        return state == null ? intent : intent.putExtra("state", state);
    }

    @Test
    public void phoneStateRingingInterruptsAndIdleReportsTheHeadsetWhileAPlayerIsLoaded() throws Exception {
        // Ringing interrupts even with no player loaded, while the idle that follows reports
        // nothing.
        send(phone(TelephonyManager.EXTRA_STATE_RINGING));
        send(phone(TelephonyManager.EXTRA_STATE_IDLE));
        assertEquals(List.of(START), events);
        loadPlayer();
        // With a player loaded, idle reports the headset, while off-hook and a missing state
        // report nothing.
        send(phone(TelephonyManager.EXTRA_STATE_IDLE));
        send(phone(TelephonyManager.EXTRA_STATE_OFFHOOK));
        send(phone(null));
        assertEquals(List.of(HEADSET), events);
    }

    @Test
    public void headsetPlugAndBluetoothHeadsetReportTheHeadset() throws Exception {
        loadPlayer();
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        send(new Intent(Intent.ACTION_HEADSET_PLUG));
        send(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        send(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        // A device without Bluetooth has no adapter to ask when a headset is plugged in.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Six broadcasts give five headset reports, so one of the first five sends none, and the
        // plug sent with Bluetooth unsupported still reports.
        assertEquals(Collections.nCopies(5, HEADSET), events);
    }

    @Test
    public void anEventPostedFromAnotherThreadIsDroppedOnceDartCancels() throws Exception {
        BinaryMessenger messenger = controller.get().getFlutterEngine().getDartExecutor();
        FlutterPlayerPlugin plugin = (FlutterPlayerPlugin) messenger.getMessageHandler("flutter_player");
        // sendInterrupt runs off the main thread, and its event waits on the main looper, which
        // has not run yet.
        Thread thread = new Thread(() -> plugin.sendInterrupt(true));
        thread.start();
        thread.join();
        ((EventChannel.StreamHandler) messenger.getMessageHandler("flutter_player/event")).onCancel(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
    }

    @Test
    public void audioFocusRegainedAfterALossReportsTheHeadsetOnce() throws Exception {
        loadPlayer();
        AudioManager audioManager = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        // While focus is lost, a headset plug sends nothing.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(events.isEmpty());
        // Two gains in a row after one loss give a single headset report once the main looper has
        // run.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(HEADSET), events);
    }

    @Test
    public void windowFocusLostAndRegainedInterruptsAndEnds() {
        // Losing window focus sends interruptStart and regaining it sends interruptEnd, with no
        // player loaded.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        assertEquals(List.of(START, Map.of("eventName", "interruptCallback", "type", "interruptEnd")), events);
    }

    @Test
    public void destroyUnregistersTheReceiversAndClearsTheActivity() {
        MainActivity activity = controller.get();
        // A full pause, stop and destroy must clear the static activity and context and unregister
        // every receiver.
        controller.pause().stop().destroy();
        assertNull(MainActivity.instance);
        assertNull(MainActivity.appContext);
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
        // A ringing broadcast after destroy reaches no receiver, so no interruptStart appears.
        send(phone(TelephonyManager.EXTRA_STATE_RINGING));
        assertFalse(events.contains(START));
    }
}
