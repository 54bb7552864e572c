package com.lanbevo.citypizza.CityPizza.Model;

import org.json.JSONArray;
import org.json.JSONObject;

/** A card the user saved with the payment service. */
public class Carta {
    public String id = "";
    public String brand = "";
    public String last4 = "";

    public void loadData(JSONArray arr, int i) throws Exception {
        JSONObject j = arr.getJSONObject(i);
        id = j.getString("id");
        brand = j.getString("brand");
        last4 = j.getString("last4");
    }
}
