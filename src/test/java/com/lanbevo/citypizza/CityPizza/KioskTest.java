/*
 * Runs the kiosk checkout, chosen per test by an mcc resource qualifier, from the menu to payment
 * and receipt. menu() adds modules to location 0 of the fixture before opening it and fills the
 * order with two lines; cassa opens LastStepCartActivity from the cart button, and procedi submits
 * with the name typed in the note field. The outcome of KioskPagamento follows its static
 * terminalePaga field, set through reflection and reset after each test. USB printer output
 * collects in the static UsbConnection.printed list, emptied before each test, and printing
 * happens only after the permission broadcast that permesso sends.
 */
package com.lanbevo.citypizza.CityPizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dantsu.escposprinter.connection.usb.UsbConnection;
import com.lanbevo.citypizza.CityPizza.Carrello.LastStepCartActivity;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Kiosk.KioskPagamento;
import com.lanbevo.citypizza.CityPizza.Model.Ingrediente;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.Order.OrderActivity;
import com.lanbevo.citypizza.CityPizza.Order.PietanzaDetailGraficaActivity;
import com.lanbevo.citypizza.CityPizza.Utente.RegistratiActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Job 14: the kiosk checkout (AXON mcc901, CASHMATIC mcc902, SELF mcc903), its payment and receipts. */
public class KioskTest extends AppTestBase {

    @Before
    public void svuotaStampante() {
        // printed is static and outlives each test, so it is emptied first.
        UsbConnection.printed.clear();
    }

    @After
    public void terminaleNonPaga() {
        // terminalePaga is static; resetting it keeps a paid terminal from carrying into the next
        // test.
        ReflectionHelpers.setStaticField(KioskPagamento.class, "terminalePaga", false);
    }

    private JSONArray moduli() throws Exception {
        // Returns the live array from the fixture, so modules put into it are loaded when the
        // location opens.
        return server.data.getJSONArray("Locali").getJSONObject(0).getJSONArray("Moduli");
    }

    /** Adds qty of code with the given extras (ingredient ids) to the order. */
    private void riga(String code, int qty, String... extra) throws Exception {
        Pietanza p = prodotto("1", code);
        p.quantita = qty;
        // Each extra id adds its matching ingredient to variazioni; ids not found in the dish are
        // skipped.
        for (String id : extra) for (Ingrediente i : p.ingredienti) if (i.id.equals(id)) p.variazioni.add(i);
        Utility.mem().ordine.pietanze.add(p);
    }

    /** Home, location 1 with the given modules, 2 Margherita (+salame, +origano) and a Diavola: the menu. */
    private OrderActivity menu(String... mod) throws Exception {
        // Modules go in before apriLocation, which loads the location.
        for (String m : mod) moduli().put(m);
        OrderActivity oa = apriLocation(home(), 0);
        // Two Margherita at 6,50 + 1,50 for salame = 8,00 each (origano prints with no price) and
        // a Diavola at 6,40 give 22,40.
        riga("P1", 2, "I3", "I5");
        riga("P2", 1);
        return oa;
    }

    private LastStepCartActivity checkout(String... mod) throws Exception {
        return cassa(menu(mod));
    }

    private static LastStepCartActivity cassa(OrderActivity oa) {
        oa.findViewById(R.id.bttCarrello).performClick();
        LastStepCartActivity a = avvia(LastStepCartActivity.class);
        ListView l = a.findViewById(R.id.listTipoPagamento);
        // The payment list adapter is set after the activity starts, so the test waits for it
        // before returning.
        attendi(() -> l.getAdapter() != null);
        return a;
    }

    /** Types the name, presses Procedi; returns the KioskPagamento intent the order leads to. */
    private Intent procedi(LastStepCartActivity a, String nome) {
        ((EditText) a.findViewById(R.id.edtNote)).setText(nome);
        a.findViewById(R.id.bttFinisciTutto).performClick();
        attendi(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The started intent is only peeked, not consumed.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    private static UsbDevice stampante() {
        // Builds a USB printer device with its serial reader and registers it in the shadow
        // UsbManager with permission granted.
        UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x28e9, 0x0289, 7, 1, 2, "EasySet", "POS58",
                "1.0", new UsbConfiguration[0], "SN", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String p) {
                        return "SN";
                    }
                });
        UsbManager um = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(um).addOrUpdateUsbDevice(dev, true);
        return dev;
    }

    private static float sp(float v) {
        // Converts sp to pixels with the app's display metrics, since getTextSize returns pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
    }

    /** The permission reply the system sends once the printer may be used. */
    private static void permesso(UsbDevice dev) {
        // The broadcast carries the device and a granted flag; idling the main looper delivers it
        // so printing can proceed.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, dev).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Menu menu(LastStepCartActivity a) {
        // A RoboMenu filled by onCreateOptionsMenu shows whether the close entry exists.
        Menu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        return m;
    }

    private static String testo(LastStepCartActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static float dim(LastStepCartActivity a, int id) {
        return ((TextView) a.findViewById(id)).getTextSize();
    }

    @Test
    @Config(qualifiers = "mcc901")
    public void axonNomeObbligatorioEVoceChiudi() throws Exception {
        LastStepCartActivity a = checkout();
        // mcc901 gives the kiosk layout with bttTorna3, hides address and city, and leaves the
        // total at a size other than 25 sp.
        assertNotNull(a.findViewById(R.id.bttTorna3));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.edtAddress).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.bttSelCitta).getVisibility());
        assertEquals("Ritira l'ordine alla cassa", testo(a, R.id.txtPag));
        assertNotEquals(sp(25), dim(a, R.id.txtPriceTotal), 0.01);
        ((EditText) a.findViewById(R.id.edtNote)).setText("   ");
        // A name of only spaces counts as blank: an alert asks for the name and no inviaOrdine
        // request is made.
        a.findViewById(R.id.bttFinisciTutto).performClick();
        assertEquals("Scrivi il tuo nome", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.requests.stream().noneMatch(r -> "inviaOrdine".equals(r.get("action"))));
        // The close menu item is handled and finishes the checkout.
        assertTrue(a.onOptionsItemSelected(menu(a).findItem(R.id.item_chiudi)));
        assertTrue(a.isFinishing());
    }

    @Test
    public void fuoriDalKioskNessunaVoceChiudi() throws Exception {
        // Without an mcc qualifier the flow goes through registration; bttTorna3 is absent and the
        // options menu stays empty.
        OrderActivity oa = apriLocation(home(), 0);
        riga("P2", 1);
        oa.findViewById(R.id.bttCarrello).performClick();
        LastStepCartActivity a = registraEProcedi(avvia(RegistratiActivity.class));
        assertNull(a.findViewById(R.id.bttTorna3));
        assertEquals(0, menu(a).size());
    }

    @Test
    @Config(qualifiers = "mcc902")
    public void cashmaticIngrandisceITesti() throws Exception {
        LastStepCartActivity a = checkout();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.edtAddress).getVisibility());
        assertEquals("Ritira l'ordine alla cassa", testo(a, R.id.txtPag));
        // mcc902 enlarges the total, note and payment texts to 25 sp and the order button to 30
        // sp.
        assertEquals(sp(25), dim(a, R.id.txtPriceTotal), 0.01);
        assertEquals(sp(25), dim(a, R.id.edtNote), 0.01);
        assertEquals(sp(25), dim(a, R.id.txtPag), 0.01);
        assertEquals(sp(30), dim(a, R.id.bttFinisciTutto), 0.01);
    }

    @Test
    @Config(qualifiers = "mcc903")
    public void altroKioskNascondeSoloLaConsegna() throws Exception {
        LastStepCartActivity a = checkout();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.edtAddress).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.bttSelCitta).getVisibility());
        // mcc903 keeps the Pagamento caption but still hides the delivery fields, and bttTorna3
        // closes the checkout.
        assertEquals("Pagamento", testo(a, R.id.txtPag));
        a.findViewById(R.id.bttTorna3).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    @Config(qualifiers = "mcc901")
    public void pax20SenzaTipoSegnapostoETerminaleNonPagato() throws Exception {
        // With the first payment type removed the order goes out with IDTipoPagamento -1, whereas
        // pagatoStampaLoScontrinoUsb, with all types, sends 1.
        server.data.getJSONArray("Locali").getJSONObject(0).getJSONArray("TipiPagamento").remove(0);
        UsbDevice dev = stampante();
        LastStepCartActivity a = checkout("KIOSKPAGAMENTOPAX20", "PRINTERKIOSK");
        Intent i = procedi(a, "Marco");
        assertEquals(KioskPagamento.class.getName(), i.getComponent().getClassName());
        // The payment intent carries the order number as ORDINE, 1 here, the same number the
        // receipt prints.
        assertEquals("1", i.getStringExtra("ORDINE"));
        Map<String, String> o = server.orders().get(0);
        assertEquals("-1", o.get("IDTipoPagamento"));
        // The kiosk marker and the typed name go in extraData1 and extraData2.
        assertEquals("Kiosk", o.get("extraData1"));
        assertEquals("Marco", o.get("extraData2"));
        avvia(KioskPagamento.class);
        // terminalePaga is false, so payment fails with a toast and no success dialog, and nothing
        // prints even after permission.
        assertEquals("Pagamento non effettuato", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        permesso(dev);
        assertTrue(UsbConnection.printed.isEmpty());
    }

    @Test
    @Config(qualifiers = "mcc901")
    public void pagatoStampaLoScontrinoUsb() throws Exception {
        UsbDevice dev = stampante();
        OrderActivity oa = menu("KIOSKPAGAMENTOPAX20", "PRINTERKIOSK");
        // a Margherita without Pomodoro, through the detail screen
        ListView l = oa.findViewById(R.id.listPietanze);
        attendi(() -> l.getAdapter() != null);
        // Tapping row 0 opens the detail screen; tapping its first ingredient row takes Pomodoro
        // off before the dish is added.
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
        PietanzaDetailGraficaActivity d = avvia(PietanzaDetailGraficaActivity.class);
        ListView li = d.findViewById(R.id.listIngredienti);
        li.getAdapter().getView(0, null, li).performClick();
        d.findViewById(R.id.bttAggiungi).performClick();
        LastStepCartActivity a = cassa(oa);
        procedi(a, "Marco");
        assertEquals("1", server.orders().get(0).get("IDTipoPagamento"));
        // Set after the order is sent and before the payment screen starts, so that screen sees a
        // paid terminal.
        ReflectionHelpers.setStaticField(KioskPagamento.class, "terminalePaga", true);
        avvia(KioskPagamento.class);
        MaterialDialog ok = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ordine inviato", ok.getContentView().getText().toString());
        // Nothing prints until the USB permission arrives; then exactly one receipt is printed.
        assertTrue(UsbConnection.printed.isEmpty());
        permesso(dev);
        assertEquals(1, UsbConnection.printed.size());
        String s = UsbConnection.printed.get(0);
        assertTrue(s.contains("<font size='big'>ORDINE 1</font>"));
        assertTrue(s.contains("Nome: <u><font color='bg-black' size='big'> Marco </font></u>"));
        // Extras print one per line under the dish, with their amount when priced; removals print
        // with a minus.
        assertTrue(s.contains("2x  <b>Pizza Margherita</b>\n [R]+ Salame piccante(+1,50 EUR)\n[R]+ Origano\n"));
        assertTrue(s.contains("1x  <b>Pizza Diavola</b>\n \n"));
        assertTrue(s.contains("1x  <b>Pizza Margherita</b>\n [R]- Pomodoro\n"));
        // 28,90 = 2 x 8,00 + 6,40 + 6,50 for the Margherita without Pomodoro; amounts use EUR,
        // never the euro sign.
        assertTrue(s.contains("<font size='big'>28,90 EUR</font>"));
        assertFalse(s.contains("€"));
        // The success dialog stays open after printing.
        assertTrue(ok.isShowing());
    }

    @Test
    @Config(qualifiers = "mcc901")
    public void pagatoScontrinoFiscaleEpson() throws Exception {
        LastStepCartActivity a = checkout("KIOSKPAGAMENTOPAX20", "FISCALEPSON");
        procedi(a, "Marco");
        ReflectionHelpers.setStaticField(KioskPagamento.class, "terminalePaga", true);
        avvia(KioskPagamento.class);
        // With the fiscal module the receipt is sent to the server and recorded as
        // lastFiscalReceipt.
        attendi(() -> server.lastFiscalReceipt != null);
        String x = server.lastFiscalReceipt;
        // unitPrice includes the extras, 6,50 + 1,50 = 8,00 for the Margherita, and the total
        // 22,40 = 2 x 8,00 + 6,40 is labelled with the order number.
        assertTrue(x.contains("description=\"Pizza Margherita\" quantity=\"2\" unitPrice=\"8,00\""));
        assertTrue(x.contains("description=\"Pizza Diavola\" quantity=\"1\" unitPrice=\"6,40\""));
        assertTrue(x.contains("<printRecTotal operator=\"1\" description=\"ORDINE 1\" payment=\"22,40\""));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
