package util;

import android.content.Context;

import java.io.File;

/**
 * Paths of the app's cache folders. Decrypted player tones sit in tone/, the mixer's decoded
 * samples in pcm/ and its rendered tracks in mix/track/.
 */
public final class CacheFiles {

    public static String getCacheDir(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/tone";
    }

    public static String getToneFile(Context context, int tid, int note, String ext) {
        return getCacheDir(context) + "/" + tid + "_" + note + "." + ext;
    }

    public static String getMixDir(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/mix";
    }

    public static String getPcmDir(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/pcm";
    }

    /**
     * Made when missing, since track files are opened in it directly.
     */
    public static String getTrackDir(Context context) {
        String dir = getMixDir(context) + "/track";
        makeDirs(dir);
        return dir;
    }

    public static String getDecodePath(Context context, int tid, int note, String ext) {
        return getPcmDir(context) + "/" + tid + "_" + note + "." + ext;
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static void makeDirs(String dir) {
        if (dir != null) {
            new File(dir).mkdirs();
        }
    }

    public static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void delete(String path) {
        if (exists(path)) {
            deleteFile(new File(path));
        }
    }
}
