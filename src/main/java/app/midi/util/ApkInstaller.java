package app.midi.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import runtime.NullChecks;

import java.io.File;

/**
 * 处理 Android Apk 的安装。
 **/
public final class ApkInstaller {
    public static final ApkInstaller INSTANCE = new ApkInstaller();

    /**
     * 获取 Apk 文件的 Uri 地址。
     *
     * @param context    [Context]。
     * @param file       Apk 文件。
     * @param authority  清单文件 FileProvider 标签的 authority 属性。
     * @return           返回 Apk 文件的 Uri 地址。
     */
    public final Uri getApkUri(Context context, File file, String authority) {
        NullChecks.checkParameterNotNull(context, "context");
        NullChecks.checkParameterNotNull(file, "file");
        NullChecks.checkParameterNotNull(authority, "authority");
        Uri uri;
        String name;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file);
            name = "{\n" +
                    "            Uri.fromFi\u2026 Android 7.0 \u4ee5\u4e0b\n" +
                    "        }";
        } else {
            uri = FileProvider.getUriForFile(context, authority, file);
            name = "{\n" +
                    "            FileProvid\u2026Android 7.0 \u53ca\u4ee5\u4e0a\n" +
                    "        }";
        }
        NullChecks.checkExpressionNotNull(uri, name);
        return uri;
    }

    /**
     * 安装应用，将应用 Apk 文件转换成 [Uri] 并启动安装。
     * <p>
     * 本函数适配了 Android7.0 及以上的安全性提示。
     *
     * @param context [Context]。
     * @param file    [Apk 文件][File]。
     */
    public final void installApk(Context context, File file) {
        NullChecks.checkParameterNotNull(context, "context");
        // A null file is ignored without starting anything.
        if (file != null) {
            // This must equal the provider authority declared in the manifest, or getUriForFile
            // throws IllegalArgumentException.
            String authority = context.getPackageName() + ".fileProvider";
            startInstallIntent(context, getApkUri(context, file, authority));
        }
    }

    /**
     * 以新任务启动安装界面，并授予对 Uri 的读取权限。
     */
    public final void startInstallIntent(Context context, Uri uri) {
        NullChecks.checkParameterNotNull(context, "context");
        if (uri != null) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.INSTALL_PACKAGE");
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        }
    }
}
