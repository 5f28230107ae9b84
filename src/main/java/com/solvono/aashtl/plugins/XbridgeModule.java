/*
 * Exposes a native library to JavaScript as the "Xbridge" module. The library is loaded when the
 * class initialises, and its two JNI functions are wrapped as a promise call and a Toast call. It
 * also offers a writer that decodes a base64 string, which may be a data URL, into a file path.
 * The writer resolves with the absolute path or rejects with a specific error code.
 */
package com.solvono.aashtl.plugins;

import android.util.Base64;
import android.widget.Toast;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class XbridgeModule extends ReactContextBaseJavaModule {
    protected static final String TAG = "XbridgeModule";
    private static ReactApplicationContext reactContext;

    static {
        // Loads the 'xbridge' native library when this class is initialized.
        System.loadLibrary("xbridge");
    }

    XbridgeModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    /*
     * Native methods implemented by the 'xbridge' native library.
     */
    public native String stringFromJNI(String name);

    /**
     * Its result is defined by the native library, and callApplyLUT hands it to JavaScript
     * unchanged.
     */
    public native String applyLUT(String imagePath, String lutPath, String resultPath);

    @ReactMethod
    public void callApplyLUT(String imagePath, String lutPath, String resultPath, Promise promise) {
        // The promise is only ever resolved, so JavaScript must read any failure from the returned
        // string itself.
        String result = applyLUT(imagePath, lutPath, resultPath);
        promise.resolve(result);
    }

    @ReactMethod
    public void showStringFromJNI(String name, int duration) {
        Toast.makeText(getReactApplicationContext(), stringFromJNI(name), duration).show();
    }

    /**
     * Checks run in order: a blank payload, then a blank path, then the data URL prefix, then the
     * parent directory, then a directory at the target. Each one rejects and returns before
     * anything is written.
     */
    @ReactMethod
    public void writeBase64ToFilePath(String base64, String filePath, Promise promise) {
        if (base64 == null || base64.trim().isEmpty()) {
            promise.reject("INVALID_BASE64", "base64 string is empty");
            return;
        }

        if (filePath == null || filePath.trim().isEmpty()) {
            promise.reject("INVALID_FILE_PATH", "file path is empty");
            return;
        }

        try {
            String normalizedBase64 = base64.trim();
            // If the text before the first comma contains "base64" in any case, the prefix is cut.
            // For example, "data:image/png;base64,iVBOR" becomes "iVBOR". A comma without that
            // marker leaves the string whole for the decoder.
            int commaIndex = normalizedBase64.indexOf(',');
            if (commaIndex >= 0) {
                String metadata = normalizedBase64.substring(0, commaIndex).toLowerCase(Locale.US);
                if (metadata.contains("base64")) {
                    normalizedBase64 = normalizedBase64.substring(commaIndex + 1).trim();
                }
            }

            // Catches input like "data:;base64," whose payload is empty after the prefix is
            // stripped.
            if (normalizedBase64.isEmpty()) {
                promise.reject("INVALID_BASE64", "base64 payload is empty");
                return;
            }

            File file = new File(filePath.trim());
            File parentDir = file.getParentFile();
            // A bare file name has no parent, so the directory checks are skipped and the path
            // resolves against the process working directory.
            if (parentDir != null) {
                if (parentDir.exists() && !parentDir.isDirectory()) {
                    promise.reject("INVALID_FILE_PATH", "parent path is not a directory");
                    return;
                }
                if (!parentDir.exists()) {
                    // mkdirs can return false when the directory already appeared by other means,
                    // so the rejection happens only if it is still not a directory.
                    if (!parentDir.mkdirs() && !parentDir.isDirectory()) {
                        promise.reject("CREATE_PARENT_DIR_FAILED", "failed to create parent directory");
                        return;
                    }
                }
            }

            if (file.exists() && file.isDirectory()) {
                promise.reject("INVALID_FILE_PATH", "target path is a directory");
                return;
            }

            // An invalid payload makes Base64.decode throw IllegalArgumentException, which maps to
            // INVALID_BASE64 below.
            byte[] bytes = Base64.decode(normalizedBase64, Base64.DEFAULT);
            // Append is false, so an existing file is overwritten. The try-with-resources block
            // closes the stream even if the write throws.
            try (FileOutputStream outputStream = new FileOutputStream(file, false)) {
                outputStream.write(bytes);
                outputStream.flush();
            }

            // The absolute path is resolved even when a relative path was given.
            promise.resolve(file.getAbsolutePath());
        } catch (IllegalArgumentException e) {
            promise.reject("INVALID_BASE64", "failed to decode base64 string", e);
        } catch (IOException e) {
            promise.reject("WRITE_FILE_FAILED", "failed to write file", e);
        } catch (SecurityException e) {
            promise.reject("WRITE_FILE_PERMISSION_DENIED", "permission denied when writing file", e);
        }
    }

    @ReactMethod
    public void show(String message, int duration) {
        // 在全局ReactContext中显示Android的Toast信息
        Toast.makeText(getReactApplicationContext(), message, duration).show();
    }

    @Override
    public Map<String, Object> getConstants() {
        // No constants are exported, and the map is empty.
        final Map<String, Object> constants = new HashMap<>();
        return constants;
    }

    @Override
    public String getName() {
        return "Xbridge";
    }
}
