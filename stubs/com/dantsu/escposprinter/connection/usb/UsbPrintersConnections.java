// Stand-in for com.dantsu:escposprinter (not served): one UsbConnection per device UsbManager lists.
package com.dantsu.escposprinter.connection.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Every device UsbManager lists becomes a connection in this stub, unlike the library, which keeps
 * only printer-class devices.
 */
public class UsbPrintersConnections {
    private final UsbManager manager;

    public UsbPrintersConnections(Context context) {
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public UsbConnection[] getList() {
        List<UsbConnection> list = new ArrayList<>();
        if (manager != null) for (UsbDevice d : manager.getDeviceList().values()) list.add(new UsbConnection(manager, d));
        return list.toArray(new UsbConnection[0]);
    }
}
