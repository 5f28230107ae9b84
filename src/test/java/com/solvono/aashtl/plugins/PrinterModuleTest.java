/*
 * Drives PrinterModule over Robolectric's Bluetooth shadows: each test pairs devices, calls a
 * bridge method with an ExampleHost.Result, settles, then checks the values passed back, the
 * latest Toast and the bytes the shared RFCOMM socket received. A socket taken before the call
 * shows whether the module left it connected.
 */
package com.solvono.aashtl.plugins;

import static com.solvono.aashtl.plugins.ExampleHost.SERIAL_PORT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrinterModuleTest {
    private final PrinterModule printer = (PrinterModule) PluginsPackageTest.createModules().get(0);

    private ExampleHost.Result print(String name, String json) throws InterruptedException {
        ExampleHost.Result result = new ExampleHost.Result();
        printer.print(name, json, result);
        // Work a call leaves to background threads or the main looper reports only after settling.
        ExampleHost.settle();
        return result;
    }

    @Test
    public void listsPairedDeviceNames() {
        ExampleHost.pair("P58", "厨房");
        ExampleHost.Result result = new ExampleHost.Result();
        printer.getBondedDevices(result);
        // The callback's single argument is the name list, compared as a set since bonded devices
        // keep no fixed order.
        assertEquals(Set.of("P58", "厨房"), Set.copyOf((List<?>) ((List<?>) result.values.get(0)).get(0)));
    }

    @Test
    public void printsJobBytesInOrderAfterConnecting() throws Exception {
        BluetoothSocket socket = ExampleHost.pair("P58").get(0).createRfcommSocketToServiceRecord(SERIAL_PORT);
        // The non-numeric second width and the one-value setFont show up as zeros in the expected
        // bytes; beep adds none.
        ExampleHost.Result result = print("P58", "{\"actions\":[{\"type\":\"printText\",\"content\":\"票\\n\"},"
                + "{\"type\":\"printTable\",\"column\":\"名|n\",\"sep\":\"|\",\"widths\":[4,\"x\"],\"rows\":[\"a|1\"]},"
                + "{\"type\":\"setFont\",\"content\":[1,1,2,1,1]},{\"type\":\"beep\"},"
                + "{\"type\":\"setFont\",\"content\":[1]}]}");
        assertEquals(List.of(List.of("success", "打印成功")), result.values);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // 名 is two GBK bytes, so width 4 pads it with two spaces and a with three.
        expected.writeBytes("票\n名  n\na   1\n".getBytes("GBK"));
        // Width 1 and height 2 pack to (1 << 4) | 2 = 0x12 after GS !.
        expected.writeBytes(new byte[] {0x1B, 'M', 1, 0x1D, '!', 0x12, 0x1B, 'E', 1, 0x1B, '-', 1,
                0x1B, 'M', 1, 0x1D, '!', 0, 0x1B, 'E', 0, 0x1B, '-', 0});
        assertArrayEquals(expected.toByteArray(), ExampleHost.printed());
        assertFalse(socket.isConnected());
        assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printsMalformedJsonAsText() throws Exception {
        ExampleHost.pair("P58");
        print("P58", "{oops");
        assertArrayEquals("{oops\r\n".getBytes("GBK"), ExampleHost.printed());
    }

    @Test
    public void unknownNameGivesErrorWithoutConnecting() throws Exception {
        BluetoothSocket socket = ExampleHost.pair("P58").get(0).createRfcommSocketToServiceRecord(SERIAL_PORT);
        // Matching is case-sensitive: p58 finds no device and the socket is never connected.
        assertEquals(List.of(List.of("error", "未找到匹配的蓝牙设备")), print("p58", "{}").values);
        assertFalse(socket.isConnected());
    }

    @Test
    public void failedConnectionGivesErrorOnce() throws Exception {
        BluetoothSocket socket = ExampleHost.pair("P58").get(0).createRfcommSocketToServiceRecord(SERIAL_PORT);
        // The shared socket's connect now throws, so connecting fails; the module is expected to
        // report the error once and send no bytes.
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        assertEquals(List.of(List.of("error", "连接失败")), print("P58", "{}").values);
        assertEquals(0, ExampleHost.printed().length);
    }

    @Test
    public void showsToastAndExportsDurations() {
        printer.show("你好", Toast.LENGTH_LONG);
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        // getConstants exposes Toast's two durations under SHORT and LONG for callers of show.
        assertEquals(Toast.LENGTH_SHORT, printer.getConstants().get("SHORT"));
        assertEquals(Toast.LENGTH_LONG, printer.getConstants().get("LONG"));
    }
}
