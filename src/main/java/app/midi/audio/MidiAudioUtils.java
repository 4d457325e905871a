/*
 * Decodes and decrypts audio files, parses a JSON MIDI description into notes sorted by start, and
 * renders and mixes those notes into PCM and WAV output. The usual path starts with parseMidi.
 * createDefaultTones or indexTones then builds a map from track index to tone, and collectNotes
 * uses it to stamp each note with its tone id. renderTrack writes one raw PCM file per track under
 * CacheFiles.getTrackDir, named by track number. mixTracksToBytes or mixTracksToFile opens those
 * same files in read mode, so each key in their map needs a rendered file or opening throws and
 * the mix fails.
 */
package app.midi.audio;

import android.content.Context;
import android.text.TextUtils;

import com.belraria.decrypt.TimbreDecryptUtils;
import com.belraria.midi.lib.CustomMidiBean;
import com.belraria.midi.lib.MidiNote;
import com.belraria.midi.lib.MidiTrack;
import com.belraria.performer.player.bean.ChosenTone;
import com.google.gson.Gson;

import model.DecodedAudio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.midi.audio.MidiMixer.MixEvent;
import callback.DecodeCallback;
import util.AudioCodec;
import util.AudioCodec.CodecHandle;
import util.CacheFiles;
import util.DecodeManager;
import util.Logger;
import util.PcmMixer;
import config.AudioConstants;

/**
 * 音乐相关操作工具类
 * <p>
 * 包括 音乐解码、音乐混音、midi解析、midi轨道混音等操作
 */
public final class MidiAudioUtils {

    // ==============================================================
    // ----------------------音乐解码 相关操作 start-------------------
    // ==============================================================

    // 解码成指定的文件，文件必须全路径
    public static DecodedAudio decodeFile(String inputFile, String outputFile) {
        File input = new File(inputFile);//输入文件的路径
        // When input and output are the same path, nothing is deleted and no folder is made, so
        // decoding onto the source keeps the input file; otherwise a stale output is removed
        // first.
        if (!inputFile.equals(outputFile)) {
            if (CacheFiles.exists(outputFile)) {
                //如果存在删除之前的文件
                CacheFiles.deleteFile(new File(outputFile));
            }
            //确保解码文件的文件夹存在
            CacheFiles.makeDirs(new File(outputFile).getParent());
        }
        // The result comes straight from DecodeManager.decode; the callback here only logs, so it
        // reports nothing back to the caller.
        return DecodeManager.getInstance().decode(
                inputFile,//输入解码音频文件的路径
                outputFile ,//输出解码音频文件的路径
                new DecodeCallback() {
                    // 解码成功回调
                    @Override
                    public void onSuccess() {
                        Logger.log("长度解码成功回调：==============>");
                    }

                    // 解码失败回调
                    @Override
                    public void onFailure() {
                        Logger.log("长度解码失败回调：==============>");
                    }
                }
        );
    }

    /**
     *
     * @param inputFile 需要解码的音频文件全路径
     * @param outputDir 解码以文件内容输出的文件夹路径(文件夹路径不用考虑最后是否存在/，统一没有/)
     * @return 解码结果
     */
    public static DecodedAudio decodeToDir(String inputFile, String outputDir) {
        String outputFile;
        File file = new File(inputFile);
        String fileName = file.getName();
        // The extension check ignores case. For example, "song.mp3" becomes outputDir + "/song" +
        // AUDIO_EXTENSION, and "song" becomes outputDir + "/song" + AUDIO_EXTENSION. A file that
        // already has the extension is decoded onto its own path, and outputDir is ignored.
        if (!fileName.toLowerCase().endsWith(AudioConstants.AUDIO_EXTENSION)) {
            // lastIndexOf strips only the last extension, so "a.b.wma" keeps "a.b" before the new
            // extension is added.
            int dot = fileName.lastIndexOf('.');
            fileName = fileName.substring(0, dot < 0 ? fileName.length() : dot);
            fileName += AudioConstants.AUDIO_EXTENSION;
            outputFile = outputDir + File.separator + fileName;
        } else {
            outputFile = inputFile;
        }
        return decodeFile(inputFile, outputFile);
    }

    // 解密
    public static boolean decryptToFile(String encodeFilePathName, String outputFullName) {
        try {
            // The whole encrypted file is read into one array, and decrypt gets that array and its
            // full length; the same array is then written out, so the decrypt call is relied on to
            // change it in place.
            byte[] bytes = readFileBytes(encodeFilePathName);
            TimbreDecryptUtils.decrypt(bytes, bytes.length);
            // Deleting the old output first matters because writeBytesToFile opens in "rw" mode,
            // which does not shorten an existing longer file.
            if (CacheFiles.exists(outputFullName)) {
                //如果存在删除之前的文件
                CacheFiles.deleteFile(new File(outputFullName));
            }
            //确保输出文件的文件夹存在
            CacheFiles.makeDirs(new File(outputFullName).getParent());
            writeBytesToFile(outputFullName, bytes);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from reading, decrypting or writing is printed and turned into false.
            return false;
        }
    }


    // ==============================================================
    // ----------------------音乐解码 相关操作 end---------------------
    // ==============================================================


    // ==============================================================
    // ----------------------解析midi 相关操作 start-------------------
    // ==============================================================

    // 根据json字符串解析customMidi对象
    public static CustomMidiBean parseMidi(String jsonString) {
        CustomMidiBean customMidi = null;
        try {
            // Null or empty strings skip Gson and return null, and malformed JSON also ends in
            // null because the exception is caught, so callers must check for null.
            if (!TextUtils.isEmpty(jsonString)) {
                Gson gson = new Gson();
                customMidi = gson.fromJson(jsonString, CustomMidiBean.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return customMidi;
    }

    /**
     * 收集所有音符,并将音符按起始顺序排列
     * @param customMidi md对象
     * @param chosenTones 每个轨道的选中音色对象
     * @param midiTrackNotes 每个音色用到的音符编号集合（输出）
     * @return 应渲染轨道的所有音符的集合
     */
    public static List<MidiNote> collectNotes(
            CustomMidiBean customMidi,
            Map<Integer, ChosenTone> chosenTones,
            Map<Integer, Set<Integer>> midiTrackNotes
    ) {
        List<MidiNote> allNotes = new ArrayList<>();
        // This returns before clear, so on a missing or empty MIDI the caller's midiTrackNotes
        // keeps its old contents.
        if (customMidi == null || customMidi.getTracks() == null || customMidi.getTracks().isEmpty()) {
            return allNotes;
        }
        midiTrackNotes.clear();
        for (int i = 0; i < customMidi.getTracks().size(); i++) {
            MidiTrack track = customMidi.getTracks().get(i);
            // Tones are looked up by the track's list index, matching the keys that
            // createDefaultTones and indexTones produce; a track with no tone or a disabled one
            // adds no notes and no set.
            ChosenTone chosenTone = chosenTones.get(i);
            if (chosenTone == null || !chosenTone.getEnable()) {
                continue;
            }
            if (track == null || track.getNotes() == null || track.getNotes().isEmpty()) {
                continue;
            }

            if (track.getGamInstrument() > 0) {
                //使用midi里面的音色
                Logger.log("track.getGamInstrument======>" + track.getGamInstrument());
                // A positive instrument on the track overrides the chosen tone and is written into
                // the caller's ChosenTone object, so the tones map changes as a side effect.
                chosenTone.setChosenTid(track.getGamInstrument());
            }

            // Tracks that share a tone id share one set, so each note number is kept once per
            // tone; two tracks on tone 16 with notes {60} and {60, 64} give {16: {60, 64}}.
            if (!midiTrackNotes.containsKey(chosenTone.getChosenTid())) {
                midiTrackNotes.put(chosenTone.getChosenTid(), new HashSet<>());
            }
            for (MidiNote note : track.getNotes()) {
                // The track's own note objects are changed in place and added to the result as
                // they are.
                note.setInstrument(chosenTone.getChosenTid());    // 将选中音色写入音符
                midiTrackNotes.get(chosenTone.getChosenTid()).add(note.getNumber());
                allNotes.add(note);
            }
        }

        // 按开始时间排序
        Collections.sort(allNotes, (n1, n2) -> compareByStartTime(n1, n2));
        // Collections.sort is stable, so notes equal in both start time and duration keep their
        // track order.
        return allNotes;
    }

    /**
     * 获取音色对应的关系
     * @param customMidi md对象
     * @return 默认音色对应的关系
     */
    public static Map<Integer, ChosenTone> createDefaultTones(CustomMidiBean customMidi) {
        Logger.log("根据midi对象来获取对应音色配置============>");
        Map<Integer, ChosenTone> chosenTones = new HashMap<>();
        if (customMidi == null || customMidi.getTracks() == null || customMidi.getTracks().isEmpty()) {
            return chosenTones;
        }
        for (int i = 0; i < customMidi.getTracks().size(); i++) {
            // A tone id that is not positive falls back to the last note's instrument, then to 16;
            // a track with instrument 0 whose last note has instrument 5 gets 5, and one with no
            // notes gets 16.
            int tid = customMidi.getTracks().get(i).getGamInstrument();
            Logger.log("tid============>" + tid);
            MidiNote note;
            if( customMidi.getTracks().get(i).getNotes() == null || customMidi.getTracks().get(i).getNotes().isEmpty()){
                note = null;
            }else{
                note = customMidi.getTracks().get(i).getNotes().get(customMidi.getTracks().get(i).getNotes().size() - 1);
            }
            if ( tid <= 0) {
                if(note != null && note.getGamInstrument() > 0){
                    tid = note.getGamInstrument();
                }else{
                    // 默认音色
                    tid = 16;
                }
            }
            // Each tone is keyed by its track index and created enabled, which is what
            // collectNotes checks before using a track.
            ChosenTone ct = new ChosenTone(i, tid, true, 0);
            chosenTones.put(i, ct);
        }
        return chosenTones;
    }

    /**
     * Keys each tone by its own track index; a later tone with the same index replaces an earlier
     * one, and null or empty input gives an empty map.
     */
    public static Map<Integer, ChosenTone> indexTones(List<ChosenTone> chosenTones) {
        Map<Integer, ChosenTone> map = new HashMap<>();
        if (chosenTones == null || chosenTones.isEmpty()) {
            return map;
        }
        for (ChosenTone ct : chosenTones) {
            map.put(ct.getTrackIndex(), ct);
        }
        return map;
    }

    /**
     * Orders by start time, then by duration when the starts are equal, so for two notes starting
     * at 100 with durations 50 and 20, the 20 note comes first.
     */
    public static int compareByStartTime(MidiNote n1, MidiNote n2) {
        int diff = n1.getStartTime() - n2.getStartTime();
        if (diff == 0) {
            return n1.getDuration() - n2.getDuration();
        } else {
            return diff;
        }
    }

    // ==============================================================
    // ----------------------解析midi 相关操作 end---------------------
    // ==============================================================


    // ==============================================================
    // ----------------------midi多轨混音 相关操作 start-------------------
    // ==============================================================

    // 混音数据到bytearray
    public static byte[] mixTracksToBytes(
            Context context,
            Map<Integer, List<MidiNote>> midiTrackNotes,
            MixListener mixListener
    ) {
        // A null or empty map reports MixStatus with true and returns null, so mixListener must be
        // non-null even on this path.
        if (midiTrackNotes == null || midiTrackNotes.isEmpty()) {
            mixListener.onStatus(MixEvent.MixStatus, true);
            return null;
        }
        // One codec handle is made per mix and passed to every PcmMixer.mix call in the loop.
        CodecHandle decoderHandle = AudioCodec.createHandle();
        // Each track gets one 1024-byte buffer. Buffer i pairs with file i because both
        // follow the same keySet order.
        byte[][] byteList = new byte[midiTrackNotes.size()][1024];
        List<RandomAccessFile> fileList = new ArrayList<>();
        ByteArrayOutputStream outputStream = null;
        try {
            for (Integer track : midiTrackNotes.keySet()) {
                if (context == null) {
                    break;
                }
                // This is the same path pattern renderTrack writes, keyed by track.
                String trackPcmPath = CacheFiles.getTrackDir(context) + "/" + track + ".pcm";
                Logger.log(track + "trackPcmPath=========>" + trackPcmPath);
                fileList.add(new RandomAccessFile(trackPcmPath, "r"));
            }
            Logger.log("byteList=========>" + byteList.length);
            // The stream is presized to the first file's length, which is also the total number of
            // bytes the loop reads from that file.
            outputStream = new ByteArrayOutputStream((int) fileList.get(0).length());
            // The first file's length sets the mix length. The other files are read in lockstep,
            // and the part of a buffer that a read does not fill is silence.
            long length = fileList.get(0).length();
            int allReadLength = 0;
            while (true) {
                int readLength = fileList.get(0).read(byteList[0]);
                if (readLength == -1) {
                    break;
                }
                for (int i = 1; i < fileList.size(); i++) {
                    // At end of file read returns -1, and Math.max turns it into 0 so the whole
                    // buffer is zeroed; if 300 bytes remain for a 1024 buffer, bytes 300 to 1023
                    // become zeros.
                    int trackRead = Math.max(fileList.get(i).read(byteList[i]), 0);
                    Arrays.fill(byteList[i], trackRead, byteList[i].length, (byte) 0);
                }

                // All buffers passed to mix have the same size, because they start at 1024 and are
                // replaced together below.
                byte[] newBuffer = PcmMixer.mix(decoderHandle, byteList);
                outputStream.write(newBuffer, 0, newBuffer.length);
                allReadLength += readLength;

                // With a first file of 2500 bytes, two reads give 2048, so remaining is 452; every
                // buffer is then replaced by a 452-byte array, and the next read ends exactly with
                // remaining 0.
                int remaining = (int) (length - allReadLength);
                if (remaining <= 0) {
                    break;
                }
                // 最后一次的大小，最后一次长度不足buffer_size
                if (remaining < byteList[0].length) {
                    for (int i = 0; i < byteList.length; i++) {
                        byteList[i] = new byte[remaining];
                    }
                }
                // The loop breaks before this line on its final chunk, so progress fires once for
                // each chunk except the last.
                mixListener.onStatus(MixEvent.MixAllProgress, false);
            }
            // toByteArray copies the data before finally runs, and closing a ByteArrayOutputStream
            // has no effect on that copy.
            return outputStream.toByteArray();
        } catch (Exception e) {
            // Any error, including a track file that cannot be opened, reports MixStatus with true
            // and falls through to the null return.
            mixListener.onStatus(MixEvent.MixStatus, true);
            e.printStackTrace();
        } finally {
            try {
                for (RandomAccessFile raf : fileList) {
                    raf.close();
                }
                fileList.clear();
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // 混音数据到文件
    public static String mixTracksToFile(
            Context context,
            String soundFile,
            String outputFullName,
            Map<Integer, List<MidiNote>> midiTrackNotes,
            boolean isWav,
            MixListener mixListener
    ) {
        // Same empty-map rule as mixTracksToBytes: the error status is reported with true and
        // nothing is written.
        if (midiTrackNotes == null || midiTrackNotes.isEmpty()) {
            Logger.log("mixDataToFile====>出错");
            mixListener.onStatus(MixEvent.MixStatus, true);
            return null;
        }

        // 混音文件的信息
        DecodedAudio decodedAudio = new DecodedAudio();

        //确保输出文件的文件夹存在
        CacheFiles.makeDirs(new File(outputFullName).getParent());
        Logger.log("多轨混音保存输出文件mixDataToFile======>" + outputFullName);
        //文件输出名称
        decodedAudio.setPath(outputFullName);

        //混音结果的原始pcm数据文件
        String rawOutputPath = decodedAudio.getPath() + ".pcm";
        CodecHandle decoderHandle = AudioCodec.createHandle();
        byte[][] byteList = new byte[midiTrackNotes.size()][1024];
        List<RandomAccessFile> fileList = new ArrayList<>();

        RandomAccessFile outputFile = null;
        try {
            // The raw mix goes to the target path plus ".pcm" and is opened before any track file.
            outputFile = new RandomAccessFile(rawOutputPath, "rw");

            for (Integer track : midiTrackNotes.keySet()) {
                // This is the same path pattern that renderTrack writes; a missing track file
                // makes the constructor throw, which sends control to the catch.
                String trackPcmPath = CacheFiles.getTrackDir(context) + "/" + track + ".pcm";
                fileList.add(new RandomAccessFile(trackPcmPath, "r"));
            }

            long length = fileList.get(0).length();
            int allReadLength = 0;
            // The reading follows the same lockstep rule as mixTracksToBytes: the first file sets
            // the length, shorter tracks are zero-padded, and all buffers shrink together for the
            // last chunk, but no progress events are sent.
            while (true) {
                int readLength = fileList.get(0).read(byteList[0]);
                if (readLength == -1) {
                    break;
                }
                for (int i = 1; i < fileList.size(); i++) {
                    int trackRead = Math.max(fileList.get(i).read(byteList[i]), 0);
                    Arrays.fill(byteList[i], trackRead, byteList[i].length, (byte) 0);
                }
                byte[] newBuffer = PcmMixer.mix(decoderHandle, byteList);
                outputFile.write(newBuffer);
                allReadLength += readLength;
                int remaining = (int) (length - allReadLength);
                if (remaining <= 0) {
                    break;
                }
                // 最后一次的大小，最后一次长度不足buffer_size
                if (remaining < byteList[0].length) { //最后一次
                    for (int i = 0; i < byteList.length; i++) {
                        byteList[i] = new byte[remaining];
                    }
                }
            }
        } catch (Exception e) {
            // The error is reported with true before the raw file is deleted and null is returned.
            mixListener.onStatus(MixEvent.MixStatus, true);
            e.printStackTrace();
            // No WAV is made from a mix that failed; the finally block still closes the files.
            CacheFiles.delete(rawOutputPath);
            return null;
        } finally {
            try {
                // Because outputFile is opened before any track file, a null outputFile means the
                // track list is still empty, so skipping the loop loses nothing.
                if (outputFile != null) {
                    for (RandomAccessFile file : fileList) {
                        file.close();
                    }
                    fileList.clear();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (outputFile != null) {
                    outputFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        //将pcm数据写成输出文件，并删除pcm文件
        new WavWriter(decodedAudio.getSampleRate(),
                decodedAudio.getChannelCount(),
                decodedAudio.getBitDepth()).pcmToWav(rawOutputPath,
                decodedAudio.getPath());
        // The WAV parameters come from a DecodedAudio on which only the path was set, so they are
        // whatever a new DecodedAudio holds; the raw PCM is deleted after conversion and the WAV
        // path is returned.
        CacheFiles.delete(rawOutputPath);
        return decodedAudio.getPath();
    }


    // ==============================================================
    // ----------------------midi多轨混音  相关操作 end---------------------
    // ==============================================================

    // ==============================================================
    // ----------------------midi单轨混音 相关操作 start-------------------
    // ==============================================================

    // 单轨混音
    public static void renderTrack(
            Context context,
            int track,
            float speedFactor,
            int extendedNoteDuration,
            long newMidiDuration,
            List<MidiNote> allNotes,
            Map<String, DecodedAudio> cachedAudio,
            MixListener mixListener
    ) {
        // Empty input writes no file and sends no listener event, so a later mix of this track
        // fails when it opens the missing file.
        if (allNotes == null || allNotes.isEmpty()) {
            return;
        }
        RandomAccessFile raf = null;
        int index = 0;
        try {
            // This file holds the whole track. Its name must match the track + ".pcm" path that
            // the mix methods read.
            String path = CacheFiles.getTrackDir(context) + "/" + track + ".pcm";
            // The stale file must be deleted because "rw" mode does not shorten an existing file,
            // and old bytes past the new end would otherwise remain.
            if (CacheFiles.exists(path)) {
                Logger.log("删除已存在临时文件======>" + path);
                CacheFiles.deleteFile(new File(path));
            }
            raf = new RandomAccessFile(path, "rw");

            // fileLen is the byte size expected for the full duration; the last note pads the file
            // up to it.
            int fileLen = PcmMixer.prepare(newMidiDuration, new DecodedAudio());

            // noteEnd marks how far the file has been written, in the same scaled time units as
            // noteSt and srcSize.
            long noteEnd = 0;   // 记录用过的时间热点
            for (MidiNote note : allNotes) {
                try {
                    // 音符时长（按速度缩放后加上延长时间）
                    long srcSize = (int) (note.getDuration() * speedFactor) + extendedNoteDuration;
                    long noteSt = (int) ((long) note.getStartTime() * speedFactor);

                    // 之前空隙的时间
                    long timeGap = noteSt - noteEnd;
                    // Only a positive gap is filled, so a note that starts before noteEnd is
                    // written directly after the previous one rather than laid over it.
                    if (timeGap > 0) {
                        // 填充上一段空的
                        PcmMixer.prepare(timeGap, new DecodedAudio());
                        PcmMixer.fill(raf, new DecodedAudio(), timeGap);
                        noteEnd = noteSt;
                    }

                    // 获取解码后的音频
                    DecodedAudio da = cachedAudio.get(note.getInstrument() + "_" + note.getNumber());
                    if (da != null) {
                        // 音符时间 < 解码后长度，截取到目标长度
                        if (srcSize < da.getLength()) {
                            PcmMixer.prepare(srcSize, da);
                            PcmMixer.writeTruncated(raf, da, 0, srcSize, note.getVolume(), extendedNoteDuration);
                        } else {
                            PcmMixer.prepare(da.getLength(), da);
                            PcmMixer.writeNote(raf, da, 0, da.getLength(), note.getVolume());
                            if (srcSize > da.getLength()) {
                                // 解码 < 时间, 填充剩余
                                PcmMixer.prepare(srcSize - da.getLength(), da);
                                PcmMixer.fill(raf, da, srcSize - da.getLength());
                            }
                        }
                        // noteEnd passes a note's start only for notes that have cached audio. A
                        // note without audio writes nothing, and its time is covered by the next
                        // gap fill or, for the last note, by the end fill.
                        noteEnd = noteSt + srcSize;
                    }

                    // 补齐midi末尾，取最后一个音符时，如果小于最大尺寸，填充静音
                    if (index == (allNotes.size() - 1)) {
                        // The tail is handled only at the last note: with newMidiDuration 10000
                        // and noteEnd 9200, 800 is filled with silence, then any bytes still short
                        // of fileLen are added as zeros.
                        if (noteEnd < newMidiDuration) {
                            long tailMs = newMidiDuration - noteEnd;
                            PcmMixer.fill(raf, new DecodedAudio(), tailMs);

                            int missingBytes = (int) (fileLen - raf.length());
                            PcmMixer.prepare(tailMs, new DecodedAudio());
                            if (missingBytes > 0) {
                                byte[] buffer = new byte[missingBytes];
                                PcmMixer.writeBytes(raf, buffer);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failing note is printed and skipped; index still advances, so progress and
                    // the last-note check stay correct.
                    e.printStackTrace();
                }
                // 进度
                index++;
                // MixUpdate is sent once every 10 notes, counting both skipped and written notes.
                if (index % 10 == 0) {
                    mixListener.onStatus(MixEvent.MixUpdate, false);
                }
            }
            // One MixSingleTrackProgress is sent per track when its loop ends, even if some notes
            // failed.
            mixListener.onStatus(MixEvent.MixSingleTrackProgress, false);
        } catch (Exception e) {
            e.printStackTrace();
            // Only failures outside the note loop, such as opening the file or the first prepare
            // call, report MixStatus with true.
            mixListener.onStatus(MixEvent.MixStatus, true);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // ==============================================================
    // ----------------------midi单轨混音 相关操作 end---------------------
    // ==============================================================

    // ==============================================================
    // ----------------------文件操作 相关操作 start-------------------
    // ==============================================================

    // 字节写入文件
    public static void writeBytesToFile(String outputPath, byte[] buffer) throws IOException {
        RandomAccessFile out = null;

        try {
            // "rw" mode keeps any old bytes past the end of what is written, which is why
            // decryptToFile deletes the target first.
            out = new RandomAccessFile(outputPath, "rw");
            ByteArrayInputStream bis = new ByteArrayInputStream(buffer);

            int bytesRead;
            byte[] fileBuffer = new byte[1024];

            // The array is copied in 1024-byte chunks; an empty array writes nothing but still
            // creates the file.
            while ((bytesRead = bis.read(fileBuffer)) != -1) {
                out.write(fileBuffer, 0, bytesRead);
            }
            bis.close();
        } catch (Exception e) {
            e.printStackTrace();
            // The error is rethrown after printing, and the finally block still closes the file.
            throw e;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 获取文件字节
    public static byte[] readFileBytes(String filePath) throws IOException {
        RandomAccessFile raf = null;
        FileChannel channel = null;
        byte[] buffer;
        try {
            raf = new RandomAccessFile(filePath, "r");
            channel = raf.getChannel();
            // The whole file is mapped read-only and loaded; the array is sized by casting the
            // channel size to int.
            MappedByteBuffer bb = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()).load();
            Logger.log(bb.isLoaded() + "");
            buffer = new byte[(int) channel.size()];
            // An empty file maps to zero remaining bytes, so an empty array is returned.
            if (bb.remaining() > 0) {
                bb.get(buffer, 0, bb.remaining());
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failure while closing the channel is printed and also thrown to the caller.
                throw e;
            }
        }
        return buffer;
    }
    // ==============================================================
    // ----------------------文件操作 相关操作 end---------------------
    // ==============================================================
}
