/*
 * Loads instrument tones for the notes of a MIDI file into a native engine and plays those notes
 * with timed start and stop events. startToneUpdate runs updateToneList on a worker pool, and
 * loadTones and collectTracks then build the sorted notes list and one "tid_note" key per distinct
 * sound. Message 8 makes the main thread submit one decrypt-and-load job per key, and each loaded
 * sound sends message 2 until loadedTimbreCount reaches totalTimbreCount. Message 100 acts as a
 * watchdog that reports failure after 3000 ms without activity. Playback runs either from a 10 ms
 * Timer that plays due notes or from playPolyphonic, which plays notes now or posts them as
 * delayed messages. Every started sound is recorded in activeSounds so that stop, pause and
 * release can turn it off.
 */
package app.midi.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.belraria.midi.BelrariaMidiBoard;
import com.belraria.midi.lib.CustomMidiBean;
import com.belraria.midi.lib.MidiNote;
import com.belraria.performer.player.bean.ChosenTone;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import util.CacheFiles;
import util.Logger;

import app.midi.audio.CompositionListener;
import app.midi.audio.MidiAudioUtils;
import app.midi.util.MidiFileUtils;

import callback.PlaybackListener;

/**
 * State is shared by the main-looper handlers, the 16-thread executor and the Timer thread, so
 * several fields are concurrent collections or volatile.
 */
public class MidiSoundPlayer {


    /**
     * Set to null by release; resetTimbreState and abandonAudioFocus skip their work when it is
     * null.
     */
    public Context context;

    /**
     * Set true when updateToneList begins and cleared by resetTimbreState. While it is true, a
     * second update is refused, engine noteOff calls are skipped and focus changes are ignored.
     */
    public boolean updating;

    public PlaybackListener playbackListener;// 单轨音轨数据加载回调 全局变量 方便调用
    public final int clientId;
    public final int categoryId;

    /**
     * Both handlers use the main looper, so their messages run one at a time on one thread. This
     * one handles load messages 0, 1, 2, 8, 9 and 100, and note messages 3 to 6.
     */
    public final Handler mainHandler; // 加载进度与音符播放消息
    public final Handler soundHandler; // 音符提前暂停与自然结束消息
    /**
     * Serves both as the interval between watchdog checks and as the idle time after which a load
     * is reported as failed.
     */
    public final int watchdogDelayMs = 3000;


    /**
     * Acts only after loading has finished, when no update is running and the player is not
     * released. Any loss sets audioFocusLost, and a later gain clears it and calls
     * onHeadsetStatus. Ducking is only logged.
     */
    public AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (playbackListener != null && context != null && !released && isLoadComplete() && !updating) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    Logger.log("VideoPreViewDialog", "===>失去音频焦点");
                    audioFocusLost = true;
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    Logger.log("VideoPreViewDialog", "===>获取音频焦点");
                    // onHeadsetStatus fires only after a recorded loss; a gain with no prior loss
                    // is ignored.
                    if (audioFocusLost) {
                        audioFocusLost = false;
                        playbackListener.onHeadsetStatus();
                    }
                }
                // This is a separate if rather than part of the chain above, so a transient loss
                // also marks focus as lost and a later gain still fires the callback.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    Logger.log("VideoPreViewDialog", "===>失去短暂焦点");
                    audioFocusLost = true;
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    Logger.log("VideoPreViewDialog", "===>Lower the volume");
                }
            }
        }
    };

    /**
     * Runs decryption, engine loading and each playSound call. release calls shutdownNow, and any
     * execute call after that is rejected by the executor.
     */
    public ExecutorService executor = Executors.newFixedThreadPool(16);
    public CompositionListener playerListener;

    /**
     * Note times multiplied by tempo and divided by 1000 give milliseconds. For example, start 480
     * with tempo 500 gives 240 ms. The value is set by updateToneList and stays 0 until then,
     * which turns every note time into 0.
     */
    public long tempo = 0;

    /**
     * Maps a "tid_noteNumber" key to the sound id returned by the engine's loadTones.
     */
    public final Map<String, Integer> soundIds = new ConcurrentHashMap<>();
    /**
     * Sound length per "tid_noteNumber" key from getTonesDuration, used directly as a message
     * delay in milliseconds.
     */
    public final Map<String, Long> soundDurations = new ConcurrentHashMap<>();
    /**
     * Latency per tid. It is passed to the engine on load, added to the note duration when
     * deciding whether to cut a sound short, and used to delay onNoteStop.
     */
    public final Map<Integer, Integer> toneLatencies = new HashMap<>();
    /**
     * Note count of the first track list seen by the last collect*Notes call.
     */
    public int firstTrackSize = 0;
    public final int defaultLatencyMs = 200;
    /**
     * Maps "trackNo_sequence" to "soundId_streamId" for each sound that has started and not yet
     * been stopped. Removing an entry is how each stop path claims the sound, so it is turned off
     * at most once.
     */
    public final Map<String, String> activeSounds = new ConcurrentHashMap<>();
    /**
     * incrementAndGet is used, so the first sound gets 2. The sequence only makes each
     * activeSounds key unique.
     */
    public final AtomicInteger noteSequence = new AtomicInteger(1);
    //当前时段所有需要播放的音轨
    public final List<String> pendingNoteKeys = new CopyOnWriteArrayList<String>();

    /**
     * Maps tid to a map of note number to encrypted file name, built once per tid in addTrackTone
     * from the instrument folder.
     */
    public final Map<Integer, Map<Integer, String>> timbreFiles = new HashMap<>();

    /**
     * Tones by track index in single-tone mode. This is the map read by playback, stopNote and
     * preparePlayer.
     */
    public final Map<Integer, ChosenTone> trackTones = new HashMap<>();

    /**
     * Maps "tid_noteNumber" to the note number. Repeated notes share one key, so its size is the
     * number of sounds to load.
     */
    public final Map<String, Integer> noteNumberByKey = new HashMap<String, Integer>();

    /**
     * Tones by track index and then by tid in multi-tone mode, where one track can use several
     * tones.
     */
    public final Map<Integer, Map<Integer, ChosenTone>> multiTrackTones = new HashMap<>();


    /**
     * Volatile because worker threads check it between slow steps so they can stop early after
     * release.
     */
    public volatile boolean released = false;


    /**
     * Set from the key count in collectTracks; isLoadComplete compares it with loadedTimbreCount.
     */
    public int totalTimbreCount = 0;


    /**
     * Incremented only in message 2 on the main thread, once per sound that loads fully.
     */
    public volatile int loadedTimbreCount = 0;
    /**
     * Set by preparePlayer and cleared by stop. While it is true, stopNote sends no onNoteStop.
     */
    public boolean loading;
    public long loadStartTime = 0;
    public float volume = 1.0f;
    /**
     * Set true once a load has finished, failed or found no tones. This stops scheduleWatchdog
     * from rearming.
     */
    public boolean hasNoTones = false;

    /**
     * Concurrent because worker threads add to it. Its contents become the comma list sent with
     * failure message 0.
     */
    public final Set<Integer> failedTids = ConcurrentHashMap.newKeySet();
    public final Map<Integer, List<Integer>> tidGroups = new HashMap<>();
    /**
     * Refreshed on each load step. The watchdog measures idle time from this value.
     */
    public long lastActivityTime = 0;
    public boolean audioFocusLost = false;
    /**
     * Counts successful decryptions (message 1), whether or not the engine load that follows
     * succeeds.
     */
    public int readyCount = 0;

    /**
     * Native engine handle. It is set to 0 after release, and each engine call site checks for 0
     * first.
     */
    public volatile long engineHandle;


    /**
     * Decrypted files left in the cache directory are deleted before anything else. The handlers
     * are created before the engine starts. The audio session setup passes output stream values to
     * the engine and requests focus.
     */
    public MidiSoundPlayer(Context context, int clientId, int categoryId, PlaybackListener playbackListener) {
        CacheFiles.delete(CacheFiles.getCacheDir(context));
        this.context = context;
        this.playbackListener = playbackListener;
        this.clientId = clientId;
        this.categoryId = categoryId;
        soundHandler = createSoundHandler();
        mainHandler = createControlHandler();
        engineHandle = BelrariaMidiBoard.startEngine(256);
        setupAudioSession(this.context);
        Logger.info("初始化OBOE播放器====>");
    }


    public boolean isAudioFocusLost() {
        return audioFocusLost;
    }

    /**
     * Runs on the main thread through message 8. For each key it looks up the file for the note
     * and submits a decrypt job. The loop ends at the first key whose tid has already failed or
     * whose note has no file, so later keys are not submitted.
     */
    public final void prepareTimbreFiles() {
        if (noteNumberByKey.isEmpty() || timbreFiles.isEmpty()) {
            Logger.debug("每个音色库tid对应文件和音符集合为空===>");
            sendFailure(formatFailedTids());
            return;
        }
        Iterator<String> noteNumberEntry = noteNumberByKey.keySet().iterator();
        while (noteNumberEntry.hasNext()) {
            if (released) return;
            final String tone = noteNumberEntry.next();
            final int tid = parseKeyPart(tone, true);
            final Integer note = noteNumberByKey.get(tone);
            final Map<Integer, String> typeFileNames = timbreFiles.get(tid);
            // sendFailure only posts message 0. Because this method itself runs on that handler,
            // the reset that message 0 performs happens after this loop has finished, not during
            // it.
            if (typeFileNames == null || typeFileNames.isEmpty() || note == null) {
                Logger.debug("音色库tid对应 文件和音符集合为空===>");
                sendFailure(String.valueOf(tid));
                continue;
            }
            if (!released && !failedTids.contains(tid)) {
                final String fileName = typeFileNames.get(note);

                if (!TextUtils.isEmpty(fileName)) {
                    executor.execute(() -> decryptTimbreFile(tid, note, fileName));
                    continue;
                }
                Logger.debug("读取单音轨音色错误缺少音色文件===>" + tid + "====>" + note);
                markTimbreFailed(tid);

            }
            return;
        }
    }

    /**
     * Runs on the executor. It decrypts one file into a cache path built from tid, note and
     * extension, posts message 1, and loads the result into the engine on the same worker thread.
     * An exception is logged without marking the tid as failed.
     */
    private void decryptTimbreFile(final int tid, final Integer note, final String fileName) {
        try {
            if (released) return;
            if (context != null) {
                final String outFile = CacheFiles.getToneFile(context, tid, note, MidiFileUtils.getFileExtension(fileName));
                final boolean success = MidiAudioUtils.decryptToFile(fileName, outFile);
                // Decryption can take long enough for release to happen meanwhile, so released is
                // checked again before touching the engine.
                if (released) return;
                if (success) {
                    mainHandler.sendEmptyMessage(1);
                    Logger.debug("文件解密成功：=====>" + outFile);
                    loadTimbreFile(tid, outFile, note);
                } else {
                    Logger.debug("文件解密失败：=====>" + tid + "====" + note);
                    markTimbreFailed(tid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(e);
        }
    }

    /**
     * Only records the tid and sends no message. The failure reaches the listener later through
     * formatFailedTids in the watchdog or in another sendFailure call.
     */
    public final void markTimbreFailed(int tid) {
        failedTids.add(tid);
    }

    /**
     * Called on completion, failure, no tones and release. soundIds and both counters are kept, so
     * loaded sounds stay playable and isLoadComplete stays true after a successful load.
     */
    public final void resetTimbreState() {
        updating = false;
        noteNumberByKey.clear();
        failedTids.clear();
        timbreFiles.clear();
        if (context != null) {
            CacheFiles.delete(CacheFiles.getCacheDir(context));
        }
    }

    /**
     * Gson writes the set as a JSON array, and the brackets are trimmed. For example, [3,7]
     * becomes "3,7". With no failures it returns null, and message 0 then passes null to
     * onLoadFail.
     */
    public final String formatFailedTids() {
        if (!failedTids.isEmpty()) {
            String all = new Gson().toJson(failedTids);
            return all.substring(1, all.length() - 1);
        }
        return null;
    }

    /**
     * Flattens only the tracks whose tone is enabled, tags each note with its list index as its
     * track, and sorts by start time. It returns the earliest start among the added notes, or 0.
     * For example, with track 0 disabled and track 1 starting at 120 and 480, the result is 120.
     */
    public final int collectPolyphonicNotes(List<List<MidiNote>> allNoteList, List<MidiNote> mPlayerNoteList) {
        int startTime = 0;
        if (allNoteList != null && !allNoteList.isEmpty()) {
            int trackNo = 0;
            int firstStart = -1;
            Iterator<List<MidiNote>> trackNoteEntry = allNoteList.iterator();
            while (trackNoteEntry.hasNext()) {
                final List<MidiNote> trackNoteList = trackNoteEntry.next();
                if (trackNo == 0) {
                    firstTrackSize = trackNoteList.size();
                }
                ChosenTone tone = trackTones.get(trackNo);
                Logger.debug("tone====>" + new Gson().toJson(tone));
                if (tone != null && tone.getEnable()) {
                    Iterator<MidiNote> noteEntry = trackNoteList.iterator();
                    while (noteEntry.hasNext()) {
                        final MidiNote note = noteEntry.next();
                        note.setTrack(trackNo);
                        mPlayerNoteList.add(note);
                        if (firstStart == -1) {
                            firstStart = note.getStartTime();
                        } else {
                            firstStart = Math.min(firstStart, note.getStartTime());
                        }
                    }
                }
                trackNo++;
            }
            // Collections.sort is stable, so notes with equal start times keep their track order.
            Collections.sort(mPlayerNoteList, (n1, n2) -> n1.getStartTime() - n2.getStartTime());
            startTime = (firstStart != -1) ? firstStart : 0;
        }
        return startTime;
    }

    /**
     * Same as collectPolyphonicNotes, except every track is included whatever its tone setting.
     */
    public final int collectMulPolyphonicNotes(List<List<MidiNote>> allNoteList, List<MidiNote> mPlayerNoteList) {
        int startTime = 0;
        if (allNoteList != null && !allNoteList.isEmpty()) {
            int trackNo = 0;
            int firstStart = -1;
            Iterator<List<MidiNote>> trackNoteEntry = allNoteList.iterator();
            while (trackNoteEntry.hasNext()) {
                final List<MidiNote> trackNoteList = trackNoteEntry.next();
                if (trackNo == 0) {
                    firstTrackSize = trackNoteList.size();
                }
                // 多音色模式下不检查音色开关，所有声部都参与播放
                Iterator<MidiNote> noteEntry = trackNoteList.iterator();
                while (noteEntry.hasNext()) {
                    final MidiNote note = noteEntry.next();
                    Logger.debug("获取开始时间===>" + new Gson().toJson(note));
                    note.setTrack(trackNo);
                    mPlayerNoteList.add(note);
                    if (firstStart == -1) {
                        firstStart = note.getStartTime();
                    } else {
                        firstStart = Math.min(firstStart, note.getStartTime());
                    }
                    Logger.debug("开始时间===>" + firstStart);
                }
                trackNo++;
            }
            Collections.sort(mPlayerNoteList, (n1, n2) -> n1.getStartTime() - n2.getStartTime());
            startTime = (firstStart != -1) ? firstStart : 0;
        }
        return startTime;
    }

    /**
     * Notes at or before startTime play at once. Later ones are posted as message 3 after (start −
     * startTime) × tempo / 1000 ms. For example, startTime 120, start 600 and tempo 500 give 240
     * ms. Both paths play with allowEarlyPause false.
     */
    public final void playOrDelayNote(int trackNo, int startTime, final MidiNote note, int tid) {
        if (note.getStartTime() <= startTime) {
            Logger.debug(trackNo + "==马上播放====>" + note.getNumber() + "===音强==" + note.getVelocity());
            playNoteAsync(trackNo, tid, note, false);
            if (playbackListener != null) {
                playbackListener.onNoteStart(clientId, categoryId, trackNo, note);
            }
        } else {
            long delay = (note.getStartTime() - startTime) * tempo / 1000;
            Logger.debug(note.getNumber() + "===延时播放delayed====>" + (delay) + "===duration:" + note.getDuration() * tempo / 1000 + "=======" + System.currentTimeMillis());
            mainHandler.sendMessageDelayed(createDelayedPlayMessage(trackNo, tid, note), delay);
        }
    }

    /**
     * Message 3 carries the track, the tid and the note object; the control handler plays it and
     * calls onNoteStart.
     */
    public final Message createDelayedPlayMessage(int trackNo, int tid, MidiNote note) {
        Message message = new Message();
        message.what = 3;
        message.arg1 = trackNo;
        message.arg2 = tid;
        message.obj = note;
        return message;
    }

    /**
     * Returns the latest scaled end time over notes, or 0 when notes is empty. The timer stops
     * playback once the position passes this value.
     */
    public final int computeDurationMs() {
        int maxEnd = 0;
        if (notes != null && !notes.isEmpty()) {
            Iterator<MidiNote> iter = notes.iterator();
            while (iter.hasNext()) {
                final MidiNote n = iter.next();
                final int end = (int) (n.getEndTime() * tempo / 1000);
                maxEnd = Math.max(maxEnd, end);
            }
        }
        return maxEnd;
    }

    /**
     * Ticks every 10 ms after a 10 ms delay on the Timer thread. The position grows by the
     * measured time since the previous tick rather than a fixed 10, so late ticks catch up. Every
     * tenth tick reports progress, and passing durationMs reports stop and pauses.
     */
    public final void startTimer() {
        // Cancelling first means a restart never leaves two timers advancing the same position.
        cancelTimer();
        mTimer = new Timer();
        lastTickTime = System.currentTimeMillis();
        tickCount = 0;
        Logger.debug("startTimer=====>");
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    final long now = System.currentTimeMillis();
                    final long delta = now - lastTickTime;
                    // playPositionMs is not reset by startTimer, so resuming continues from the
                    // paused position; only seekTo and preparePlayer move it.
                    playPositionMs += delta;
                    playDueNotes();
                    tickCount++;
                    if (tickCount % 10 == 0) {
                        notifyPlayerState("playProgressCallback", (int) playPositionMs);
                    }
                    if (playPositionMs > durationMs) {
                        notifyPlayerState("stop", 0);
                        pausePlayback();
                    }
                    lastTickTime = System.currentTimeMillis();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 10, 10);
    }

    /**
     * Timer.cancel drops future ticks; a tick already running still finishes.
     */
    public final void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
    }

    /**
     * Replaced on each startTimer and set to null by cancelTimer.
     */
    public Timer mTimer = null;//播放同步计时器
    public long lastTickTime;
    public int tickCount;


    /**
     * Message 6 only forwards onNoteStop to the listener, with no engine call.
     */
    public final Message createStopNoteMessage(int trackNo, MidiNote note) {
        Message message = new Message();
        message.what = 6;
        message.arg1 = trackNo;
        message.obj = note;
        return message;
    }

    /**
     * Message 5 marks the natural end of a sound; arg2 carries the sequence index that playSound
     * used in its activeSounds key.
     */
    public final Message createSoundEndMessage(int trackNo, int tid, MidiNote note) {
        Message message = new Message();
        message.what = 5;
        message.arg1 = trackNo;
        message.arg2 = tid;
        message.obj = note;
        return message;
    }

    /**
     * Message 4 stops a sound early on the control handler; arg2 is the sequence index, not a tone
     * id.
     */
    public final Message createEarlyPauseMessage(int trackNo, int tid, MidiNote note) {
        Message message = new Message();
        message.what = 4;
        message.arg1 = trackNo;
        message.arg2 = tid;
        message.obj = note;
        Logger.debug("音频提早暂停消息=======>trackNum:" + trackNo + "  index:" + tid + "  note: " + (note == null ? "" : note.getNumber()));
        return message;
    }

    /**
     * Kept sorted by start time and filled by preparePlayer or collectTracks. playDueNotes walks
     * it from nextNoteIndex.
     */
    public final List<MidiNote> notes = new ArrayList<>();

    public int durationMs = 0;
    /**
     * Index of the first note not yet played by the timer path; set by seekTo and preparePlayer.
     */
    public volatile int nextNoteIndex = 0;


    /**
     * Written by the Timer thread and by seekTo, and read by playDueNotes.
     */
    public volatile long playPositionMs = 0;

    @SuppressLint("HandlerLeak")
    public Handler createSoundHandler() {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 10: {
                        final int trackNo = message.arg1;
                        final int tid = message.arg2;
                        final MidiNote msgNote = (MidiNote) message.obj;
                        stopNote(trackNo, tid, msgNote);
                        break;
                    }
                    case 11: {
                        final int trackNo = message.arg1;
                        final int tid = message.arg2;
                        // Rebuilt from track and sequence index, this key matches the one
                        // playSound stored.
                        final String activeKey = trackNo + "_" + tid;
                        activeSounds.remove(activeKey);
                        break;
                    }
                }
            }
        };
    }

    @SuppressLint("HandlerLeak")
    public Handler createControlHandler() {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 100: {
                        Logger.debug("超时心跳======>" + (System.currentTimeMillis() - lastActivityTime) + "====" + totalTimbreCount + "==" + loadedTimbreCount + "===" + hasNoTones);
                        // Fails the load only when more than watchdogDelayMs has passed with no
                        // activity. Otherwise it posts the next check, so the chain continues
                        // until hasNoTones or released stops it.
                        if (System.currentTimeMillis() - lastActivityTime > watchdogDelayMs) {
                            sendFailure(formatFailedTids());
                        } else {
                            scheduleWatchdog();
                        }
                        break;
                    }
                    // Posted 50 ms after the last sound loads and reports 100 percent.
                    case 9: {
                        if (playbackListener != null) {
                            playbackListener.onLoadProgress(clientId, categoryId, 100);//加载完成
                        }
                        break;
                    }
                    // Runs the file preparation on the main thread. Exceptions are printed and
                    // swallowed, so the watchdog is left to report a stall.
                    case 8: {
                        if (!released) {
                            try {
                                prepareTimbreFiles();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    // The listener hears of the failure only while loading is incomplete. Setting
                    // hasNoTones stops the watchdog, and the reset clears updating so a new update
                    // can start.
                    case 0: {
                        String tids = (String) message.obj;
                        if (!isLoadComplete() && playbackListener != null) {
                            playbackListener.onLoadFail(tids);
                        }
                        hasNoTones = true;
                        resetTimbreState();
                        break;
                    }
                    // Each decryption refreshes lastActivityTime, so slow engine loads after fast
                    // decryptions do not trip the watchdog.
                    case 1: {
                        if (!released) {
                            lastActivityTime = System.currentTimeMillis();
                        }
                        readyCount++;
                        break;
                    }
                    case 2: {
                        loadedTimbreCount += 1;
                        // Float division then truncation: 3 of 8 loaded gives 37. When the count
                        // reaches the total, the state is reset, 100 percent follows through
                        // message 9, and hasNoTones ends the watchdog.
                        int percent = (int) (loadedTimbreCount * 100F / totalTimbreCount);
                        Logger.debug("加载进度=======>" + totalTimbreCount + "===========" + loadedTimbreCount);
                        lastActivityTime = System.currentTimeMillis();
                        if (percent >= 100 || totalTimbreCount == loadedTimbreCount) {
                            resetTimbreState();
                            Logger.debug("加载耗时=======>" + (System.currentTimeMillis() - loadStartTime));
                            mainHandler.sendEmptyMessageDelayed(9, 50);
                            hasNoTones = true;
                        } else if (playbackListener != null) {
                            playbackListener.onLoadProgress(clientId, categoryId, percent);
                        }
                        break;
                    }
                    case 3: {
                        final int trackNo = message.arg1;
                        final int tid = message.arg2;
                        final MidiNote note = (MidiNote) message.obj;
                        // Delayed start posted by playOrDelayNote, played with allowEarlyPause
                        // false.
                        playNoteAsync(trackNo, tid, note, false);
                        if (playbackListener != null) {
                            playbackListener.onNoteStart(clientId, categoryId, trackNo, note);
                        }
                        break;
                    }
                    case 4: {
                        final int trackNo = message.arg1;
                        final int tid = message.arg2;
                        final MidiNote msgNote = (MidiNote) message.obj;
                        // Early stop posted by playSound for tracks other than 0 whose held time
                        // is shorter than the sound.
                        stopNote(trackNo, tid, msgNote);
                        break;
                    }
                    case 5: {
                        final int trackNo = message.arg1;
                        final int tid = message.arg2;
                        final MidiNote msgNote = (MidiNote) message.obj;
                        final String activeKey = trackNo + "_" + tid;
                        // An empty token means the sound was already stopped elsewhere, so no
                        // second onNoteStop is sent.
                        final String token = activeSounds.remove(activeKey);
                        if (trackNo == 0) {
                            // Track 0 keys are also kept in pendingNoteKeys, so they are dropped
                            // there as well when the sound ends by itself.
                            pendingNoteKeys.remove(activeKey);
                        }
                        if (playbackListener == null || TextUtils.isEmpty(token)) {
                            break;
                        }
                        playbackListener.onNoteStop(clientId, categoryId, trackNo, msgNote);
                        break;
                    }
                    case 6: {
                        final int trackNo = message.arg1;
                        final MidiNote note = (MidiNote) message.obj;
                        // Notification only: the engine sound was already turned off in stopNote
                        // before this message was posted.
                        if (playbackListener == null || note == null)
                            break;
                        playbackListener.onNoteStop(clientId, categoryId, trackNo, note);
                        break;
                    }
                }
            }
        };
    }

    /**
     * Arms the next check only while a load is still in progress and the player is not released.
     */
    public final void scheduleWatchdog() {
        if (!hasNoTones && !released) {
            mainHandler.sendEmptyMessageDelayed(100, watchdogDelayMs);
        }
    }

    public final boolean isNoteDue(MidiNote note, long positionMs) {
        // The start time is cast to long before multiplying, so large tick values times tempo do
        // not overflow int. With tempo 500 and start 1000 the scaled time is 500 ms. At position
        // 496 the gap is 4, so the note is due, and notes up to 5 ms early count as due.
        long start = ((long) note.getStartTime()) * tempo / 1000;
        return start - positionMs <= 5;
    }

    /**
     * Runs on the executor. Each check that fails breaks out of the do/while(false) to a single
     * log line. On success it starts the sound, records it, and schedules how it ends. Volume is
     * min(volume, (velocity + 1) / 128): velocity 63 gives 0.5 and velocity 127 gives 1.0.
     */
    private void playSound(int tid, MidiNote note, int trackNo, boolean allowEarlyPause) {
        String statusMessage;
        do {
            if (!isLoadComplete()) {
                statusMessage = "播放音频出错playSound======>";
                break;
            }
            // MIDI note numbers run from 0 to 127; a tid of 0 or less means no tone.
            if (tid <= 0 || note.getNumber() > 127) {
                statusMessage = "播放音频出错======>tone != null && note != null";
                break;
            }
            final String soundKey = tid + "_" + note.getNumber();
            final Integer soundId = soundIds.get(soundKey);
            if (soundId == null || engineHandle == 0 || released) {
                statusMessage = "播放音频出错======>soundID == null || mEngineHandle <= 0" + soundId + "===" + engineHandle;
                break;
            }
            final int index = noteSequence.incrementAndGet();
            final String activeKey = trackNo + "_" + index;
            final int trackVolume = note.getVelocity();
            final float volumeValue = this.volume;
            final float finalVolume = Math.min(volumeValue, (trackVolume + 1) / 128F);
            Logger.debug("trackNum===>" + trackNo + "    index====>" + index + "  noteNumber=>" + note.getNumber() + "  soundID==》" + soundId + "  volume===>" + finalVolume);
            final long duration = note.getDuration() * tempo / 1000;
            // Release can happen between the first check and noteOn, so the handle and the flag
            // are checked again right before the engine call.
            if (engineHandle == 0 || released) return;
            final int streamId = BelrariaMidiBoard.noteOn(engineHandle, soundId, finalVolume);
            activeSounds.put(activeKey, soundId + "_" + streamId);
            long soundDuration = 0;
            if (soundDurations.containsKey(soundKey) && soundDurations.get(soundKey) != null) {
                soundDuration = soundDurations.get(soundKey);
            }
            final Integer latency = toneLatencies.get(tid);
            final long offset = (latency == null) ? 0 : latency;
            // Timer path. If duration plus latency reaches the sound length, only the bookkeeping
            // is cleared when the sound ends (message 11). Otherwise the sound is cut after the
            // note duration (message 10). For example, duration 300, latency 200 and length 1200
            // give 500 < 1200, so the sound stops after 300 ms.
            if (allowEarlyPause) {
                if (duration + offset >= soundDuration) {
                    sendNaturalEndMessage(trackNo, index, note, soundDuration);
                } else {
                    sendEarlyPauseMessage(trackNo, index, note, duration);
                }
                return;
            }
            if (trackNo == 0) pendingNoteKeys.add(activeKey);
            // Polyphonic path. Tracks other than 0 are cut after the note duration when they are
            // shorter than the sound. Track 0 always runs until the end message.
            if (trackNo != 0 && (duration + offset) < soundDuration) {
                mainHandler.sendMessageDelayed(createEarlyPauseMessage(trackNo, index, note), duration);
                statusMessage = (trackNo + 1) + "声部====>" + duration + "  毫秒之后暂停";
            } else {
                // When no length was recorded (0), the note duration is used as the end delay
                // instead.
                final long delay = (soundDuration > 0) ? soundDuration : duration;
                mainHandler.sendMessageDelayed(createSoundEndMessage(trackNo, index, note), delay);
                statusMessage = trackNo + "声部====>在" + soundDuration + "毫秒之后播放完毕";
            }
            break;
        } while (false);
        Logger.debug(statusMessage);
    }

    /**
     * Posts message 11 to the sound handler, immediately when the delay is 0 or less.
     */
    public final void sendNaturalEndMessage(int trackNo, int tid, MidiNote note, long delay) {
        final Message endMsg = new Message();
        endMsg.what = 11;
        endMsg.arg1 = trackNo;
        endMsg.arg2 = tid;
        endMsg.obj = note;
        Logger.debug("音频自然结束=======>trackNum:" + trackNo + "  index:" + tid + "  note: " + (note == null ? "" : note.getNumber()));
        if (delay > 0) {
            soundHandler.sendMessageDelayed(endMsg, delay);
        } else {
            soundHandler.sendMessage(endMsg);
        }
    }

    /**
     * Posts message 10 to the sound handler, immediately when the delay is 0 or less.
     */
    public final void sendEarlyPauseMessage(int trackNo, int tid, MidiNote note, long delay) {
        final Message pauseMsg = new Message();
        pauseMsg.what = 10;
        pauseMsg.arg1 = trackNo;
        pauseMsg.arg2 = tid;
        pauseMsg.obj = note;
        Logger.debug("音频提早暂停消息=======>trackNum:" + trackNo + "  index:" + tid + "  note: " + (note == null ? "" : note.getNumber()) + "===delay==" + delay);
        if (delay > 0) {
            soundHandler.sendMessageDelayed(pauseMsg, delay);
        } else {
            soundHandler.sendMessage(pauseMsg);
        }
    }

    /**
     * Posts message 0; tids may be null or a comma list of failed tone ids.
     */
    public final void sendFailure(String tids) {
        Message message = new Message();
        message.what = 0;
        message.obj = tids;
        mainHandler.sendMessage(message);
    }

    /**
     * Order matters. Focus is released first so callbacks stop. Sounds are stopped while released
     * is still false. Maps are cleared, then handlers are emptied, and the engine is stopped last.
     */
    public void release() {
        // 先停止音频（仅移除焦点监听），暂停焦点改变回调
        abandonAudioFocus();
        // 停止所有正在播放的音轨
        stopAllSounds();
        // Set only after stopAllSounds, because stopAllSounds skips noteOff once released is true.
        released = true;
        // 取消计时器
        cancelTimer();
        soundIds.clear();
        soundDurations.clear();
        trackTones.clear();
        multiTrackTones.clear();
        activeSounds.clear();
        pendingNoteKeys.clear();
        toneLatencies.clear();
        notes.clear();
        tidGroups.clear();
        // Must run before context is set to null, because it needs the context to delete the cache
        // directory.
        resetTimbreState();
        context = null;
        hasNoTones = false;
        // Removing queued messages keeps delayed note starts, stops and watchdog checks from
        // firing after release.
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (soundHandler != null) {
            soundHandler.removeCallbacksAndMessages(null);
        }
        // shutdownNow interrupts workers; running jobs also see released and return early.
        executor.shutdownNow();
        BelrariaMidiBoard.stopEngine(engineHandle);
        engineHandle = 0;
        playbackListener = null;
        Logger.debug("释放音色库缓存 release============>");
    }

    /**
     * Runs on the executor. The updating flag refuses overlapping updates. A missing MIDI bean
     * posts failure message 0, whose reset clears updating again.
     */
    private void updateToneList(String path, List<ChosenTone> tones, boolean isMulTone) {
        if (released || updating) return;
        updating = true;
        lastActivityTime = System.currentTimeMillis();
        CustomMidiBean midiData = MidiFileUtils.loadMidiBean(context, clientId, categoryId, path);
        if (midiData != null) {
            Logger.debug("CustomMidiBean updateToneList==========>");
            // tempo must be set before loadTones, because the note lists built next are scaled by
            // it during playback.
            tempo = MidiFileUtils.getBeatDuration(midiData);
            loadTones(midiData, tones, isMulTone);
        } else {
            Logger.debug("midi对象为空 updateToneList==========>");
            sendFailure(null);
        }
    }

    /**
     * Builds the timer-path note list from a parsed file, using only tracks enabled in trackTones
     * (multi-tone settings are not consulted). It resets position and index, sorts by start,
     * computes the length and reports "prepered". A parse failure reports "fail".
     */
    public void preparePlayer(String filePath, CompositionListener listener) {
        playerListener = listener;
        playPositionMs = 0;
        nextNoteIndex = 0;
        durationMs = 0;
        loading = true;
        CustomMidiBean midiData = MidiAudioUtils.parseMidi(filePath);
        if (midiData == null || midiData.getTracks() == null) {
            notifyPlayerState("fail", 0);
            return;
        }
        notes.clear();

        for (int i = 0; i < midiData.getTracks().size(); i++) {
            ChosenTone tone = trackTones.get(i);
            if (tone != null && tone.getEnable()) {
                List<MidiNote> trackNotes = midiData.getTracks().get(i).getNotes();
                for (MidiNote midiNote : trackNotes) {
                    midiNote.setTrack(i);
                    notes.add(midiNote);
                }
            } else {
                Logger.debug("createPlayer 音色配置tone false===>" + new Gson().toJson(tone));
            }
        }

        Collections.sort(notes, (n1, n2) -> n1.getStartTime() - n2.getStartTime());
        for (MidiNote midiNote : notes) {
            Logger.debug("createPlayer mPlayerNoteList===>" + new Gson().toJson(midiNote));
        }
        durationMs = computeDurationMs();
        if (playerListener != null)
            playerListener.onStatus("prepered", durationMs);
    }

    /**
     * Stops and starts again from the current position; it does not seek.
     */
    public void restartPlayback() {
        pausePlayback();
        startPlayback();
    }

    /**
     * Notes already due play before the first tick instead of waiting 10 ms.
     */
    public final void startPlayback() {
        notifyPlayerState("start", 0);
        playDueNotes();
        startTimer();
    }

    public void notifyPlayerState(String state, int des) {
        if (playerListener != null)
            playerListener.onStatus(state, des);
    }

    /**
     * Stops the timer and every sound; playPositionMs and nextNoteIndex are kept for resume.
     */
    public void pausePlayback() {
        Logger.debug("播放暂停======>");
        cancelTimer();
        stopAllSounds();
    }

    /**
     * Passes the parameter to the engine's vibrato filter on the current handle.
     */
    public void enableVibrato(int param) {
        BelrariaMidiBoard.openVibratoFilter(engineHandle, param);
    }

    /**
     * Each token is "soundId_streamId". noteOff runs only while the engine is ready, but the map
     * is cleared in every case, so skipped sounds are no longer tracked.
     */
    public void stopAllSounds() {
        for (String key : activeSounds.keySet()) {
            String stopStr = activeSounds.get(key);
            Logger.info("stopAllSound stopStr========>" + stopStr);
            if (TextUtils.isEmpty(stopStr)) {
                continue;
            }
            String[] array = stopStr.split("_");
            if (array.length >= 2) {
                try {
                    int id = Integer.parseInt(array[0]);
                    int sid = Integer.parseInt(array[1]);
                    if (!released && engineHandle != 0 && !updating && isLoadComplete()) {
                        BelrariaMidiBoard.noteOff(engineHandle, id, sid);
                    }

                } catch (Exception e) {
                    Logger.info("========>" + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                Logger.info("array.length========>" + array.length);
            }
        }
        activeSounds.clear();
        //暂停播放时关闭所有音轨
    }

    /**
     * Passes the device output sample rate and frames per buffer to the engine as its default
     * stream values, turns the speakerphone on, and requests transient focus on the music stream.
     */
    public void setupAudioSession(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (manager != null) {
            BelrariaMidiBoard.setDefaultStreamValues(Integer.parseInt(manager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)),
                    Integer.parseInt(manager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)));
            manager.setSpeakerphoneOn(true);
            //获取音频焦点
            Logger.info("焦点监听requestAudioFocus=====>" + manager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK));

        }
    }

    /**
     * Does nothing without a context. Once focus is abandoned, the listener field is set to null.
     */
    public void abandonAudioFocus() {
        if (context != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.abandonAudioFocus(focusListener);
                focusListener = null;
            }
        }
    }

    /**
     * Resets the group map and counters for a new round and arms the watchdog. The update itself
     * is submitted only when the engine handle is nonzero.
     */
    public void startToneUpdate(String path, List<ChosenTone> tones, Map<Integer, List<Integer>> groups, boolean isMulTone) {
        // 每次开始新一轮更新时清空旧进度与记录
        tidGroups.clear();
        tidGroups.putAll(groups);
        loadedTimbreCount = 0;
        totalTimbreCount = 0;

        // Armed before any work starts, so a load that never begins is still reported after the
        // timeout. An earlier update's end set hasNoTones, and its watchdog gives way to this one.
        hasNoTones = false;
        // Any pending check from an earlier round is removed so only one watchdog chain runs.
        mainHandler.removeMessages(100);
        scheduleWatchdog();
        if (engineHandle != 0) {
            loadStartTime = System.currentTimeMillis();
            executor.execute(() -> {
                updateToneList(path, tones, isMulTone);
            });
        }
    }

    // 停止当前时段的声部
    public void stopTrackSounds() {
        // Stops the track 0 sounds listed in pendingNoteKeys. Each key is removed from both maps
        // before noteOff, so the later message 5 for that sound sends no onNoteStop.
        if (pendingNoteKeys.isEmpty())
            return;
        if (released || engineHandle == 0 || updating || !isLoadComplete())
            return;
        try {
            // A snapshot is iterated while the live list is edited.
            ArrayList<String> temp = new ArrayList<String>(pendingNoteKeys);
            Iterator<String> it = temp.iterator();
            while (it.hasNext()) {
                final String tone = it.next();
                if (TextUtils.isEmpty(tone))
                    continue;
                pendingNoteKeys.remove(tone);
                String stopStr = activeSounds.remove(tone);
                if (TextUtils.isEmpty(stopStr))
                    continue;
                String[] array = stopStr.split("_");
                if (array.length < 2)
                    continue;
                int id = Integer.parseInt(array[0]);
                int sid = Integer.parseInt(array[1]);
                // Checked again for each key, because release or an update can start on another
                // thread during the loop.
                if (released || engineHandle == 0 || updating || !isLoadComplete())
                    return;
                BelrariaMidiBoard.noteOff(engineHandle, id, sid);
            }
        } catch (Exception e) {
            Logger.info("stopSoundByTrackO ========>" + e.getMessage());
            e.printStackTrace();
        }
    }


    public void stop() {
        // 停止当前音乐并清空音符列表
        notes.clear();
        pausePlayback();
        loading = false;
    }

    public void restart() {
        // 重新开始播放（从头播放）
        seekTo(0);
        pausePlayback();
        startPlayback();
    }

    public void resume() {
        // 恢复之前暂停的播放
        Logger.debug("resume=========>");
        // startTimer cancels any running timer, so a resume while already playing does not double
        // the ticks.
        startPlayback();
    }

    public void seekTo(int timestampMs) {
        // 跳转到指定时间戳并同步更新播放位置与下一轮待播放的音符索引
        playPositionMs = timestampMs;
        if (notes == null || notes.isEmpty())
            return;
        int index = 0;
        for (MidiNote note : notes) {
            // nextNoteIndex moves to the first note starting at or after the timestamp; if every
            // note starts earlier, it moves past the last note.
            if (note.getStartTime() * tempo / 1000 >= timestampMs) {
                nextNoteIndex = index;
                return;
            }
            index++;
        }
        nextNoteIndex = index;
    }

    /**
     * Plays note lists relative to their earliest enabled start, so the first notes sound at once.
     * Track numbers come from list positions and tones from trackTones.
     */
    public void playPolyphonic(List<List<MidiNote>> allNoteList) {
        Logger.debug("playPolyphonic======>时间：" + System.currentTimeMillis());
        if (allNoteList != null && !allNoteList.isEmpty()) {
            List<MidiNote> mPlayerNoteList = new ArrayList<>();
            Logger.debug("playPolyphonic Gson======>" + new Gson().toJson(allNoteList));
            int startTime = collectPolyphonicNotes(allNoteList, mPlayerNoteList);
            Logger.debug("startTime======>时间：" + System.currentTimeMillis());
            Logger.debug("playPolyphonic 开始时间======>" + startTime);
            for (MidiNote note : mPlayerNoteList) {
                ChosenTone tone = trackTones.get(note.getTrack());
                if (tone == null || !tone.getEnable()) {
                    continue;
                }
                playOrDelayNote(note.getTrack(), startTime, note, tone.getChosenTid());
            }
        }
    }

    /**
     * Splits a "tid_note" key: "12_60" gives 12 or 60. An empty key, a missing part or a
     * non-number gives 0.
     */
    public final int parseKeyPart(String key, boolean first) {
        if (!TextUtils.isEmpty(key)) {
            String[] parts = key.split("_");
            try {
                return Integer.parseInt(first ? parts[0] : parts[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;

    }

    /**
     * Every note uses the one given tid, whatever track it came from; a tid of 0 or less does
     * nothing.
     */
    public void playMulPolyphonic(List<List<MidiNote>> allNoteList, int tid) {
        if (allNoteList == null || allNoteList.isEmpty() || tid <= 0) return;
        List<MidiNote> mPlayerNoteList = new ArrayList<>();
        Logger.debug("playMulPolyphonic Gson======>" + new Gson().toJson(allNoteList));

        int startTime = collectMulPolyphonicNotes(allNoteList, mPlayerNoteList);

        Logger.debug("startTime======>时间：" + System.currentTimeMillis());
        Logger.debug("playPolyphonic 开始时间======>" + startTime);
        for (MidiNote note : mPlayerNoteList) {
            playOrDelayNote(note.getTrack(), startTime, note, tid);
        }

    }

    /**
     * Adds an enabled track's notes to notes and one key per tid and note number. The tid's file
     * map is built only the first time that tid is seen. An empty folder posts a failure for that
     * tid.
     */
    public final void addTrackTone(CustomMidiBean midiData, ChosenTone tone, int i) {
        if (tone != null && tone.getEnable()) {
            List<MidiNote> trackNotes = midiData.getTracks().get(i).getNotes();
            for (MidiNote midiNote : trackNotes) {
                midiNote.setTrack(i);
                notes.add(midiNote);
                noteNumberByKey.put(tone.getChosenTid() + "_" + midiNote.getNumber(), midiNote.getNumber());
            }
            if (!timbreFiles.containsKey(tone.getChosenTid())) {
                String folderUrl = MidiFileUtils.findInstrumentSubDir(context, tone.getChosenTid());
                Logger.debug("获取到加密音色目录=========>" + folderUrl);
                if (!TextUtils.isEmpty(folderUrl)) {
                    List<String> noteFiles = MidiFileUtils.listFileNames(folderUrl);
                    Map<Integer, String> typeFileNames = MidiFileUtils.buildNoteFileMapInDir(noteFiles, folderUrl);
                    timbreFiles.put(tone.getChosenTid(), typeFileNames);
                } else {
                    Logger.debug("音色目录为空 异常=========>");
                    sendFailure(String.valueOf(tone.getChosenTid()));
                }
            }
        } else {
            Logger.debug("音色配置出错tone===>" + new Gson().toJson(tone));
        }
    }


    /**
     * notes is sorted, so the loop stops at the first note not yet due. Notes of disabled tracks
     * are skipped, and each played note advances nextNoteIndex by one.
     */
    public final void playDueNotes() {
        for (int i = nextNoteIndex; i < notes.size(); i++) {
            MidiNote n = notes.get(i);
            if (isNoteDue(n, playPositionMs)) {
                ChosenTone tone = trackTones.get(n.getTrack());
                if (tone == null || !tone.getEnable())
                    continue;
                playNoteAsync(n.getTrack(), tone.getChosenTid(), n, true);
                nextNoteIndex++;
            } else {
                break;
            }
        }
    }

    public void playNoteAsync(int trackNo, int tid, MidiNote note, boolean allowEarlyPause) {
        // Sound start is moved off the calling thread, which may be the main thread or the Timer
        // thread.
        executor.execute(() -> playSound(tid, note, trackNo, allowEarlyPause));
    }

    /**
     * Prefers the sound id from the track's tone and note number and falls back to the id in the
     * token. A missing activeSounds entry means the sound was already stopped, so it returns with
     * no callback. Otherwise onNoteStop follows through message 6, delayed by the tone's latency.
     */
    public void stopNote(int trackNo, int tid, MidiNote note) {
        Integer soundId = null;
        final ChosenTone tone = trackTones.get(trackNo);
        if (note != null) {
            // soundIds is keyed by "tid_note"; tid here is the note's sequence index.
            final String soundKey = (tone == null ? 0 : tone.getChosenTid()) + "_" + note.getNumber();
            soundId = soundIds.get(soundKey);
        }
        final String activeKey = trackNo + "_" + tid;
        final String stopStr = activeSounds.remove(activeKey);
        if (TextUtils.isEmpty(stopStr))
            return;
        int streamId = 0;
        try {
            final String[] array = stopStr.split("_");
            if (array.length > 0) {
                if (soundId == null)
                    soundId = Integer.parseInt(array[0]);
                if (array.length >= 2)
                    streamId = Integer.parseInt(array[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!released && engineHandle != 0 && !updating && isLoadComplete()) {
            BelrariaMidiBoard.noteOff(engineHandle, soundId, streamId);
        }

        int chosenTid = 0;
        if (tone != null) {
            chosenTid = tone.getChosenTid();
        }
        Integer latency = toneLatencies.get(chosenTid);
        if (note != null && !loading) {
            if (latency != null && latency > 0) {
                mainHandler.sendMessageDelayed(createStopNoteMessage(trackNo, note), latency);
            } else {
                mainHandler.sendMessage(createStopNoteMessage(trackNo, note));
            }
        }
    }

    public boolean isLoadComplete() {
        // A total of 0 counts as not loaded, so nothing plays before a load that has at least one
        // sound.
        return totalTimbreCount > 0 && totalTimbreCount == loadedTimbreCount;
    }

    /**
     * Runs on the worker thread. Each tone is filed by track, and every tid gets the 200 ms
     * default latency. With no tones the load ends at 100 percent at once. Otherwise the notes and
     * keys are collected and file preparation is handed to the main thread with message 8.
     */
    public void loadTones(CustomMidiBean midiData, List<ChosenTone> tones, boolean isMulTone) {
        try {
            if (tones == null || tones.isEmpty()) {
                trackTones.clear();
                Logger.debug("loadAllMusicData 音轨配置异常======>");
                sendFailure(null);
                return;
            }
            Iterator<ChosenTone> it = tones.iterator();
            while (it.hasNext()) {
                ChosenTone tone = it.next();
                if (released)
                    break;
                if (isMulTone) {
                    // Gets or creates the inner tid map for the track, so several tones on one
                    // track accumulate.
                    Map<Integer, ChosenTone> set = multiTrackTones.get(tone.getTrackIndex());
                    if (set == null) {
                        set = new HashMap<>();
                    }
                    set.put(tone.getChosenTid(), tone);
                    multiTrackTones.put(tone.getTrackIndex(), set);
                } else {
                    trackTones.put(tone.getTrackIndex(), tone);
                }
                toneLatencies.put(tone.getChosenTid(), defaultLatencyMs);
            }
            if (!multiTrackTones.isEmpty()) {
                Logger.info("11loadAllMusicData======>" + new Gson().toJson(multiTrackTones));
            }
            if (!trackTones.isEmpty()) {
                Logger.info("loadAllMusicData======>" + new Gson().toJson(trackTones));
            }
            // No tones were recorded, so there is nothing to load; hasNoTones stops the watchdog.
            if (trackTones.isEmpty() && multiTrackTones.isEmpty()) {
                if (playbackListener != null)
                    playbackListener.onLoadProgress(clientId, categoryId, 100); // 已设置音色为空，提前进度
                hasNoTones = true; // 已设置无音色，停止超时计时器
                resetTimbreState();
                return;
            }
            lastActivityTime = System.currentTimeMillis();
            collectTracks(midiData, isMulTone);
            mainHandler.sendEmptyMessage(8);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds notes and keys only when noteNumberByKey is empty, that is, after a reset. For
     * example, track notes 60, 60 and 64 with tid 5 give keys 5_60 and 5_64, so the total is 2.
     */
    public void collectTracks(CustomMidiBean midiData, boolean isMulTone) {

        if (midiData == null || midiData.getTracks() == null || midiData.getTracks().isEmpty()) {
            Logger.debug("getMidiData midi对象数据异常=========>");
            sendFailure(formatFailedTids());
            return;
        }
        if (noteNumberByKey.isEmpty()) {
            notes.clear();
            totalTimbreCount = 0;
            for (int i = 0; i < midiData.getTracks().size(); i++) {
                if (isMulTone) {
                    Map<Integer, ChosenTone> mulTones = multiTrackTones.get(i);
                    if (mulTones == null || mulTones.isEmpty()) {
                        Logger.debug("音色配置出错set===>" + new Gson().toJson(mulTones));
                    } else {
                        for (ChosenTone tone : mulTones.values()) {
                            addTrackTone(midiData, tone, i);
                        }
                    }

                } else {
                    ChosenTone tone = trackTones.get(i);
                    if (tone != null && tone.getEnable()) {
                        addTrackTone(midiData, tone, i);
                    }
                }

            }
            Collections.sort(notes, (mNote1, mNote2) -> mNote1.getStartTime() - mNote2.getStartTime());
            totalTimbreCount = noteNumberByKey.size();
            Logger.debug("去重后音色文件数量===>" + noteNumberByKey.size());
        }
    }


    /***
     * 加载音色池，缓存并获取音色时长，以及用于异步更新列表时的加载
     ***/
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public final void loadTimbreFile(int tid, String path, int note) {
        // A bad tid or an empty path only marks the tid as failed. No progress message is sent, so
        // the load cannot complete and the watchdog reports it.
        if (tid <= 0 || TextUtils.isEmpty(path)) {
            Logger.debug("loadTimbrePool====>(tid <= 0 && note <= 0 && TextUtils.isEmpty(filePath))" + tid + "___" + note + "____" + path);
            markTimbreFailed(tid);
            return;
        }
        try {
            if (released)
                return;
            final String soundKey = tid + "_" + note;
            Integer latency = toneLatencies.get(tid);
            Logger.debug(soundKey + "====进入加载loadTimbrePool====>" + latency);
            // Falls back to defaultLatencyMs when no latency was set for the tid.
            int soundId = BelrariaMidiBoard.loadTones(engineHandle, path, (latency == null) ? defaultLatencyMs : latency);
            Logger.debug("loadTimbrePool====>" + soundKey + "=======" + soundId + "====》" + readyCount + "==loadCompleteCount==" + loadedTimbreCount + "===allTimbreSize==" + totalTimbreCount);
            // A negative id means the engine rejected the file. The tid is marked failed and no
            // progress is counted.
            if (soundId < 0) {
                Logger.debug("2222addErrorTid====>" + path);
                markTimbreFailed(tid);
                return;
            }
            soundIds.put(soundKey, soundId);
            final int duration = BelrariaMidiBoard.getTonesDuration(engineHandle, soundId);
            // The id is already stored in soundIds by this point, but a length of 0 or less still
            // counts as a failure and no progress is counted.
            if (duration <= 0) {
                Logger.debug("111addErrorTid====>" + path);
                markTimbreFailed(tid);
                return;
            }
            soundDurations.put(soundKey, Long.valueOf(duration));
            Logger.debug("获取音频长度：=====>" + soundKey + ":" + duration);
            // Progress is counted only after both the id and the length are recorded, so each
            // completed key adds exactly one to loadedTimbreCount.
            mainHandler.sendEmptyMessage(2);
        } catch (Throwable e) {
            Logger.debug("loadTimbrePool====>" + e.getMessage());
            e.printStackTrace();
            markTimbreFailed(tid);
        }
    }
}
