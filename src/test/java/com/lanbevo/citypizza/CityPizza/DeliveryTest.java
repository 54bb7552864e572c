/*
 * Drives the delivery checkout of LastStepCartActivity through helpers inherited from Cassa: cassa
 * opens it with a module string, an order type and dish codes, geo sets the coordinates the
 * address lookup will yield (null for none), scegli picks a payment row and procedi presses the
 * order button. Address and delivery point are set from SearchAddressActivity and CittaActivity
 * while the checkout is paused, and the checkout is resumed afterwards so it shows what they
 * stored in Utility.mem(). Each test then checks the zone, the prices and the error shown, and,
 * where an order is expected, the fields recorded by server.orders().
 */
package com.lanbevo.citypizza.CityPizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanbevo.citypizza.CityPizza.Aggregatore.SearchAddressActivity;
import com.lanbevo.citypizza.CityPizza.Carrello.LastStepCartActivity;
import com.lanbevo.citypizza.CityPizza.Citta.CittaActivity;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * Jobs 9, 10 and 12 on delivery orders: address, zone, radius and delivery point, doOrdine's checks
 * and the order sent, the cutlery count. In this flavor Custom.initCustomView("LASTSTEPCART") takes
 * the taps off edtAddress and bttSelCitta, so the address search and the city list are run as their
 * other entry points open them, then the checkout resumes.
 */
public class DeliveryTest extends Cassa {

    /** The address search: empty refused, then confirmed; the checkout resumes with it. */
    void indirizzo(String s) {
        // The checkout is paused before the search screen is built and resumed after, as when the
        // user leaves it and comes back; the assertions after each call show the checkout holding
        // the new address only after this round trip.
        ctl.pause();
        SearchAddressActivity sa = Robolectric.buildActivity(SearchAddressActivity.class).setup().get();
        ((EditText) sa.findViewById(R.id.edtSearch)).setText(s);
        // Confirming stores the trimmed text in Utility.mem().myAddress, as zonaDallIndirizzo
        // checks with padded input.
        sa.findViewById(R.id.bttConferma).performClick();
        ctl.resume();
    }

    @Test
    public void zonaDallIndirizzo() throws Exception {
        // geo(null, 0) makes the lookup find nothing, so opening the checkout shows the not-found
        // toast and leaves the zone null.
        geo(null, 0);
        LastStepCartActivity a = cassa("GEOFENCE", "DELIVERY", "P1", "P2");
        assertEquals("Indirizzo non trovato", ShadowToast.getTextOfLatestToast());
        assertNull(Utility.mem().ordine.zona);

        // Built without pausing the checkout: this only checks that an empty confirm shows a toast
        // and keeps the search screen open.
        SearchAddressActivity sa = Robolectric.buildActivity(SearchAddressActivity.class).setup().get();
        sa.findViewById(R.id.bttConferma).performClick();
        assertEquals("Inserisci l'indirizzo di consegna", ShadowToast.getTextOfLatestToast());
        assertFalse(sa.isFinishing());
        geo(45.4642, 9.19);
        // Leading and trailing spaces are dropped: both the stored address and the field read
        // without them.
        indirizzo(" Via Dante 1, Milano ");
        assertEquals("Via Dante 1, Milano", Utility.mem().myAddress);
        assertEquals("Via Dante 1, Milano", testo(a, R.id.edtAddress));
        // The delivery price becomes visible only once the zone is resolved, so the test waits for
        // it before reading prices.
        attendi(() -> a.findViewById(R.id.txtPriceConsegna).getVisibility() == View.VISIBLE);
        assertEquals("1", Utility.mem().ordine.zona.id);
        assertEquals("2,50 €", testo(a, R.id.txtPriceConsegna));
        assertEquals("Centro (+2,50 €)", testo(a, R.id.bttSelCitta));
        // Worked total: P1 at 6,50 plus P2 at 6,40 gives 12,90, plus the zone's 2,50 delivery
        // gives 15,40; the button shows the zone's 2,50 rather than the 2,00 the Centro point
        // carries in puntoDiConsegnaDallaLista.
        assertEquals("15,40 €", testo(a, R.id.txtPriceTotal));

        geo(45.40, 9.10); // outside every zone
        indirizzo("Via Lontana 9, Rozzano");
        // A new address outside all zones clears the stored zone and hides the delivery price, and
        // ordering is then refused before anything reaches the server.
        attendi(() -> Utility.mem().ordine.zona == null);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.txtPriceConsegna).getVisibility());
        scegli(a, "Contanti alla consegna");
        assertEquals("Posizione non gestita", errore(procedi(a)));
        assertTrue(server.orders().isEmpty());
    }

    /** Types the address and leaves the field for the note, as the user does: the radius is checked. */
    static void scrivi(LastStepCartActivity a, String s) {
        EditText edt = a.findViewById(R.id.edtAddress);
        edt.requestFocus();
        edt.setText(s);
        // Focus is put on edtAddress before the text is set and then moved to the note, so the
        // check tied to leaving the field runs.
        a.findViewById(R.id.edtNote).requestFocus();
    }

    @Test
    public void raggioDiConsegna() throws Exception {
        geo(45.50, 9.19); // 4 km north of the location
        // With GEOFENCERANGE the opening check compares against a delivery radius; at 4 km it
        // fails with a toast and the city button stays hidden.
        LastStepCartActivity a = cassa("GEOFENCERANGE", "DELIVERY", "P1", "P2");
        assertEquals("Non consegniamo a questo indirizzo", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.bttSelCitta).getVisibility());
        scegli(a, "Contanti alla consegna");
        scrivi(a, "Via Fara 2, Milano");
        // The refusal repeats on leaving the field, and procedi then refuses the order.
        assertEquals("Non consegniamo a questo indirizzo", ShadowToast.getTextOfLatestToast());
        assertEquals("Posizione non gestita", errore(procedi(a)));
        geo(45.47, 9.19); // 600 m
        scrivi(a, "Via Torino 5, Milano");
        // At 600 m the address passes, and the order sent carries the typed address.
        procedi(a);
        attendi(() -> server.orders().size() == 1);
        assertEquals("Via Torino 5, Milano", server.orders().get(0).get("indirizzo"));
    }

    @Test
    public void puntoDiConsegnaDallaLista() throws Exception {
        // With an empty module string the city button asks for a delivery point.
        LastStepCartActivity a = cassa("", "DELIVERY", "P1", "P2");
        assertEquals("Scegli il punto di consegna", testo(a, R.id.bttSelCitta));
        scegli(a, "Contanti alla consegna");
        int n = procedi(a); // no point yet: no error, the point is asked for first
        // Once the looper has run, dialoghi() still equals the value procedi returned, so procedi
        // added no error dialog for the missing point.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(n, dialoghi());

        // The checkout is paused while CittaActivity runs, as for the address search; tapping row
        // 0 picks Centro and finishes the list.
        ctl.pause();
        CittaActivity c = Robolectric.buildActivity(CittaActivity.class).setup().get();
        ListView l = c.findViewById(R.id.listCitta);
        // Rows show the point name with its price, here Periferia at 3,50.
        assertEquals("Periferia (+3,50 €)", l.getAdapter().getItem(1));
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
        assertTrue(c.isFinishing());
        ctl.resume();
        assertEquals("Centro (+2,00 €)", testo(a, R.id.bttSelCitta));
        // 12,90 for P1 and P2 plus the Centro point's 2,00 gives 14,90.
        assertEquals("14,90 €", testo(a, R.id.txtPriceTotal));
        // A chosen point does not replace the address: procedi still asks for one and nothing is
        // sent.
        assertEquals("Inserisci l'indirizzo di consegna", errore(procedi(a)));
        assertTrue(server.orders().isEmpty());
    }

    @Test
    public void controlliEOrdineInviato() throws Exception {
        geo(null, 0);
        // The checkout opens with only P2 (6,40) and no address found.
        LastStepCartActivity a = cassa("GEOFENCE", "DELIVERY", "P2");
        geo(45.4642, 9.19); // Zona A: minimum 12, and the point Centro: minimum 10
        indirizzo("Via Dante 1, Milano");
        attendi(() -> Utility.mem().ordine.zona != null);
        // 6,40 is below Zona A's 12,00 minimum, so that is the error.
        assertEquals("L'ordine minimo per la tua zona è 12,00 €", errore(procedi(a)));
        geo(45.46, 9.23); // Zona B: no minimum of its own
        indirizzo("Viale Monza 3, Milano");
        attendi(() -> Utility.mem().ordine.zona.id.equals("2"));
        // Zona B has no minimum of its own, so the Centro point's 10,00 applies and 6,40 still
        // fails.
        assertEquals("L'ordine minimo per la tua zona è 10,00 €", errore(procedi(a)));

        // Adding straight to Utility.mem().ordine.pietanze changes the cart without the menu; P1
        // with salame piccante costs 6,50 + 1,50 = 8,00, bringing the cart to 14,40, above the
        // 10,00 minimum, so the next refusal is the missing payment method.
        Pietanza p = pietanza("P1");
        p.variazioni.add(p.ingredienti.get(2)); // salame piccante +1,50
        p.ingDaTogliere.add(p.ingredienti.get(0));
        Utility.mem().ordine.pietanze.add(p);
        assertEquals("Scegli un metodo di pagamento", errore(procedi(a)));
        scegli(a, "Contanti alla consegna");
        ((EditText) a.findViewById(R.id.edtNote)).setText("citofono B");
        procedi(a);
        // The test waits for the MaterialDialog shown after procedi before reading the recorded
        // order.
        attendi(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        Map<String, String> o = server.orders().get(0);
        JSONArray righe = new JSONArray(o.get("pietanze"));
        // Row 1 is P1 because P2 was in the cart first; variations and removals are sent as arrays
        // of ingredient ids.
        assertEquals("P1", righe.getJSONObject(1).getString("code"));
        assertEquals("[\"I3\"]", righe.getJSONObject(1).getJSONArray("variazioni").toString());
        assertEquals("[\"I1\"]", righe.getJSONObject(1).getJSONArray("ingDaTogliere").toString());
        assertEquals("citofono B", o.get("note"));
        assertEquals("2", o.get("IDTipoPagamento"));
        // The order carries zone 2, the one the last address resolved to.
        assertEquals("2", o.get("IDZona"));
        assertEquals(Utility.mem().u.token, o.get("token"));
        assertEquals("18.4", o.get("totale")); // 6.40 + 8.00 + zone 4.00
    }

    /** Types n in the cutlery field of the dialog shown, as the on-screen keyboard does (no key events). */
    static TextView digita(String n) {
        // The indices follow the dialog's custom view: its second child holds the message TextView
        // at index 0 and the count EditText at index 1, so a change to that layout breaks this
        // helper; the message updates on setText alone.
        ViewGroup ll = (ViewGroup) ((ViewGroup) md().getCustomView()).getChildAt(1);
        ((EditText) ll.getChildAt(1)).setText(n);
        return (TextView) ll.getChildAt(0);
    }

    @Test
    public void posate() throws Exception {
        // RICHIEDIPOSATE with a takeaway order asks for cutlery in a dialog after procedi; with
        // two dishes in the cart the limit shown is 2.
        LastStepCartActivity a = cassa("RICHIEDIPOSATE", "TAKEAWAY", "P1", "P6");
        scegli(a, "Contanti");
        ((EditText) a.findViewById(R.id.edtNote)).setText("citofono B");
        procedi(a);
        MaterialDialog d = md();
        assertEquals("Posate", d.getTitleView().getText().toString());
        assertEquals("Puoi chiedere al massimo 2 posate", digita("3").getText().toString());
        premi(DialogAction.NEGATIVE); // SIPOSATE with a wrong count: asked again
        assertTrue(md() != d);
        // 3 and 0 are both refused, while 2 clears the message.
        assertEquals("Puoi chiedere al massimo 2 posate", digita("0").getText().toString());
        assertEquals("", digita("2").getText().toString());
        // The NEGATIVE button is the one that accepts cutlery here, and POSITIVE declines.
        assertEquals("Sì, le voglio", md().getActionButton(DialogAction.NEGATIVE).getText().toString());
        premi(DialogAction.NEGATIVE);
        attendi(() -> server.orders().size() == 1);
        // The accepted count is appended to the note after a hyphen.
        assertEquals("citofono B - Posate richieste: 2", server.orders().get(0).get("note"));
    }

    @Test
    public void senzaPosate() throws Exception {
        LastStepCartActivity a = cassa("RICHIEDIPOSATE", "TAKEAWAY", "P1");
        scegli(a, "Contanti");
        ((EditText) a.findViewById(R.id.edtNote)).setText("citofono B");
        procedi(a);
        assertEquals("No, grazie", md().getActionButton(DialogAction.POSITIVE).getText().toString());
        premi(DialogAction.POSITIVE);
        attendi(() -> server.orders().size() == 1);
        // Declining leaves the note as typed.
        assertEquals("citofono B", server.orders().get(0).get("note"));
    }
}
