/*
 * Runs off the main thread as an AsyncTask. doInBackground builds a SOAP envelope with one
 * printRecItem per order line and a printRecTotal for the total, posts it to the FISCALEPSONURL
 * label's address, and returns the reply body or an error text; onPostExecute only logs that text.
 * Lines and total are read from the shared order when the task runs, and currentIDOrdine must be
 * set before execute to appear in the total's description.
 */
package com.lanbevo.citypizza.CityPizza.Kiosk;

import android.os.AsyncTask;
import android.util.Log;

import com.lanbevo.citypizza.CityPizza.Carrello.LastStepCartActivity;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Scanner;

/**
 * Posts the current order's fiscal receipt to the Epson fiscal printer whose address the label
 * table gives (FISCALEPSONURL), as a SOAP request, and logs the printer's answer.
 */
public class SOAPRequestExample extends AsyncTask<Void, Void, String> {

    public LastStepCartActivity lsac;
    public String currentIDOrdine = "";

    @Override
    protected String doInBackground(Void... voids) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<printerFiscalReceipt><beginFiscalReceipt operator=\"1\"/>");
        for (Pietanza p : Utility.mem().ordine.pietanze) {
            xml.append("<printRecItem operator=\"1\" description=\"").append(escape(p.value))
                    .append("\" quantity=\"").append(p.quantita)
                    .append("\" unitPrice=\"").append(importo(p.prezzoUnitario()))
                    .append("\" department=\"1\" justification=\"1\"/>");
        }
        // The payment is calcolaPrice with extras and credit, so it can differ from the sum of the
        // printed lines.
        xml.append("<printRecTotal operator=\"1\" description=\"ORDINE ").append(escape(currentIDOrdine))
                .append("\" payment=\"").append(importo(Utility.mem().ordine.calcolaPrice(true, true)))
                .append("\" paymentType=\"2\" index=\"1\" justification=\"1\"/>")
                .append("<endFiscalReceipt operator=\"1\"/></printerFiscalReceipt></s:Body></s:Envelope>");
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(Utility.mem().getLbl("FISCALEPSONURL")).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            con.setRequestProperty("SOAPAction", "\"\"");
            try (OutputStream out = con.getOutputStream()) {
                out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The \A delimiter makes Scanner return the whole reply as one token, and an empty
            // body yields "".
            try (InputStream in = con.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                return s.hasNext() ? s.next() : "";
            }
        } catch (Exception e) {
            // Any failure, including an HTTP error status raised by getInputStream, is returned as
            // text starting with ERRORE STAMPANTE instead of an exception.
            return "ERRORE STAMPANTE:" + e.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String risposta) {
        Log.i("APPLOG", "EPSON:" + risposta);
    }

    private static String importo(double d) {
        // For example, 12.5 becomes "12,50", with an Italian decimal comma.
        return String.format(Locale.ITALY, "%.2f", d);
    }

    private static String escape(String s) {
        // The ampersand is replaced first so the entities added afterwards are not escaped again.
        // For example, Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
