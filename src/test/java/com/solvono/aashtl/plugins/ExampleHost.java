/*
 * The example start, run by the README's command (surefire's default run leaves it out): it does
 * React Native's part for the modules of PluginsPackage under Robolectric. Each line of the file
 * named by -Dexample.input is a JSON array: ["pair", name, ...] pairs Bluetooth devices with those
 * names; ["Module.method", arg, ...] calls that module's method by name, handing in a Callback or
 * Promise for that parameter as the bridge does. After each call it prints the returned value,
 * every callback and promise value, each Toast's text and the bytes the printer received.
 */
package com.solvono.aashtl.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.widget.Toast;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** What the bridge hands in as a Callback or Promise: it keeps each value it is given. */
    static class Result implements Callback, Promise {
        final List<Object> values = new ArrayList<>();

        @Override
        public void invoke(Object... args) {
            values.add(List.of(args));
        }

        @Override
        public void resolve(Object value) {
            values.add(value);
        }

        @Override
        public void reject(String code, String message) {
            values.add("reject " + code + ": " + message);
        }

        @Override
        public void reject(String code, String message, Throwable throwable) {
            reject(code, message);
        }
    }

    /** Pairs devices with these names on the Bluetooth adapter, with the permissions granted. */
    static List<BluetoothDevice> pair(String... names) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = new HashSet<>(adapter.getBondedDevices());
        for (String name : names) {
            BluetoothDevice device = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", devices.size()));
            shadowOf(device).setName(name);
            devices.add(device);
        }
        shadowOf(adapter).setBondedDevices(devices);
        return new ArrayList<>(devices);
    }

    /** Lets background threads and the main looper finish what a call started. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The bytes printers received since the last read, from the RFCOMM socket they all share here;
     * the next connection then gets a new socket, as on a device. */
    static byte[] printed() throws Exception {
        List<BluetoothDevice> devices = new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        if (devices.isEmpty()) {
            return new byte[0];
        }
        InputStream sink = shadowOf(devices.get(0).createRfcommSocketToServiceRecord(SERIAL_PORT)).getOutputStreamSink();
        ShadowBluetoothDevice.reset();
        return sink.readNBytes(sink.available());
    }

    @Test
    public void run() throws Exception {
        Map<String, NativeModule> modules = new HashMap<>();
        for (NativeModule module : PluginsPackageTest.createModules()) {
            modules.put(module.getName(), module);
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("example.input")))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            JSONArray call = new JSONArray(line);
            String[] name = call.getString(0).split("\\.");
            if (name[0].equals("pair")) {
                String[] names = new String[call.length() - 1];
                for (int i = 0; i < names.length; i++) {
                    names[i] = call.getString(i + 1);
                }
                pair(names);
                continue;
            }
            int shown = toasts.size();
            Result result = new Result();
            for (Method method : modules.get(name[0]).getClass().getMethods()) {
                if (method.getName().equals(name[1])) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] args = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        args[i] = types[i] == int.class ? call.getInt(i + 1)
                                : types[i] == String.class ? call.get(i + 1).toString() : result;
                    }
                    Object value = method.invoke(modules.get(name[0]), args);
                    if (value != null) {
                        System.out.println("  returned: " + value);
                    }
                }
            }
            settle();
            for (Object value : result.values) {
                System.out.println("  result: " + value);
            }
            for (Toast toast : toasts.subList(shown, toasts.size())) {
                System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
            }
            byte[] bytes = printed();
            if (bytes.length > 0) {
                StringBuilder hex = new StringBuilder();
                for (byte b : bytes) {
                    hex.append(String.format("%02x ", b));
                }
                System.out.println("  printer received " + bytes.length + " bytes: " + hex);
                System.out.println("  as GBK text: " + new String(bytes, "GBK"));
            }
        }
    }
}
