package com.lanbevo.citypizza.CityPizza.Model;

import org.json.JSONArray;
import org.json.JSONObject;

public class TipoPagamento {
    public String id = "";
    public String nome = "";
    /** The name as the service gives it, kept when nome is relabelled. */
    public String nomeOriginale = "";
    /** "1" cash, "0" not cash, "2" credit. */
    public String Contanti = "";
    /** "1" delivery, "0" take-away, "2" business. */
    public String Delivery = "";
    public String abilitato = "1";
    public double extra = 0;

    public void loadData(JSONArray arr, int i) throws Exception {
        JSONObject j = arr.getJSONObject(i);
        id = j.getString("IDTipoPagamento");
        nome = j.getString("Nome");
        nomeOriginale = nome;
        Contanti = j.getString("Contanti");
        Delivery = j.getString("Delivery");
        abilitato = j.getString("Abilitato");
        extra = j.optDouble("Extra", 0);
    }
}
