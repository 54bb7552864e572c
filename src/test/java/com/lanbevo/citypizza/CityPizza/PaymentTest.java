/*
 * Drives the steps after an order for each payment type. checkout() seeds one order line, opens
 * the cart, signs up and waits for the list of payment types. ordina() then picks a type by name,
 * presses Procedi and waits for order id 1. Each test follows what the app does next: a dialog
 * (dopo), a started intent (avviata) or a server request (richiesta). Tests that need other
 * behaviour edit server.data before checkout(), for example a type's Delivery flag, a Moduli entry
 * or the saved cards.
 */
package com.lanbevo.citypizza.CityPizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.AlarmClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanbevo.citypizza.CityPizza.Carrello.LastStepCartActivity;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.Order.OrderActivity;
import com.lanbevo.citypizza.CityPizza.UrlExt.UrlExternalActivity;
import com.lanbevo.citypizza.CityPizza.Utente.RegistratiActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 11: what follows the order of a signed-up user (IDPerson "1"), by payment type. */
public class PaymentTest extends AppTestBase {

    private JSONObject loc() throws Exception {
        return server.data.getJSONArray("Locali").getJSONObject(0);
    }

    /** Payment type id of location 1, as the stand-in serves it. */
    private JSONObject tipo(int id) throws Exception {
        // Ids are 1-based and read by position, so tipo(4) is array index 3; this relies on the
        // types being listed in id order.
        return loc().getJSONArray("TipiPagamento").getJSONObject(id - 1);
    }

    /** Menu of location 1, one line of code, cart, sign-up: the checkout once its types are listed. */
    private LastStepCartActivity checkout(String code) throws Exception {
        OrderActivity oa = apriLocation(home(), 0);
        Pietanza p = prodotto("1", code);
        p.quantita = 1;
        // The line goes straight into the shared order before the cart opens, so the checkout sees
        // exactly one item of quantity 1.
        Utility.mem().ordine.pietanze.add(p);
        oa.findViewById(R.id.bttCarrello).performClick();
        LastStepCartActivity a = registraEProcedi(avvia(RegistratiActivity.class));
        ListView l = a.findViewById(R.id.listTipoPagamento);
        attendi(() -> l.getAdapter() != null);
        return a;
    }

    /** Chooses the type named nome (none if null), presses Procedi and waits for ordineFatto. */
    private void ordina(LastStepCartActivity a, String nome) {
        ListView l = a.findViewById(R.id.listTipoPagamento);
        // With nome null the loop is skipped and no type is chosen. A name that is not listed
        // makes get throw once i passes the end of the list.
        for (int i = 0; nome != null; i++) {
            if (a.tipiPagamento.get(i).nome.equals(nome)) {
                l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
                break;
            }
        }
        a.findViewById(R.id.bttFinisciTutto).performClick();
        // The order id the checkout stores after the order request answers, and every test here
        // places only one order through ordina.
        attendi(() -> a.currentIdOrdine.equals("1"));
    }

    private static MaterialDialog dopo(Dialog prima) {
        // With prima null the first MaterialDialog found is accepted. Passing the previous dialog
        // makes the wait hold out for a newly shown one.
        attendi(() -> ShadowDialog.getLatestDialog() != prima && ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String testo(MaterialDialog d, DialogAction b) {
        return d.getActionButton(b).getText().toString();
    }

    private static Intent avviata() {
        // peek waits without using up the intent, and get then takes it, so the next call to
        // avviata waits for a new activity start.
        attendi(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private Map<String, String> richiesta(String action) {
        // Returns the first recorded request with that action, so a later request of the same
        // action is never returned. If none exists, it fails with the action name.
        for (Map<String, String> r : server.requests) if (action.equals(r.get("action"))) return r;
        throw new AssertionError(action);
    }

    private static void bottoni(View v, List<Button> out) {
        // Buttons are collected depth-first in layout order, which is why the card buttons can be
        // checked by index.
        if (v instanceof Button) out.add((Button) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) bottoni(((ViewGroup) v).getChildAt(i), out);
    }

    /** The checkout comes back to the front (from the payment screen). */
    private static void riprendi(LastStepCartActivity a) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        // Pausing and then resuming runs the checkout's resume path, where the tests expect it to
        // check whether the order has been paid.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
    }

    @Test
    public void contantiMostraOrdineInviatoEOkChiude() throws Exception {
        LastStepCartActivity a = checkout("P2");
        ordina(a, "Contanti");
        // Contanti is payment type 1.
        assertEquals("1", server.orders().get(0).get("IDTipoPagamento"));
        MaterialDialog d = dopo(null);
        assertEquals("Grazie! Abbiamo ricevuto il tuo ordine.", d.getTitleView().getText().toString());
        assertEquals("Ordine inviato", d.getContentView().getText().toString());
        // OK closes the checkout, sets riavvolgi and leaves the order empty.
        d.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(a.isFinishing());
        assertTrue(Utility.mem().riavvolgi);
        assertTrue(Utility.mem().ordine.pietanze.isEmpty());
    }

    @Test
    public void payPalDialogoPoiBrowser() throws Exception {
        LastStepCartActivity a = checkout("P2");
        ordina(a, "PayPal");
        MaterialDialog d = dopo(null);
        assertEquals("Pagamento PayPal", d.getTitleView().getText().toString());
        d.getActionButton(DialogAction.POSITIVE).performClick();
        Intent i = avviata();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The PayPal form URL is built from the base URL plus the location and order ids.
        assertEquals(server.baseUrl() + "admin/formPayPal.php?IDLocation=1&IDOrdine=1", i.getDataString());
        assertTrue(Utility.mem().ordine.pietanze.isEmpty());
    }

    @Test
    public void stripeCarteSalvateOppureAltraCarta() throws Exception {
        // Set before checkout(), which loads the payment types; ordina must then find "Carta
        // Stripe" in the list.
        tipo(4).put("Delivery", "0");
        LastStepCartActivity a = checkout("P2");
        ordina(a, "Carta Stripe");
        MaterialDialog d = dopo(null);
        // The saved cards are fetched for the signed-up user, id 1, before they are listed.
        assertEquals("1", richiesta("getCardInfo").get("IDPerson"));
        assertEquals("Pagamento con carta", d.getTitleView().getText().toString());
        List<Button> b = new ArrayList<>();
        bottoni(d.getCustomView(), b);
        // One button per saved card, in the order they are served, plus a last button for a
        // different card.
        assertEquals(3, b.size());
        assertEquals("Paga con carta visa **** 4242", b.get(0).getText().toString());
        assertEquals("Paga con carta mastercard **** 4444", b.get(1).getText().toString());
        assertEquals("Paga con un'altra carta", b.get(2).getText().toString());
        String pagina = server.baseUrl() + "admin/stripesyf/public/index.php?IDLocation=1&IDOrdine=1";
        // Another card: the hosted page inside the app (the dialog stays open).
        b.get(2).performClick();
        Intent i = avviata();
        assertEquals(UrlExternalActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(pagina, i.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        // A saved card: doPayment, which the stand-in leaves unpaid, so the hosted page opens.
        b.get(0).performClick();
        i = avviata();
        Map<String, String> r = richiesta("doPayment");
        // The charge request names the chosen card and the order.
        assertEquals("card_visa_4242", r.get("IDPersonExt"));
        assertEquals("1", r.get("IDOrdine"));
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(pagina, i.getDataString());
        // The charge request fails: the hosted page opens all the same.
        Utility.mem().baseURL = server.baseUrl() + "altro/";
        b.get(1).performClick();
        assertEquals(server.baseUrl() + "altro/admin/stripesyf/public/index.php?IDLocation=1&IDOrdine=1", avviata().getDataString());
    }

    @Test
    public void stripeSenzaCarteConSaveCardApreIndexCustomer() throws Exception {
        tipo(4).put("Delivery", "0");
        // With SAVECARDSTRIPE on and user 1's cards removed, the dialog offers a single "Paga con
        // carta" button, and it leads to indexCustomer.php.
        loc().getJSONArray("Moduli").put("SAVECARDSTRIPE");
        server.data.getJSONObject("Carte").remove("1");
        LastStepCartActivity a = checkout("P2");
        ordina(a, "Carta Stripe");
        List<Button> b = new ArrayList<>();
        bottoni(dopo(null).getCustomView(), b);
        assertEquals(1, b.size());
        assertEquals("Paga con carta", b.get(0).getText().toString());
        b.get(0).performClick();
        Intent i = avviata();
        assertEquals(UrlExternalActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(server.baseUrl() + "admin/stripesyf/public/indexCustomer.php?IDLocation=1&IDOrdine=1",
                i.getStringExtra(AlarmClock.EXTRA_MESSAGE));
    }

    @Test
    public void stripe2TestPayPoiAlRitornoRiprovaOPagato() throws Exception {
        tipo(4).put("Delivery", "0");
        // With STRIPE2 on, choosing Carta Stripe starts TestPay for the order instead of showing a
        // dialog, and the order is already emptied.
        loc().getJSONArray("Moduli").put("STRIPE2");
        LastStepCartActivity a = checkout("P2");
        ordina(a, "Carta Stripe");
        Intent i = avviata();
        assertEquals(TestPay.class.getName(), i.getComponent().getClassName());
        assertEquals("1", i.getStringExtra("IDOrdine"));
        assertTrue(Utility.mem().ordine.pietanze.isEmpty());
        // Back unpaid: retry or cancel; retry goes to TestPay again for the same order.
        riprendi(a);
        MaterialDialog d = dopo(null);
        assertEquals("Il pagamento non è andato a buon fine.", d.getTitleView().getText().toString());
        assertEquals("Paga con carta", testo(d, DialogAction.POSITIVE));
        assertEquals("Annulla ordine", testo(d, DialogAction.NEGATIVE));
        d.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("1", avviata().getStringExtra("IDOrdine"));
        // Back after the payment went through.
        server.orders().get(0).put("Pagato", "1");
        riprendi(a);
        d = dopo(d);
        assertEquals("Grazie! Abbiamo ricevuto il tuo ordine.", d.getTitleView().getText().toString());
        d.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(a.isFinishing());
        assertTrue(Utility.mem().riavvolgi);
    }

    @Test
    public void stripe2NonPagatoAnnullaChiude() throws Exception {
        tipo(4).put("Delivery", "0");
        loc().getJSONArray("Moduli").put("STRIPE2");
        LastStepCartActivity a = checkout("P2");
        ordina(a, "Carta Stripe");
        avviata();
        // The check fails: the wait ends with an error, and the next resume checks again.
        String servizio = Utility.mem().urlService;
        Utility.mem().urlService = server.baseUrl() + "altro.php";
        // The CheckoutTest helpers count the dialogs first and then read the error shown after
        // that count.
        int n = CheckoutTest.dialoghi();
        riprendi(a);
        assertEquals("Controlla la connessione a internet e riprova.", CheckoutTest.errore(n));
        assertFalse(a.dialog.isShowing());
        // The service URL is restored so the next resume can reach the server again.
        Utility.mem().urlService = servizio;
        // A later order of the same user comes first in the list.
        Map<String, String> altro = new HashMap<>(server.orders().get(0));
        altro.put("IDOrdine", "2");
        server.orders().add(altro);
        riprendi(a);
        // The negative action, "Annulla ordine", closes the checkout and sets riavvolgi.
        dopo(null).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(a.isFinishing());
        assertTrue(Utility.mem().riavvolgi);
    }

    @Test
    public void upDayApreLUrlDelServizio() throws Exception {
        LastStepCartActivity a = checkout("P2");
        ordina(a, "UpDay");
        Intent i = avviata();
        // The payment URL is requested from the server for this order, and that URL is then opened
        // in a browser.
        assertEquals("1", richiesta("getUpdayUrl").get("IDOrdine"));
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(server.baseUrl() + "pay/upday.php?IDOrdine=1", i.getDataString());
    }

    @Test
    public void nexiApreLUrlDelServizio() throws Exception {
        // Type 6 is Nexi; its Delivery flag is changed before checkout() loads the list.
        tipo(6).put("Delivery", "0");
        LastStepCartActivity a = checkout("P2");
        ordina(a, "Nexi");
        Intent i = avviata();
        assertEquals("1", richiesta("getNexiUrl").get("IDOrdine"));
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(server.baseUrl() + "pay/nexi.php?IDOrdine=1", i.getDataString());
    }
}
