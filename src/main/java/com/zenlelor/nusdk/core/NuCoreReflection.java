/*
 * Returns the app's external cache and files directories, calling the Context methods through
 * reflection so the code still runs where they are absent. A static initializer looks the methods
 * up once into static fields. Each getter invokes its method if it was found. Otherwise, or when
 * the invocation throws, it builds the conventional path under external storage from the package
 * name.
 */
package com.zenlelor.nusdk.core;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NuCoreReflection {
    static {
        initCompatibility();
    }

    private static void initCompatibility() {
        try {
            m_getExternalCacheDir = Context.class.getMethod("getExternalCacheDir");
        }
        catch (SecurityException e) {}
        catch (NoSuchMethodException e) {}

        try {
            m_getExternalFilesDir = Context.class.getMethod("getExternalFilesDir", String.class);
        }
        catch (SecurityException e) {}
        catch (NoSuchMethodException e) {}
    }

    public static File getExternalCacheDir(Context context) {
        if (m_getExternalCacheDir != null) {
            try {
                return (File)m_getExternalCacheDir.invoke(context);
            }
            catch (IllegalArgumentException e) {}
            catch (IllegalAccessException e) {}
            catch (InvocationTargetException e) {}
        }
        // second best choice
        String extCache = "/Android/data/" + context.getPackageName() + "/cache/";
        // For example, package com.example.app gives <external
        // storage>/Android/data/com.example.app/cache/.
        return (new File(Environment.getExternalStorageDirectory() + extCache));
    }
    
    public static File getExternalFilesDir(Context context, String path) {
        if (m_getExternalFilesDir != null) {
            try {
                return (File)m_getExternalFilesDir.invoke(context, path);
            }
            catch (IllegalArgumentException e) {}
            catch (IllegalAccessException e) {}
            catch (InvocationTargetException e) {}
        }
        // second best choice
        String extCache = "/Android/data/" + context.getPackageName() + "/files/" + (path == null ? "" : path);
        // Same layout as the cache fallback, with path, if any, appended after "/files/".
        return (new File(Environment.getExternalStorageDirectory() + extCache));
    }

    /**
     * Set by the static block and left null when lookup fails; having no initializer here, they
     * are not reset after that block runs.
     */
    private static Method m_getExternalCacheDir;
    private static Method m_getExternalFilesDir;
}
