/*
 * Keeps the shared Utility state in step with the chosen location. loadLabels posts to the service
 * and refills the label table asynchronously, while the load methods rebuild delivery points,
 * modules and language from JSON arrays their callers pass in. getModulo answers from the module
 * list that caricaModuli last filled, so it finds nothing before that. getLocationFromAddress
 * turns an address into coordinates with the shared Geocoder and waits on the calling thread for
 * the answer.
 */
package com.lanbevo.citypizza.CityPizza.Core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.PuntoConsegna;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cz.msebera.android.httpclient.Header;

/** Loads what a location brings with it: labels, delivery points, modules and languages. */
public class CityGram {

    /**
     * Fetches the label table of the current location and language. With apriHome the home is
     * filled once the table has arrived, so it shows the labels.
     */
    public void loadLabels(final boolean apriHome) {
        // The client uses the standard ports, 80 for HTTP and 443 for HTTPS.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.add("action", "getLabels");
        params.add("IDLocation", Utility.mem().location);
        params.add("IDLang", Utility.mem().lang);
        client.post(Utility.mem().urlService, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                try {
                    JSONObject j = new JSONObject(res);
                    // The old table is cleared only after the reply has parsed as JSON, so an
                    // unparsable reply keeps the previous labels. A failure inside the loop leaves
                    // the table partly filled.
                    Utility.mem().labels.clear();
                    for (Iterator<String> keys = j.keys(); keys.hasNext(); ) {
                        String k = keys.next();
                        // getString turns non-string JSON values, such as numbers, into their
                        // text.
                        Utility.mem().labels.put(k, j.getString(k));
                    }
                } catch (Exception e) {
                    Log.i("APPLOG", "ERRORE LABELS:" + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                Log.i("APPLOG", "ERRORE LABELS");
            }

            @Override
            public void onFinish() {
                // onFinish runs after success and failure alike, so the home is built even when
                // the request failed; getLbl then shows the keys themselves.
                if (apriHome) {
                    Custom.mem().initCustomViewHome();
                }
            }
        });
    }

    public void caricaPuntiDiConsegna(JSONArray punti, JSONArray puntiTutti) throws Exception {
        // The list is replaced wholesale. A missing Prezzo or ImportoMinimo reads as 0, while a
        // missing id or name throws and leaves the list partly filled.
        Utility.mem().punticonsegna.clear();
        for (int i = 0; i < punti.length(); i++) {
            JSONObject j = punti.getJSONObject(i);
            PuntoConsegna p = new PuntoConsegna();
            p.id = j.getString("IDPuntoConsegna");
            p.nome = j.getString("Nome");
            p.prezzo = j.optDouble("Prezzo", 0);
            p.importoMinimo = j.optDouble("ImportoMinimo", 0);
            Utility.mem().punticonsegna.add(p);
        }
    }

    public void caricaModuli(JSONArray moduli) throws Exception {
        Utility.mem().moduli.clear();
        for (int i = 0; i < moduli.length(); i++) {
            Utility.mem().moduli.add(moduli.getString(i));
        }
    }

    /**
     * The match is exact and case-sensitive against the names caricaModuli stored.
     */
    public static boolean getModulo(String nome) {
        return Utility.mem().moduli.contains(nome);
    }

    /** Keeps the current language when the location has it, else switches to its first one. */
    public void caricaLingue(JSONArray lingue) throws Exception {
        // With lang "it" and lingue ["en","it"], the loop finds "it" and returns without change.
        // With ["en","de"], lang becomes "en". An empty array leaves lang as it is.
        for (int i = 0; i < lingue.length(); i++) {
            if (lingue.getString(i).equals(Utility.mem().lang)) {
                return;
            }
        }
        if (lingue.length() > 0) {
            Utility.mem().lang = lingue.getString(0);
        }
    }

    /**
     * The first geocoder match for the address, or null when there is none. One Geocoder serves the
     * app (Utility.mem().geocoder); from API 33 it answers through a GeocodeListener, as the
     * blocking call is deprecated there.
     */
    public static LatLng getLocationFromAddress(Context context, String address) {
        try {
            // The shared geocoder is built on the application context, so it keeps no reference to
            // the calling activity.
            if (Utility.mem().geocoder == null) {
                Utility.mem().geocoder = new Geocoder(context.getApplicationContext());
            }
            // A one-slot holder lets the listener, which runs apart from this method, hand its
            // list back here.
            final List<List<Address>> found = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= 33) {
                final CountDownLatch done = new CountDownLatch(1);
                Utility.mem().geocoder.getFromLocationName(address, 1, new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        found.add(addresses);
                        done.countDown();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.i("APPLOG", "ERRORE GEOCODER:" + errorMessage);
                        done.countDown();
                    }
                });
                // The wait is capped at 15 seconds. On timeout or onError nothing is added to
                // found, and the method returns null.
                done.await(15, TimeUnit.SECONDS);
            } else {
                found.add(Utility.mem().geocoder.getFromLocationName(address, 1));
            }
            // This single test covers a timeout, a null result and an address with no match.
            if (found.isEmpty() || found.get(0) == null || found.get(0).isEmpty()) {
                return null;
            }
            return new LatLng(found.get(0).get(0).getLatitude(), found.get(0).get(0).getLongitude());
        } catch (Exception e) {
            Log.i("APPLOG", "ERRORE GEOCODER:" + e.getMessage());
            return null;
        }
    }
}
