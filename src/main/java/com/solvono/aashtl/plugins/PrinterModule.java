/*
 * Lets JavaScript list paired Bluetooth devices by name and print a JSON-described job to one of
 * them by exact name. A print call finds the device, creates a printer instance bound to a
 * Handler, and opens it on a new thread. When the Handler receives code 101 it runs the job
 * through printCode, flushes, closes the connection, and reports success. All other codes report
 * an error. Each call keeps its own instance, which printCode and the background open() both use.
 * A one-element flag makes each print call fire its callback at most once.
 */
package com.solvono.aashtl.plugins;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.printer.sdk.PrinterInstance;
import com.printer.sdk.Table;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrinterModule extends ReactContextBaseJavaModule {
    protected static final String TAG = "PrinterModule";
    private static ReactApplicationContext reactContext;

    private BluetoothAdapter mBtAdapter;

    /**
     * These keys are exported through getConstants so JavaScript can pass the matching Toast
     * duration values to show.
     */
    private static final String DURATION_SHORT_KEY = "SHORT";
    private static final String DURATION_LONG_KEY = "LONG";

    PrinterModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    /**
     * Expects {"actions":[...]} and runs the actions in array order against myPrinter, which only
     * buffers them until the Handler calls flush. Types other than printText, printTable and
     * setFont are skipped. For example, {"actions":[{"type":"printText","content":"Hi\n"}]} prints
     * one line "Hi".
     */
    private void printCode(PrinterInstance myPrinter, String json_str) {
        try {
            JSONObject obj = new JSONObject(json_str);

            JSONArray actions = obj.getJSONArray("actions");

            for (int i = 0; i < actions.length(); i++) {
                String type = actions.getJSONObject(i).getString("type");

                if (type.equals("printText")) {
                    String content = actions.getJSONObject(i).getString("content");
                    myPrinter.printText(content);

                } else if (type.equals("printTable")) {
                    String column = actions.getJSONObject(i).getString("column");
                    String sep = actions.getJSONObject(i).getString("sep");
                    JSONArray widths = actions.getJSONObject(i).getJSONArray("widths");
                    JSONArray rows = actions.getJSONObject(i).getJSONArray("rows");
                    // optInt yields 0 for entries that are not numbers, so widths [10,"x",8]
                    // become {10,0,8}.
                    int[] widths_int = new int[widths.length()];
                    for (int j = 0; j < widths.length(); j++) {
                        widths_int[j] = widths.optInt(j);
                    }
                    // Rows are added as raw strings in array order, and the table is printed only
                    // after every row is added.
                    Table table = new Table(column, sep, widths_int);

                    for (int j = 0; j < rows.length(); j++) {
                        table.addRow(rows.getString(j));
                    }
                    myPrinter.printTable(table);

                } else if (type.equals("setFont")) {
                    // setFont中的字体大小
                    JSONArray params = actions.getJSONObject(i).getJSONArray("content");
                    // Indices 0 to 4 are passed in order; missing entries are 0, as are entries
                    // that are not numbers.
                    int[] params_int = new int[Math.max(5, params.length())];
                    for (int j = 0; j < params.length(); j++) {
                        params_int[j] = params.optInt(j);
                    }
                    myPrinter.setFont(params_int[0], params_int[1], params_int[2],
                            params_int[3], params_int[4]);
                }
            }

        } catch (JSONException e) {
            // Reached on malformed JSON or any missing key. Actions that ran before the failure
            // stay buffered, and then the whole input is printed as plain text with a trailing
            // CRLF.
            Log.i(TAG, "PrinterModule printCode: JSON 打印失败:" + json_str);
            e.printStackTrace();

            // 失败的话，直接打印原始内容
            myPrinter.printText(json_str + "\r\n");
        }
    }

    // 获取从系统配对的蓝牙设备列表进行返回
    @ReactMethod
    public void getBondedDevices(com.facebook.react.bridge.Callback callback) {
        // Only names are returned because print matches a device by name, so these strings are
        // exactly what JavaScript should pass back.
        WritableArray str_arr = Arguments.createArray();
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            str_arr.pushString(device.getName());
        }
        callback.invoke(str_arr);
    }

    // 根据设备系统名称打印到对应的蓝牙打印机
    @ReactMethod
    public void print(String printer_name, String content, final com.facebook.react.bridge.Callback callback) {
        // The device is chosen by case-sensitive equality with the paired name, and the first
        // match wins. If nothing matches, the callback gets ("error", message) and no connection
        // is attempted.
        Log.i(TAG, "PrinterModule print: " + printer_name + ":" + content);

        BluetoothDevice device = null;
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        for (BluetoothDevice listitem : pairedDevices) {
            String dname = listitem.getName();
            if (printer_name.equals(dname)) {
                device = listitem;
                Toast.makeText(getReactApplicationContext(), "已找到设备: " + dname, Toast.LENGTH_SHORT).show();
                break;
            }
        }
        if (device == null) {
            Toast.makeText(getReactApplicationContext(), "未找到匹配的蓝牙设备", Toast.LENGTH_LONG).show();
            callback.invoke("error", "未找到匹配的蓝牙设备");
            return;
        }

        // 保证回调只被触发一次
        final Boolean[] isCalled = {false};

        final PrinterInstance[] printer = {null};

        // 连接设备，后续的连接和打印过程均有会在 Handler 中注册响应事件
        printer[0] = PrinterInstance.connect(device, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only 101 leads to printing. 102, 103, 104 and any unlisted code just log and
                // report an error if no result has been sent yet; 102 also closes the socket.
                switch (msg.what) {
                    case 101:
                        Log.i(TAG, "PrinterModule Handler() 连接成功!");
                        Toast.makeText(getReactApplicationContext(), "连接成功", Toast.LENGTH_SHORT).show();

                        // printCode only queues the job, and the flush on the next line sends it,
                        // so this order must be kept.
                        printCode(printer[0], content);

                        // 立即发送打印数据
                        printer[0].flush();
                        printer[0].close();

                        if (!isCalled[0]) {
                            callback.invoke("success", "打印成功");
                            isCalled[0] = true;
                        }
                        break;

                    case 102:
                        Toast.makeText(getReactApplicationContext(), "连接失败", Toast.LENGTH_LONG).show();
                        Log.i(TAG, "PrinterModule Handler() 连接失败!");
                        printer[0].close();
                        if (!isCalled[0]) {
                            callback.invoke("error", "连接失败");
                            isCalled[0] = true;
                        }
                        break;
                    case 103:
                        Log.i(TAG, "PrinterModule Handler() 连接关闭!");
                        if (!isCalled[0]) {
                            callback.invoke("error", "连接关闭");
                            isCalled[0] = true;
                        }
                        break;
                    case 104:
                        Log.i(TAG, "PrinterModule Handler() 连接 NO DEVICE");
                        if (!isCalled[0]) {
                            callback.invoke("error", "连接 NO DEVICE");
                            isCalled[0] = true;
                        }
                        break;
                    default:
                        if (!isCalled[0]) {
                            callback.invoke("error", "连接异常");
                            isCalled[0] = true;
                        }
                        break;
                }
            }
        });
        // open() runs off the calling thread, so print returns before the connection settles, and
        // JavaScript learns the outcome only through the Handler above.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 连接
                printer[0].open();
            }
        }).start();
    }

    /**
     * duration should be one of the SHORT or LONG values exported by getConstants.
     */
    @ReactMethod
    public void show(String message, int duration) {
        // 在全局ReactContext中显示Android的Toast信息
        Toast.makeText(getReactApplicationContext(), message, duration).show();
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put(DURATION_SHORT_KEY, Toast.LENGTH_SHORT);
        constants.put(DURATION_LONG_KEY, Toast.LENGTH_LONG);
        return constants;
    }

    @Override
    public String getName() {
        // JavaScript finds this module under this name in NativeModules.
        return "Printer";
    }
}
