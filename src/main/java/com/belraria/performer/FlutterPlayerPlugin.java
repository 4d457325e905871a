/*
 * Bridges Dart method calls to two native audio engines and reports what happens back to Dart as
 * event maps on an EventChannel: a MidiSoundPlayer that loads tone sets and plays notes or a
 * prepared MIDI track, and a MidiMixer that plays or mixes a whole recorded composition. Tone
 * loading is serialised: loadOrReuse compares a key built from the chosen tones with currentKey,
 * starts at most one delayed load at a time, and parks the newest request in pendingBean while
 * isOboeLoading is set. When the player listener reports completion or failure, a parked request
 * is loaded next; otherwise sendLoadComplete clears the flags and prepares playback if a MIDI
 * track was stored. The isWholeMode flag decides whether transport commands such as seek, pause
 * and resume go to the MidiMixer or to the MidiSoundPlayer.
 */
package com.belraria.performer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import app.midi.audio.CompositionListener;
import app.midi.audio.MidiMixer;

import com.belraria.midi.lib.MidiNote;
import com.belraria.performer.player.bean.ChosenTone;
import com.belraria.performer.player.bean.OboeBean;
import com.google.gson.Gson;

import interrupt.InterruptListener;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.midi.player.MidiSoundPlayer;

import callback.PlaybackListener;

import util.CacheFiles;
import util.Logger;

public class FlutterPlayerPlugin implements  MethodChannel.MethodCallHandler , FlutterPlugin, ActivityAware {
    /**
     * Assigned by the stream handler's onListen and cleared by onCancel. It is read again inside
     * the posted runnable because the two may run on different threads.
     */
    public EventChannel.EventSink eventSink = null;
    // 发送事件到Dart的方法
    public final void postEvent(Object event) {
        // Events are dropped while no Dart listener is subscribed, also when it cancels before a
        // posted event runs. Delivery always happens on the main thread, because EventSink must be
        // called there.
        if (eventSink != null) {
            runOnMainThread(() -> {
                if (eventSink != null) {
                    eventSink.success(event);
                }
            });
        }
    }

    /**
     * The current MidiSoundPlayer. It is replaced on every fresh tone load and set to null by
     * releasePlayer(). Note events are sent only while it is non-null.
     */
    public MidiSoundPlayer player;
    /**
     * Holds at most one queued load request, made while another load is running. A newer request
     * overwrites an older one, so only the latest survives.
     */
    public OboeBean pendingBean;
    /**
     * Created when the plugin object is constructed, so it is bound to that thread's looper.
     * runOnMainThread and the delayed loads rely on this being the main thread.
     */
    public Handler handler = new Handler();
    /**
     * Key of the tone set held by player. An empty string means nothing is loaded, and no built
     * key can match it because buildSoundPoolKey always starts with "mid_version".
     */
    public String currentKey = "";
    /**
     * Whole-composition player, present only while isWholeMode is set and autoPlayWholeMultiTimbre
     * has created it.
     */
    public MidiMixer compositionPlayer;
    public Context context;
    public MethodChannel methodChannel;
    public Activity activity;

    public static String channelName = "flutter_player";
    public final String eventChannelName = "flutter_player/event";
    /**
     * True from the moment a load is scheduled until sendLoadComplete, a load failure with nothing
     * queued, or loadPendingBean resets it. While it is set, play and stop calls are ignored and
     * new load requests are queued.
     */
    public volatile boolean isOboeLoading = false;
    /**
     * Set from isPlayedRecord by autoPlayWholeMultiTimbre and cleared by
     * releasePlayWholeMultiTimbre. It selects compositionPlayer over player for the transport
     * methods.
     */
    public boolean isWholeMode = false;
    /**
     * MIDI track kept for the non-whole path of autoPlayWholeMultiTimbre. When it is non-empty,
     * sendLoadComplete prepares the player with it. The "releasePlayer" Dart call clears it.
     */
    public String midiJson = "";


    /**
     * The listener registration at the end reads the static MainActivity instance, so MainActivity
     * must have set that instance before this plugin is attached.
     */
    public void attachChannels(BinaryMessenger messenger, Context context, Activity activity) {
        this.context = context;
        this.methodChannel = new MethodChannel(messenger, channelName);
        this.methodChannel.setMethodCallHandler(this);
        EventChannel eventChannel = new EventChannel(messenger, eventChannelName);
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                eventSink = events; // 注册事件接收器
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink = null; // 取消监听时置空
            }
        });
        // Phone ringing and window focus loss arrive as onInterrupt. Call-idle and headset changes
        // arrive as onHeadsetStatus, which is forwarded only when a player exists and has not lost
        // audio focus.
        MainActivity.companion.getActivity().setListener(new InterruptListener() {
            @Override
            public void onInterrupt(boolean running) {
                sendInterrupt(running);
            }

            @Override
            public void onHeadsetStatus() {
                if (player != null) {
                    if (!player.isAudioFocusLost()) {
                        sendHeadsetStatus();
                    }

                }
            }
        });
    }

    /**
     * Only onStatus produces events. A "playProgressCallback" status becomes a progress event
     * carrying the position in milliseconds. Every other status becomes a status-change event, and
     * "prepered" also carries the duration; for example, onStatus("prepered", 90000) posts
     * {eventName: playStatusChangeCallback, status: prepered, duration: 90000}.
     */
    public final CompositionListener createProgressListener() {
        return new CompositionListener() {
            @Override
            public void onProgress(int state, float progress) {
            }

            @Override
            public void onStatus(String status, int value) {
                Map<String, Object> hashMap = new HashMap<>();
                if ("playProgressCallback".equals(status)) {
                    hashMap.put("eventName", "playProgressCallback");
                    hashMap.put("progressMillisecond", value);
                } else {
                    hashMap.put("eventName", "playStatusChangeCallback");
                    hashMap.put("status", status);
                    if ("prepered".equals(status)) {
                        hashMap.put("duration", value);
                    }
                }
                postEvent(hashMap);
            }
        };
    }

    /**
     * Turns player callbacks into Dart events and drives the load queue. A load counts as finished
     * only when progress reaches 100 or the load fails, and at that point a queued request takes
     * priority over reporting the result to Dart.
     */
    public final PlaybackListener createPlayerListener() {
        return new PlaybackListener() {
            @Override
            public void onNoteStart(int mid, int version, int pos, MidiNote note) {
                //播放回调
                if (player != null) {
                    Map<String, Object> hashMap = new HashMap<>();

                    hashMap.put("eventName", "startPlayCallback");
                    hashMap.put("version", version);
                    hashMap.put("mid", mid);
                    hashMap.put("trackindex", pos);
                    hashMap.put("starttime", note.getStartTime());
                    hashMap.put("notenumber", note.getNumber());
                    hashMap.put("duration", note.getDuration());
                    hashMap.put("velocity", note.getVelocity());
                    postEvent(hashMap);
                }
            }

            @Override
            public void onHeadsetStatus() {
                sendHeadsetStatus();
            }

            @Override
            public void onNoteStop(int mid, int version, int pos, MidiNote note) {
                //停止回调
                if (player != null) {
                    Map<String, Object> hashMap = new HashMap<>();

                    hashMap.put("eventName", "stopPlayCallback");
                    hashMap.put("version", version);
                    hashMap.put("mid", mid);
                    hashMap.put("trackindex", pos);
                    // Stop callbacks may carry no note, and then only the identifiers are sent.
                    if (null != note) {
                        hashMap.put("starttime", note.getStartTime());
                        hashMap.put("notenumber", note.getNumber());
                        hashMap.put("duration", note.getDuration());
                        hashMap.put("velocity", note.getVelocity());
                    }
                    postEvent(hashMap);
                }

            }

            @Override
            public void onLoadFail(String failTids) {
                Logger.debug("loadTimbreFail=======>" + failTids);
                // A failed load that has been superseded is not reported. The queued request is
                // loaded instead, and isOboeLoading is reset inside loadPendingBean.
                if (pendingBean != null) {
                    loadPendingBean();
                } else {
                    isOboeLoading = false;
                    Map<String, Object> hashMap = new HashMap<>();
                    hashMap.put("eventName", "loadTimbreFailCallback");//失败回调
                    if (!TextUtils.isEmpty(failTids)) {
                        hashMap.put("failTids", failTids);
                    }
                    postEvent(hashMap);
                }
            }

            @Override
            public void onLoadProgress(int mid, int version, int progress) {

                Logger.debug("loadProgress=========>" + mid + "_" + version + "  进度：" + progress);
                // Intermediate progress is only logged. At 100, a completion for a superseded
                // request is swallowed and the queued request starts instead.
                if (progress >= 100) {
                    if (pendingBean != null) {
                        loadPendingBean();
                    } else {
                        sendLoadComplete(mid, version);
                    }
                }
            }
        };
    }

    /**
     * Each Dart note map is round-tripped through Gson JSON into a MidiNote. The outer nesting is
     * kept: one inner list per track. Entries that fail to parse are skipped, so an inner list can
     * come out shorter or empty. The caller's list is cleared afterwards, and null or empty input
     * yields an empty list.
     */
    public final List<List<MidiNote>> convertNotes(List<List<Map<String, Object>>> notes) {
        List<List<MidiNote>> list = new ArrayList<>();
        if (notes != null && !notes.isEmpty()) {
            for (List<Map<String, Object>> noteMaps : notes) {
                List<MidiNote> midiNoteList = new ArrayList<>();
                for (Map<String, Object> noteMap : noteMaps) {
                    String json = new Gson().toJson(noteMap);
                    try {
                        midiNoteList.add(new Gson().fromJson(json, MidiNote.class));
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
                list.add(midiNoteList);
            }
            notes.clear();
        }
        return list;
    }

    /**
     * currentKey is set when loading starts, not when it finishes. A later request with the same
     * key therefore takes the reuse branch of loadOrReuse even while tones are still loading.
     */
    private void startLoad(String key, int mid, int version, String midiJson,
                           List<ChosenTone> chosenToneList, Map<Integer,
            List<Integer>> noteMap) {
        currentKey = key  ;
        // Every load builds a new player with a new listener. The previous player was already
        // released by loadOrReuse.
        player = new MidiSoundPlayer(context, mid, version, createPlayerListener());
        player.startToneUpdate(midiJson, chosenToneList, noteMap, false);
    }

    /**
     * Sorts the caller's list in place by track index and then appends track, tone id and version
     * for each enabled tone. For example, mid 12, version 3 and enabled tones (track 1, tid 40,
     * v2) and (track 0, tid 7, v1) give "12_3_0_7_1_1_40_2". Disabled tones are left out, so
     * enabling or disabling a track changes the key and forces a reload.
     */
    public final String buildSoundPoolKey(int mid, int version, List<ChosenTone> chosenToneList) {
        StringBuilder key = new StringBuilder(mid + "_" + version);
        if (chosenToneList != null && !chosenToneList.isEmpty()) {
            Collections.sort(chosenToneList, new Comparator<ChosenTone>() {
                @Override
                public int compare(ChosenTone o1, ChosenTone o2) {
                    return o1.getTrackIndex() - o2.getTrackIndex();
                }
            });
            for (ChosenTone chosenTone : chosenToneList) {
                if (chosenTone.getEnable()) {
                    key.append("_");
                    key.append(chosenTone.getTrackIndex());
                    key.append("_");
                    key.append(chosenTone.getChosenTid());
                    key.append("_");
                    key.append(chosenTone.getVersion());
                }
            }
        }
        Logger.debug("getSoundPoolKey=========>" + key);
        return key.toString();
    }
    /**
     * Uses the same Gson round trip as convertNotes. Unparseable tone maps are dropped, and the
     * input list is cleared.
     */
    public final List<ChosenTone> convertTones(List<HashMap<String, Object>> chosenTones) {
        List<ChosenTone> list = new ArrayList<>();
        if (chosenTones != null && !chosenTones.isEmpty()) {
            for (HashMap<String, Object> toneMap : chosenTones) {
                String json = new Gson().toJson(toneMap);
                try {
                    list.add(new Gson().fromJson(json, ChosenTone.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            chosenTones.clear();
        }
        return list;
    }


    public final void sendHeadsetStatus() {
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("eventName", "interruptCallback");
        hashMap.put("type", "headsetStatus");
        postEvent(hashMap);
    }


    public final boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
    /**
     * Runs the task inline on the main thread. Off the main thread it is posted to handler, and it
     * is dropped if handler is null.
     */
    public final void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            if (handler != null) {
                handler.post(runnable);
            }
        }
    }

    /**
     * Clears the queue and the loading flag before posting progress 100, so Dart may issue play
     * calls as soon as it sees the event. The player is prepared only when a MIDI track was stored
     * by the non-whole autoPlay path, and playback status then flows through
     * createProgressListener.
     */
    public final void sendLoadComplete(int mid, int version) {
        pendingBean = null;
        Map<String,Object> hashMap = new HashMap<>();
        hashMap.put("eventName","loadProgressCallback");
        hashMap.put("progress", 100);
        hashMap.put("version", version);
        hashMap.put("mid", mid);
        this.isOboeLoading=false;
        postEvent(hashMap);
        if (this.player!=null&&!TextUtils.isEmpty(midiJson)){
            this.player.preparePlayer(this.midiJson, createProgressListener()); // 准备播放器
        }
    }
    /**
     * With a new key and no load running, the old player is released and the new load starts after
     * 750 ms. With a new key while a load is running, the request is parked in pendingBean. With
     * the same key, completion is reported at once. isString is only carried into the queued
     * OboeBean.
     */
    public final void loadOrReuse(String key, int mid, int version, String midiJson, Map<Integer, List<Integer>> noteMap, List<ChosenTone> chosenList, boolean isString) {
        Logger.info("oldkey====>" + currentKey + "========" + key+"==isOboeLoading="+isOboeLoading);
        if (!currentKey.equals(key)) {
            if (isOboeLoading==false){
                // Resets currentKey and drops any queued request before the new load is scheduled.
                releasePlayer();

                isOboeLoading=true;
                // load after a short delay
                handler.postDelayed(() -> startLoad(key,mid,version,midiJson,chosenList,noteMap),750);
            }else{
                // Overwrites any earlier queued request, so intermediate requests made during one
                // load are discarded.
                this.pendingBean= new OboeBean(mid, version, midiJson, noteMap,chosenList, isString);
            }
        } else {
            Logger.info("loadToneForOboe====>key相同");
            // Reuse path: the tones are already loaded (or loading) under this key, so Dart is
            // told they are done and the stored track, if any, is prepared.
            sendLoadComplete(mid,version);
        }
    }

    public final void sendInterrupt(boolean isBegin) {

        Map<String,Object> hashMap = new HashMap<>();
        hashMap.put("eventName","interruptCallback");
        hashMap.put("type", isBegin ? "interruptStart" : "interruptEnd");
        postEvent(hashMap);
    }

    /**
     * Does not clear isOboeLoading or midiJson. Callers that need those reset do it themselves.
     */
    public final void releasePlayer() {
        if (this.player!=null){
            this.player.release();
            this.player = null;
        }

        this.currentKey = "";
        this.pendingBean = null;
    }
    /**
     * Clears isOboeLoading first so loadOrReuse takes the load path instead of re-queueing. Either
     * branch of loadOrReuse then clears pendingBean (through releasePlayer or sendLoadComplete),
     * so each queued request is used once. A reload request empties currentKey so that a matching
     * key still loads again.
     */
    public final void loadPendingBean() {
        OboeBean bean = this.pendingBean;
        if (bean != null) {
            String key = this.buildSoundPoolKey(bean.getMid(), bean.getVersion(), bean.getChosenToneList());
            this.isOboeLoading = false;
            if (bean.isReload()) {
                this.currentKey = "";
            }
            this.loadOrReuse(key, bean.getMid(), bean.getVersion(), bean.getMidiJson(), bean.getNoteMap(), bean.getChosenToneList(), bean.isReload());
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // No activity is available yet, so null is passed. onAttachedToActivity supplies it later.
        attachChannels(binding.getBinaryMessenger(), binding.getApplicationContext(), null);
    }

    /**
     * Missing arguments fall back to an empty map, with mid and version defaulting to 0 and
     * midiJson to "". noteMap stays an empty map unless Dart sends the key. The int casts assume
     * the codec delivered Integer values.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Map<String, Object> params = call.arguments();
        if (params == null) params = new HashMap<>();
        int mid = params.get("mid")==null?0 :  (int) params.get("mid");
        int version = params.get("version")==null ?0 :(int)params.get("version");
        String midiJson = (String) params.get("midiJson");
        if (TextUtils.isEmpty( midiJson)) {
            midiJson = "";
        }
        Logger.debug("midiJson===>" + midiJson);
        Map<Integer, List<Integer>> noteMap = new HashMap<>();
        if (params.containsKey("noteMap")) {
            noteMap = (Map<Integer, List<Integer>>) params.get("noteMap");
        }

        Logger.log("timbreKey===========>",call.method);
        switch (call.method) {
            // Starts a mix of the played track into the given audio path and name. The MidiMixer
            // is not kept, and only its onProgress callbacks reach Dart.
            case "compositionAudio": {

                String playedJson = (String) params.get("playedJson");
                String audioPath = (String) params.get("audioPath");
                String audioName = (String) params.get("audioName");
                List<HashMap<String, Object>> tones = (List<HashMap<String, Object>>) params.get("tones");
                List<ChosenTone> chosenToneList = this.convertTones(tones);
                Log.e("chosenToneList===>", new Gson().toJson(chosenToneList));
                new MidiMixer(context, playedJson, chosenToneList, audioPath, audioName, new CompositionListener() {
                    @Override
                    public void onProgress(int state, float progress) {
                        Map<String, Object> hashMap = new HashMap<>();
                        hashMap.put("eventName", "compositionProgressCallback");
                        hashMap.put("progress", progress);
                        hashMap.put("status", state);
                        postEvent(hashMap);
                    }

                    @Override
                    public void onStatus(String status, int value) {
                    }
                });
                break;
            }
            case "loadMultiInstrumentTimbre": {
                List<HashMap<String, Object>> tones = (List<HashMap<String, Object>>) params.get("tones");
                List<ChosenTone> chosenToneList = this.convertTones(tones);
                Log.e("chosenToneList===>", new Gson().toJson(chosenToneList));
                String key = buildSoundPoolKey(mid, version, chosenToneList);
                Boolean isReload = (Boolean) params.get("isReload");
                // An explicit reload empties currentKey so the key comparison in loadOrReuse
                // cannot take the reuse branch.
                if (isReload != null && isReload) {
                    currentKey = "";
                }
                loadOrReuse(key, mid, version, midiJson, noteMap, chosenToneList, isReload != null && isReload);
                break;
            }
            case "playMultiTimbre": {
                // Play requests are ignored silently with no player or during a load, yet the Dart
                // call still completes successfully.
                if (player != null && !isOboeLoading) {
                    List<List<Map<String, Object>>> notes = (List<List<Map<String, Object>>>) params.get("notes");
                    List<List<MidiNote>> midiNoteList = convertNotes(notes);
                    player.playPolyphonic(midiNoteList);
                }
                break;
            }
            case "playMultiTimbreWithTid": {
                if (player != null && !this.isOboeLoading) {
                    int tid = 0;
                    Integer tid1 = (Integer) params.get("tid");
                    if (tid1 != null) {
                        tid = tid1.intValue();
                    }
                    Logger.debug("playMultiTimbreWithTid===>tid:" + tid);

                    List<List<Map<String, Object>>> notes = (List<List<Map<String, Object>>>) params.get("notes");
                    List<List<MidiNote>> midiNoteList = convertNotes(notes);
                    Logger.debug("notes===>" + new Gson().toJson(midiNoteList));
                    player.playMulPolyphonic(midiNoteList, tid);
                }
                break;
            }

            // Only stops playback and forgets the stored track. The player and its loaded tones
            // are kept for reuse. In whole mode the call does nothing.
            case "releasePlayer": {
                if (!this.isWholeMode) {
                    this.midiJson = "";
                    if (player != null) {
                        player.stop();
                    }
                }
                break;
            }

            case "stopMultiTimbre": {
                if (player != null && !this.isOboeLoading) {
                    player.stopTrackSounds();
                }
                break;
            }
            // This and the following transport cases route to compositionPlayer in whole mode and
            // to player otherwise, doing nothing when the target is null.
            case "seekToWholeMultiVoicePartTime": {
                Integer seekTime = (Integer) params.get("seekTime");
                if (this.isWholeMode) {
                    if (this.compositionPlayer != null && seekTime != null) {
                        this.compositionPlayer.setPlayPosition(seekTime.intValue());
                    }
                } else if (this.player != null && seekTime != null) {
                    player.seekTo(seekTime.intValue());
                }
                break;
            }
            case "replayPlayWholeMultiTimbre": {
                if (this.isWholeMode) {
                    if (this.compositionPlayer != null) {
                        this.compositionPlayer.reset();
                    }
                } else {
                    if (player != null) {
                        player.restart();
                    }
                }
                break;
            }
            case "openVibratoFilter": {
                int openVibrato = 0;
                Integer vibratoInt = (Integer) params.get("openVibrato");
                if (vibratoInt != null) {
                    openVibrato = vibratoInt.intValue();
                }
                if (player != null) {
                    player.enableVibrato(openVibrato);
                }
                break;
            }

            // Releases whichever engine is active, including the tone player and its key, and
            // always leaves whole mode.
            case "releasePlayWholeMultiTimbre": {
                if (this.isWholeMode) {
                    if (this.compositionPlayer != null) {
                        this.compositionPlayer.release();
                        this.compositionPlayer = null;
                    }
                } else {
                    releasePlayer();
                }

                this.isWholeMode = false;
                break;
            }
            case "pausePlayWholeMultiTimbre": {
                if (this.isWholeMode) {
                    if (this.compositionPlayer != null) {
                        this.compositionPlayer.pause();
                    }
                } else {
                    if (player != null) {
                        player.pausePlayback();
                    }
                }
                break;
            }
            case "resumePlayWholeMultiTimbre": {
                if (this.isWholeMode) {
                    if (this.compositionPlayer != null) {
                        this.compositionPlayer.resume();
                    }
                } else {
                    if (player != null) {
                        player.resume();
                    }
                }
                break;
            }
            case "startPlayWholeMultiTimbre": {
                if (this.isWholeMode) {
                    if (this.compositionPlayer != null) {
                        this.compositionPlayer.restart();
                    }
                } else {
                    if (player != null) {
                        player.restartPlayback();
                    }
                }
                break;
            }

            // isPlayedRecord chooses the mode, and any earlier compositionPlayer is released
            // first. Whole mode plays the track straight through MidiMixer with no output path.
            // Otherwise the track is stored and tones are loaded or reused, and sendLoadComplete
            // prepares playback once they are ready.
            case "autoPlayWholeMultiTimbre": {
                Boolean isPlayedRecord = (Boolean) params.get("isPlayedRecord");
                List<HashMap<String, Object>> tones = (List<HashMap<String, Object>>) params.get("tones");
                List<ChosenTone> chosenToneList = this.convertTones(tones);
                Log.e("chosenToneList===>", new Gson().toJson(chosenToneList));
                this.isWholeMode = isPlayedRecord != null && isPlayedRecord;
                if (this.compositionPlayer != null) {
                    this.compositionPlayer.release();
                    this.compositionPlayer = null;
                }
                if (this.isWholeMode) {
                    this.compositionPlayer = new MidiMixer(context, midiJson, chosenToneList, null, null, createProgressListener());
                } else {
                    this.midiJson =  midiJson;
                    String key = buildSoundPoolKey(mid, version, chosenToneList);
                    loadOrReuse(key, mid, version, midiJson, noteMap, chosenToneList, false);
                }
                break;
            }

            // Unknown methods return here so no success reply is sent after notImplemented.
            default:
                result.notImplemented();
                return;
        }
        // Dart's call completes with this reply; what the call does reaches Dart as events.
        result.success(null);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Only the method channel handler is removed. The event sink is left to the stream
        // handler's onCancel.
        methodChannel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    /**
     * Nothing is torn down for configuration changes, so loaded tones and playback survive them.
     */
    @Override public void onDetachedFromActivityForConfigChanges() {}

    /**
     * Releases the player, cancels pending delayed loads and posted events, and deletes the cache
     * directory of the application context.
     */
    @Override public void onDetachedFromActivity() {
        releasePlayer();
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        CacheFiles.delete(CacheFiles.getCacheDir(this.context));
    }

    @Override public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {}
}
