/*
 * Stand-in for QQ's JS folder settings: QQ's SDK is not here. The folders lie under the app's
 * files folder; the temp folder is made on first use.
 */
package com.tencent.jsutil;

import android.content.Context;

import java.io.File;

public class JsConfig {

    private final File root;

    private JsConfig(Context context) {
        root = new File(context.getFilesDir(), "tencent");
    }

    public static JsConfig getInstance(Context context) {
        return new JsConfig(context);
    }

    public String getDirJsRoot() {
        return new File(root, "js").getPath();
    }

    public String getDirZipTemp() {
        File temp = new File(root, "temp");
        temp.mkdirs();
        return temp.getPath();
    }

    /** The file that the JS zip holds. */
    public String getTencentFilePath() {
        return new File(getDirJsRoot(), "qq_open_sdk.js").getPath();
    }
}
