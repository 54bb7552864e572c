// Stand-in for com.dantsu:escposprinter (not served): sends the formatted receipt text to the USB connection,
// whose stand-in keeps it (UsbConnection.printed).
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.usb.UsbConnection;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;

public class EscPosPrinter {
    private UsbConnection connection;

    // The page format (dpi, printable width, characters per line) only shapes real ESC/POS output.
    public EscPosPrinter(UsbConnection connection, int dpi, float widthMM, int charsPerLine) {
        this.connection = connection;
    }

    public EscPosPrinter printFormattedTextAndCut(String text)
            throws EscPosConnectionException, EscPosParserException, EscPosEncodingException, EscPosBarcodeException {
        if (connection == null) throw new EscPosConnectionException("Printer disconnected");
        if (text == null) throw new EscPosParserException("No text");
        connection.send(text);
        return this;
    }

    public void disconnectPrinter() {
        if (connection != null) connection.disconnect();
        connection = null;
    }
}
