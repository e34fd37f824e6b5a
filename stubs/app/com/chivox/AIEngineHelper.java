/*
 * Stand-in for the Chivox scoring engine's helper (the vendor's SDK can't be had here): copies a
 * resource of the app's assets into its files once. The vendor's provision file is its licence:
 * none is shipped, so the engine gets a null provision path.
 */
package com.chivox;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AIEngineHelper {

    /** @return the copy's path, or null when the assets hold no such resource */
    public static String extractResourceOnce(Context context, String name, boolean unzip) {
        File target = new File(getFilesDir(context), name);
        if (!target.exists()) {
            try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } catch (IOException e) {
                target.delete();
                return null;
            }
        }
        return target.getAbsolutePath();
    }

    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }
}
