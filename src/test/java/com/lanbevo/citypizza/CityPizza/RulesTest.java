/*
 * Checks order arithmetic, label lookup and saved-user persistence on model objects built
 * directly, without opening any screen. riga() builds an order line from a code, base price,
 * quantity, PrezzoFisso flag, an optional exclusive variation and priced extras, and ing() builds
 * a priced ingredient for it. The user credit and the saved-user checks go through the Utility
 * singleton and the application context.
 */
package com.lanbevo.citypizza.CityPizza;

import static org.junit.Assert.*;

import android.content.Context;

import com.lanbevo.citypizza.CityPizza.Core.User;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;


public class RulesTest extends AppTestBase {

    /**
     * Needed by saveDataUtente and getUserLogged, which take a Context.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static Pietanza riga(String code, double price, int q, String fisso, double esclusiva, double... var) {
        Pietanza p = new Pietanza();
        p.code = code;
        p.price = price;
        p.quantita = q;
        p.PrezzoFisso = fisso;
        // Passing 0 means the line has no exclusive choice.
        if (esclusiva > 0) p.variazioneEsclusiva = ing(esclusiva);
        for (double v : var) p.variazioni.add(ing(v));
        return p;
    }

    private static Ingrediente ing(double prezzo) {
        Ingrediente i = new Ingrediente();
        i.prezzo = prezzo;
        return i;
    }

    @Test
    public void calcolaPrice() {
        Ordine o = new Ordine();
        o.pietanze.add(riga("A", 8, 2, "0", 2, 1.5, 0.5)); // (8 + 2 + 1.5 + 0.5) x 2 = 24
        o.pietanze.add(riga("B", 10, 1, "1", 3, 1.5));     // fixed price: 10 + 3 = 13
        // The two lines give 24 + 13 = 37, with no extras because the first flag is false.
        assertEquals(37, o.calcolaPrice(false, false), 0.001);
        o.puntoConsegna = new PuntoConsegna();
        o.puntoConsegna.prezzo = 3.5;
        o.payType = new TipoPagamento();
        o.payType.extra = 1;
        o.orario = new Orario();
        o.orario.ExtraTC = 0.25;
        // With extras on: 37 + 3.5 for the delivery point + 1 for the payment type + 0.25 for the
        // time slot = 41.75.
        assertEquals(41.75, o.calcolaPrice(true, false), 0.001);
        assertEquals(37, o.calcolaPrice(false, false), 0.001);
        o.zona = new Zona();
        o.zona.extra = 2.5; // the zone's extra replaces the point's price
        // 37 + 2.5 + 1 + 0.25 = 40.75.
        assertEquals(40.75, o.calcolaPrice(true, false), 0.001);
        assertEquals(40.75, o.calcolaPrice(true, true), 0.001); // nobody signed up
        User u = new User();
        u.credito = 5.0;
        Utility.mem().saveDataUtente(u, ctx);
        // The user's credit of 5 comes off the total, 40.75 − 5 = 35.75, and 37 − 5 = 32 without
        // extras.
        assertEquals(35.75, o.calcolaPrice(true, true), 0.001);
        assertEquals(32, o.calcolaPrice(false, true), 0.001);
        u.credito = 100.0;
        // A credit larger than the total gives 0, not a negative price. Changing u after it was
        // saved still counts, so the logged user in memory is that same object.
        assertEquals(0, o.calcolaPrice(true, true), 0);
    }

    @Test
    public void labelsAndSignedUpUser() {
        Utility.mem().labels.put("OK", "Va bene");
        assertEquals("Va bene", Utility.mem().getLbl("OK"));
        // A missing label comes back as its own key.
        assertEquals("NONCE", Utility.mem().getLbl("NONCE"));
        assertNull(Utility.mem().getUserLogged(ctx));
        User u = new User();
        u.id = "7";
        u.token = "tk7";
        u.address = "Via Roma 1";
        u.credito = 4.5;
        u.puntoConsegna.id = "2";
        Utility.mem().saveDataUtente(u, ctx);
        // Clearing the singleton makes getUserLogged read the user back from storage, so getting a
        // different object with the same fields shows they were saved.
        ReflectionHelpers.setStaticField(Utility.class, "_instance", null); // restart
        User r = Utility.mem().getUserLogged(ctx);
        assertNotSame(u, r);
        assertEquals("7", r.id);
        assertEquals("tk7", r.token);
        assertEquals("Via Roma 1", r.address);
        assertEquals(4.5, r.credito, 0);
        assertEquals("2", r.puntoConsegna.id);
    }

    @Test
    public void orderLines() {
        Ordine o = new Ordine();
        o.pietanze.add(riga("A", 5, 2, "0", 0));
        o.pietanze.add(riga("A", 5, 3, "0", 0));
        Pietanza b = riga("B", 4, 1, "0", 0);
        b.RichiedePesata = "1";
        o.pietanze.add(b);
        o.pietanze.add(riga("C", 1, 1, "0", 0));
        assertEquals(5, o.quantPietanza("A"));
        assertEquals(0, o.quantPietanza("Z"));
        // 2 + 3 + 1 + 1 = 7, counting every unit on every line.
        assertEquals(7, o.getNumFoodPietanze());
        assertEquals("1", o.getRichiedePesata());
        o.rimuoviQuestiProdotti("B");
        assertEquals("0", o.getRichiedePesata());
        // The two A lines sit next to each other, so removing one must not skip the line that
        // follows it.
        o.rimuoviQuestiProdotti("A"); // two lines in a row
        assertEquals(0, o.quantPietanza("A"));
        assertEquals(1, o.pietanze.size());
        assertEquals(1, o.getNumFoodPietanze());
    }
}
