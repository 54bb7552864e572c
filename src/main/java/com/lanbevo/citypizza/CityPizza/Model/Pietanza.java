/*
 * Holds one menu product read from a service JSON object and, once it is a line of the order, the
 * ingredients added to it, taken off it or chosen exclusively for it. loadData fills the scalar
 * fields, using defaults for absent optional keys, and builds ingredienti from the optional
 * "ingredienti" array. It never touches variazioni, ingDaTogliere or variazioneEsclusiva, which
 * stay empty or null until other code sets them. prezzoUnitario and the lookup and count helpers
 * only read those three.
 */
package com.lanbevo.citypizza.CityPizza.Model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A product of the menu, or a line of the order with the variations chosen for it. */
public class Pietanza {
    public String code = "";
    public String value = "";
    public String sezione = "";
    public String serviceName = "";
    public String subtitle = "";
    public String summary = "";
    public String PrioritaDesc = "";
    public double price = 0;
    public double FullPrice = 0;
    public String UnitMisPrezzo = "N";
    public String UnitMisQta = "N";
    public String feb = "";
    public String img = "";
    public String pop = "";
    public double Scontistica = 0;
    public String TipoProdotto = "";
    /**
     * "1" marks the product as sold out; OrderActivity ignores taps on such rows.
     */
    public String esaurito = "0";
    public String TipiIngredienti = "";
    public int MaxOrdinabile = 0;
    /**
     * "1" makes prezzoUnitario ignore the prices of variazioni.
     */
    public String PrezzoFisso = "0";
    public int NumVarAmmesse = 0;
    public String RichiedePesata = "0";
    public int quantita = 0;

    /**
     * loadData appends to this list rather than replacing it, so loading twice into one object
     * repeats every ingredient.
     */
    public List<Ingrediente> ingredienti = new ArrayList<>();
    /**
     * The same ingredient may appear more than once here; getTipiVariazioni counts the repeats.
     */
    public List<Ingrediente> variazioni = new ArrayList<>();
    public List<Ingrediente> ingDaTogliere = new ArrayList<>();
    public Ingrediente variazioneEsclusiva;

    public void loadData(JSONArray arr, int i) throws Exception {
        JSONObject j = arr.getJSONObject(i);
        // getString throws when "code" or "value" is missing, which ends loadData with only the
        // earlier fields set.
        code = j.getString("code");
        value = j.getString("value");
        sezione = j.optString("sezione");
        serviceName = j.optString("serviceName");
        subtitle = j.optString("subtitle");
        summary = j.optString("summary");
        PrioritaDesc = j.optString("PrioritaDesc");
        price = j.optDouble("price", 0);
        FullPrice = j.optDouble("FullPrice", 0);
        UnitMisPrezzo = j.optString("UnitMisPrezzo", "N");
        UnitMisQta = j.optString("UnitMisQta", "N");
        feb = j.optString("feb");
        img = j.optString("img");
        pop = j.optString("pop");
        Scontistica = j.optDouble("Scontistica", 0);
        TipoProdotto = j.optString("TipoProdotto");
        esaurito = j.optString("esaurito", "0");
        TipiIngredienti = j.optString("TipiIngredienti");
        MaxOrdinabile = j.optInt("MaxOrdinabile", 0);
        PrezzoFisso = j.optString("PrezzoFisso", "0");
        NumVarAmmesse = j.optInt("NumVarAmmesse", 0);
        RichiedePesata = j.optString("RichiedePesata", "0");
        JSONArray ing = j.optJSONArray("ingredienti");
        // The null test in the loop condition lets a product without an "ingredienti" key load
        // with an empty list.
        for (int k = 0; ing != null && k < ing.length(); k++) {
            JSONObject o = ing.getJSONObject(k);
            Ingrediente in = new Ingrediente();
            in.id = o.getString("id");
            in.nome = o.getString("nome");
            in.descrizione = o.optString("descrizione");
            in.img = o.optString("img");
            in.prezzo = o.optDouble("prezzo", 0);
            // optString gives "" for an absent key, so a missing flag reads as false.
            in.isEsclusive = o.optString("isEsclusive").equals("1");
            in.diBase = o.optString("diBase").equals("1");
            // A base ingredient is on the product until the user takes it off.
            in.active = in.diBase;
            // This is -1 when the key is absent.
            in.numMaxScelta = o.optInt("numMaxScelta", -1);
            in.IDTipoIngrediente = o.optString("IDTipoIngrediente");
            ingredienti.add(in);
        }
    }

    /** One unit's price: on a fixed-price product only the exclusive choice adds to it. */
    public double prezzoUnitario() {
        // For example, price 5.00, exclusive choice 1.50 and two variazioni at 0.50 each give
        // 7.50, or 6.50 when PrezzoFisso is "1".
        double p = price + (variazioneEsclusiva == null ? 0 : variazioneEsclusiva.prezzo);
        if (!PrezzoFisso.equals("1")) {
            for (Ingrediente v : variazioni) p += v.prezzo;
        }
        return p;
    }

    public Ingrediente getVariazione(String id) {
        // Returns the first match only, or null when no variation has that id.
        for (Ingrediente v : variazioni) if (v.id.equals(id)) return v;
        return null;
    }

    public Ingrediente getVariazioneIngDaTogliere(String id) {
        for (Ingrediente v : ingDaTogliere) if (v.id.equals(id)) return v;
        return null;
    }

    public int getVariazioniCount() {
        return variazioni.size();
    }

    /** How many times that ingredient was added. */
    public int getTipiVariazioni(String id) {
        int n = 0;
        for (Ingrediente v : variazioni) if (v.id.equals(id)) n++;
        return n;
    }

    public int getVariazioniBySezioneCount(String IDTipoIngrediente) {
        int n = 0;
        for (Ingrediente v : variazioni) if (v.IDTipoIngrediente.equals(IDTipoIngrediente)) n++;
        return n;
    }
}
