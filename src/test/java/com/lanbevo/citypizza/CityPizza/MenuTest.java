/*
 * Exercises the first location's menu list in OrderActivity: how rows render, the plus and minus
 * quantity buttons, and the ingredient variation screen. Each test edits server.data before home()
 * starts the app, so the app loads the changed JSON. It then builds rows straight from the list
 * adapter and inspects their views. menu() has to run after those edits and after any order lines
 * are seeded, because it opens the location and waits for the list and labels. Tests marked with
 * an mcc qualifier run the same menu in a different resource configuration, where quantity buttons
 * are shown or row highlighting is left out.
 */
package com.lanbevo.citypizza.CityPizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.Order.OrderActivity;
import com.lanbevo.citypizza.CityPizza.Order.PietanzaDetailGraficaActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Menu rows (job 3), kiosk quantity buttons (job 4), product variations (job 5). */
public class MenuTest extends AppTestBase {

    /** Opens location 1 and waits for its menu and its own labels. */
    private ListView menu(MainActivity ma) {
        OrderActivity oa = apriLocation(ma, 0);
        ListView l = oa.findViewById(R.id.listPietanze);
        // Both conditions are needed. An adapter can exist before the location's labels arrive,
        // and getLbl returns the bare key for a missing label, so rows built too early would show
        // keys instead of texts.
        attendi(() -> l.getAdapter() != null && Utility.mem().labels.containsKey("LATITUDINE"));
        return l;
    }

    /**
     * A null convertView makes the adapter build a new row from the current model and order. A row
     * built earlier keeps its own views: tests click its buttons, and they call riga again to
     * check a title or highlight that changed elsewhere.
     */
    private static View riga(ListView l, int i) {
        return l.getAdapter().getView(i, null, l);
    }

    private static String txt(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int vis(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    /**
     * Indexes follow the JSON menu order of location 1, which is also the list order the tests
     * read rows by.
     */
    private JSONObject voce(int i) throws Exception {
        return server.data.getJSONArray("Locali").getJSONObject(0).getJSONArray("Menu").getJSONObject(i);
    }

    @Test
    public void righeDelMenu() throws Exception {
        // Appended after each plain price, which turns 6,50 € into "6,50 € cad."; the per-kg row
        // shows "/kg" instead of this suffix.
        server.data.getJSONObject("Etichette").getJSONObject("it").put("NFORMAT", " cad.");
        voce(0).put("summary", "Classica");                        // "1": subtitle wins
        voce(1).put("PrioritaDesc", "0").put("summary", "Piccante"); // other: summary wins
        voce(2).put("PrioritaDesc", "0");                          // other, no summary: subtitle
        voce(5).put("summary", "Fresca");                          // "1", no subtitle: summary
        MainActivity ma = home();
        Pietanza acqua = prodotto("1", "P6");
        acqua.quantita = 2;
        // Seeded before menu() builds the rows, so row 6 renders with " x 2" in its title and with
        // the selected marker shown.
        Utility.mem().ordine.pietanze.add(acqua);
        ListView l = menu(ma);

        // Rows 0 to 2 belong to the "Pizze" section and rows 3 to 5 to "Gastronomia e bevande".
        View p1 = riga(l, 0), p2 = riga(l, 1), p3 = riga(l, 2), p4 = riga(l, 3), p5 = riga(l, 4), p6 = riga(l, 5);
        // section header only on a section's first row
        assertEquals("Pizze", txt(p1, R.id.txtSezione));
        assertEquals("Gastronomia e bevande", txt(p4, R.id.txtSezione));
        assertEquals("", txt(p2, R.id.txtSezione));
        // A header that is not at the start of its section keeps its TextView but has zero height,
        // so checking for empty text alone would not prove the header is hidden.
        assertEquals(0, p2.findViewById(R.id.txtSezione).getLayoutParams().height);
        assertEquals(0, p5.findViewById(R.id.txtSezione).getLayoutParams().height);
        assertTrue(p1.findViewById(R.id.txtSezione).getLayoutParams().height > 0);
        // description priority
        assertEquals("Pomodoro e mozzarella", txt(p1, R.id.lblDescr));
        assertEquals("Piccante", txt(p2, R.id.lblDescr));
        assertEquals("Prosciutto e mozzarella", txt(p3, R.id.lblDescr));
        assertEquals("Fresca", txt(p6, R.id.lblDescr));
        // price: plain + NFORMAT, markdown strike, unit
        assertEquals("6,50 € cad.", txt(p1, R.id.txtPrice));
        // The discounted price carries both the struck original and the new price. contains is
        // used so the text between them is not pinned down; 8,00 € less the -20% badge gives 6,40
        // €.
        String scontato = txt(p2, R.id.txtPrice);
        assertTrue(scontato, scontato.contains("8,00 €") && scontato.contains("6,40 € cad."));
        assertEquals("18,00 €/kg", txt(p4, R.id.txtPrice));
        // discount badge
        assertEquals("-20%", txt(p2, R.id.txtScontistica));
        assertEquals(View.VISIBLE, vis(p2, R.id.txtScontistica));
        assertEquals(View.INVISIBLE, vis(p1, R.id.txtScontistica));
        // composite product
        assertEquals("Componi", txt(p5, R.id.txtPrice));
        // already in the order
        assertEquals("Acqua naturale 50cl x 2", txt(p6, R.id.txtTitle));
        assertEquals(View.VISIBLE, vis(p6, R.id.viewSelected));
        assertEquals("Pizza Margherita", txt(p1, R.id.txtTitle));
        assertEquals(View.INVISIBLE, vis(p1, R.id.viewSelected));
        // sold out: grey badge, no price, a tap opens nothing
        assertEquals("Esaurito", txt(p3, R.id.txtScontistica));
        assertEquals(View.VISIBLE, vis(p3, R.id.txtScontistica));
        assertEquals(View.INVISIBLE, vis(p3, R.id.txtPrice));
        // getNextStartedActivity returning null shows that the tap on the sold-out row started no
        // activity.
        l.performItemClick(p3, 2, 2);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "mcc903")
    public void chioscoPiuMeno() {
        ListView l = menu(home());
        // The list's context is the hosting OrderActivity, and the test reaches the cart button
        // through its decor view.
        OrderActivity oa = (OrderActivity) l.getContext();
        List<Pietanza> ordine = Utility.mem().ordine.pietanze;
        View acqua = riga(l, 5), diavola = riga(l, 1);
        // The fourth tap goes past MaxOrdinabile and is ignored, so a single order line holds
        // quantity 3.
        for (int i = 0; i < 4; i++) acqua.findViewById(R.id.txtPIU).performClick();
        assertEquals(1, ordine.size());
        assertEquals(3, ordine.get(0).quantita);                    // MaxOrdinabile 3
        assertEquals("3", txt(acqua, R.id.txtQuantBox));
        diavola.findViewById(R.id.txtPIU).performClick();
        // The cart label joins the total item count, 3 waters plus 1 Diavola = 4, with the order
        // total.
        assertEquals("Carrello (4) 10,90 €", txt(oa.getWindow().getDecorView(), R.id.bttCarrello));
        View r = riga(l, 5);
        assertEquals("Acqua naturale 50cl x 3", txt(r, R.id.txtTitle));
        assertEquals(View.VISIBLE, vis(r, R.id.viewSelected));
        assertEquals("3", txt(r, R.id.txtQuantBox));

        acqua.findViewById(R.id.txtMENO).performClick();
        // The minus lowers the existing water line from 3 to 2 instead of adding a line, so there
        // are still two lines.
        assertEquals(2, ordine.size());
        assertEquals(2, Utility.mem().ordine.quantPietanza("P6"));
        // Two taps bring the water from 2 to 0 and remove its line; the third tap at 0 changes
        // nothing.
        for (int i = 0; i < 3; i++) acqua.findViewById(R.id.txtMENO).performClick();
        assertEquals("0", txt(acqua, R.id.txtQuantBox));            // never below 0
        assertEquals(1, ordine.size());
        assertEquals("P2", ordine.get(0).code);
        diavola.findViewById(R.id.txtMENO).performClick();
        assertTrue(ordine.isEmpty());
        // Once the last line is gone, the cart label falls back to a zero count and zero total.
        assertEquals("Carrello (0) 0,00 €", txt(oa.getWindow().getDecorView(), R.id.bttCarrello));
        // ingredient types or sold out: no buttons
        for (int i : new int[]{0, 2}) {
            View n = riga(l, i);
            assertEquals(View.INVISIBLE, vis(n, R.id.txtPIU));
            assertEquals(View.INVISIBLE, vis(n, R.id.txtMENO));
        }
        // The per-kg row still gets a plus button.
        assertEquals(View.VISIBLE, vis(riga(l, 3), R.id.txtPIU));
    }

    @Test
    @Config(qualifiers = "mcc901")
    public void axonNonEvidenziaLeRigheNellOrdine() {
        ListView l = menu(home());
        // The plus still adds the item and updates the title, but under this qualifier the
        // selected marker stays hidden.
        riga(l, 5).findViewById(R.id.txtPIU).performClick();
        View r = riga(l, 5);
        assertEquals("Acqua naturale 50cl x 1", txt(r, R.id.txtTitle));
        assertEquals(View.INVISIBLE, vis(r, R.id.viewSelected));
    }

    private static boolean spuntato(View row) {
        return ((CheckedTextView) row.findViewById(R.id.txtNomeIngrediente)).isChecked();
    }

    /**
     * Tapping the first row starts the detail screen, and avvia hands back that started
     * PietanzaDetailGraficaActivity.
     */
    private static PietanzaDetailGraficaActivity apriProdotto(ListView l) {
        l.performItemClick(riga(l, 0), 0, 0);
        return avvia(PietanzaDetailGraficaActivity.class);
    }

    @Test
    public void variazioni() {
        ListView l = menu(home());
        PietanzaDetailGraficaActivity d = apriProdotto(l);
        ListView li = d.findViewById(R.id.listIngredienti);
        View[] r = new View[9];
        for (int i = 0; i < 9; i++) r[i] = riga(li, i);
        // The detail screen edits its own Pietanza: after Aggiungi, the menu's item at row 0 still
        // has no variations, removals or exclusive choice.
        Pietanza p = d.p;

        // remove a base ingredient
        assertTrue(spuntato(r[0]));
        // Tapping a checked base ingredient unchecks it and records it in ingDaTogliere.
        r[0].performClick();
        assertFalse(spuntato(r[0]));
        assertEquals("I1", p.ingDaTogliere.get(0).id);
        // VARIAZIONIMULTIPLE: the same extra twice counts on the badge
        r[2].performClick();
        // The first tap on row 2 adds I3 once, and bttAdd adds a second I3, so the badge and
        // getTipiVariazioni both read 2.
        r[2].findViewById(R.id.bttAdd).performClick();
        assertEquals("2", txt(r[2], R.id.txtBadge));
        assertEquals(2, p.getTipiVariazioni("I3"));
        // NumVarAmmesse 2: a third priced extra is refused, a free one is allowed
        r[3].performClick();
        assertEquals("Puoi aggiungere al massimo 2 ingredienti", ShadowToast.getTextOfLatestToast());
        assertFalse(spuntato(r[3]));
        assertEquals(2, p.variazioni.size());
        r[4].performClick();
        assertTrue(spuntato(r[4]));
        assertEquals(3, p.variazioni.size());
        // minus takes one back
        r[2].findViewById(R.id.bttMinus).performClick();
        assertEquals("1", txt(r[2], R.id.txtBadge));
        assertEquals(1, p.getTipiVariazioni("I3"));
        // one exclusive choice
        r[5].performClick();
        r[6].performClick();
        assertEquals("I7", p.variazioneEsclusiva.id);
        assertFalse(spuntato(r[5]));
        assertEquals(View.INVISIBLE, vis(r[5], R.id.bttAdd));
        assertTrue(spuntato(r[6]));
        // minus clears the exclusive choice, a tap makes it again
        r[6].findViewById(R.id.bttMinus).performClick();
        assertNull(p.variazioneEsclusiva);
        r[6].performClick();
        assertEquals("I7", p.variazioneEsclusiva.id);
        // per-section cap numMaxScelta 1
        ShadowToast.reset();
        r[7].performClick();
        assertTrue(spuntato(r[7]));
        r[8].performClick();
        assertFalse(spuntato(r[8]));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, p.getVariazioniBySezioneCount("T2"));

        // the product goes in the order as its own line; a second add is another line
        d.findViewById(R.id.bttAggiungi).performClick();
        assertTrue(d.isFinishing());
        List<Pietanza> ordine = Utility.mem().ordine.pietanze;
        assertSame(p, ordine.get(0));
        assertEquals(1, p.quantita);
        // After the second, unvaried line is added, the total rises by 6,50 €, Margherita's plain
        // price, from 9,50 to 16,00.
        assertEquals(9.50, Utility.mem().ordine.calcolaPrice(false, false), 0.001);
        Pietanza menuP1 = (Pietanza) l.getAdapter().getItem(0);
        assertTrue(menuP1.variazioni.isEmpty() && menuP1.ingDaTogliere.isEmpty() && menuP1.variazioneEsclusiva == null);
        apriProdotto(l).findViewById(R.id.bttAggiungi).performClick();
        assertEquals(2, ordine.size());
        assertTrue(ordine.get(1).variazioni.isEmpty());
        assertEquals(16.00, Utility.mem().ordine.calcolaPrice(false, false), 0.001);
        // The menu title adds up the quantities of every order line with this code, one from each
        // line here.
        assertEquals("Pizza Margherita x 2", txt(riga(l, 0), R.id.txtTitle));
    }
}
