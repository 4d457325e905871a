/*
 * Turns a MIDI description into mixed audio, either written to a file or held in memory and played
 * through an AudioTrack. The constructor parses the MIDI JSON, and buildTracks, running on
 * workerPool, spreads the notes over tracks. From there the pipeline advances only through the
 * synchronized onStatus: DecodePcm starts one decode per track and tone, finished decodes are
 * counted up to totalTracks, and reaching that count submits one mix task per track; when the last
 * track reports, mixAll is submitted. MixStatus ends the job, clears caches and shuts workerPool
 * down; after an in-memory success it prepares the player. Playback then runs on singleWorker
 * while a 100 ms timer advances playPosition, and a timeout timer fails the job when no event
 * arrives for timeoutLimit ms.
 */
package app.midi.audio;

import android.content.Context;
import android.media.AudioTrack;
import android.text.TextUtils;

import com.belraria.midi.lib.CustomMidiBean;
import com.belraria.midi.lib.MidiNote;
import com.belraria.performer.player.bean.ChosenTone;
import com.google.gson.Gson;

import model.DecodedAudio;

import app.midi.util.MidiFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.CacheFiles;
import util.Logger;
import util.PcmMixer;

public class MidiMixer implements MixListener {
    /**
     * Release time in milliseconds kept after each note. buildTracks converts it to ticks to space
     * notes on one track, and mixTrack passes it to renderTrack.
     */
    private static final int DECAY_TIME = 200;

    private class TimeoutTask extends TimerTask {
        TimeoutTask() {
        }

        @Override
        public void run() {
            // Runs every 500 ms and fails the mix once more than timeoutLimit (10000) ms have
            // passed since the last onStatus event. A lastActivity of 0 disables the check.
            if (MidiMixer.this.lastActivity > 0 && System.currentTimeMillis() - MidiMixer.this.lastActivity > MidiMixer.this.timeoutLimit) {
                MidiMixer.this.onStatus(MixEvent.MixStatus, true);
            }
        }
    }

    public enum MixEvent {
        DecodePcm,
        DecodePcmProgress,
        MixSingleTrackProgress,
        MixStatus,
        MixUpdate,
        MixAllProgress;

        /**
         * Returns a fresh array of all six constants in declaration order.
         */
        public static MixEvent[] allEvents() {
            return new MixEvent[]{DecodePcm, DecodePcmProgress, MixSingleTrackProgress, MixStatus, MixUpdate, MixAllProgress};
        }
    }

    /**
     * Runs buildTracks, decodeTrack, mixTrack and mixAll. MixStatus shuts this pool down, after
     * which further submissions are rejected.
     */
    private final ExecutorService workerPool; // 用于多线程解码和混音
    /**
     * Runs only playLoop, which occupies its single thread until running turns false.
     */
    private final ExecutorService singleWorker; // 用于播放
    // key = trackId_toneId, value = 解码后的PCM
    private final Map<String, DecodedAudio> decodedPcmMap;
    // =====================绘制轨道音符数据以及混合音符音频====================================
    // track -> list of notes
    private final Map<Integer, List<MidiNote>> trackNotes;
    /**
     * Handed to collectNotes in buildTracks. decodeAll walks it to start one decode per track and
     * tone id, and countTracks sums its set sizes into totalTracks.
     */
    private final Map<Integer, Set<Integer>> trackToneIds; // track -> tone ids
    // =====================播放音频====================================
    private AudioTrack audioTrack = null;
    /**
     * 字节流缓存的大小
     */
    private int bufferSize;

    /**
     * Position in ms where the current stretch of playback began; pause adds the elapsed wall time
     * to it.
     */
    private int pausedPosition;
    /**
     * Keeps playLoop spinning. stopAudio sets it to false, and nothing sets it back to true.
     */
    private volatile boolean running = true;
    /**
     * Length of the piece in ms, set in buildTracks from the note that ends last. The play timer
     * stops when playPosition reaches it.
     */
    private long totalDuration = 0;
    private float volume = 1.0f;

    private Context context;
    private boolean isWav; // 是否是wav文件
    //播放位置(毫秒)
    private int playPosition = 0;
    private String soundFile;

    //混音文件保存路径
    private String outputPath;

    //是否混音到指定文件
    private boolean mixToFile = false;
    private volatile long startTime = 0;

    private volatile long lastActivity;
    private final int timeoutMs = 200;

    private long timeoutLimit = 10000;
    /**
     * 是否已经播放完毕，表示刚好读取到最后音频
     */
    private volatile boolean audioFinished = false;
    /**
     * 解码文件数
     */
    private int decodedCount;
    //总tone音频文件
    private int totalTracks;
    /**
     * 已混音轨道数量
     */
    private int mixedCount;

    /**
     * Factor from MIDI ticks to milliseconds: ticks multiplied by it give ms, and ms divided by it
     * give ticks.
     */
    private float ticksPerMs;
    private Timer playTimer;

    private Timer timeoutTimer;

    // 混音后的 PCM 完整数据（简单实现：放在内存）
    private volatile byte[] pcmData;
    private CompositionListener callback;
    private volatile long playStartTime = 0;


    /**
     * Clears PCM left in the cache directory and starts the timeout timer. It then either fails at
     * once, when the JSON yields no MIDI data or no timing, or builds tracks on workerPool. An
     * empty outPath selects in-memory mixing with playback; a non-empty one selects mixing to that
     * file.
     */
    public MidiMixer(Context context, String midiJson, List<ChosenTone> chosenTones, String outPath, String soundFile, CompositionListener callback) {
        workerPool = Executors.newFixedThreadPool(8);
        singleWorker = Executors.newSingleThreadExecutor();
        decodedPcmMap = new ConcurrentHashMap<>();
        trackNotes = new ConcurrentHashMap<>();
        trackToneIds = new ConcurrentHashMap<>();
        this.context = context;
        this.callback = callback;
        CacheFiles.delete(CacheFiles.getPcmDir(context));
        //主音
        this.soundFile = soundFile;
        this.outputPath = outPath;
        // True only for a non-empty soundFile ending in ".wav" in any letter case.
        isWav = TextUtils.isEmpty(soundFile) ? false : soundFile.toLowerCase().endsWith(".wav");
        Logger.log("chosenToneList===>" + new Gson().toJson(chosenTones));
        Logger.log("midiJson===>" + midiJson);
        startTime = System.currentTimeMillis();
        startTimeoutTimer();
        //是否混音

        mixToFile = !TextUtils.isEmpty(outPath);
        CustomMidiBean midiData = MidiAudioUtils.parseMidi(midiJson);
        if (midiData == null || midiData.getTime() == null) {
            onStatus(MixEvent.MixStatus, true);
        } else {
            lastActivity = System.currentTimeMillis();
            // For example, a beat duration of 500 gives ticksPerMs 0.5, which places tick 1920 at
            // 960 ms.
            ticksPerMs = MidiFileUtils.getBeatDuration(midiData) / 1000f;
            workerPool.execute(() -> buildTracks(chosenTones, midiData));
        }
    }


    /**
     * 混音
     *
     * @param track
     * @param notes 相同tone 区间的notes,因为相同音色的声音不能出现重叠
     */
    private void mixTrack(Integer track, List<MidiNote> notes) {
        // Hands this object over as the MixListener, together with the shared decoded-PCM map and
        // totalDuration.
        MidiAudioUtils.renderTrack(context, track, ticksPerMs, DECAY_TIME, totalDuration, notes, decodedPcmMap, this);
    }

    /**
     * 混音所以声音
     */
    private void mixAll() {
        // Success is judged by the result: a non-empty file path when writing to a file, otherwise
        // non-null PCM bytes. soundFile and isWav matter only on the file path.
        if (mixToFile) {
            String mixedFile = MidiAudioUtils.mixTracksToFile(context, soundFile, outputPath, trackNotes, isWav, this);
            onStatus(MixEvent.MixStatus, TextUtils.isEmpty(mixedFile));
        } else {
            pcmData = MidiAudioUtils.mixTracksToBytes(context, trackNotes, this);
            onStatus(MixEvent.MixStatus, pcmData == null);
        }
    }

    /**
     * 构建轨道
     */
    private void buildTracks(List<ChosenTone> chosenToneList, CustomMidiBean midiData) {
        Map<Integer, ChosenTone> toneMap;
        if (chosenToneList != null && !chosenToneList.isEmpty()) {
            //按选择的音色建立索引
            toneMap = MidiAudioUtils.indexTones(chosenToneList);
        } else {//没有配置音色，使用默认音色
            toneMap = MidiAudioUtils.createDefaultTones(midiData);
        }
        // With no tones, the method returns without raising any event, and only the timeout timer
        // ends the job.
        if (toneMap.isEmpty()) {
            return;
        }
        //消音时间
        int decayTime = (int) (DECAY_TIME / ticksPerMs);
        List<MidiNote> allNotes = MidiAudioUtils.collectNotes(midiData, toneMap, trackToneIds);
        Logger.log("音符数量====>" + allNotes.size() + "====decayTick：" + decayTime + "====" + ticksPerMs);
        Logger.log("Tone map====>" + new Gson().toJson(toneMap));

        trackNotes.clear();
        // assign each note to a track where it doesn't overlap with previous note in that track
        for (MidiNote note : allNotes) {
            boolean placed = false;
            if (!trackNotes.isEmpty()) {
                for (Integer trackId : trackNotes.keySet()) {
                    List<MidiNote> list = trackNotes.get(trackId);
                    if (list == null || list.isEmpty()) continue;
                    MidiNote last = list.get(list.size() - 1);
                    int lastEnd = last.getStartTime() + last.getDuration();
                    if (note.getStartTime() >= lastEnd + decayTime) { // 留一点衰减时间
                        trackNotes.get(trackId).add(note);
                        placed = true;
                        break;
                    }
                }
            }

            if (!placed) {
                List<MidiNote> newTrack = new ArrayList<>();
                newTrack.add(note);
                // The key is the current size, so track ids run 0, 1, 2 with no gaps. mixedCount
                // is later compared with this size.
                trackNotes.put(trackNotes.size(), newTrack);
            }
        }

        if (!allNotes.isEmpty()) {
            // latestNote sorts allNotes in place, but only after the notes were added to the track
            // lists, so the order within each track is unaffected.
            MidiNote lastNote = latestNote(allNotes);
            // Each part is truncated separately: start 1920 and duration 480 at ticksPerMs 0.5
            // give 960 + 240 = 1200 ms.
            totalDuration = (int) (lastNote.getDuration() * ticksPerMs) + (int) (lastNote.getStartTime() * ticksPerMs);
            onStatus(MixEvent.DecodePcm, false);
        } else {
            // No notes at all counts as a failed mix.
            onStatus(MixEvent.MixStatus, true);
        }


    }

    /**
     * Called from onStatus once every tone has decoded. It submits one mixTrack task per non-empty
     * track.
     */
    public void startMixing() {
        if (workerPool != null) {
            // submit each track mixing as a task
            Set<Integer> tracks = trackNotes.keySet();
            for (Integer track : tracks) {
                List<MidiNote> notes = trackNotes.get(track);
                if (notes == null || notes.isEmpty()) {
                    continue;
                }
                Logger.log("合并单轨音频track===>" + track + "==音符数==" + notes.size());
                MidiNote lastNote = notes.get(notes.size() - 1);
                Logger.log("合并单轨音频结束时间===>" + lastNote.getEndTime() * ticksPerMs);
                Logger.log("2222 单轨音频结束时间===>" + ((int) (lastNote.getStartTime() * ticksPerMs) + (int) (lastNote.getDuration() * ticksPerMs)));
                workerPool.execute(() -> mixTrack(track, notes));
            }
        }
    }

    public void pause() {
        Logger.log("播放暂停======>");
        if (isPlaying()) {
            Logger.log("pause==========>" + playPosition);
            stopPlayback();
            // Adds the wall time since writeAudioData last began writing to the stored base, so
            // base 3000 plus 2500 ms played gives 5500. The sum is copied to playPosition, so
            // resuming skips that far into pcmData.
            playPosition = pausedPosition += (int) (System.currentTimeMillis() - playStartTime);
            Logger.log("暂停 playerTime pause==========>" + pausedPosition);
        }
    }


    public void reportProgress() {
        if (mixToFile) {
            // Progress is reported only when mixing to a file. The +1 keeps the denominator above
            // zero and the value below 1 until MixStatus sends 1. For example, 4 tones, 3 tracks,
            // 4 decoded and 1 mixed give 5 / 8 = 0.625.
            float progress = (decodedCount + mixedCount) * 1f / (totalTracks + trackNotes.size() + 1);
            if (callback != null) {
                callback.onProgress(0, progress);
            }
        }
    }


    /**
     * Deletes both cache directories, stops audio, empties the maps, stops the timeout timer and
     * shuts down both executors. Afterwards the instance can neither mix nor play again.
     */
    public void release() {
        Logger.log("释放合成 release============>");
        //删除多余的文件
        if (context != null) {
            CacheFiles.delete(CacheFiles.getMixDir(context)); //合并保存文件
            CacheFiles.delete(CacheFiles.getPcmDir(context)); //解码的pcm文件
        }

        stopAudio();
        decodedPcmMap.clear();
        trackNotes.clear();
        trackToneIds.clear();
        cancelTimeoutTimer();
        if (!workerPool.isShutdown()) {
            workerPool.shutdownNow();
        }
        singleWorker.shutdownNow();
        pcmData = null;
        callback = null;
    }

    /**
     * Setting running to false ends playLoop after its current writeAudioData call.
     */
    public void stopAudio() {
        stopPlayback();
        running = false;
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }


    /**
     * Rewinds to 0 and starts again, so writeAudioData writes from the start of pcmData.
     */
    public void reset() {
        setPlayPosition(0);
        this.stopPlayback();
        this.play();
    }

    /**
     * Continues from playPosition as pause left it.
     */
    public void resume() {
        Logger.log("resume=========>" + playPosition);
        play();
    }

    public void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
        this.pausedPosition = playPosition;
    }

    /**
     * Clearing audioFinished lets playLoop write again, and audioTrack.play makes isPlaying true,
     * which writeAudioData checks before writing. Does nothing while already playing.
     */
    public final void play() {
        if (!isPlaying()) {
            audioFinished = false;
            if (audioTrack != null)
                audioTrack.play();
            startPlayTimer();
        }


    }

    /**
     * Unlike reset, this keeps playPosition, so writing resumes from the current position.
     */
    public void restart() {
        stopPlayback();
        play();
    }


    /**
     * Advances the position by 100 every 100 ms of clock time, not by what AudioTrack has actually
     * played. Before totalDuration the callback gets "playProgressCallback" with the position; at
     * totalDuration it gets "stop" and playback stops.
     */
    public void startPlayTimer() {
        Logger.log("1111playerMessage=======>" + System.currentTimeMillis() + "====" + playPosition);
        cancelPlayTimer();

        // cancelPlayTimer has just set playTimer to null, so a new timer is always created here.
        if (null == playTimer) {
            Logger.log("timer=======>" + System.currentTimeMillis());
            playTimer = new Timer();
            playTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    playPosition += 100;
                    if (callback != null) {
                        if (playPosition >= totalDuration) {
                            // audioFinished covers the case where every byte was written and the
                            // track is no longer playing.
                            if (isPlaying() || audioFinished) {
                                cancelPlayTimer();
                                callback.onStatus("stop", 0);
                                stopPlayback();
                            }
                        } else {
                            callback.onStatus("playProgressCallback", playPosition);
                        }

                    }
                }
            }, 100, 100);
        }

    }


    /**
     * The first check runs after 500 ms, then every 500 ms.
     */
    public void startTimeoutTimer() {
        cancelTimeoutTimer();
        if (timeoutTimer == null) {
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimeoutTask(), 500, 500);
        }
    }

    /**
     * stop and flush drop unplayed data, so isPlaying turns false and writeAudioData breaks out
     * before its next chunk.
     */
    public void stopPlayback() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.flush();
        }
        cancelPlayTimer();
    }

    public void cancelPlayTimer() {
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
    }

    public void cancelTimeoutTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }


    /**
     * Writes pcmData from playPosition to the end in 1024-byte chunks, then sets audioFinished, so
     * later calls from playLoop return without writing until play clears it. Missing pcmData fails
     * the job.
     */
    public final void writeAudioData() {
        try {
            // 检查 AudioTrack 是否正在运行，如果是，则写入音频数据
            if (isPlaying() && !audioFinished) {
                if (pcmData == null) {
                    Logger.log("音频数据为空");
                    onStatus(MixEvent.MixStatus, true);
                } else {
                    long l = System.currentTimeMillis();
                    Logger.log("writeAudioData===========>" + playPosition);
                    byte[] audio = new byte[1024];
                    // 需要跳过的字节数
                    int skipBytes = 0;
                    int chunkSize = 1024;
                    // Ceiling division: 10000 bytes give 9 full chunks plus one partial chunk, 10
                    // in all.
                    int chunks = (pcmData.length - skipBytes) / chunkSize + ((pcmData.length - skipBytes) % chunkSize > 0 ? 1 : 0);
                    if (playPosition > 0) {
                        // The same 44100 and 2 go to AudioTrackFactory.create in initPlayer, and
                        // the byte offset stays in step with the player only while these values
                        // match.
                        skipBytes = PcmMixer.msToBytes(playPosition, 44100, 2, 16);
                        chunks = (pcmData.length - skipBytes) / chunkSize + ((pcmData.length - skipBytes) % chunkSize > 0 ? 1 : 0);
                    }
                    boolean isStop = false;
                    if (callback != null) {
                        callback.onStatus("start", 0);
                    }
                    // 记录播放开始时间，便于暂停的时候计算播放 位置
                    playStartTime = System.currentTimeMillis();
                    for (int i = 0; i < chunks; i++) {
                        // 检查是否需要继续播放
                        if (!isPlaying()) {
                            Logger.log("播放器暂停播放，跳出循环===========>");
                            isStop = true;
                            break;
                        }
                        // The last chunk holds the remainder, for example 10000 % 1024 = 784
                        // bytes. A remainder of 0 means the last chunk is full, which is what the
                        // len == 0 checks handle.
                        int len = (i == chunks - 1) ? (pcmData.length - skipBytes) % chunkSize : chunkSize;
                        System.arraycopy(pcmData, i * chunkSize + skipBytes, audio, 0, len == 0 ? chunkSize : len);

                        //每次写入该块的字节
                        if (audioTrack != null) {
                            audioTrack.write(audio, 0, len == 0 ? chunkSize : len);
                        }

                    }
                    // Only a run that reached the end without being stopped sets audioFinished.
                    if (!isStop) {
                        audioFinished = true;
                    }
                    Logger.log("写入audiotrack耗时==========>" + (System.currentTimeMillis() - l) + "=======>" + audioFinished);
                }
            }
        } catch (Exception e) {
            // Any exception is only logged, and playLoop simply calls again.
            Logger.log("播放出错===========>");
        }
    }

    /**
     * 处理生产者回调的方法
     */
    @Override
    public synchronized void onStatus(MixEvent event, boolean isFail) {
        // Called from worker threads as well as timers, one call at a time so that the counts
        // stay exact. Every event refreshes lastActivity, which holds off TimeoutTask.
        lastActivity = System.currentTimeMillis();
        switch (event) {
            case DecodePcm:
                // decodeAll runs while this lock is held, so decode results from workers wait
                // until every decode has been submitted and totalTracks is set.
                decodeAll();
                break;
            case DecodePcmProgress:
                decodedCount++;
                reportProgress();
                // Equality is tested after each increment, so mixing starts exactly once, when the
                // last decode arrives.
                if (totalTracks == decodedCount) {
                    //解码完成，合并单轨音频
                    startMixing();
                }
                break;
            case MixSingleTrackProgress:
                mixedCount++;
                reportProgress();
                // Once every track has reported, mixAll runs on workerPool rather than on the
                // reporting thread.
                if (trackNotes.size() == mixedCount) {
                    //单轨合并完成，混合所有轨道
                    Logger.log("进入混音mixProgress======>");
                    workerPool.execute(MidiMixer.this::mixAll);
                }
                break;
            case MixStatus:
                // MixStatus is terminal. It drops the caches and shuts down workerPool, so later
                // submissions to it are rejected, and a later MixStatus is ignored.
                if (workerPool.isShutdown()) {
                    break;
                }
                // A failure notifies the callback and then falls through to the same cleanup as a
                // success.
                if (isFail) {
                    Logger.log("合成失败=======>");
                    if (callback != null) {
                        if (mixToFile) {
                            callback.onProgress(1, 0);
                        } else {
                            callback.onStatus("fail", (int) totalDuration);
                        }
                    }
                } else {
                    Logger.log("合成成功=======>");
                    Logger.log("合成耗时=======>" + (System.currentTimeMillis() - startTime));
                    // An in-memory success prepares the player and rewinds to 0. Nothing is
                    // written until play() starts the track.
                    if (!mixToFile) {
                        initPlayer();
                        playPosition = 0;
                        pausedPosition = 0;
                    }
                }
                cancelTimeoutTimer();
                if (context != null) {
                    CacheFiles.delete(CacheFiles.getMixDir(context)); //删除合并保存文件
                    CacheFiles.delete(CacheFiles.getPcmDir(context)); //删除解码的pcm文件
                }
                decodedPcmMap.clear();
                trackNotes.clear();
                trackToneIds.clear();
                workerPool.shutdownNow();
                if (callback != null) {
                    // A file mix that succeeded gets onProgress(2, 1). Every other outcome,
                    // failures included, gets "prepered" with totalDuration.
                    if (mixToFile && !isFail) {
                        callback.onProgress(2, 1);
                    } else {
                        callback.onStatus("prepered", (int) totalDuration);
                    }
                }
                // A file mix has no playback, so the whole instance is released here.
                if (mixToFile) {
                    release();
                }
                break;
            // These two events have no effect.
            case MixUpdate:
                break;
            case MixAllProgress:
                break;
        }
    }

    /**
     * Creates the AudioTrack only once, sets it stopped at maximum volume, and starts the play
     * loop on singleWorker.
     */
    public void initPlayer() {
        volume = AudioTrack.getMaxVolume();
        if (null == audioTrack) {
            Logger.log("播放器还没有初始化");
            audioTrack = AudioTrackFactory.create(44100, 2);
            bufferSize = AudioTrackFactory.getBufferSize();
            Logger.log("createPlayer mBufferSizeInBytes=========>" + bufferSize);
        }
        stopPlayback();
        audioTrack.setVolume(volume);

        submitPlayLoop();
    }

    /**
     * 播放声音
     **/
    public final void submitPlayLoop() {
        try {
            // After release, singleWorker is shut down and nothing more is submitted.
            if (!singleWorker.isShutdown()) {
                singleWorker.execute(MidiMixer.this::playLoop);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onStatus(MixEvent.MixStatus, true);
        }
    }

    /**
     * Spins on writeAudioData, which returns at once when not playing or when all data is written,
     * so this thread stays busy until stopAudio.
     */
    private void playLoop() {
        while (running) {
            writeAudioData();
        }
    }


    /**
     * Looks up each track's tone files by tone id in that track's instrument directory and decodes
     * each file found on workerPool. A missing directory, tone set or file fails the job.
     */
    public void decodeAll() {
        try {
            if (!trackToneIds.isEmpty()) {
                countTracks();
                for (Integer trackId : trackToneIds.keySet()) {
                    Set<Integer> toneIds = trackToneIds.get(trackId);
                    MixEvent mixEvent = MixEvent.MixStatus;
                    if (toneIds != null && !toneIds.isEmpty()) {
                        String trackPath = MidiFileUtils.findInstrumentSubDir(context, trackId);
                        if (!TextUtils.isEmpty(trackPath)) {
                            List<String> fileNames = MidiFileUtils.listFileNames(trackPath);
                            //音色音频文件
                            Map<Integer, String> fileMap = MidiFileUtils.buildNoteFileMap(fileNames);
                            for (Integer toneId : toneIds) {
                                if (fileMap.containsKey(toneId)) {
                                    String notePath = trackPath + File.separator + fileMap.get(toneId);
                                    workerPool.execute(() -> decodeTrack(trackId, toneId, notePath));
                                } else {
                                    // A missing tone file fails the mix; the first failure ends it.
                                    onStatus(mixEvent, true);
                                }
                            }
                        } else {
                            onStatus(mixEvent, true);
                        }
                    } else {
                        onStatus(mixEvent, true);
                    }
                }
            }
        } catch (Exception e) {
            // A submission rejected after a failure shut workerPool down lands here and stops the
            // rest of the loop.
            e.printStackTrace();
        }
    }

    /**
     * Decrypts the tone file into the cache, decodes that copy to PCM and stores the result in
     * decodedPcmMap; if either step fails, the job ends.
     */
    private void decodeTrack(Integer trackId, Integer toneId, String notePath) {
        String decodePath = CacheFiles.getDecodePath(context, trackId, toneId, MidiFileUtils.getFileExtension(notePath));
        if (MidiAudioUtils.decryptToFile(notePath, decodePath)) {
            DecodedAudio pcmFile = MidiAudioUtils.decodeToDir(decodePath, CacheFiles.getPcmDir(context));
            if (pcmFile != null) {
                decodedPcmMap.put(trackId + "_" + toneId, pcmFile);
                Logger.log("解码时间getDecodePcmFile============>" + (System.currentTimeMillis() - startTime));
                onStatus(MixEvent.DecodePcmProgress, false);
            } else {
                onStatus(MixEvent.MixStatus, true);
            }
        } else {
            onStatus(MixEvent.MixStatus, true);
        }
    }


    /**
     * Called at the start of decodeAll, so totalTracks counts every decode request, including ones
     * that later fail.
     */
    public void countTracks() {
        totalTracks = 0;
        for (Integer trackId : trackToneIds.keySet()) {
            Set<Integer> toneIds = trackToneIds.get(trackId);
            if (toneIds != null) {
                totalTracks += toneIds.size();
            }
        }
    }

    /**
     * Sorts the given list in place by end time and returns its last element, a note with the
     * greatest end time; returns null for null or empty input.
     */
    public MidiNote latestNote(List<MidiNote> allNotes) {
        if (allNotes == null || allNotes.isEmpty()) return null;
        Collections.sort(allNotes, (a, b) -> compareByEndTime(a, b));
        return allNotes.get(allNotes.size() - 1);
    }


    /**
     * 按结束时间比较
     */
    public static int compareByEndTime(MidiNote a, MidiNote b) {
        // Negative, zero or positive as a ends before, together with, or after b.
        return a.getEndTime() - b.getEndTime();
    }

    public boolean isPlaying() {
        // Only the PLAYING state counts; a paused, stopped or missing player gives false.
        return audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

}
