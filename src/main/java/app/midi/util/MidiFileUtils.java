/*
 * Locates an instrument's sample folder under the app's files directory, lists its audio files and
 * maps MIDI-style pitch numbers to them, and loads song data as a CustomMidiBean from inline JSON
 * or a saved file. A typical chain is findInstrumentSubDir, then listFileNames on the returned
 * folder, then buildNoteFileMapInDir. Failures are printed and turned into null, empty or zero
 * results rather than thrown.
 */
package app.midi.util;

import android.content.Context;
import android.text.TextUtils;

import com.belraria.midi.lib.CustomMidiBean;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.Logger;

public final class MidiFileUtils {

    /**
     * Looks in filesDir/instrument2/<instrumentId> and returns the full path of one entry. With
     * several entries it takes the first whose name contains "normal" in any case, otherwise the
     * first listed. Because listFiles gives no guaranteed order, that fallback may differ between
     * devices. Returns null when the context is null or the folder is missing or empty.
     */
    public static String findInstrumentSubDir(Context context, int instrumentId) {
        if (context == null) return null;
        String dirPath = context.getFilesDir().getAbsolutePath() + "/instrument2/" + instrumentId;
        Logger.log("getDecryptFilePath====>" + dirPath);
        if (TextUtils.isEmpty(dirPath)) return null;

        List<String> files = listFileNames(dirPath);
        if (files.isEmpty()) return null;

        if (files.size() > 1) {
            String normalPath = "";
            for (String file : files) {
                if (file.toLowerCase().contains("normal")) {
                    normalPath = file;
                    break;
                }
            }
            if (!TextUtils.isEmpty(normalPath)) {
                return dirPath + "/" + normalPath;
            } else {
                return dirPath + "/" + files.get(0);
            }
        } else {
            return dirPath + "/" + files.get(0);
        }
    }

    /**
     * Returns the text after the last dot, so "a/b.c.wav" gives "wav". An empty path, or one
     * without a dot, falls back to "mp3".
     */
    public static String getFileExtension(String path) {
        if (TextUtils.isEmpty(path)) return "mp3";
        if (!path.contains(".")) return "mp3";
        return path.substring(path.lastIndexOf(".") + 1);
    }

    /**
     * Collects bare entry names, not full paths, so callers must prefix the folder themselves. A
     * missing folder, an empty path or an I/O error all yield an empty list.
     */
    public static List<String> listFileNames(String dirPath) {
        List<String> fileNames = new ArrayList<>();
        if (!TextUtils.isEmpty(dirPath)) {
            try {
                File dir = new File(dirPath);
                if (dir.exists()) {
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (int n = 0; n < files.length; n++) {
                            fileNames.add(files[n].getName());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.log("getFilesAllName====>" + fileNames.size());
        return fileNames;
    }

    /**
     * Inline json takes priority over the stored file filesDir/song/<songId>_<songLibId>.json.
     * Returns null when parsing fails or the file cannot be read, since Gson gives null for null
     * input.
     */
    public static CustomMidiBean loadMidiBean(Context context, int songId,
                                              int songLibId, String json) {
        CustomMidiBean midiBean = null;
        try {
            if (!TextUtils.isEmpty(json)) {
                midiBean = new Gson().fromJson(json, CustomMidiBean.class);
            } else {
                // The context is only dereferenced on this branch, so a null context works when
                // json is supplied.
                String filepath = context.getFilesDir().getAbsolutePath()
                        + "/song/" + songId + "_" + songLibId + ".json";
                midiBean = new Gson().fromJson(readFileText(filepath), CustomMidiBean.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return midiBean;
    }

    /**
     * Maps the whole file read-only and decodes it with the platform default charset. Returns null
     * if the file cannot be opened or decoded.
     */
    public static String readFileText(String midiPath) {
        String jsonString = null;
        Logger.log("midiPath=========>" + midiPath);
        try {
            File file = new File(midiPath);
            FileInputStream fis = new FileInputStream(file);
            try {
                FileChannel fc = fis.getChannel();
                MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY,
                        0, fc.size());
                jsonString = Charset.defaultCharset().decode(mbb)
                        .toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonString;
    }

    /**
     * Parses the pitch from the text after the last underscore and before the first dot:
     * "piano_60.mp3" maps 60 to itself, and "60.mp3" also gives 60. Names that are not numeric
     * there are skipped. A repeated pitch keeps the last file seen.
     */
    public static Map<Integer, String> buildNoteFileMap(List<String> fileNames) {
        Map<Integer, String> noteFileMap = new HashMap<>();
        if (fileNames != null && !fileNames.isEmpty()) {
            for (String fileName : fileNames) {
                if (isAudioFile(fileName)) {
                    String[] ss = fileName.split("_");
                    if (ss.length > 0) {
                        try {
                            String filePathTemp = ss[ss.length - 1];
                            String[] tempPitch = filePathTemp.split("\\.");
                            if (tempPitch.length > 0) {
                                int pitch = Integer.parseInt(tempPitch[0]);
                                noteFileMap.put(pitch, fileName);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        Logger.log("getNoteFileMap=====>" + noteFileMap.size());
        return noteFileMap;
    }

    /**
     * Same parsing as buildNoteFileMap, but each value is dirPath + "/" + name, ready to open
     * directly.
     */
    public static Map<Integer, String> buildNoteFileMapInDir(List<String> fileNames, String dirPath) {
        Map<Integer, String> noteFileMap = new HashMap<>();
        if (fileNames != null && !fileNames.isEmpty()) {
            for (String fileName : fileNames) {
                if (isAudioFile(fileName)) {
                    String[] ss = fileName.split("_");
                    if (ss.length > 0) {
                        try {
                            String filePathTemp = ss[ss.length - 1];
                            String[] tempPitch = filePathTemp.split("\\.");
                            if (tempPitch.length > 0) {
                                int pitch = Integer.parseInt(tempPitch[0]);
                                noteFileMap.put(pitch, dirPath + "/" + fileName);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        Logger.log("getNoteFileMap=====>" + noteFileMap.size());
        return noteFileMap;
    }

    /**
     * Divides the bean's tempo by its quarter value. Returns 0 when the bean or its time data is
     * null.
     */
    public static long getBeatDuration(CustomMidiBean midiBean) {
        if (midiBean != null && midiBean.getTime() != null) {
            return midiBean.getTime().getTempo() / midiBean.getTime().getQuarter();
        } else {
            return 0;
        }
    }


    /**
     * Case-insensitive suffix test, so "A.MP3" counts and "a.mp3.bak" does not.
     */
    public static boolean isAudioFile(String path) {
        if (TextUtils.isEmpty(path)) return false;
        return path.toLowerCase().endsWith(".mp3")
                || path.toLowerCase().endsWith(".wav")
                || path.toLowerCase().endsWith(".pcm")
                || path.toLowerCase().endsWith(".ogg");
    }
}
