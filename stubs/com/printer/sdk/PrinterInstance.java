// Working replacement for the Bluetooth receipt printer vendor's SDK, which no registry serves:
// it opens an RFCOMM (serial port profile) socket to the device and writes the job as ESC/POS
// bytes in GBK, reporting the connection to the Handler as 101 (connected), 102 (failed),
// 103 (closed while writing) or 104 (no device).
package com.printer.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

public class PrinterInstance {
    static final Charset GBK = Charset.forName("GBK");
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private final Handler handler;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private BluetoothSocket socket;

    private PrinterInstance(BluetoothDevice device, Handler handler) {
        this.device = device;
        this.handler = handler;
    }

    public static PrinterInstance connect(BluetoothDevice device, Handler handler) {
        return new PrinterInstance(device, handler);
    }

    public void open() {
        if (device == null) {
            handler.sendEmptyMessage(104);
            return;
        }
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
            handler.sendEmptyMessage(101);
        } catch (IOException | SecurityException e) {
            handler.sendEmptyMessage(102);
        }
    }

    public synchronized void printText(String text) {
        buffer.writeBytes(text.getBytes(GBK));
    }

    public void printTable(Table table) {
        printText(table.toString());
    }

    /** ESC M character type, GS ! width and height multipliers (0 to 7), ESC E bold, ESC - underline. */
    public synchronized void setFont(int charType, int width, int height, int bold, int underline) {
        buffer.writeBytes(new byte[] {0x1B, 'M', (byte) charType, 0x1D, '!', (byte) ((width & 7) << 4 | height & 7),
                0x1B, 'E', (byte) bold, 0x1B, '-', (byte) underline});
    }

    public synchronized void flush() {
        try {
            socket.getOutputStream().write(buffer.toByteArray());
            socket.getOutputStream().flush();
            buffer.reset();
        } catch (IOException e) {
            handler.sendEmptyMessage(103);
        }
    }

    public synchronized void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // Already unusable, nothing left to release.
        }
    }
}
