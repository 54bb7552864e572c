/*
 * A lazily created singleton that screens read and write directly. Its public fields hold service
 * URLs built from Custom's base path, the chosen location and its colours, the order in progress
 * and per-session choices. It also offers label lookup, Italian price formatting, dialogs and
 * toasts, a connectivity check, and storage of the signed-up user in private SharedPreferences
 * named "utente". getUserLogged reads back the same keys saveDataUtente writes.
 */
package com.lanbevo.citypizza.CityPizza.Core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.lanbevo.citypizza.CityPizza.Carrello.LastStepCartActivity;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.MainActivity;
import com.lanbevo.citypizza.CityPizza.Model.Location;
import com.lanbevo.citypizza.CityPizza.Model.Ordine;
import com.lanbevo.citypizza.CityPizza.Model.PuntoConsegna;
import com.lanbevo.citypizza.CityPizza.Model.Zona;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's shared state: the chosen location, its colours and labels, the current order and the
 * signed-up user. One instance, created on first use by mem().
 */
public class Utility {

    private static Utility _instance;

    public static Utility mem() {
        if (_instance == null) {
            _instance = new Utility();
        }
        return _instance;
    }

    /**
     * These URLs are computed once when the instance is created. urlService and baseURLimage rely
     * on baseURL being set first, which the field order ensures.
     */
    public String baseURL = Custom.mem().getBasePath();
    public String urlService = baseURL + "services/app.php";
    public String baseURLimage = baseURL + "img/";

    public MainActivity ma;
    public LastStepCartActivity crt;
    public LastStepCartActivity lsca;
    public User u;
    public Ordine ordine = new Ordine();

    public String location = "";
    public String locationName = "";
    public String locationAddress = "";
    public String lang = "it";
    public String logoUrl = "";
    public String ImageCopertina = "";
    public String servizioAttivo = "";
    public String servizioTavoliAttivo = "";
    public String testoAttesa = "";
    public String urlPrivacy = "";
    public String latRoute = "";
    public String lonRoute = "";

    /**
     * Colours are kept as hex strings of the form #RRGGBB.
     */
    public String ColorBg = "#FFFFFF";
    public String ColorBgBtn = "#D00000";
    public String ColorDisabledBtn = "#999999";
    public String ColorPrice = "#D00000";
    public String ColorTabBar = "#333333";
    public String ColorText = "#333333";
    public String ColorTextBtn = "#FFFFFF";
    public String ColorTxtBtnTrasparent = "#333333";
    public String ColorCart = "#D00000";
    public String ColorTxtCart = "#FFFFFF";
    public String ColorSection = "#DDDDDD";
    public String ColorTxtSection = "#333333";

    public String currentOrderType = "";
    public String currentTipoMenu = "";
    public String currentOtherTypeMenu = "";
    public String crtGiorno = "";
    public String crtNomeGiorno = "";
    public String extraData1 = "";
    public String extraData2 = "";
    public String extraData3 = "";
    public String myAddress = "";
    public String nomeUtenteKiosk = "";
    public String provenienzaAddress = "";
    public String richiediFattura = "";
    public String typeOrdineKiosk = "";

    public List<Location> locs = new ArrayList<>();
    public List<PuntoConsegna> punticonsegna = new ArrayList<>();
    /**
     * This stays null until the user taps a point in CittaActivity.
     */
    public PuntoConsegna crtPuntoConsegna;
    public Zona lastZonaCercata;
    /** The geocoder the checkout asks for delivery addresses, made on first use by CityGram. */
    public Geocoder geocoder;
    public boolean riavvolgi = false;
    public boolean forceOpenMenu = false;
    public Double mincashbackCredito = 0.0;
    public Double carrelloMinCashback = 0.0;

    /** The label table of the current location and language, filled by CityGram.loadLabels. */
    public Map<String, String> labels = new HashMap<>();
    /** The modules of the current location, filled by CityGram.caricaModuli. */
    public List<String> moduli = new ArrayList<>();

    /** The text of key in the label table, or the key itself when the table has none. */
    public String getLbl(String key) {
        String txt = labels.get(key);
        // Before the labels arrive, getLbl("OK") returns "OK" itself, so screens show the key
        // rather than blank text.
        return txt == null ? key : txt;
    }

    public static String getPriceFormat(Double price) {
        // For example, 12.5 becomes "12,50 €": two decimals, an Italian decimal comma, and the
        // euro sign after a space.
        return String.format(Locale.ITALY, "%.2f €", price);
    }

    public static boolean hasConnectivity(Context context, boolean mobile) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Returns true for any connected active network.
        return ni != null && ni.isConnected();
    }

    public void showMSG(String title, String text) {
        // The dialog is built on ma, so MainActivity must already have been created and
        // registered. showError uses the context it is given instead.
        new AlertDialog.Builder(ma).setTitle(title).setMessage(text).setPositiveButton(getLbl("OK"), null).show();
    }

    public void showError(String text, Context context) {
        new AlertDialog.Builder(context).setMessage(text).setPositiveButton(getLbl("OK"), null).show();
    }

    public static void showMsg(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /** The signed-up user, restored from what saveDataUtente stored; null when there is none. */
    public User getUserLogged(Context context) {
        // Storage is read only while no user is in memory. Once u is set, later calls return it
        // directly, so a new user must go through saveDataUtente to be seen.
        if (u == null) {
            SharedPreferences sp = context.getSharedPreferences("utente", Context.MODE_PRIVATE);
            // The token key alone decides whether a saved user exists; without it the method
            // returns null.
            if (sp.contains("token")) {
                u = new User();
                u.id = sp.getString("id", "");
                u.token = sp.getString("token", "");
                u.address = sp.getString("address", "");
                // Credit is stored as a float, so the restored double can differ from the saved
                // one in far decimal places.
                u.credito = (double) sp.getFloat("credito", 0);
                // Only the delivery point's id is restored; the rest of the point keeps its
                // default values.
                u.puntoConsegna.id = sp.getString("puntoConsegna", "");
            }
        }
        return u;
    }

    public void saveDataUtente(User user, Context context) {
        // The in-memory user is replaced at once, and apply writes to storage in the background.
        u = user;
        context.getSharedPreferences("utente", Context.MODE_PRIVATE).edit()
                .putString("id", user.id)
                .putString("token", user.token)
                .putString("address", user.address)
                .putFloat("credito", user.credito.floatValue())
                .putString("puntoConsegna", user.puntoConsegna.id)
                .apply();
    }

    public static float convertDpToPixel(float dp, Context context) {
        // For example, 16dp at densityDpi 480 gives 16*480/160 = 48 pixels.
        return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
    }
}
