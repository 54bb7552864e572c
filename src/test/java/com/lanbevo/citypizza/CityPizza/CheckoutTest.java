/*
 * Drives the app under Robolectric against a local backend server. Cassa sets location 1's modules
 * in the server's data, opens the menu, sets the order type, fills the order with products loaded
 * from that data, signs up and then builds the checkout from the intent the app started. Each test
 * reads labels, totals and payment rows, picks a payment, presses Procedi, and checks the dialogs
 * shown and the orders the server recorded. The dialog count is taken before an action so that
 * errore looks only at dialogs shown after it.
 */
package com.lanbevo.citypizza.CityPizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanbevo.citypizza.CityPizza.Carrello.LastStepCartActivity;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Fattura.FatturaActivity;
import com.lanbevo.citypizza.CityPizza.Model.Orario;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.Order.OrderActivity;
import com.lanbevo.citypizza.CityPizza.Utente.RegistratiActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Jobs 6, 7, 8, 10 (credit, zero total, failed send) and 13: sign-up, the checkout, payment, invoice. */
public class CheckoutTest extends Cassa {

    @Test
    public void registrazionePrimaDellaCassa() throws Exception {
        OrderActivity oa = apriLocation(home(), 0);
        oa.findViewById(R.id.bttCarrello).performClick();
        RegistratiActivity reg = avvia(RegistratiActivity.class);
        ((EditText) reg.findViewById(R.id.edtNome)).setText("Mario");
        // Counting first makes errore skip dialogs that were already shown.
        int n = dialoghi();
        reg.findViewById(R.id.bttRegistrati).performClick();
        assertEquals("Email obbligatoria", errore(n));
        assertNull(Utility.mem().getUserLogged(reg));
        // A failed sign-up starts no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        LastStepCartActivity a = registraEProcedi(reg);
        JSONObject u = server.data.getJSONArray("Utenti").getJSONObject(0);
        assertEquals("mario@example.org", u.getString("email"));
        assertEquals(u.getString("token"), Utility.mem().getUserLogged(a).token);
        Utility.mem().u = null; // as after a restart: the stored user is read back
        // The second tap goes straight to the checkout, because the stored user is read back.
        oa.findViewById(R.id.bttCarrello).performClick();
        avvia(LastStepCartActivity.class);
    }

    @Test
    public void cassaTakeawayCreditoEPesata() throws Exception {
        LastStepCartActivity a = cassa("", "TAKEAWAY", "P1");
        assertEquals("Pagamento", testo(a, R.id.txtPag));
        assertEquals("Procedi", testo(a, R.id.bttFinisciTutto));
        assertEquals("Consegna a", testo(a, R.id.txtConsegnaA));
        assertEquals("Consegna appena possibile", testo(a, R.id.txtConsegna));
        // This is a single P1 with no payment chosen.
        assertEquals("6,50 €", testo(a, R.id.txtPriceTotal));
        // Delivery "0" types only; Credito off without credit; Satispay (Abilitato "0") never
        assertEquals(Arrays.asList("Contanti", "PayPal", "UpDay"), tipi(a));

        Utility.mem().u.credito = 3.0;
        Utility.mem().ordine.pietanze.add(pietanza("P4"));
        // A new checkout is opened so that the changed credit and products are read again.
        a = riapri();
        assertEquals(Arrays.asList("Contanti", "Credito"), tipi(a)); // weighing drops Contanti "0"
        assertEquals("24,50 €*", testo(a, R.id.txtPriceTotal));
    }

    @Test
    public void cassaDeliveryConOrario() throws Exception {
        Orario o = new Orario();
        o.value = "20:30";
        o.ExtraTC = 1;
        // ExtraTC 1 on the chosen time adds 1,00 €, shown in the delivery line: 6,50 + 1,00 = 7,50
        // €.
        Utility.mem().ordine.orario = o;
        LastStepCartActivity a = cassa("", "DELIVERY", "P1");
        assertEquals(Arrays.asList("Contanti alla consegna", "Carta Stripe", "Nexi"), tipi(a));
        assertEquals("Consegna 20:30 (+1,00 €)", testo(a, R.id.txtConsegna));
        assertEquals("7,50 €", testo(a, R.id.txtPriceTotal));
    }

    @Test
    public void driveTakeawayEConvenzione() throws Exception {
        // The other menu type changes both which payment types are listed and the label of the
        // cash type.
        Utility.mem().currentOtherTypeMenu = "DRIVETAKEAWAY";
        LastStepCartActivity a = cassa("", "TAKEAWAY", "P1");
        assertEquals(Arrays.asList("Paga al ritiro", "PayPal", "UpDay"), tipi(a));
        Utility.mem().currentOtherTypeMenu = "CONVENZIONE";
        a = riapri();
        assertEquals(Arrays.asList("PayPal", "Carta Stripe", "UpDay", "Nexi"), tipi(a));
    }

    @Test
    public void sceltaDelPagamento() throws Exception {
        LastStepCartActivity a = cassa("", "TAKEAWAY", "P1");
        // Choosing a type sets ordine.payType and adds its extra to the total: 6,50 + 0,50 = 7,00
        // €.
        scegli(a, "PayPal");
        assertEquals("3", Utility.mem().ordine.payType.id);
        assertEquals("7,00 €", testo(a, R.id.txtPriceTotal));
        assertEquals("+0,50 €", testo(riga(a, 1), R.id.txtExtra));
        assertTrue(((CheckedTextView) riga(a, 1).findViewById(R.id.txtNome)).isChecked());
        scegli(a, "Contanti"); // changing one's mind
        // The extra is replaced rather than summed, and only the chosen row stays checked.
        assertEquals("6,50 €", testo(a, R.id.txtPriceTotal));
        assertTrue(((CheckedTextView) riga(a, 0).findViewById(R.id.txtNome)).isChecked());
        assertFalse(((CheckedTextView) riga(a, 1).findViewById(R.id.txtNome)).isChecked());
    }

    @Test
    public void creditoNonSufficiente() throws Exception {
        cassa("", "TAKEAWAY", "P1");
        Utility.mem().u.credito = 5.0;
        LastStepCartActivity a = riapri();
        scegli(a, "Credito");
        // Credit 5,00 is below the 6,50 total, so an error appears and nothing is sent.
        assertEquals("Credito insufficiente: hai 5,00 €", errore(procedi(a)));
        assertTrue(server.orders().isEmpty());
        Utility.mem().u.credito = 6.5; // topped up: the same choice now goes through
        procedi(a);
        // Sending is asynchronous, so the test waits for the server to record the order.
        attendi(() -> server.orders().size() == 1);
        // "7" is the id of the credit type.
        assertEquals("7", server.orders().get(0).get("IDTipoPagamento"));
    }

    @Test
    public void totaleZeroSenzaTipoDiPagamento() throws Exception {
        cassa("", "TAKEAWAY", "P1");
        Utility.mem().u.credito = 10.0;
        LastStepCartActivity a = riapri();
        // With credit 10,00 against a 6,50 total, the order is sent without a chosen type, and
        // "-1" is expected as its type.
        procedi(a);
        attendi(() -> server.orders().size() == 1);
        assertEquals("-1", server.orders().get(0).get("IDTipoPagamento"));
        // The confirmation dialog appears only after the server replies.
        attendi(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals("Ordine inviato", md().getContentView().getText().toString());
    }

    @Test
    public void invioFallito() throws Exception {
        LastStepCartActivity a = cassa("", "TAKEAWAY", "P1");
        // A product code that is not on the menu makes the send fail.
        Utility.mem().ordine.pietanze.get(0).code = "X9";
        scegli(a, "Contanti");
        assertEquals("Errore nell'invio dell'ordine, riprova.", errore(procedi(a)));
        // The progress dialog is closed on failure, and nothing is recorded.
        assertFalse(a.dialog.isShowing());
        assertTrue(server.orders().isEmpty());
    }

    @Test
    public void richiestaFattura() throws Exception {
        LastStepCartActivity a = cassa("RICHIEDIFATTURA", "TAKEAWAY", "P1");
        assertEquals("Richiedi fattura", testo(a, R.id.bttRichiediFattura));
        // Pausing the checkout while the invoice screen is on top, then resuming it, runs its
        // onResume, which updates the button label.
        ctl.pause();
        a.findViewById(R.id.bttRichiediFattura).performClick();
        FatturaActivity f = avvia(FatturaActivity.class);
        f.findViewById(R.id.bttSi).performClick();
        assertTrue(f.isFinishing());
        ctl.resume();
        assertEquals("Fattura richiesta", testo(a, R.id.bttRichiediFattura));
        scegli(a, "Contanti");
        procedi(a);
        attendi(() -> server.orders().size() == 1);
        // The request travels with the order as richiediFattura "1".
        assertEquals("1", server.orders().get(0).get("richiediFattura"));
    }

    @Test
    public void fatturaSenzaModulo() throws Exception {
        LastStepCartActivity a = cassa("", "TAKEAWAY", "P1");
        // Without the module the button is INVISIBLE, so it keeps its space in the layout.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.bttRichiediFattura).getVisibility());
    }
}

/** Steps to the checkout of location 1 and what its screens show. */
abstract class Cassa extends AppTestBase {

    OrderActivity menu;
    ActivityController<LastStepCartActivity> ctl;

    /** Location 1 with modules mods (comma list, set in the stand-in's data), order type tipo, the products; signs up. */
    LastStepCartActivity cassa(String mods, String tipo, String... codes) throws Exception {
        // Writing the modules before home() means the location data the app fetches carries them.
        // An empty string gives an empty array, since "".split(",") would give [""].
        server.data.getJSONArray("Locali").getJSONObject(0)
                .put("Moduli", new JSONArray(mods.isEmpty() ? new ArrayList<String>() : Arrays.asList(mods.split(","))));
        menu = apriLocation(home(), 0);
        // The test waits for this specific label key, not just any label, before going on.
        attendi(() -> Utility.mem().labels.containsKey("LATITUDINE"));
        Utility.mem().currentOrderType = tipo;
        // Products go straight into the shared order, skipping the detail screen.
        for (String c : codes) Utility.mem().ordine.pietanze.add(pietanza(c));
        menu.findViewById(R.id.bttCarrello).performClick();
        RegistratiActivity reg = avvia(RegistratiActivity.class);
        ((EditText) reg.findViewById(R.id.edtEmail)).setText("anna@example.org");
        reg.findViewById(R.id.bttRegistrati).performClick();
        return apri();
    }

    /** The cart button pressed again (the user signed up): a new checkout. */
    LastStepCartActivity riapri() {
        menu.findViewById(R.id.bttCarrello).performClick();
        return apri();
    }

    LastStepCartActivity apri() {
        attendi(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LastStepCartActivity.class.getName(), i.getComponent().getClassName());
        // Unlike avvia, this keeps the controller in ctl so that tests can pause and resume the
        // checkout.
        ctl = Robolectric.buildActivity(LastStepCartActivity.class, i).setup();
        LastStepCartActivity a = ctl.get();
        // The payment list's adapter is set asynchronously, so the test waits for it.
        attendi(() -> lista(a).getAdapter() != null);
        return a;
    }

    Pietanza pietanza(String code) throws Exception {
        Pietanza p = prodotto("1", code);
        // Quantity 1, as the detail screen's add button sets it.
        p.quantita = 1;
        return p;
    }

    /**
     * The point the host's geocoder (Robolectric's ShadowGeocoder, which answers the listener form
     * of getFromLocationName) gives for any address; none with lat null.
     */
    static void geo(Double lat, double lon) {
        // The geocoder is created on first use. An empty list makes it return no address for any
        // query.
        if (Utility.mem().geocoder == null) Utility.mem().geocoder = new Geocoder(RuntimeEnvironment.getApplication());
        List<Address> l = new ArrayList<>();
        if (lat != null) {
            Address ad = new Address(Locale.ITALY);
            ad.setLatitude(lat);
            ad.setLongitude(lon);
            l.add(ad);
        }
        shadowOf(Utility.mem().geocoder).setFromLocation(l);
    }

    static String testo(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String testo(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static ListView lista(Activity a) {
        return a.findViewById(R.id.listTipoPagamento);
    }

    static View riga(Activity a, int i) {
        // A fresh row view is built from the adapter each time, so checks read the adapter's
        // current state.
        return lista(a).getAdapter().getView(i, null, lista(a));
    }

    /** The payment rows' names, as shown. */
    static List<String> tipi(Activity a) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < lista(a).getAdapter().getCount(); i++) r.add(testo(riga(a, i), R.id.txtNome));
        return r;
    }

    static void scegli(Activity a, String nome) {
        int i = tipi(a).indexOf(nome);
        lista(a).performItemClick(riga(a, i), i, i);
    }

    static int dialoghi() {
        return ShadowDialog.getShownDialogs().size();
    }

    /** Presses Procedi; the number of dialogs shown before. */
    static int procedi(Activity a) {
        int n = dialoghi();
        a.findViewById(R.id.bttFinisciTutto).performClick();
        return n;
    }

    /** The message of the first error dialog shown after the first n dialogs. */
    static String errore(int n) {
        // Error dialogs come from asynchronous callbacks, hence the wait.
        attendi(() -> alert(n) != null);
        return shadowOf(alert(n)).getMessage().toString();
    }

    private static AlertDialog alert(int n) {
        List<Dialog> l = ShadowDialog.getShownDialogs();
        for (int i = n; i < l.size(); i++)
            if (l.get(i) instanceof AlertDialog && !(l.get(i) instanceof ProgressDialog)) return (AlertDialog) l.get(i);
        return null;
    }

    static MaterialDialog md() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void premi(DialogAction b) {
        // Clicks the given action button of the most recently shown dialog.
        md().getActionButton(b).performClick();
    }
}
