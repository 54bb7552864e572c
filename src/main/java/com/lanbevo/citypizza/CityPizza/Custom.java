/*
 * Activity subclass used as a per-build customization hook. Most of its methods are empty or
 * return neutral defaults (-1, "", false, empty lists), while a few style views, fill the home
 * screen and drive location selection. A single instance comes from mem(); it shares state with
 * the global Utility.mem() object, whose ma activity supplies the views, assets and window used
 * here. The location path runs in order: fetchDynamicImageUrls posts a request for the chain's
 * locations, rebuilds Utility.mem().locs and binds it to the grid; a tap on a cell stores that
 * location and calls verificaPrimaEVai, which loads the location's details into Utility.mem() and
 * opens the digital menu only when its service is active. Every request goes through
 * AsyncHttpClient, so results arrive in callbacks after the calling method has returned.
 */
package com.lanbevo.citypizza.CityPizza;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.Extra;
import com.lanbevo.citypizza.CityPizza.Model.Location;
import com.lanbevo.citypizza.CityPizza.Model.TipoPagamento;
import com.lanbevo.citypizza.CityPizza.Model.TypefaceSpan;
import com.lanbevo.citypizza.CityPizza.Model.Zona;
import com.lanbevo.citypizza.CityPizza.Utente.RegistratiActivity;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;

public class Custom extends AppCompatActivity {


    /**
     * Default hook: hands back a new empty list for any option group, so callers see no extras.
     */
    public List<Extra> getDataExtra(String gruppoOpzioni) {
        return new ArrayList<Extra>();
    }
    /**
     * Returns false for every alert type and leaves the button and layout as they are.
     */
    public boolean skinAlert(String tipoAlert, Button btt, LinearLayout layout) {
        return false;
    }
    public String getCustomData(String what,AppCompatActivity appCompatActivity,Serializable ser) {
        return "";
    }
    /**
     * Builds the asset path "fonts/" + name + ".ttf" from the assets of Utility.mem().ma, so the
     * name must come without extension; "Poppins-SemiBold" gives fonts/Poppins-SemiBold.ttf.
     */
    public Typeface getFont(String nomeFont) {
        return Typeface.createFromAsset(Utility.mem().ma.getAssets(), "fonts/" + nomeFont + ".ttf");
    }
    public Spannable getCustomFont(String txt,boolean isBold) {
        // These names already carry ".ttf", unlike getFont which appends it; bold picks the
        // semibold face, otherwise the regular one.
        String subFont = "SourceSansPro-Regular.ttf";
        if (isBold) {
            subFont = "Poppins-SemiBold.ttf";
        }
        SpannableString st = new SpannableString(txt);
        // Now Apply TypefaceSpan on your required string which you want to change the font.

        st.setSpan(new TypefaceSpan(Utility.mem().ma.getApplicationContext(), subFont), 0, st.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return st;
    }
    public int getCustomLayout(String what) {
        // -1 signals that no custom layout exists, for any key.
        return -1;
    }

    public boolean isDetailFullscreen() {return false;}
    public String getBasePath() {
        return "https://www.menuapp.example/";
    }
    public void setIconMenu(int item, BottomNavigationItemView iconView) {

    }

    public void faiQualcosaConQuestoIndirizzo(String geofenceID) {

    }
    public String orderByDefault = "";
    public String recuperaVia = "";
    /**
     * When no context is passed the application context is used; each known event name has an
     * empty branch and unknown names match nothing, so no event is recorded. A null event name
     * throws at the first equals.
     */
    public void registraEvento(String nomeEvento,String descrEvento,Double valoreEvento,Context context) {
        if (context==null)
            context = this.getApplicationContext();
        if (nomeEvento.equals("ADDTOCART")) {
            // quando aggiunge al carrello..



        } else if (nomeEvento.equals("ORDERDONE")) { //  quando completa l'ordine...



        } else if (nomeEvento.equals("MYORDERS")) { // miei ordini


        } else if (nomeEvento.equals("REORDER")) { // riordina


        } else if (nomeEvento.equals("DELETEACCOUNT")) { // ha cancellato l'account

        }

    }
    public int logoInt = -1;
    public Boolean showedTimer = false;

    private static Custom _instance;
    public Custom() {

    }

    /**
     * Returns the given payment type unchanged.
     */
    public static TipoPagamento sistemaITipiPagamento(TipoPagamento prev) {

        return prev;
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static Custom mem () {
        if (_instance==null) {
            _instance = new Custom();
        }
        return _instance;
    }

    public Timer timerAct;
    public Long tsLong;
    public int numCiotole = 0;
    public int numPremi = 0;
    public void colorSection(TextView txtSection) {

    }

    public void setFontEditText(EditText edtPassword) {

    }
    public void setStyle(TextView txt, String s) {
        // Only the "DESCRIZIONEPRODOTTO" style is tested and its branch does nothing; a null style
        // name throws here.
        if (s.equals("DESCRIZIONEPRODOTTO")) {

        }
    }

    public int getSectionHeight() {
        // Fixed section height used by callers; no scaling is applied in this method.
        return 80;
    }

    public void setFontButton(Button btt, boolean isBold, int size,boolean condTransparent) {

    }
    public void setButtonSection(Button btt) {

    }

    public void setFontTextLeaveColor(TextView txt, boolean isBold, int size) {

    }

    public void setFontText(TextView txt, boolean isBold, int size) {

    }
    /**
     * Only the text view is changed, centred and set to white; the image, the product flag and the
     * scaled height are not used.
     */
    public void setFontTextSezione(ImageView imgBackSec, TextView txtSection, boolean diProduct, int sezioneHeightScaled) {
        txtSection.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        txtSection.setTextColor(Color.parseColor("#FFFFFF"));
    }
    public void customCoverDetail(ImageView imgCover) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Reads the full display metrics of the activity held by Utility.mem(), not of this
        // object's own window.
        Utility.mem().ma.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;

        ViewGroup.LayoutParams params = imgCover.getLayoutParams();
        int h = height/2;

        // Half the screen height minus 110 px, e.g. a 1920 px display gives 1920/2 = 960, then
        // 850; the value is written into the view's existing LayoutParams object.
        params.height = h-110;

    }

    public Dialog skinDialog(LinearLayout btl) {


       // Builds and shows the dialog at once, with the logo drawable in a white header and the
       // caller's layout as its body with zero padding; the caller gets back a dialog that is
       // already visible.
       Dialog dialog = new MaterialStyledDialog.Builder(Utility.mem().ma)

                .setDescription("")
                .setTitle("")

                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderDrawable(R.drawable.logokytchen)
                .setHeaderScaleType(ImageView.ScaleType.FIT_CENTER)
                .setHeaderColor(R.color.white)

                .setCustomView(btl,0,0,0,0)
                .show();


       return dialog;
    }
    public void setFontSection(TextView txt) {

    }

    public void numeroQrCodeObbligatorio(EditText edtTable) {

    }

    public boolean activeKioskTimer = false;
    /**
     * Static no-op for any mode and flags.
     */
    public static void topicSpecifici(String mode,boolean condBool,String p2) {

    }
    public String initScreenKiosk(View v,String nomeSchermo,AppCompatActivity maScreen) {

     // Returns an empty string for every screen.
     return "";
    }
    public void initCustomViewCell(View mv,String screen) {

    }

    /**
     * Replaced inside fetchDynamicImageUrls by the shared Utility.mem().locs list, which the
     * grid's click listener then reads.
     */
    List<Location> location = new ArrayList<>();

    public List<Location>getLocationGrouped() {

      // Returns a new empty list, not the location field above.
      return new ArrayList<>();
    }

    public void sistemaVistaRegister(RegistratiActivity screen) {
    }


    /**
     * Holds the adapter most recently bound to the location grid.
     */
    private ImageAdapter imageAdapter;
    private boolean isGridViewBuilt = true;

    public void initCustomView(AppCompatActivity screenCurrent,String nomeSchermo) {
        // Only the last cart step is changed: the address field loses its click listener and the
        // city button is hidden (INVISIBLE keeps its space) and loses its listener, so neither
        // opens a picker. Other screen names leave the views alone.
        if (nomeSchermo.equals("LASTSTEPCART")) {
            screenCurrent.findViewById(R.id.edtAddress).setOnClickListener(null);
            Button bttSelCitta = screenCurrent.findViewById(R.id.bttSelCitta);
            bttSelCitta.setVisibility(View.INVISIBLE);
            bttSelCitta.setOnClickListener(null);
        }
    }

    public int getCustomFragment(String nomeFragment) {
        // "HOME" maps to the custom home fragment layout; any other name returns -1, meaning no
        // custom fragment.
        switch (nomeFragment) {
            case "HOME": {
                // La griglia è stata costruita, quindi imposta il flag a true
                isGridViewBuilt = true;

                return R.layout.fragment_custom_home;
            }
            default:
                return -1;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The location grid is reloaded both here and in onResume, so it refreshes each time the
        // activity returns to the foreground.
        super.onCreate(savedInstanceState);

        // Ora esegui le operazioni necessarie
        fetchDynamicImageUrls();

        // Dopo aver creato la griglia, imposta il flag a true
        isGridViewBuilt = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ora esegui le operazioni necessarie
        fetchDynamicImageUrls();

        // Dopo aver creato la griglia, imposta il flag a true
        isGridViewBuilt = true;

    }

    public String initCustomViewHome() {
        ImageView img = Utility.mem().ma.findViewById(R.id.imgLogo);
        // The same logo file, at baseURL + the folder string resource + "/logokytchen.png", is
        // loaded into both the logo and the background views.
        Picasso.get().load(Utility.mem().baseURL + Utility.mem().ma.getResources().getString(R.string.folder)+"/logokytchen.png").into(img);
        ImageView imgBack = Utility.mem().ma.findViewById(R.id.imgBackground);
        Picasso.get().load(Utility.mem().baseURL + Utility.mem().ma.getResources().getString(R.string.folder)+"/logokytchen.png").into(imgBack);
        img.setVisibility(View.VISIBLE);
        TextView lblInfo = Utility.mem().ma.findViewById(R.id.infoAgire);
        // The info text comes from the label lookup under key "COMEAGIRE", then gets fixed size,
        // centring, black colour and vertical padding.
        lblInfo.setText(Utility.mem().getLbl("COMEAGIRE"));
        lblInfo.setTextSize(20);
        lblInfo.setGravity(Gravity.CENTER);
        lblInfo.setTextColor(Color.BLACK);
        lblInfo.setPadding(0,20,0,20);
        Log.i("TOBIA","paolo sono qui");
        // Starts the asynchronous load of locations; the method returns "" before the grid is
        // filled.
        fetchDynamicImageUrls();
        Log.i("TOBIA","paolo sono qui2");

        return "";
    }


    /**
     * Posts the form fields action, a fixed chain code and the current location id to urlService,
     * then turns the returned JSON array into Location objects shown in the home grid.
     */
    private void fetchDynamicImageUrls() {
        if (Utility.mem().locs != null || !Utility.mem().locs.isEmpty()) {
            // The two numbers are the ports used for http and https requests.
            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
            RequestParams params = new RequestParams();
            params.add("action", "getLocaliCatena");
            params.add("catena", "KYTCHEN");
            params.add("IDLocation",Utility.mem().location);
            Log.i("TOBIA","RECUPERO CATENE:" + Utility.mem().location + " ---- " + Utility.mem().urlService);
            client.post(Utility.mem().urlService, params, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {
                    Log.i("PAO LOC",res);
                    // The grid is looked up in the Utility.mem() activity; if that layout lacks
                    // it, gd is null and the first call on it throws, which the catch below logs.
                    GridView gd = Utility.mem().ma.findViewById(R.id.imageGridView1);


                    try {
                        JSONArray jArray = new JSONArray(res);
                        // The shared list is cleared only after the body parses as a JSON array,
                        // so a non-array reply keeps the previous locations.
                        Utility.mem().locs.clear();

                        // Each object must hold all five keys read below; a missing key throws,
                        // leaving locs with only the entries before it and skipping the grid
                        // setup.
                        for (int i=0; i < jArray.length(); i++){
                            Location location = new Location();
                            location.id = jArray.getJSONObject(i).getString("IDLocation");
                            location.name = jArray.getJSONObject(i).getString("Name");
                            location.address = jArray.getJSONObject(i).getString("Indirizzo");
                            location.servizioAttivo = jArray.getJSONObject(i).getString("ServizioAttivo");
                            // The cover path from the server is made absolute by prefixing
                            // baseURLimage.
                            location.ImageCopertina = Utility.mem().baseURLimage + jArray.getJSONObject(i).getString("ImageCopertina");

                            Utility.mem().locs.add(location);
                        }
                        // The field now refers to the same list object as Utility.mem().locs, so
                        // later changes through either name are seen by the click listener.
                        location = Utility.mem().locs;
                        Log.i("location1", String.valueOf(location));

                        gd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick( AdapterView<?> parent, View view, int position, long id) {
                                // The position indexes the same list the adapter shows, so the
                                // tapped cell maps to its Location; choosing it always starts the
                                // takeaway flow.
                                Utility.mem().location = location.get(position).id;
                                Utility.mem().locationName = location.get(position).name;
                                verificaPrimaEVai("TAKEAWAY");
                            }
                        });

                        // An empty list hides the grid instead of binding an adapter.
                        if (location != null && !location.isEmpty()) {
                            // Connetti l'adapter alla griglia
                            imageAdapter = new ImageAdapter(Utility.mem().ma, location, R.layout.activity_imageadapter_list);
                            gd.setNumColumns(1);
                            gd.setAdapter(imageAdapter);
                        } else {
                            // Gestisci il caso in cui la lista location è vuota o contiene dati non validi
                            Log.i("MainActivityPH", "La lista location è vuota o contiene dati non validi");
                            gd.setVisibility(View.GONE);
                        }
                        Log.i("MainActivityPH", "Numero di locali: " + Utility.mem().locs.size());

                        for (Location location : Utility.mem().locs) {
                            Log.i("MainActivityPH", "URL immagine dinamica: " + location.ImageCopertina);
                        }

                        Log.i("MainActivityPH", "Adapter impostato sulla GridView");

                        // Runs in both branches: a new adapter over the same list replaces the one
                        // set above and the grid ends with two columns; visibility is not touched
                        // here, so a grid hidden for an empty list stays hidden.
                        imageAdapter = new ImageAdapter(Utility.mem().ma, location,R.layout.activity_imageadapter_list);
                        Log.i("PAOLO","olaaaa");
                        gd.setAdapter(imageAdapter);
                        gd.setEnabled(true);
                        gd.setNumColumns(2);

                    } catch (Exception er) {
                        Log.i("ERRORE loadLocation", er.getMessage());
                    }
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                    // A failed request is only logged; the list and grid keep their previous
                    // state.
                    Log.i("TOBIA LOC","ERROR");
                }
            });
        }
    }

    public void test () {
        Log.i("TOBIA","SONO IN BAITA");
    }
    /**
     * Asks the server which delivery zone covers the given coordinates for one location, and on a
     * match stores the zone, the location and the address.
     */
    private void ricercaLeZone(String idLoc, LatLng geoCodePos, String indirizzo) {
        Log.i("pao","ricerca le zone:" + indirizzo);
        // The connectivity check only shows a message; execution continues to the request either
        // way.
        if (!Utility.hasConnectivity(Utility.mem().ma,true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.add("Lat", geoCodePos.latitude+"");
        params.add("Lon", geoCodePos.longitude+"");
        params.add("distanza","");

        Log.i("TOBIA","CHIAMOLA " + Utility.mem().urlService + "?action=checkGeofence&IDLocation="+idLoc+"&IDLang="+Utility.mem().lang);
        // Action, location id and language travel in the query string, while latitude, longitude
        // and an empty distance go in the form body.
        client.post(Utility.mem().urlService + "?action=checkGeofence&IDLocation="+idLoc+"&IDLang="+Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Log.i("TOBIA","RESULT:" + res + Utility.mem().urlService);

                try {
                    JSONArray jArray = new JSONArray(res);
                    // Only the first returned zone is used.
                    if (jArray.length() > 0) {
                        // trovato:
                        Zona z = new Zona();
                        z.id = jArray.getJSONObject(0).getString("IDZona");
                        z.nome = jArray.getJSONObject(0).getString("NomeZona");
                        // Extra must be a numeric string; a parse failure jumps to the catch and
                        // nothing is stored. An empty ImportoMinZona is skipped, so that field
                        // keeps its default.
                        z.extra = Double.parseDouble( jArray.getJSONObject(0).getString("Extra") );
                        if (!jArray.getJSONObject(0).getString("ImportoMinZona").equals("")) {
                            z.ImportoMinZona = Double.parseDouble( jArray.getJSONObject(0).getString("ImportoMinZona") );
                        }

                        Utility.mem().location = idLoc;
                        if (idLoc.equals("160")) {
                            Utility.mem().locationName  = "La Bottega";
                        }
                        if (idLoc.equals("160")) {
                            Utility.mem().locationName  = "La Bottega";
                        }

                        // With no user or an empty token the address is kept in memory only; a
                        // logged-in user gets it saved through saveDataUtente.
                        if (Utility.mem().u == null || Utility.mem().u.token.equals("")) {
                            // non registrato... salvo solo temporaneamente:
                            Utility.mem().myAddress = indirizzo;
                        } else {
                            // registrato, salvo l'indirizzo....
                            Utility.mem().u.address = indirizzo;
                            Utility.mem().saveDataUtente(Utility.mem().u,Utility.mem().ma.getApplicationContext());
                        }
                        // salvo ultima zona cercata:
                        Utility.mem().lastZonaCercata = z;
                    } else {
                        // non trovato:
                        Utility.mem().showError(Utility.mem().getLbl("POSIZIONENONSERVITA"),Utility.mem().ma);
                        // An empty array means the position is not served, and an error dialog is
                        // shown.
                        Utility.mem().showError(Utility.mem().getLbl("POSIZIONENONSERVITA"),Utility.mem().ma);
                    }
                } catch (Exception er) {
                    Log.i("ERRORE JsonARRAY",er.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                Log.i("TOBIA","ERROR");
            }
        });

    }



    /**
     * Fetches the details of the location held in Utility.mem().location, copies them into
     * Utility.mem(), and opens the menu with the given order type when the service is active.
     */
    private void verificaPrimaEVai(String nomeDestinazione) {
        if (!Utility.hasConnectivity(Utility.mem().ma,true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        // As in ricercaLeZone, the request is sent whether or not the connectivity check passed.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.add("action", "getLocation");
        params.add("IDLocation",Utility.mem().location);
        Log.i("TOBIA","RECUPERO LOCATION:" + Utility.mem().location + " ---- " + Utility.mem().urlService);
        client.post(Utility.mem().urlService, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Log.i("TOBIA LOC",res);
                try {
                    JSONArray jArray = new JSONArray(res);
                    // Every element writes to the same global fields, so the last one wins, and
                    // each active element opens the menu again.
                    for (int i=0; i < jArray.length(); i++) {
                        Utility.mem().logoUrl = jArray.getJSONObject(i).getString("ImageUrl");
                        Utility.mem().locationName = jArray.getJSONObject(i).getString("Name");
                        // Called right after locationName is set, so it sees the new name.
                        Utility.mem().ma.saveAppName();

                        Utility.mem().logoUrl = jArray.getJSONObject(i).getString("ImageUrl");
                        Utility.mem().ImageCopertina = jArray.getJSONObject(i).getString("ImageCopertina");
                        Log.i("TOBIA","URL:"+jArray.getJSONObject(i).getString("ImageUrl"));
                        Utility.mem().locationAddress = jArray.getJSONObject(i).getString("Indirizzo");
                        Utility.mem().servizioAttivo = jArray.getJSONObject(i).getString("ServizioAttivo");
                        Utility.mem().servizioTavoliAttivo = jArray.getJSONObject(i).getString("ServizioTavoliAttivo");
                        Utility.mem().testoAttesa = jArray.getJSONObject(i).getString("TestoAttesa");
                        Utility.mem().urlPrivacy = jArray.getJSONObject(i).getString("UrlPrivacy");


                        // Theme colours come from the server, while cart and section colours are
                        // set to fixed hex values below.
                        Utility.mem().ColorBg = jArray.getJSONObject(i).getString("ColorBg");
                        Utility.mem().ColorBgBtn = jArray.getJSONObject(i).getString("ColorBgBtn");
                        Utility.mem().ColorDisabledBtn = jArray.getJSONObject(i).getString("ColorDisabledBtn");
                        Utility.mem().ColorPrice = jArray.getJSONObject(i).getString("ColorPrice");
                        Utility.mem().ColorTabBar = jArray.getJSONObject(i).getString("ColorTabBar");
                        Utility.mem().ColorText = jArray.getJSONObject(i).getString("ColorText");
                        Utility.mem().ColorTextBtn = jArray.getJSONObject(i).getString("ColorTextBtn");
                        Utility.mem().ColorTxtBtnTrasparent = jArray.getJSONObject(i).getString("ColorTxtBtnTrasparent");
                        Utility.mem().ColorCart = "#d00000";
                        Utility.mem().ColorTxtCart = "#FFFFFF";
                        Utility.mem().ColorSection = "#DDDDDD";
                        Utility.mem().ColorTxtSection = "#333333";


                        Utility.mem().servizioAttivo = jArray.getJSONObject(i).getString("ServizioAttivo");

                        Utility.mem().latRoute = jArray.getJSONObject(i).getString("Lat");
                        Utility.mem().lonRoute = jArray.getJSONObject(i).getString("Lon");

                        // Only the string "1" counts as active; any other value shows the info
                        // error instead.
                        if (Utility.mem().servizioAttivo.equals("1")) {

                            // - inizializzo variabili:
                            CityGram cg = new CityGram();
                            // Labels are loaded first, then delivery points, modules and
                            // languages; these arrays must be present, else the JSON error is
                            // caught and the menu is not opened.
                            cg.loadLabels(false);

                            // - carico i punti di consegna:
                            cg.caricaPuntiDiConsegna(jArray.getJSONObject(i).getJSONArray("PuntiConsegna"),jArray.getJSONObject(i).getJSONArray("PuntiConsegnaTutti"));
                            // - carico i moduli:
                            cg.caricaModuli(jArray.getJSONObject(i).getJSONArray("Moduli"));
                            // - carico le lingue:
                            cg.caricaLingue(jArray.getJSONObject(i).getJSONArray("Lingue"));

                            // The order type comes from the caller ("TAKEAWAY" from a grid tap)
                            // and the menu type is reset before the menu opens.
                            Utility.mem().currentOrderType = nomeDestinazione;
                            Utility.mem().currentTipoMenu = "";
                            Utility.mem().ma.apriMenuDigitale();

                        } else {
                            // non vado da nessuna parte... messaggio di info, non attivo...
                            Utility.mem().showError(Utility.mem().getLbl("TESTOINFOHOMENONATTIVO"),Utility.mem().ma);
                        }
                    }
                } catch (Exception er) {
                    Log.i("ERRORE loadLocation", er.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                Log.i("TOBIA LOC","ERROR");
            }
        });

    }


    /**
     * Leaves the navigation bar's typeface as it is.
     */
    public void setNavigationTypeface(BottomNavigationView nav) {

    }

    /**
     * Leaves the action bar as it is.
     */
    public void setCustomActionBar(ActionBar ab) {
    }
}
