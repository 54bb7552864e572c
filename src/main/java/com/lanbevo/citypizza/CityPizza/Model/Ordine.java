/*
 * Holds the order's lines along with an optional zone, delivery point, payment type, time slot and
 * user, and prices them. calcolaPrice is the one pricing path: inviaOra sends it with extras but
 * without credit, while the kiosk payment and fiscal receipt use it with credit. inviaOra
 * serialises each line and its ingredient changes into a JSON array and posts it with the shared
 * session fields. It then stores the returned id and passes it to the checkout screen.
 */
package com.lanbevo.citypizza.CityPizza.Model;

import android.util.Log;

import com.lanbevo.citypizza.CityPizza.Carrello.LastStepCartActivity;
import com.lanbevo.citypizza.CityPizza.Core.User;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;

/** The order being put together, or one read back from the service. */
public class Ordine {
    public List<Pietanza> pietanze = new ArrayList<>();
    public Zona zona;
    public PuntoConsegna puntoConsegna;
    public TipoPagamento payType;
    public Orario orario;
    public User utente;
    public String indirizzoConvenzione = "";
    public String id = "";
    public String pagato = "0";

    /**
     * Only the id and the paid flag are read here; the lines and choices stay as they were.
     */
    public void loadData(JSONArray arr, int i) throws Exception {
        JSONObject j = arr.getJSONObject(i);
        id = j.getString("IDOrdine");
        pagato = j.getString("Pagato");
    }

    /**
     * The lines' total; conExtra adds the zone's extra (or, without a zone, the delivery point's
     * price), the payment type's extra and the time slot's; conCredito takes off the user's
     * credit, never going below 0.
     */
    public double calcolaPrice(boolean conExtra, boolean conCredito) {
        double tot = 0;
        for (Pietanza p : pietanze) {
            // For example, 2 lines of 6.50 and 1 of 3.00 give 16.00. A zone extra of 1.50 makes
            // 17.50, and a credit of 5 brings it to 12.50.
            tot += p.prezzoUnitario() * p.quantita;
        }
        if (conExtra) {
            // The zone's extra and the delivery point's price are alternatives: with a zone set,
            // the point's price is not added even if a point is also set.
            if (zona != null) {
                tot += zona.extra;
            } else if (puntoConsegna != null) {
                tot += puntoConsegna.prezzo;
            }
            if (payType != null) {
                tot += payType.extra;
            }
            if (orario != null) {
                tot += orario.ExtraTC;
            }
        }
        if (conCredito && Utility.mem().u != null) {
            // Credit is taken from the total as built so far, including extras when conExtra is
            // true. A credit of 20 on 17.50 yields 0.
            tot = Math.max(0, tot - Utility.mem().u.credito);
        }
        // Rounds to cents, e.g. 12.3456 becomes round(1234.56) = 1235, then 12.35.
        return Math.round(tot * 100) / 100.0;
    }

    public String getRichiedePesata() {
        for (Pietanza p : pietanze) {
            // One line needing weighing is enough to mark the whole order "1".
            if (p.RichiedePesata.equals("1")) {
                return "1";
            }
        }
        return "0";
    }

    public int getNumFoodPietanze() {
        int n = 0;
        for (Pietanza p : pietanze) {
            // Counts units, not lines: a line of 3 plus a line of 1 gives 4.
            n += p.quantita;
        }
        return n;
    }

    public int quantPietanza(String code) {
        return quantPietanzaByPietanza(code);
    }

    public int quantPietanzaByPietanza(String code) {
        int n = 0;
        for (Pietanza p : pietanze) {
            // Lines are matched by product code, so the same product in several lines with
            // different variations is summed.
            if (p.code.equals(code)) {
                n += p.quantita;
            }
        }
        return n;
    }

    public void rimuoviQuestiProdotti(String code) {
        // Walking backwards means a removal never shifts the lines still to be checked.
        for (int i = pietanze.size() - 1; i >= 0; i--) {
            if (pietanze.get(i).code.equals(code)) {
                pietanze.remove(i);
            }
        }
    }

    /** Sends the order; the new id goes to act.ordineFatto, a failure to an error message. */
    public void inviaOra(final LastStepCartActivity act, String note) {
        RequestParams params = new RequestParams();
        try {
            JSONArray righe = new JSONArray();
            for (Pietanza p : pietanze) {
                JSONArray var = new JSONArray();
                // Each line carries the ids of added variations and removed ingredients, plus the
                // exclusive variation's id, or "" when there is none.
                for (Ingrediente v : p.variazioni) var.put(v.id);
                JSONArray tolti = new JSONArray();
                for (Ingrediente v : p.ingDaTogliere) tolti.put(v.id);
                righe.put(new JSONObject().put("code", p.code).put("quantita", p.quantita).put("prezzo", p.prezzoUnitario())
                        .put("variazioni", var).put("ingDaTogliere", tolti)
                        .put("variazioneEsclusiva", p.variazioneEsclusiva == null ? "" : p.variazioneEsclusiva.id));
            }
            // If building the lines throws, no pietanze parameter is added and the request still
            // goes out.
            params.add("pietanze", righe.toString());
        } catch (Exception e) {
            Log.i("APPLOG", "ERRORE RIGHE:" + e.getMessage());
        }
        params.add("note", note);
        // Missing choices are sent as empty strings rather than left out.
        params.add("IDTipoPagamento", payType == null ? "" : payType.id);
        params.add("IDZona", zona == null ? "" : zona.id);
        params.add("IDPuntoConsegna", puntoConsegna == null ? "" : puntoConsegna.id);
        params.add("indirizzo", utente == null ? "" : utente.address);
        params.add("token", utente == null ? "" : utente.token);
        params.add("tipoOrdine", Utility.mem().currentOrderType);
        params.add("extraData1", Utility.mem().extraData1);
        params.add("extraData2", Utility.mem().extraData2);
        params.add("extraData3", Utility.mem().extraData3);
        params.add("richiediFattura", Utility.mem().richiediFattura);
        // The total sent includes extras but not the user's credit.
        params.add("totale", "" + calcolaPrice(true, false));
        // Location and language travel in the query string; everything else goes in the form body.
        new AsyncHttpClient(false, 80, 443).post(Utility.mem().urlService + "?action=inviaOrdine&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                try {
                    // The id is stored on this order before ordineFatto runs. A reply that is not
                    // JSON or lacks IDOrdine takes the same failure path as a network error.
                    id = new JSONObject(res).getString("IDOrdine");
                    act.ordineFatto(id);
                } catch (Exception e) {
                    fallito();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                fallito();
            }

            private void fallito() {
                // The checkout's progress dialog is hidden before the error is shown, so it does
                // not stay over it.
                act.dialog.hide();
                Utility.mem().showError(Utility.mem().getLbl("ERRORINVIOORDINE"), act);
            }
        });
    }
}
