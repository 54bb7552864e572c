// Stand-in for com.dantsu:escposprinter (not served): a USB printer connection that keeps, in `printed`,
// every receipt text sent to any printer, so a run can read it.
package com.dantsu.escposprinter.connection.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsbConnection {
    public static final List<String> printed = Collections.synchronizedList(new ArrayList<String>());
    private final UsbManager manager;
    private final UsbDevice device;

    public UsbConnection(UsbManager manager, UsbDevice device) {
        this.manager = manager;
        this.device = device;
    }

    public UsbDevice getDevice() { return device; }

    public void send(String text) throws EscPosConnectionException {
        if (manager == null || device == null) throw new EscPosConnectionException("Unable to connect to USB device.");
        printed.add(text);
    }

    public void disconnect() { }
}
