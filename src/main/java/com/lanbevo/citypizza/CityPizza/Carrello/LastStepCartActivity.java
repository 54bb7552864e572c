/*
 * Runs the final checkout screen for the cart: it collects the delivery address and notes, lists
 * the allowed payment types, keeps the total price up to date, submits the order and then steers
 * payment and kiosk printing. State is shared through Utility.mem(), which holds the current
 * order, user and flags such as riavvolgi, and through this activity's fields calculatingGeofence,
 * posizioneGestita, isRiparti and isReturninPayment. onCreate builds the layout, and initView and
 * loadData fill it; onResume recomputes timing, price and delivery point and re-runs the zone
 * check. The Procedi button runs doOrdine, whose checks end in Ordine.inviaOra. ordineFatto, which
 * hides the progress dialog that doOrdine opened, then picks PayPal, Stripe, UpDay, Nexi, a kiosk
 * terminal or a plain confirmation, with kiosk receipt printing where enabled.
 */
package com.lanbevo.citypizza.CityPizza.Carrello;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.AlarmClock;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.usb.UsbConnection;
import com.dantsu.escposprinter.connection.usb.UsbPrintersConnections;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Aggregatore.SearchAddressActivity;
import com.lanbevo.citypizza.CityPizza.Citta.CittaActivity;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.User;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Fattura.FatturaActivity;
import com.lanbevo.citypizza.CityPizza.Kiosk.KioskPagamento;
import com.lanbevo.citypizza.CityPizza.Kiosk.SOAPRequestExample;
import com.lanbevo.citypizza.CityPizza.MainActivity;
import com.lanbevo.citypizza.CityPizza.Model.Carta;
import com.lanbevo.citypizza.CityPizza.Model.Ingrediente;
import com.lanbevo.citypizza.CityPizza.Model.Ordine;
import com.lanbevo.citypizza.CityPizza.Model.TipoPagamento;
import com.lanbevo.citypizza.CityPizza.Model.Zona;
import com.lanbevo.citypizza.CityPizza.R;
import com.lanbevo.citypizza.CityPizza.TestPay;
import com.lanbevo.citypizza.CityPizza.UrlExt.UrlExternalActivity;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class LastStepCartActivity extends AppCompatActivity {
    /**
     * Action string for the PendingIntent that stampaKiosk passes to UsbManager.requestPermission.
     * usbReceiver handles only broadcasts that carry this same action, so the two must stay equal.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Progress dialog shared by the submit, returning-payment and saved-card paths. ordineFatto
     * and pagaInAutomatico call hide on it without a null check, so doOrdine or showRichiediPosate
     * must have created it before either of those runs.
     */
    public ProgressDialog dialog;

    /**
     * Set when the user leaves for an external payment page, or when a kiosk completion screen
     * replaces the confirmation dialog. The next onResume clears it and calls riparti, so
     * returning from the browser ends the checkout.
     */
    public Boolean isRiparti = false;
    /**
     * Payment types that passed fillPagamenti's filters, kept in server order. It backs the list
     * adapter, and item clicks index into it by position. Entries are only ever appended.
     */
    public List<TipoPagamento> tipiPagamento = new ArrayList<>();

    private GoogleMap map;

    /**
     * True while an address lookup or a server zone check is pending. doOrdine refuses to submit
     * while it is set. Giving focus to the address field also sets it under the geofence modules,
     * and losing focus starts a fresh check.
     */
    private Boolean calculatingGeofence = false;
    /**
     * True only after the GEOFENCERANGE radius test places the address inside the delivery range.
     * startCheckGeofence resets it on every run, and doOrdine blocks delivery payment types under
     * GEOFENCERANGE while it is false.
     */
    private Boolean posizioneGestita = false;

    /**
     * Cutlery count typed in the showRichiediPosate dialog, kept as text. It is empty when the
     * last entry was out of range.
     */
    private String quantePosate = "";
    /**
     * Whether the cutlery entry is a whole number from 1 to the count of food items in the order.
     * The "yes" button keeps reopening the dialog until this is true.
     */
    private Boolean okPosate = false;
    /**
     * Id of the order just placed. ordineFatto and stampaKiosk set it, and getDataToPrint prints
     * it as the order code on the kiosk receipt.
     */
    public String currentIdOrdine = "";

    /**
     * Id of an order sent to the Stripe payment screen under STRIPE2. While it is non-empty,
     * onResume skips its normal work and instead asks the server whether that order has been paid.
     */
    private String isReturninPayment = "";

    /**
     * A zone found by an earlier address search replaces the order's zone first, so every price
     * shown below already includes it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Utility.mem().lastZonaCercata!=null) {
            Utility.mem().ordine.zona = Utility.mem().lastZonaCercata;
        }

        // Kiosk builds need a title-less fullscreen window, and Android requires
        // requestWindowFeature to run before setContentView. Both kiosk branches load the same
        // Axon layout and wire bttTorna3 to close the screen; the kioskType resource only changes
        // which view fix runs later.
        if(Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1")) {

            if(getResources().getString(R.string.kioskType)!=null && getResources().getString(R.string.kioskType).equals("AXON")) {
                try {

                    requestWindowFeature(Window.FEATURE_NO_TITLE);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    setContentView(R.layout.activity_last_step_cart_kiosk_axon);
                    // With no title bar the support action bar may be missing. The catch only
                    // logs, and it sits after setContentView, so the layout is already in place
                    // when hide fails.
                    getSupportActionBar().hide();

                } catch(Exception e) {Log.i("APPLOG","NO ACTION BAR");}

                Button b = findViewById(R.id.bttTorna3);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

            } else {
                try {

                    requestWindowFeature(Window.FEATURE_NO_TITLE);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    setContentView(R.layout.activity_last_step_cart_kiosk_axon);
                    getSupportActionBar().hide();

                } catch(Exception e) {Log.i("APPLOG","NO ACTION BAR");}

                Button b = findViewById(R.id.bttTorna3);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }

        } else {

            // Outside kiosk mode only the action bar is hidden. A failure is logged, and the
            // normal layout is still set below.
            try {

                getSupportActionBar().hide();
            } catch(Exception e) {
                Log.i("APPLOG","ERROR, forse è fullscreen,");
            }

            setContentView(R.layout.activity_last_step_cart);

        }

        try {
            getSupportActionBar().setTitle(Utility.mem().locationName);
        } catch(Exception e) {Log.i("APPLOG","NO BAR TO SET TITLE");}

        // When the order has no delivery point yet, the logged user's saved point is looked up by
        // id in the loaded list and made current. If the list holds the same id twice, the last
        // match wins because the loop does not stop early.
        if(Utility.mem().ordine.puntoConsegna == null && Utility.mem().getUserLogged(this)!=null && Utility.mem().getUserLogged(this).puntoConsegna!=null) {

            for(int t=0; t<Utility.mem().punticonsegna.size(); t++) {
                if(Utility.mem().punticonsegna.get(t).id.equals(Utility.mem().getUserLogged(this).puntoConsegna.id)) {
                    Utility.mem().crtPuntoConsegna = Utility.mem().punticonsegna.get(t);
                }
            }

        }

        // initView fills the fields and sets the listeners synchronously. loadData only starts the
        // payment-types request, so the list and city label are filled later, when the reply
        // arrives.
        initView();
        loadData();

        // Installs the Calligraphy interceptor with the default font. attachBaseContext wraps the
        // context with ViewPump so that the interceptor applies to inflated views.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        Button freccia = findViewById(R.id.bttSelCitta);

        // The city or delivery-point button is shown only when there are several delivery points
        // or GEOFENCE is on. It is hidden under GEOFENCERANGE, where the radius test takes the
        // place of a chosen point.
        if((Utility.mem().punticonsegna!=null && Utility.mem().punticonsegna.size()>1) || CityGram.getModulo("GEOFENCE")) {

            if(!CityGram.getModulo("GEOFENCERANGE")) { //abilito listener per lista CITTA ---> ma se non c'è, riattivo quella dei raggi

                freccia.setVisibility(View.VISIBLE);

                freccia.setTextColor(Color.parseColor(Utility.mem().ColorBg));
                freccia.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);

                freccia.setText(Utility.mem().getLbl("SELEZIONACITTA"));

                Log.i("APPLOG","STTO LISTENER CUTTQ");


                freccia.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Under GEOFENCE the tap opens the address search through cambiaIndirizzo.
                        // Otherwise the city list opens with "CART" as its message extra, so that
                        // screen knows it was reached from the cart.
                        if (CityGram.getModulo("GEOFENCE")) {
                            cambiaIndirizzo();
                        } else {
                            Intent intent = new Intent(getApplicationContext(), CittaActivity.class);
                            intent.putExtra(AlarmClock.EXTRA_MESSAGE, "CART");
                            startActivity(intent);
                        }

                    }
                });
            } else {
                Log.i("APPLOG","SETTO INVISIBILE");
                findViewById(R.id.bttSelCitta).setVisibility(View.INVISIBLE);
            }


        } else {
            Log.i("APPLOG","SETTO INVISIBILE");
            findViewById(R.id.bttSelCitta).setVisibility(View.INVISIBLE);
        }

        // The first zone check uses whatever address initView put in the field: the user's saved
        // address, or the LIDO location text.
        startCheckGeofence();



        // Kiosk variants hide the delivery fields. The kioskType resource picks the Axon,
        // Cashmatic or generic adjustment, and only the Cashmatic one also enlarges the text.
        if(Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1")) {

            if(getResources().getString(R.string.kioskType)!=null && getResources().getString(R.string.kioskType).equals("AXON")) {
                sistemaVistaKioskAxon();
            }
            else if(getResources().getString(R.string.kioskType)!=null && getResources().getString(R.string.kioskType).equals("CASHMATIC")) {
                sistemaVistaKioskCashmatic();
            } else {

                sistemaVistaKiosk();
            }

        }

        // Without the RICHIEDIFATTURA module the invoice button is hidden. onResume still styles
        // it and sets its click listener, because it checks only that the view exists.
        if(!CityGram.getModulo("RICHIEDIFATTURA")) {
            findViewById(R.id.bttRichiediFattura).setVisibility(View.INVISIBLE);
        }

        // With CONVENZIONI and an agreement address on the order, the address is fixed and cannot
        // be edited or focused. cambiaIndirizzo returns early in the same case, so the address
        // search cannot change it either.
        if(CityGram.getModulo("CONVENZIONI")) {

            if(!Utility.mem().ordine.indirizzoConvenzione.equals("")) {
                ((EditText)findViewById(R.id.edtAddress)).setText(Utility.mem().ordine.indirizzoConvenzione);
                findViewById(R.id.edtAddress).setEnabled(false);
                findViewById(R.id.edtAddress).setFocusable(false);

            }

        }


        // The notes field takes focus and the soft keyboard is requested implicitly, so the user
        // can start typing there first.
        EditText edt = findViewById(R.id.edtNote);
        edt.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edt, InputMethodManager.SHOW_IMPLICIT);


        // Keeps this activity as the current one in Utility.mem().crt so that other code can reach
        // it. onResume sets it again after the user returns from another screen.
        Utility.mem().crt = this;

        Custom.mem().showedTimer = false;

        // Records a CHECKOUTINIZIATO event through Custom once per creation of this screen.
        // Recreating the activity records it again.
        Custom.mem().registraEvento("CHECKOUTINIZIATO","",null,LastStepCartActivity.this);

    }

    /**
     * Hides the system bars on kiosk builds and is called from onResume. From KitKat on it uses
     * sticky immersive mode with the navigation bar hidden, so the bars come back only briefly on
     * a swipe. On the older levels it passes the value of View.GONE as the visibility flags.
     */
    public void FullScreencall() {


        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Every touch or key press stores the current time in Custom.mem().tsLong, so code reading
     * that field can measure how long the screen has been idle.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        Log.i("APPLOG","INTERAGISCO");
        Custom.mem().tsLong = System.currentTimeMillis();
    }

    /**
     * Cashmatic kiosk layout: hides the delivery time, wait text, divider, city button and
     * address. It prefills the name field from the kiosk user, or clears it for typing. It then
     * enlarges all text for the kiosk screen.
     */
    private void sistemaVistaKioskCashmatic() {
        findViewById(R.id.imgTempo).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtConsegna).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtAttesa).setVisibility(View.INVISIBLE);
        findViewById(R.id.divider).setVisibility(View.INVISIBLE);
        findViewById(R.id.bttSelCitta).setVisibility(View.INVISIBLE);
        findViewById(R.id.edtAddress).setVisibility(View.INVISIBLE);
        Button bttSel = findViewById(R.id.bttSelCitta);
        ViewGroup.LayoutParams params = bttSel.getLayoutParams();
        // INVISIBLE still reserves the button's space, so its height is also set to 0 to close the
        // gap it would leave.
        params.height = 0;
        bttSel.setLayoutParams(params);

        // A known kiosk user name goes into the notes field, which serves as the customer name.
        // The field is locked and the keyboard kept away, so the name cannot be changed here.
        if(!Utility.mem().nomeUtenteKiosk.equals("")) {

            ((EditText)findViewById(R.id.edtNote)).setText(Utility.mem().nomeUtenteKiosk);
            findViewById(R.id.edtNote).setEnabled(false);

            // setShowSoftInputOnFocus exists only from Lollipop on. Older devices fall back to
            // making the text selectable.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                ((EditText) findViewById(R.id.edtNote)).setShowSoftInputOnFocus(false);
            } else {
                ((EditText) findViewById(R.id.edtNote)).setTextIsSelectable(true);
            }

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(findViewById(R.id.edtNote).getWindowToken(), 0);
            findViewById(R.id.txtConsegnaA).setVisibility(View.INVISIBLE);

        } else {

            ((EditText)findViewById(R.id.edtNote)).setText("");
            findViewById(R.id.edtNote).setEnabled(true);

        }

        ((TextView)findViewById(R.id.txtPag)).setText(Utility.mem().getLbl("ULTIMEISTRUZIONIKIOSK"));


        ((TextView)findViewById(R.id.txtConsegnaA)).setTextSize(25);
        ((EditText)findViewById(R.id.edtNote)).setTextSize(25);
        ((TextView)findViewById(R.id.txtPag)).setTextSize(25);
        ((TextView)findViewById(R.id.txtTotali)).setTextSize(25);
        ((TextView)findViewById(R.id.txtPriceTotal)).setTextSize(25);
        ((Button)findViewById(R.id.bttTorna3)).setTextSize(30);
        ((Button)findViewById(R.id.bttFinisciTutto)).setTextSize(30);

        ((TextView)findViewById(R.id.txtNote)).setTextSize(25);
    }

    /**
     * Axon kiosk layout: the same hiding and name prefill as the Cashmatic variant, without the
     * larger text sizes.
     */
    private void sistemaVistaKioskAxon() {
        findViewById(R.id.imgTempo).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtConsegna).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtAttesa).setVisibility(View.INVISIBLE);
        findViewById(R.id.divider).setVisibility(View.INVISIBLE);
        findViewById(R.id.bttSelCitta).setVisibility(View.INVISIBLE);
        findViewById(R.id.edtAddress).setVisibility(View.INVISIBLE);
        Button bttSel = findViewById(R.id.bttSelCitta);
        ViewGroup.LayoutParams params = bttSel.getLayoutParams();
        params.height = 0;
        bttSel.setLayoutParams(params);

        if(!Utility.mem().nomeUtenteKiosk.equals("")) {

            ((EditText)findViewById(R.id.edtNote)).setText(Utility.mem().nomeUtenteKiosk);
            findViewById(R.id.edtNote).setEnabled(false);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                ((EditText) findViewById(R.id.edtNote)).setShowSoftInputOnFocus(false);
            } else {
                ((EditText) findViewById(R.id.edtNote)).setTextIsSelectable(true);
            }

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(findViewById(R.id.edtNote).getWindowToken(), 0);
            findViewById(R.id.txtConsegnaA).setVisibility(View.INVISIBLE);

        } else {

            ((EditText)findViewById(R.id.edtNote)).setText("");
            findViewById(R.id.edtNote).setEnabled(true);

        }

        ((TextView)findViewById(R.id.txtPag)).setText(Utility.mem().getLbl("ULTIMEISTRUZIONIKIOSK"));
    }

    /**
     * Generic kiosk layout: only hides the delivery time, address and city controls and collapses
     * the city button's height.
     */
    private void sistemaVistaKiosk() {

        findViewById(R.id.imgTempo).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtConsegna).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtAttesa).setVisibility(View.INVISIBLE);
        findViewById(R.id.divider).setVisibility(View.INVISIBLE);
        findViewById(R.id.bttSelCitta).setVisibility(View.INVISIBLE);
        findViewById(R.id.edtAddress).setVisibility(View.INVISIBLE);
        Button bttSel = findViewById(R.id.bttSelCitta);
        ViewGroup.LayoutParams params = bttSel.getLayoutParams();
        params.height = 0;
        bttSel.setLayoutParams(params);

    }

    /**
     * Only kiosk builds inflate menukiosk, whose close item finishes the screen. The method always
     * returns true, so the menu is shown, and it is empty outside kiosk mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if(getResources().getString(R.string.kioskMode)!=null && getResources().getString(R.string.kioskMode).equals("1")) {

            getMenuInflater().inflate(R.menu.menukiosk, menu);

            Log.i("APPLOG","SONO IN CREATE");
        }

        return true;
    }

    /**
     * The close item finishes this screen. Any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.item_chiudi:

                finish();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }


    }

    /**
     * Checks whether the typed address can be served, in one of three ways. GEOFENCEROUTE measures
     * the driving distance first; GEOFENCE asks the server which zone contains the point;
     * GEOFENCERANGE measures the straight-line distance from the shop and compares it with a
     * radius. The server paths finish asynchronously in checkGeofence.
     */
    private void startCheckGeofence() {

        // Reset first, so an in-range result from an earlier address cannot carry over to a new
        // one.
        posizioneGestita = false;

        // Runs only when a geofence module is on and the order is a delivery, or when both the
        // order type and the menu type are empty. The strings are compared with ==.
        if((CityGram.getModulo("GEOFENCE") || CityGram.getModulo("GEOFENCERANGE")) && (Utility.mem().currentOrderType=="DELIVERY" || (Utility.mem().currentOrderType == "" && Utility.mem().currentTipoMenu == "") )) {

            calculatingGeofence = true;
            // The query is the field text, plus the current delivery point's name, plus ", Italy".
            // For example "Via Roma 1" with point "Centro" becomes "Via Roma 1 Centro, Italy".
            String address = ((EditText) findViewById(R.id.edtAddress)).getText().toString();

            if (Utility.mem().crtPuntoConsegna != null) {
                address += " " + Utility.mem().crtPuntoConsegna.nome;
            }

            Log.i("APPLOG ADDREE",address);
            address += ", Italy";

            // A null result means the address could not be placed. The user then sees
            // POSIZIONENONTROVATA, and the pending flag is cleared so the order can still be
            // attempted.
            LatLng loc = CityGram.getLocationFromAddress(getApplicationContext(),address);

            if(loc!=null) {

                // The route origin comes from latRoute and lonRoute. calculatingGeofence stays
                // true until checkGeofence's callback clears it, so doOrdine waits for the route
                // reply and then the zone reply.
                if(CityGram.getModulo("GEOFENCEROUTE")) {
                    Log.i("APPLOG","ROTTA CALCOLATA");
                    Double lat = Double.parseDouble(Utility.mem().latRoute);
                    Double lon = Double.parseDouble(Utility.mem().lonRoute);

                    getDistanceOnRoad(loc,lat,lon,loc.latitude,loc.longitude);

                } else {
                    // Distance 0.0 tells checkGeofence to send no distance, so the server decides
                    // the zone from the coordinates alone.
                    if (CityGram.getModulo("GEOFENCE"))
                        checkGeofence(loc, 0.0);
                    else {
                        Log.i("APPLOG", "SONO QUI GEO RANGE");

                            //CHECK CON RAGGIO DA PUNTO LOCALITA'
                            float distanceInMeters = Float.parseFloat(Utility.mem().getLbl("DISTANZACONSEGNA"));
                            // The shop point comes from the LATITUDINE and LONGITUDINE labels, and
                            // the radius in meters from DISTANZACONSEGNA. With a radius of 5000
                            // and a measured 4200 m, the address is marked as served and the price
                            // refreshed; at 6100 m POSIZIONENONSERVITA is shown instead. A label
                            // that is not a number makes the parse throw.
                            Location locationA = new Location("point A");
                            locationA.setLatitude(Double.parseDouble(Utility.mem().getLbl("LATITUDINE")));
                            locationA.setLongitude(Double.parseDouble(Utility.mem().getLbl("LONGITUDINE")));
                            Location locationB = new Location("point B");

                            locationB.setLatitude(loc.latitude);
                            locationB.setLongitude(loc.longitude);

                            float distance = locationA.distanceTo(locationB);

                            Log.i("APPLOG", "DISTANZA:" + distance);

                            // This path is synchronous, so the pending flag is cleared at once,
                            // before the result is acted on.
                            calculatingGeofence = false;
                            if (distance <= distanceInMeters) {
                                posizioneGestita = true;
                                refreshTotalPrice();
                            } else {
                                Utility.showMsg(this, Utility.mem().getLbl("POSIZIONENONSERVITA"));
                            }

                    }
                }

            } else {
                Utility.showMsg(this,Utility.mem().getLbl("POSIZIONENONTROVATA"));
                calculatingGeofence = false;
            }

        }

    }

    /**
     * Asks the Google Directions API for a driving route and takes the meters of the first leg of
     * the first route. It then hands that value to checkGeofence. A missing route, a parse error
     * or a failed request passes 0.0, so the zone check still runs, just without a distance.
     */
    private void getDistanceOnRoad(final LatLng pos, double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {

        // This only warns when there is no connection. The request is still sent, and its failure
        // path then handles the outcome.
        if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("Connessione assente"), Utility.mem().getLbl("DESCRNOCONN"));
        }

        // AsyncHttpClient arguments: no fix for missing-response errors, HTTP port 80, HTTPS port
        // 443. All requests in this class use the same settings.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();

        Log.i("APPLOG","https://maps.googleapis.com/maps/api/directions/json?origin="+fromLatitude+","+fromLongitude+"&destination="+toLatitude+","+toLongitude+"&sensor=false&units=metric&mode=driving&key=YOUR_GOOGLE_MAPS_API_KEY");

        client.get("https://maps.googleapis.com/maps/api/directions/json?origin="+fromLatitude+","+fromLongitude+"&destination="+toLatitude+","+toLongitude+"&sensor=false&units=metric&mode=driving&key=YOUR_GOOGLE_MAPS_API_KEY", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Log.i("APPLOG","RESULT:"+response);

                try {

                    Double dist = 0.0;
                    // The reply is one JSON object. Wrapping it in brackets lets it parse as an
                    // array with a single element, so the length check only fails on an empty
                    // array.
                    JSONArray arr = new JSONArray("["+response+"]");
                    Log.i("APPLOG","RESULT APPLOG 1");
                    if(arr.length()>0) {

                        JSONArray routes = arr.getJSONObject(0).getJSONArray("routes");
                        Log.i("APPLOG","RESULT APPLOG 2");
                        if(routes.length()>0) {
                            JSONArray legs = routes.getJSONObject(0).getJSONArray("legs");
                            Log.i("APPLOG","RESULT APPLOG 3");
                            if(legs.length()>0) {
                                Log.i("APPLOG","RESULT APPLOG 4");
                                // distance.value is in meters, for example 3250.0. It stays 0.0
                                // when there is no route or no leg, and checkGeofence then treats
                                // it as no distance.
                                dist = legs.getJSONObject(0).getJSONObject("distance").getDouble("value");
                                Log.i("APPLOG","RESULT APPLOG 5:"+dist);
                            }
                        }
                        checkGeofence(pos,dist);
                    } else {
                        checkGeofence(pos,0.0);
                    }
                } catch (Exception e) {
                    Log.i("ERRORE JsonARRAY", e.getMessage());
                    checkGeofence(pos,0.0);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                Log.i("APPLOG","ERROR:"+response);
                checkGeofence(pos,0.0);
            }
        });

    }

    /**
     * Posts the point, the distance in kilometers and the order total to the checkGeofence action.
     * The first element of the reply becomes the order's zone, with its id, name, extra fee and
     * optional minimum. An empty array clears the zone. The price is then refreshed, and the
     * pending flag is cleared on every outcome.
     */
    private void checkGeofence(final LatLng pos, final Double distance) {

        String strTotOrd = "";
        if(Utility.mem().ordine!=null) {

            // The total is computed with the payment and zone extras set to zero, so the server
            // sees the order value without fees that depend on its own answer. With a 1.50 payment
            // extra and a 2.00 zone extra, both are zeroed during calcolaPrice and put back
            // afterwards.
            Double oldExtraPay = 0.0;
            Double oldExtraZona = 0.0;

            if(Utility.mem().ordine.payType!=null) {

                oldExtraPay = Utility.mem().ordine.payType.extra;
                Utility.mem().ordine.payType.extra = 0.0;

            }

            if(Utility.mem().ordine.zona!=null) {

                oldExtraZona = Utility.mem().ordine.zona.extra;
                Utility.mem().ordine.zona.extra = 0.0;

            }

            strTotOrd = "" + Utility.mem().ordine.calcolaPrice(true,true);

            Log.i("APPLOG","strTotOrd");
            Log.i("APPLOG",strTotOrd);





            // Only non-zero values need restoring, because a zero value was never changed.
            if(oldExtraPay!=0.0) {

                Utility.mem().ordine.payType.extra = oldExtraPay;

            }

            if(oldExtraZona!=0.0) {

                Utility.mem().ordine.zona.extra = oldExtraZona;

            }

        }


        if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("Connessione assente"), Utility.mem().getLbl("DESCRNOCONN"));
        }

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();

        params.add("Lat",""+pos.latitude);
        params.add("Lon",""+pos.longitude);

        // 0.0 is sent as an empty value. Any other value is converted from meters to kilometers,
        // so 3250.0 is sent as "3.25".
        if(distance==0.0) {
            params.add("distanza", "");
        } else {
            params.add("distanza",""+(distance/1000));
        }

            Log.i("APPLOG", "CHIAMO LA GET");
            Log.i("APPLOG", "" + (distance / 1000));


        params.add("TotaleOrdine",strTotOrd);

        final String tot = strTotOrd;

        client.post(Utility.mem().urlService+"?action=checkGeofence&IDLocation="+Utility.mem().location+"&IDLang="+Utility.mem().lang, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Log.i("APPLOG","ZONA: Lat:"+pos.latitude+"| Lon:"+pos.longitude+"| distanza:"+(distance/1000)+"| TotaleOrdine:"+tot+"|IDLOCA:"+Utility.mem().location);
                Log.i("APPLOG",Utility.mem().urlService+"?action=checkGeofence&IDLocation="+Utility.mem().location+"&IDLang="+Utility.mem().lang);
                Log.i("APPLOG","RESULT CHECK GEO:"+response+Utility.mem().urlService);

                try
                {
                    JSONArray arrGeo = new JSONArray(response);

                    // Only the first zone in the reply is used. An empty array clears the zone,
                    // which doOrdine later rejects under GEOFENCE.
                    if(arrGeo.length()>0) {

                        Zona z = new Zona();
                        z.id = arrGeo.getJSONObject(0).getString("IDZona");
                        z.nome = arrGeo.getJSONObject(0).getString("NomeZona");
                        // An Extra value that is empty or not a number throws. The catch then
                        // skips the zone assignment and the price refresh, leaving the previous
                        // zone on the order.
                        z.extra = Double.parseDouble(arrGeo.getJSONObject(0).getString("Extra"));

                        // ImportoMinZona is optional. When it is empty, the zone's minimum keeps
                        // its default value.
                        if(!arrGeo.getJSONObject(0).getString("ImportoMinZona").equals("")) {

                            z.ImportoMinZona = Double.parseDouble(arrGeo.getJSONObject(0).getString("ImportoMinZona"));

                        }

                        Utility.mem().ordine.zona = z;


                    } else {
                        Utility.mem().ordine.zona = null;
                    }

                    Log.i("APPLOG","ZONA:"+(Utility.mem().ordine.zona != null ? Utility.mem().ordine.zona.id : ""));

                    refreshTotalPrice();

                }
                catch (Exception e) {
                    Log.i("ERRORE JsonARRAY", e.getMessage());
                }
                // Cleared after the try, so a reply that cannot be parsed still lets doOrdine
                // proceed.
                calculatingGeofence = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                Log.i("APPLOG","ERROR");
                calculatingGeofence = false;
            }
        });

    }

    /**
     * The ViewPump wrapper is what lets the Calligraphy interceptor set up in onCreate apply fonts
     * to this screen's views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Runs when the user comes back from the STRIPE2 payment screen. It shows a progress dialog,
     * hides Procedi so the order cannot be sent again, and loads the user's five latest orders to
     * find the one in isReturninPayment. A paid order shows a success dialog and ends the
     * checkout; an unpaid one offers to pay with Stripe again or to cancel.
     */
    private void controllaIsReturningPay() {

        Custom cst = new Custom();
        dialog = ProgressDialog.show(LastStepCartActivity.this, "", cst.getCustomFont(Utility.mem().getLbl("Controllo ordine..."),false), true);

        // Hidden so the same order cannot be submitted a second time while its payment is still
        // unresolved.
        findViewById(R.id.bttFinisciTutto).setVisibility(View.INVISIBLE);

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        // The logged user's token identifies whose orders come back, so a logged user is required
        // here.
        params.add("token", Utility.mem().getUserLogged(Utility.mem().ma).token);
        params.add("start", "0");
        params.add("limit", "5");
        client.post(Utility.mem().urlService + "?action=getOrdiniUser&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("APPLOG", "RESULT:" + responseString + Utility.mem().urlService);

                try {
                    JSONArray arr = new JSONArray(responseString);

                    for (int i = 0; i < arr.length(); i++) {

                        Ordine o = new Ordine();

                        try {
                            o.loadData(arr, i);

                            Log.i("APPLOG","RETURING PAY:"+isReturninPayment);
                            Log.i("APPLOG","IDORDINWe:"+o.id);

                            // Compares each order's id with the one sent to payment. Orders that
                            // fail to load are skipped by the inner catch.
                            if(o.id.equals(isReturninPayment)) {

                                // A pagato value of "1" means the payment was recorded. The order
                                // is reset, and the dialog's OK sets riavvolgi and closes the
                                // screen.
                                if(o.pagato.equals("1")) {
                                    Log.i("APPLOG","PAGATO");
                                    dialog.hide();
                                    Utility.mem().ordine = new Ordine();
                                    new MaterialStyledDialog.Builder(LastStepCartActivity.this)
                                            .setDescription(cst.getCustomFont(Utility.mem().getLbl("TITLEORDINEOK"), false))
                                            .setTitle(cst.getCustomFont(Utility.mem().getLbl("DESCRORDINEOK"), true))
                                            .setStyle(Style.HEADER_WITH_ICON)
                                            .setIcon(R.drawable.done)
                                            .setHeaderColor(R.color.pricecolor)
                                            .withDarkerOverlay(true)
                                            .setCancelable(false)
                                            .setPositiveText(cst.getCustomFont(Utility.mem().getLbl("OK"),true))
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                                    isReturninPayment = "";
                                                    Utility.mem().ordine = new Ordine();
                                                    Utility.mem().riavvolgi = true;

                                                    finish();

                                                }
                                            })
                                            .show();
                                } else {

                                    Log.i("APPLOG","NONPAGATO");
                                    dialog.hide();
                                    new MaterialStyledDialog.Builder(LastStepCartActivity.this)
                                            .setDescription(cst.getCustomFont(Utility.mem().getLbl("TITLERIPAGAORDINE"), false))
                                            .setTitle(cst.getCustomFont(Utility.mem().getLbl("DESCRRIPAGAORDINE"), true))
                                            .setStyle(Style.HEADER_WITH_TITLE)
                                            .setIcon(R.drawable.done)
                                            .setHeaderColor(R.color.pricecolor)
                                            .withDarkerOverlay(true)
                                            .setCancelable(false)
                                            .setPositiveText(cst.getCustomFont(Utility.mem().getLbl("PAYWITHSTRIPE"),true))
                                            .setNegativeText(cst.getCustomFont(Utility.mem().getLbl("ANNULLAORDINE"),true))
                                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                                    isReturninPayment = "";
                                                    Utility.mem().ordine = new Ordine();
                                                    Utility.mem().riavvolgi = true;
                                                    finish();

                                                }
                                            })
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                                    // Paying again calls showPagaStripe, which under
                                                    // STRIPE2 stores the same id again, so the next
                                                    // resume checks this order once more.
                                                    showPagaStripe(isReturninPayment);

                                                }
                                            })
                                            .show();

                                }

                                // Stops scanning once the matching order has been handled, so only
                                // one dialog is shown.
                                return;

                            }

                        } catch (Exception e) {
                            Log.i("APPLOG", "ERROR LOAD ORDINE");
                        }

                    }



                } catch (Exception e) {
                    Log.i("APPLOG", "ERROR FILL ORDINI");

                }
            }

            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                Log.i("APPLOG", "ERROR");
                dialog.hide();
                Utility.mem().showError(Utility.mem().getLbl("DESCRNOCONN"), LastStepCartActivity.this);
            }
        });

    }

    /**
     * On every return to this screen: handles a pending Stripe return, closes if another screen
     * asked for a rewind, then refreshes the delivery address and point, delivery time, price and
     * invoice button and restarts the zone check.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A pending payment check replaces the rest of the resume work.
        if(!isReturninPayment.equals("")) {

            controllaIsReturningPay();
            return;

        }

        // riavvolgi lets a later screen close this one on return. finish does not stop the method,
        // so the rest still runs once.
        if(Utility.mem().riavvolgi)
            finish();

        try {

            Utility.mem().crt = this;



            if(getResources().getString(R.string.kioskMode)!=null && getResources().getString(R.string.kioskMode).equals("1")) {
                FullScreencall();
            }


            // For GEOFENCE outside kiosk mode, the address comes from myAddress, which the address
            // search fills. The delivery point defaults to the first in the list and is replaced
            // by the user's saved point when its id matches.
            if(CityGram.getModulo("GEOFENCE") && (getResources().getString(R.string.kioskMode)==null  || !getResources().getString(R.string.kioskMode).equals("1"))) {

                EditText edt = findViewById(R.id.edtAddress);

                Log.i("APPLOG",Utility.mem().myAddress);

                if (!Utility.mem().myAddress.trim().equals("")) {
                    edt.setText(Utility.mem().myAddress + "");
                }

                Log.i("APPLOG", "PUNTICONSEGNA:" + Utility.mem().punticonsegna.size());

                if (Utility.mem().punticonsegna.size() > 0) {

                    Utility.mem().ordine.puntoConsegna = Utility.mem().punticonsegna.get(0);
                    Utility.mem().crtPuntoConsegna = Utility.mem().punticonsegna.get(0);

                    for (int t = 0; t < Utility.mem().punticonsegna.size(); t++) {
                        if (Utility.mem().u != null && Utility.mem().punticonsegna.get(t).id.equals(Utility.mem().u.puntoConsegna.id)) {
                            Log.i("APPLOG2","METTO QUELLO TROVATO");
                            Utility.mem().ordine.puntoConsegna = Utility.mem().punticonsegna.get(t);
                            Utility.mem().crtPuntoConsegna = Utility.mem().punticonsegna.get(t);
                        }
                    }

                }
            }

            // The time and price are drawn with the current zone. startCheckGeofence may then
            // change the zone through its asynchronous reply and refresh the price again.
            costruisciOrario();
            refreshTotalPrice();

            ((TextView) findViewById(R.id.txtAttesa)).setText(Utility.mem().testoAttesa);

            // One-shot: cleared before riparti, so returning from an external payment ends the
            // checkout exactly once.
            if (isRiparti) {
                isRiparti = false;
                riparti();
            }

            Button f = findViewById(R.id.bttRichiediFattura);
            if (f != null) {
                // richiediFattura "1" means an invoice has been requested, so the button uses the
                // brand colors and the FATTURARICHIESTA label; otherwise it is grey.
                if (Utility.mem().richiediFattura.equals("1")) {

                    f.setTextColor(Color.parseColor(Utility.mem().ColorBg));
                    f.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
                    f.setText(Utility.mem().getLbl("FATTURARICHIESTA"));

                } else {

                    f.setTextColor(Color.parseColor("#111111"));
                    f.getBackground().setColorFilter(Color.parseColor("#e3e3e3"), PorterDuff.Mode.MULTIPLY);
                    f.setText(Utility.mem().getLbl("RICHIEDIFATTURA"));

                }

                f.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(getApplicationContext(), FatturaActivity.class);
                        startActivity(intent);

                    }
                });
            }

            // Runs again so that an address changed on the search screen gets a fresh zone.
            startCheckGeofence();

            // An empty order type hides the city button, the payment label and the payment list.
            // refreshTotalPrice shows the list again when the total is above zero.
            if(Utility.mem().currentOrderType.equals("")) {

                findViewById(R.id.bttSelCitta).setVisibility(View.INVISIBLE);
                findViewById(R.id.txtPag).setVisibility(View.INVISIBLE);
                findViewById(R.id.listTipoPagamento).setVisibility(View.INVISIBLE);

            }

            // With LISTINIPERZONE, a pending forceOpenMenu closes this screen with riavvolgi set.
            // The flag is cleared first, so this happens only once.
            if(CityGram.getModulo("LISTINIPERZONE")) {

                if(Utility.mem().forceOpenMenu) {

                    Utility.mem().riavvolgi = true;
                    Utility.mem().forceOpenMenu = false;
                    finish();
                }

            }

        } catch (Exception e) {
            Log.i("APPLOG", "ERROR RESUME:" + e.getMessage());
        }

        // Runs even when the steps above threw, because it sits outside the try.
        Custom c = new Custom();
        c.initCustomView(LastStepCartActivity.this, "LASTSTEPCART");
    }

    /**
     * Updates the city button's label from the current delivery point. With no point, it asks the
     * user to choose; otherwise it shows the point's name followed by a surcharge in the form "
     * (+price)". The surcharge is the zone's extra when the order has a zone, else the point's own
     * price, and it is added only when greater than zero.
     */
    public void refreshCitta() {

        Log.i("APPLOG","REF 1");

        if((Utility.mem().punticonsegna!=null && Utility.mem().punticonsegna.size()>1) || CityGram.getModulo("GEOFENCE")) {

            if(!CityGram.getModulo("GEOFENCERANGE")) {

                // Table orders, where the order type is empty, hide the city and payment controls.
                // ORDINADALTAVOLOCONOPZIONEPAGAMENTO keeps the payment list visible.
                if (Utility.mem().currentOrderType.equals("")) {
                    findViewById(R.id.bttSelCitta).setVisibility(View.INVISIBLE);
                    findViewById(R.id.txtPag).setVisibility(View.INVISIBLE);

                    if(!CityGram.getModulo("ORDINADALTAVOLOCONOPZIONEPAGAMENTO")) {

                        findViewById(R.id.listTipoPagamento).setVisibility(View.INVISIBLE);

                    }
                }

                Log.i("APPLOG","REF 2");

                Button b = findViewById(R.id.bttSelCitta);

                Log.i("APPLOG","REF 2.4");

                // A point with an empty id counts as no choice.
                if (Utility.mem().crtPuntoConsegna == null || Utility.mem().crtPuntoConsegna.id.equals("")) {

                    Log.i("APPLOG","REF 3");

                    b.setText(Utility.mem().getLbl("SELEZIONACITTA"));
                }
                else {
                    Log.i("APPLOG","REF 2.5");

                    Utility.mem().ordine.puntoConsegna = Utility.mem().crtPuntoConsegna;

                    String nomeLoca = Utility.mem().ordine.puntoConsegna.nome;

                    // A zone found by the geofence check takes the place of the point's own price
                    // in the label.
                    if(Utility.mem().ordine.zona==null) {

                        if (Utility.mem().ordine.puntoConsegna.prezzo > 0) {

                            nomeLoca += " (+" + Utility.getPriceFormat(Utility.mem().ordine.puntoConsegna.prezzo) + ")";
                        }

                    } else {

                        if (Utility.mem().ordine.zona.extra > 0) {
                            nomeLoca += " (+" + Utility.getPriceFormat(Utility.mem().ordine.zona.extra) + ")";
                        }

                    }

                    b.setText(nomeLoca);
                }
            }
            else {
                findViewById(R.id.bttSelCitta).setVisibility(View.INVISIBLE);
            }

        } else {
            findViewById(R.id.bttSelCitta).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Redraws the city label and the total. When a payment is needed, it also shows the payment
     * list, except in kiosk mode. It shows the delivery fee row when the zone has an extra, then
     * updates the delivery fields through mostraOMeno. Both the geofence callbacks and payment
     * selection call it.
     */
    public void refreshTotalPrice() {

        refreshCitta();

        TextView txtPriceTotal = findViewById(R.id.txtPriceTotal);

        // CASHBACK switches to calcolaPrice(true, true) only when the user's credit and the cart
        // both reach their minimums. For example, with credit 10 and a minimum of 5, and a cart of
        // 20 and a minimum of 15, the second form is used.
        Double price = Utility.mem().ordine.calcolaPrice(true,false);

        if(CityGram.getModulo("CASHBACK")) {
            if(Utility.mem().getUserLogged(Utility.mem().ma)!=null && Utility.mem().getUserLogged(Utility.mem().ma).credito >= Utility.mem().mincashbackCredito && Utility.mem().ordine.calcolaPrice(false,false)>=Utility.mem().carrelloMinCashback) {
                price = Utility.mem().ordine.calcolaPrice(true,true);
            }
        }


         txtPriceTotal.setText(Utility.getPriceFormat(price));

        // The asterisk matches the footnote that customizzami adds when some item must be weighed.
        if(Utility.mem().ordine.getRichiedePesata().equals("1")) {

            txtPriceTotal.setText(txtPriceTotal.getText()+"*");

        }

        // A zero total needs no payment method, so the list and its label are hidden.
        if(price==0) {

            findViewById(R.id.listTipoPagamento).setVisibility(View.INVISIBLE);
            findViewById(R.id.txtPag).setVisibility(View.INVISIBLE);

        } else {

            if(getResources().getString(R.string.kioskMode) == null  || !getResources().getString(R.string.kioskMode).equals("1")) {

                findViewById(R.id.listTipoPagamento).setVisibility(View.VISIBLE);
                findViewById(R.id.txtPag).setVisibility(View.VISIBLE);

            }

        }

        // Only some layouts contain the delivery fee views, so both are checked before use.
        if(findViewById(R.id.txtPriceConsegna)!=null && findViewById(R.id.txtTotConsegna)!=null) {

            TextView txtPriceConsegna = findViewById(R.id.txtPriceConsegna);
            TextView txtTotConsegna = findViewById(R.id.txtTotConsegna);

            if (Utility.mem().ordine.zona != null && Utility.mem().ordine.zona.extra > 0) {

                txtPriceConsegna.setText(Utility.getPriceFormat(Utility.mem().ordine.zona.extra));
                txtTotConsegna.setVisibility(View.VISIBLE);
                txtPriceConsegna.setVisibility(View.VISIBLE);

            } else {
                txtPriceConsegna.setVisibility(View.INVISIBLE);
                txtTotConsegna.setVisibility(View.INVISIBLE);
            }

        }

        mostraOMeno();


    }

    /**
     * Since && binds tighter than ||, the address fields show when there is no payment type and
     * the order type is empty, or when the order is a delivery. Every other case hides the address
     * and the city button.
     */
    private void mostraOMeno() {

        if (Utility.mem().ordine.payType == null  && Utility.mem().currentOrderType.equals("") || Utility.mem().currentOrderType.equals("DELIVERY")) {

            findViewById(R.id.txtConsegnaA).setVisibility(View.VISIBLE);
            findViewById(R.id.edtAddress).setVisibility(View.VISIBLE);
            Button freccia = findViewById(R.id.bttSelCitta);

            // With several delivery points the city button shows, unless GEOFENCERANGE replaces
            // the point choice with the radius test.
            if ((Utility.mem().punticonsegna!=null && Utility.mem().punticonsegna.size()>1)) {
                if(CityGram.getModulo("GEOFENCERANGE")) {
                    freccia.setVisibility(View.INVISIBLE);
                } else {
                    freccia.setVisibility(View.VISIBLE);
                }
            }
             else if(CityGram.getModulo("GEOFENCE") && Utility.mem().punticonsegna.size()>1) {
                 freccia.setVisibility(View.VISIBLE);
            }

        } else {

            findViewById(R.id.txtConsegnaA).setVisibility(View.INVISIBLE);
            findViewById(R.id.edtAddress).setVisibility(View.INVISIBLE);
            Button freccia = findViewById(R.id.bttSelCitta);
            freccia.setVisibility(View.INVISIBLE);

        }

    }

    /**
     * Writes the delivery time. With no slot chosen it shows CONSEGNAAPPENAPOSSIBILE. A slot for
     * today, where crtGiorno is empty, shows "Consegna" and the slot, plus a surcharge only if
     * ExtraTC is above zero. A slot on another day shows the day name, a line break and the slot,
     * and always appends the surcharge.
     */
    private void costruisciOrario() {

        TextView txtConsegna = findViewById(R.id.txtConsegna);

        if (Utility.mem().ordine.orario != null) {
            if (Utility.mem().crtGiorno.equals("")) {

                if(Utility.mem().ordine.orario.ExtraTC > 0) {

                    // For example, slot "20:30" with an ExtraTC of 1.0 shows "Consegna 20:30 (+"
                    // followed by the formatted price and ")".
                    txtConsegna.setText("Consegna " + Utility.mem().ordine.orario.value + " (+" + Utility.getPriceFormat(Utility.mem().ordine.orario.ExtraTC) + ")");
                } else {
                    txtConsegna.setText("Consegna " + Utility.mem().ordine.orario.value);
                }

            } else {
                txtConsegna.setText(Html.fromHtml("Consegna il " + Utility.mem().crtNomeGiorno + "<br/>" + Utility.mem().ordine.orario.value + " (+" + Utility.getPriceFormat(Utility.mem().ordine.orario.ExtraTC) + ")"));
            }

        } else {
            txtConsegna.setText(Utility.mem().getLbl("CONSEGNAAPPENAPOSSIBILE"));
        }

    }

    /**
     * Fetches the location's payment types. On success fillPagamenti builds the list, and
     * refreshCitta updates the label. A failure is only logged, so the list stays empty and
     * doOrdine will report that no payment was chosen.
     */
    private void loadData() {

        if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("Connessione assente"), Utility.mem().getLbl("DESCRNOCONN"));
        }

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.add("version", "102");
        client.post(Utility.mem().urlService + "?action=getAllTipiPagamento&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {


            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Log.i("APPLOG", "RESULT PAGAMENTI:" + response + Utility.mem().urlService);

                // Payment types arrive after onCreate. The list is filled only here, so tapping a
                // payment before this reply has no effect.
                fillPagamenti(response);
                refreshCitta();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                Log.i("APPLOG", "ERROR");
                // called when response HTTP end"with error
            }
        });

    }

    /**
     * Links the logged user to this location on the server. It is skipped when there is no user or
     * token. The reply is only logged, so it never holds up the order flow.
     */
    private void joinUserToLocal() {

        if (Utility.mem().u != null && !Utility.mem().u.token.equals("")) {

            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
            RequestParams params = new RequestParams();
            params.add("token", Utility.mem().u.token);
            client.post(Utility.mem().urlService + "?action=joinUserLocation&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {


                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    Log.i("APPLOG", "RESULT:" + response + Utility.mem().urlService);

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    Log.i("APPLOG", "ERROR");
                    // called when response HTTP end"with error
                }
            });

        }

    }

    /**
     * Under STRIPE2 it opens TestPay for the order and records the id for the check in onResume.
     * Otherwise it loads the user's saved cards and shows mostraVaiAlPagamentoStripe with them.
     */
    private void showPagaStripe(final String idOrdine) {

        // The cart is cleared before leaving, so onResume must rely on isReturninPayment to know
        // which order to check.
        if(CityGram.getModulo("STRIPE2")) {

            isReturninPayment = idOrdine;
            Utility.mem().ordine = new Ordine();
            Intent intent = new Intent(getApplicationContext(), TestPay.class);
            intent.putExtra("IDOrdine", idOrdine);
            startActivity(intent);

        }  else {

            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
            RequestParams params = new RequestParams();
            params.add("version", "102");
            // A random ts from 0 to 8,999,999 makes each request differ from the one before.
            params.add("ts", "" + (new Random()).nextInt(9000000));
            params.add("action", "getCardInfo");
            params.add("IDPerson", Utility.mem().getUserLogged(LastStepCartActivity.this).id);
            client.post(Utility.mem().baseURL + "admin/stripesyf/public/testStripe.php?&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    Log.i("APPLOG", response);


                    try {

                        JSONArray arr = new JSONArray(response);


                        List<Carta> cards = new ArrayList<Carta>();

                        // Each element that parses becomes a card. Bad elements are skipped, so
                        // the dialog may list fewer cards than the server returned.
                        for (int i = 0; i < arr.length(); i++) {

                            try {

                                Carta c = new Carta();
                                c.loadData(arr, i);

                                cards.add(c);

                            } catch (Exception e) {
                                Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
                            }

                        }

                        mostraVaiAlPagamentoStripe(idOrdine, cards);

                    } catch (Exception e) {
                        Log.i("ERRORE JsonARRAY", e.getMessage());
                    }


                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    Log.i("APPLOG", "ERROR");
                    // called when response HTTP end"with error
                }
            });

        }



    }

    /**
     * Called once the order exists on the server, with its id. A zero total shows the confirmation
     * and kiosk printing. Otherwise the payment type's name chooses PayPal, Stripe, UpDay, Nexi, a
     * kiosk card terminal or a plain confirmation with optional printing.
     */
    public void ordineFatto(final String idOrdine) {

        currentIdOrdine = idOrdine;

        Log.i("APPLOG","ORDINE FATTO!");

        // The progress dialog opened before submitting must exist, because it is hidden here
        // without a null check.
        dialog.hide();

        final Custom ccc = new Custom();

        // Runs without waiting, and its result does not affect the steps below.
        joinUserToLocal();

        // Nothing to pay: show the confirmation and print on kiosks, then return before the
        // payment branches.
        if (Utility.mem().ordine.calcolaPrice(true,true) == 0) {

            String lblDescrizione = "TITLEORDINEOK";

            String lblTitolo = "DESCRORDINEOK";
            if(getResources().getString(R.string.kioskMode)!=null && getResources().getString(R.string.kioskMode).equals("1")) {
                lblDescrizione = "TITLEORDINEKIOSKOK";
                lblTitolo = "DESCRORDINEKIOSKOK";
            }

            Custom c = new Custom();

            // initScreenKiosk returns an empty string when it shows no custom screen. Only then is
            // the standard confirmation dialog shown.
            String blocca = c.initScreenKiosk(this.getWindow().getDecorView(), "ORDINECOMPLETATO", LastStepCartActivity.this);

            if(blocca.equals("")) {
                new MaterialStyledDialog.Builder(LastStepCartActivity.this)
                        .setDescription(ccc.getCustomFont(Utility.mem().getLbl(lblDescrizione), false))
                        .setTitle(ccc.getCustomFont(Utility.mem().getLbl(lblTitolo), true))
                        .setStyle(Style.HEADER_WITH_ICON)
                        .setIcon(R.drawable.done)
                        .setHeaderColor(R.color.pricecolor)
                        .withDarkerOverlay(true)
                        .setCancelable(false)
                        .setPositiveText(ccc.getCustomFont(Utility.mem().getLbl("OK"), true))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Utility.mem().ordine = new Ordine();
                                riparti();
                            }
                        })
                        .show();
            }



            Log.i("APPLOG","QUI SI EPSON1");

            // In the zero-total branch the two printer checks are separate ifs, so a kiosk with
            // both PRINTERKIOSK and FISCALEPSON runs both. The paid branch below picks only one.
            if(getResources().getString(R.string.kioskMode)!=null && getResources().getString(R.string.kioskMode).equals("1") && CityGram.getModulo("PRINTERKIOSK")) {

                stampaKiosk(idOrdine,false,false); //STAMPA KIOSK


            }

            if(getResources().getString(R.string.kioskMode)!=null && getResources().getString(R.string.kioskMode).equals("1") && CityGram.getModulo("FISCALEPSON")) {

                Log.i("APPLOG","QUI SI EPSON2");

                stampaFiscalEpsonKiosk(idOrdine,false,false); //STAMPA KIOSK

            }

            return;

        } else {

            // For paid totals doOrdine has made sure a payment type exists. The first name that
            // contains PAYPAL, STRIPE, UPDAY or NEXI decides the branch, so a name with both
            // PAYPAL and STRIPE goes to PayPal.
            if (Utility.mem().ordine.payType.nomeOriginale.toUpperCase().contains("PAYPAL") && Utility.mem().ordine.calcolaPrice(true,true)>0) {

                new MaterialStyledDialog.Builder(LastStepCartActivity.this)
                        .setDescription(ccc.getCustomFont(Utility.mem().getLbl("Verrai ora reindirizzato su PayPal per effettuare il pagamento..."), false))
                        .setTitle(ccc.getCustomFont(Utility.mem().getLbl("PAYPALITEM"), true))
                        .setStyle(Style.HEADER_WITH_ICON)
                        .setIcon(R.drawable.done)
                        .setHeaderColor(R.color.paypal)
                        .withDarkerOverlay(true)
                        .setCancelable(false)
                        .setPositiveText(ccc.getCustomFont("Paga ora con PayPal", true))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                // Set before leaving for the browser, so the return to this screen
                                // ends the checkout. The cart is cleared right after the browser
                                // opens.
                                isRiparti = true;

                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.mem().baseURL + "admin/formPayPal.php?IDLocation=" + Utility.mem().location + "&IDOrdine=" + idOrdine));
                                startActivity(intent);
                                Utility.mem().ordine = new Ordine();
                            }
                        })
                        .show();


            } else if (Utility.mem().ordine.payType.nomeOriginale.toUpperCase().contains("STRIPE") && Utility.mem().ordine.calcolaPrice(true,true)>0) {

                showPagaStripe(idOrdine);

            } else if (Utility.mem().ordine.payType.nomeOriginale.toUpperCase().contains("UPDAY") && Utility.mem().ordine.calcolaPrice(true,true)>0) {

                // The server builds the UpDay payment URL and returns it in the JSON field res. It
                // is opened with the same helper as Nexi.
                AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                RequestParams params = new RequestParams();
                params.add("version", "102");
                params.add("ts", "" + (new Random()).nextInt(9000000));
                params.add("action", "getUpdayUrl");
                params.add("IDLocation", Utility.mem().location);
                params.add("IDOrdine", idOrdine);

                client.post(Utility.mem().urlService, params, new TextHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String res) {
                        Log.i("APPLOG UPDAY", res);

                        try {

                            JSONObject j = new JSONObject(res);

                            String url = j.getString("res");

                            mostraVaiAlPagamentoUpDay(url);

                        } catch (Exception e) {
                            Log.i("ERRORE JsonARRAY", e.getMessage());
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                        Log.i("APPLOG", "ERROR");
                        // called when res HTTP end"with error
                    }
                });

            } else if (Utility.mem().ordine.payType.nomeOriginale.toUpperCase().contains("NEXI") && Utility.mem().ordine.calcolaPrice(true,true)>0) {

                AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                RequestParams params = new RequestParams();
                params.add("version", "102");
                params.add("ts", "" + (new Random()).nextInt(9000000));
                params.add("action", "getNexiUrl");
                params.add("IDLocation", Utility.mem().location);
                params.add("IDOrdine", idOrdine);

                client.post(Utility.mem().urlService, params, new TextHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String res) {
                        Log.i("APPLOG NEXI", res);

                        try {

                            JSONObject j = new JSONObject(res);

                            String url = j.getString("res");

                            // Nexi uses the UpDay helper, which only opens the given URL in the
                            // browser.
                            mostraVaiAlPagamentoUpDay(url);

                        } catch (Exception e) {
                            Log.i("ERRORE JsonARRAY", e.getMessage());
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                        Log.i("APPLOG", "ERROR");
                        // called when res HTTP end"with error
                    }
                });

            } else {



                Button b = findViewById(R.id.bttFinisciTutto);

                Log.i("APPLOG","FINISCITUTTO:"+b.getTag());

                // Kiosk card terminals (PAX20 or INGENICO17) get a KioskPagamento screen for the
                // order. lsca keeps this activity so that screen can reach it. A non-null tag on
                // Procedi skips the terminal and goes to the confirmation.
                if(getResources().getString(R.string.kioskMode) != null && getResources().getString(R.string.kioskMode).equals("1") && (CityGram.getModulo("KIOSKPAGAMENTOPAX20") || CityGram.getModulo("KIOSKPAGAMENTOINGENICO17")) && b.getTag()==null) {

                    Utility.mem().lsca = this;

                    // Posting to the UI thread lets the screen start there, whatever thread
                    // ordineFatto was called from.
                    this.runOnUiThread(new Runnable() {
                        public void run() {

                            Intent intent = new Intent(getApplicationContext(), KioskPagamento.class);
                            intent.putExtra("ORDINE",idOrdine);
                            startActivity(intent);

                        }
                    });

                } else {

                    String lblDescrizione = "TITLEORDINEOK";

                    String lblTitolo = "DESCRORDINEOK";
                    if(getResources().getString(R.string.kioskMode)!=null && getResources().getString(R.string.kioskMode).equals("1")) {
                        lblDescrizione = "TITLEORDINEKIOSKOK";
                        lblTitolo = "DESCRORDINEKIOSKOK";
                    }


                    Custom c = new Custom();

                    String blocca = c.initScreenKiosk(this.getWindow().getDecorView(), "ORDINECOMPLETATO", LastStepCartActivity.this);

                    if(blocca.equals("")) {
                        new MaterialStyledDialog.Builder(LastStepCartActivity.this)
                                .setDescription(ccc.getCustomFont(Utility.mem().getLbl(lblDescrizione), false))
                                .setTitle(ccc.getCustomFont(Utility.mem().getLbl(lblTitolo), true))
                                .setStyle(Style.HEADER_WITH_ICON)
                                .setIcon(R.drawable.done)
                                .setHeaderColor(R.color.pricecolor)
                                .withDarkerOverlay(true)
                                .setCancelable(false)
                                .setPositiveText(ccc.getCustomFont(Utility.mem().getLbl("OK"), true))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        Utility.mem().ordine = new Ordine();
                                        riparti();
                                    }
                                })
                                .show();
                    } else {
                        // A custom completion screen is showing instead of the dialog, so the
                        // reset is left to the next resume through isRiparti.
                        isRiparti = true;
                    }


                    // The cart is kept while printing, because the receipt text reads
                    // Utility.mem().ordine. Only when nothing prints is it reset here.
                    if(getResources().getString(R.string.kioskMode)!=null && getResources().getString(R.string.kioskMode).equals("1") && CityGram.getModulo("PRINTERKIOSK")) {

                        stampaKiosk(idOrdine,false,false); //STAMPA KIOSK

                    } else if(getResources().getString(R.string.kioskMode)!=null && getResources().getString(R.string.kioskMode).equals("1") && CityGram.getModulo("FISCALEPSON")) {

                        Log.i("APPLOG","QUI SI EPSON2");

                        stampaFiscalEpsonKiosk(idOrdine,false,false); //STAMPA KIOSK

                    } else {
                        // No printer module is on, so the cart is cleared now. The dialog's OK
                        // then restarts the flow.
                        Utility.mem().ordine = new Ordine();
                    }

                }

            }


        }

    }

    /**
     * Charges a saved card (idExt) for the order. A result of "OK" means the payment is done. Any
     * other result, an unreadable reply or a failed request falls back to the hosted Stripe page in
     * the browser.
     */
    private void pagaInAutomatico(final String idExt, final String idOrdine) {

        Log.i("APPLOG","PAGA AUTO 1: idExt -->"+idExt+"  ----- idOrdine:"+idOrdine);
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.add("version", "102");
        params.add("ts", "" + (new Random()).nextInt(9000000));
        params.add("action", "doPayment");
        params.add("IDPersonExt", idExt);
        // The logged user's token must be available, as it is read here without a check.
        params.add("token", Utility.mem().getUserLogged(LastStepCartActivity.this).token);
        params.add("IDOrdine", idOrdine);

        Log.i("APPLOG","PAGA AUTO 2");

        client.post(Utility.mem().baseURL + "admin/stripesyf/public/testStripe.php?&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {


                Log.i("APPLOG","PAGA AUTO 3:"+res);

                try {

                    JSONArray arr = new JSONArray(res);


                    for (int i = 0; i < arr.length(); i++) {

                        try {

                            // The res field of the first element decides the outcome. "OK" shows
                            // the confirmation; anything else opens the hosted Stripe page.
                            if(arr.getJSONObject(0).getString("res").equals("OK")) {

                                isRiparti = true;

                                Utility.mem().ordine = new Ordine();

                                Custom ccc = new Custom();

                                String lblTitolo = "DESCRORDINEOK";

                                String lblDescrizione = "TITLEORDINEOK";

                                dialog.hide();

                                if(getResources().getString(R.string.kioskMode)!=null && getResources().getString(R.string.kioskMode).equals("1")) {
                                    lblTitolo = "DESCRORDINEKIOSKOK";
                                    lblDescrizione = "TITLEORDINEKIOSKOK";
                                }

                                new MaterialStyledDialog.Builder(LastStepCartActivity.this)
                                        .setDescription(ccc.getCustomFont(Utility.mem().getLbl(lblDescrizione), false))
                                        .setTitle(ccc.getCustomFont(Utility.mem().getLbl(lblTitolo), true))
                                        .setStyle(Style.HEADER_WITH_ICON)
                                        .setIcon(R.drawable.done)
                                        .setHeaderColor(R.color.pricecolor)
                                        .withDarkerOverlay(true)
                                        .setCancelable(false)
                                        .setPositiveText(ccc.getCustomFont(Utility.mem().getLbl("OK"),true))
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                Utility.mem().ordine = new Ordine();

                                                riparti();

                                            }
                                        })
                                        .show();

                            } else {

                                isRiparti = true;

                                // The fallback opens index.php in the external browser. The
                                // saved-card dialog was already dismissed when this card was
                                // chosen.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.mem().baseURL + "admin/stripesyf/public/index.php?IDLocation=" + Utility.mem().location + "&IDOrdine=" + idOrdine));
                                startActivity(intent);
                                Utility.mem().ordine = new Ordine();
                            }

                        } catch (Exception e) {
                            Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());

                            isRiparti = true;

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.mem().baseURL + "admin/stripesyf/public/index.php?IDLocation=" + Utility.mem().location + "&IDOrdine=" + idOrdine));
                            startActivity(intent);
                            Utility.mem().ordine = new Ordine();
                        }

                    }


                } catch (Exception e) {

                    Log.i("APPLOG","PAGA AUTO EERROR 1");

                    Log.i("ERRORE JsonARRAY", e.getMessage());

                    isRiparti = true;

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.mem().baseURL + "admin/stripesyf/public/index.php?IDLocation=" + Utility.mem().location + "&IDOrdine=" + idOrdine));
                    startActivity(intent);
                    Utility.mem().ordine = new Ordine();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                Log.i("APPLOG", "ERROR");

                Log.i("APPLOG","PAGA AUTO EERROR 2: "+res+" ERRORE:"+statusCode);

                isRiparti = true;

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.mem().baseURL + "admin/stripesyf/public/index.php?IDLocation=" + Utility.mem().location + "&IDOrdine=" + idOrdine));
                startActivity(intent);
                Utility.mem().ordine = new Ordine();
            }
        });

    }

    /**
     * Used for both UpDay and Nexi. The cart is cleared and isRiparti set before the browser
     * opens, so returning ends the checkout.
     */
    private void mostraVaiAlPagamentoUpDay(final String url) {

        isRiparti = true;
        Utility.mem().ordine = new Ordine();

        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));

    }

    /**
     * Builds a non-cancelable dialog with one button per saved card, labelled with the brand and
     * "**** last4". A final button opens the hosted Stripe page. Choosing a card charges it
     * through pagaInAutomatico; the final button opens indexCustomer.php under SAVECARDSTRIPE,
     * else index.php, in UrlExternalActivity.
     */
    private void mostraVaiAlPagamentoStripe(final String idOrdine, List<Carta> cards) {

        final Custom ccc = new Custom();

        Log.i("APPLOG","MOSTRA PAG 1");

        // The margins are raw pixels. The layout is vertical, so each button sits on its own row.
        LinearLayout v = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParam.setMargins(24,10,24,10) ;

        v.setLayoutParams(layoutParam);
        v.setOrientation(LinearLayout.VERTICAL);

        Log.i("APPLOG","MOSTRA PAG 2");

        // The dialog is built before the buttons exist. It holds the same LinearLayout, so buttons
        // added later still appear.
        final Dialog mstDialog = new MaterialStyledDialog.Builder(this)
                .setDescription(Utility.mem().getLbl("DESCRIPTIONREDIRECTSTRIPE"))
                .setTitle(Utility.mem().getLbl("STRIPEITEM"))
                .setStyle(Style.HEADER_WITH_ICON)
                .setIcon(R.drawable.done)
                .setHeaderColor(R.color.paypal)
                .withDarkerOverlay(true)
                .setCancelable(false)
                .setCustomView(v,0,0,0,0)
                .build();

        for(int k=0; k<cards.size();k++) {

            Button bttPaga = new Button(this);
            bttPaga.setText(ccc.getCustomFont(Utility.mem().getLbl("Paga con carta")+" "+cards.get(k).brand+" **** "+cards.get(k).last4,true));
            bttPaga.setAllCaps(false);
            bttPaga.setTextSize(14);
            bttPaga.setTextColor(Color.parseColor(Utility.mem().ColorBg));
            bttPaga.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);

            ccc.setFontButton(bttPaga,true,18,false);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            param.bottomMargin = 20;
            bttPaga.setLayoutParams(param);
            v.addView(bttPaga);

            // A final copy for each card lets each listener charge its own card.
            final Carta objCarta = cards.get(k);

            bttPaga.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mstDialog.dismiss();
                    // Reuses the progress dialog object from submit; pagaInAutomatico hides it
                    // when the charge succeeds.
                    dialog.show();
                    pagaInAutomatico(objCarta.id,idOrdine);

                }
            });

        }

        Log.i("APPLOG","MOSTRA PAG 3");

        Button paga2 = new Button(this);
        // With no saved cards the button reads PAYWITHSTRIPE; otherwise PAYWITHSTRIPEALTRA, for
        // paying with another card.
        if(cards.size()==0) {
            paga2.setText(ccc.getCustomFont(Utility.mem().getLbl("PAYWITHSTRIPE"), true));
        } else {
            paga2.setText(ccc.getCustomFont(Utility.mem().getLbl("PAYWITHSTRIPEALTRA"), true));
        }
        paga2.setAllCaps(false);
        paga2.setTextSize(14);
        paga2.setTextColor(Color.parseColor("#FFFFFF"));
        // Context.getColor(int) needs API level 23 or higher.
        paga2.getBackground().setColorFilter(getColor(R.color.paypal), PorterDuff.Mode.MULTIPLY);

        v.addView(paga2);

        mstDialog.show();


        paga2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isRiparti = true;

                // SAVECARDSTRIPE uses the customer page, so a new card can be kept for next time.
                if(CityGram.getModulo("SAVECARDSTRIPE")) {

                    Intent intent = new Intent(LastStepCartActivity.this, UrlExternalActivity.class);
                    intent.putExtra(AlarmClock.EXTRA_MESSAGE, (Utility.mem().baseURL + "admin/stripesyf/public/indexCustomer.php?IDLocation=" + Utility.mem().location + "&IDOrdine=" + idOrdine));
                    intent.putExtra("type", "PAYMENT");
                    startActivity(intent);


                } else {

                    Intent intent = new Intent(LastStepCartActivity.this, UrlExternalActivity.class);
                    intent.putExtra(AlarmClock.EXTRA_MESSAGE, (Utility.mem().baseURL + "admin/stripesyf/public/index.php?IDLocation=" + Utility.mem().location + "&IDOrdine=" + idOrdine));
                    intent.putExtra("type", "PAYMENT");
                    startActivity(intent);
                }

                // The cart is cleared as soon as the page opens, before the payment result is
                // known.
                Utility.mem().ordine = new Ordine();

            }
        });

    }


    /**
     * Ends the checkout. Kiosks restart the whole app. Other builds set riavvolgi and close this
     * screen; onResume uses the same flag to close this screen.
     */
    public void riparti() {

        Log.i("APPLOG","REBIRTO1");

        if(getResources().getString(R.string.kioskMode)!=null && getResources().getString(R.string.kioskMode).equals("1")) {
            Log.i("APPLOG","REBIRTO2");
            triggerRebirth(Utility.mem().ma);
        } else {
            Log.i("APPLOG","REBIRTO3");
            Utility.mem().riavvolgi = true;
            finish();
        }

    }


    /**
     * Restarts the app: it starts MainActivity in a new task, closes the calling activity, then
     * exits the process with status 0.
     */
    public static void triggerRebirth(Context context) {
        Intent intent = new Intent(context, MainActivity.class);

        // A new task is needed because the context may not be an activity. Outside an activity,
        // starting without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        // exit(0) stops the process here. The relaunched MainActivity starts in a fresh process.
        Runtime.getRuntime().exit(0);
        System.gc();
        Custom.mem().showedTimer = false;
        Utility.mem().u = new User();
        context.startActivity(new Intent(context, MainActivity.class));
        ((AppCompatActivity)context).finishAffinity();
    }

    /**
     * Parses the server's payment types and keeps those that fit the order. Agreement orders take
     * only Contanti "0". DELIVERY takes Delivery "1", TAKEAWAY or CONTACTLESS take "0", BUSINESS
     * takes "2", and other empty-type orders take all. It then binds the list, where a tap selects
     * the payment and refreshes the price.
     */
    private void fillPagamenti(String response) {

        try {
            JSONArray arr = new JSONArray(response);

            for (int i = 0; i < arr.length(); i++) {

                try {

                    TipoPagamento m = new TipoPagamento();
                    m.loadData(arr, i);

                    // On kiosks, a cash type not meant for delivery (Contanti "1", Delivery "0")
                    // is preselected. If several match, the last one wins.
                    if(m.Contanti.equals("1") && m.Delivery.equals("0") && (getResources().getString(R.string.kioskMode)!=null && getResources().getString(R.string.kioskMode).equals("1"))) {
                        Utility.mem().ordine.payType = m;
                    }

                    // Contanti "2" is paid from the user's credit. It is turned off when the
                    // credit is zero or less, and doOrdine also blocks it when the total stays
                    // above zero.
                    if(m.Contanti.equals("2") && Utility.mem().u.credito <= 0) {
                        m.abilitato = "0";
                    }

                    // Custom.sistemaITipiPagamento may adjust the type. The returned object is the
                    // one filtered and listed.
                    TipoPagamento c = Custom.sistemaITipiPagamento(m);

                    Log.i("APPLOG TP","RIS:"+Utility.mem().currentOrderType);
                    Log.i("APPLOG TP","RIS:"+Utility.mem().currentTipoMenu);
                    Log.i("APPLOG TP","RIS:"+c.Delivery);

                    if (c.abilitato.equals("1")) {

                        // Agreement orders keep only types with Contanti "0".
                        if(Utility.mem().currentOtherTypeMenu.equals("CONVENZIONE")) {

                            if(c.Contanti.equals("0")) {
                                tipiPagamento.add(c);
                            }

                        } else {

                            if(Utility.mem().currentOrderType.equals("DELIVERY") && c.Delivery.equals("1")) {
                                // An order with weighed items cannot use Contanti "0" types; only
                                // that pair is dropped. For example, with weighing, a Contanti "0"
                                // type is skipped while a Contanti "1" type is kept.
                                if(!Utility.mem().ordine.getRichiedePesata().equals("1") || !c.Contanti.equals("0")) {
                                    tipiPagamento.add(c);
                                }
                            } else if ((Utility.mem().currentOrderType.equals("TAKEAWAY") || Utility.mem().currentTipoMenu.equals("CONTACTLESS")) && c.Delivery.equals("0")) {

                                if(!Utility.mem().ordine.getRichiedePesata().equals("1") || !c.Contanti.equals("0")) {
                                    // For DRIVETAKEAWAY, the first type accepted is renamed with
                                    // the DRIVETAKEAWAYPAYMENT label.
                                    if(tipiPagamento.size()==0) {
                                        if(Utility.mem().currentOtherTypeMenu.equals("DRIVETAKEAWAY")) {
                                            c.nome = Utility.mem().getLbl("DRIVETAKEAWAYPAYMENT");
                                        }
                                    }
                                    tipiPagamento.add(c);
                                }

                                //GESTIONE LIDO

                                if(Utility.mem().currentOrderType.equals("") && Utility.mem().currentTipoMenu.equals("CONTACTLESS") && c.Delivery.equals("0")) {

                                    // For table orders at the lido, the option module shows the
                                    // list. Otherwise the type is chosen automatically, and each
                                    // match overwrites the last.
                                    if(CityGram.getModulo("ORDINADALTAVOLOCONOPZIONEPAGAMENTO")) {

                                        findViewById(R.id.listTipoPagamento).setVisibility(View.VISIBLE);

                                    } else {

                                        Utility.mem().ordine.payType = c;

                                    }

                                }

                            } else if(Utility.mem().currentOrderType.equals("BUSINESS") && c.Delivery.equals("2")) {
                                // Business orders use types with Delivery "2", with the same
                                // weighing rule.
                                if(!Utility.mem().ordine.getRichiedePesata().equals("1") || !c.Contanti.equals("0")) {
                                    tipiPagamento.add(c);
                                }
                            } else if (Utility.mem().currentOrderType.equals("")  && !Utility.mem().currentTipoMenu.equals("CONTACTLESS")) {
                                // Other orders with an empty type take any type, apart from the
                                // weighing rule.
                                if(!Utility.mem().ordine.getRichiedePesata().equals("1") || !c.Contanti.equals("0")) {
                                    tipiPagamento.add(c);
                                }
                            }

                        }


                    }
                } catch (Exception e) {
                    Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
                }

            }

            Log.i("APPLOG", "QUI ARRIVOOO");

            ListView listTipiPagamento = findViewById(R.id.listTipoPagamento);
            // Each response is appended to the same list. The adapter gets that list, so the rows
            // and tap positions match.
            listTipiPagamento.setAdapter(new TipoPagamentoAdapter(this,tipiPagamento,100, R.layout.tipopagamento_list_layout));
            listTipiPagamento.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Log.i("APPLOG", "CLICCATOOO");
                    // The tapped type becomes the order's payment. The adapter redraws the
                    // selection, and refreshTotalPrice adds that type's extra.
                    TipoPagamento m = tipiPagamento.get(position);
                    Utility.mem().ordine.payType = m;
                    ((TipoPagamentoAdapter) parent.getAdapter()).notifyDataSetChanged();

                    refreshTotalPrice();

                }
            });


        }
        catch (Exception e) {
            Log.i("ERRORE JsonARRAY", e.getMessage());
        }

        // Runs even when parsing failed, so the address fields still follow the order type.
        mostraOMeno();

    }

    /**
     * Sets the address and labels, links Procedi to doOrdine, and starts the zone check when the
     * address loses focus. It makes the address tap-to-search under GEOFENCE, hides the notes with
     * NESSUNANOTA, then applies the colors and fonts.
     */
    private void initView() {


        ((TextView) findViewById(R.id.txtConsegnaA)).setText(Utility.mem().getLbl("CONSEGNAA"));

        final EditText edt = findViewById(R.id.edtAddress);

        // At the lido with a contactless menu, the address is the fixed text in extraData2.
        // Otherwise it is the logged user's saved address.
        if(CityGram.getModulo("LIDO") && Utility.mem().currentTipoMenu.equals("CONTACTLESS")) {
            edt.setText(Utility.mem().extraData2);
            edt.setEnabled(false);
        }
        else {

            if (Utility.mem().getUserLogged(this) != null) {
                edt.setText(Utility.mem().getUserLogged(this).address);
            }

        }

        ((TextView) findViewById(R.id.txtPag)).setText(Utility.mem().getLbl("PAGAMENTO"));

        Button btt = findViewById(R.id.bttFinisciTutto);
        btt.setText(Utility.mem().getLbl("PROCEDI"));

        // Every order attempt goes through doOrdine's checks.
        btt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                 doOrdine();

            }
        });

        // While the field has focus the zone is marked pending, so a half-typed address cannot be
        // submitted. Losing focus runs the check on what was typed.
        edt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(!hasFocus) {

                    startCheckGeofence();

                } else {

                    if(CityGram.getModulo("GEOFENCE") || CityGram.getModulo("GEOFENCERANGE")) {
                        calculatingGeofence = true;
                    }

                }

            }
        });

        // Under GEOFENCE the field cannot be typed in. A tap opens the address search, and
        // onResume reads the result from myAddress.
        if(CityGram.getModulo("GEOFENCE")) {

            edt.setFocusable(false);

            Log.i("APPLOG","SETTO LISTENER");

            edt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cambiaIndirizzo();
                }
            });

        }


        // Hidden views keep their space, so both heights are also set to 0.
        if(CityGram.getModulo("NESSUNANOTA")) {

            findViewById(R.id.txtNote).setVisibility(View.INVISIBLE);
            findViewById(R.id.edtNote).setVisibility(View.INVISIBLE);

            ViewGroup.LayoutParams paramsTxtnote = findViewById(R.id.txtNote).getLayoutParams();
            paramsTxtnote.height = 0;
            findViewById(R.id.txtNote).setLayoutParams(paramsTxtnote);

            ViewGroup.LayoutParams paramsEdtNote = findViewById(R.id.edtNote).getLayoutParams();
            paramsEdtNote.height = 0;
            findViewById(R.id.edtNote).setLayoutParams(paramsEdtNote);

        }

        // Runs last because it styles the views set up above.
        customizzami();
    }

    /**
     * With LISTINIPERZONE, changing the address may change the prices, so the user confirms first.
     * Confirming sets provenienzaAddress to "LASTSTEP", which tells the search screen where it
     * came from, and opens it.
     */
    private void mostraAlerCambioIndirizzo() {

        new MaterialStyledDialog.Builder(LastStepCartActivity.this)
                .setDescription(Utility.mem().getLbl("BODYALERTCAMBIOZONA"))
                .setTitle(Utility.mem().getLbl("TITLEALERTCAMBIOZONA"))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColor(R.color.colorPrimary)
                .withDarkerOverlay(true)
                .setPositiveText(Utility.mem().getLbl("SICAMBIA"))
                .setNegativeText(Utility.mem().getLbl("ANNULLA"))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                // riavvolgi is cleared so that returning from the search does not close this
                // screen in onResume.
                Utility.mem().riavvolgi = false;
                Utility.mem().provenienzaAddress = "LASTSTEP";
                Intent intent = new Intent(getApplicationContext(), SearchAddressActivity.class);
                startActivity(intent);
            }
        })
                .show();
    }

    private void cambiaIndirizzo() {

        Log.i("APPLOG","SI CAMBIO IND");
        // An agreement address is fixed, so nothing opens.
        if(CityGram.getModulo("CONVENZIONI")) {
            if(!Utility.mem().ordine.indirizzoConvenzione.equals("")) {
                return;
            }
        }

        Log.i("APPLOG","SI CAMBIO IND 2");
        // Zone-based price lists need the warning; otherwise the search opens at once.
        if(CityGram.getModulo("LISTINIPERZONE")) {

            mostraAlerCambioIndirizzo();

        } else {

            Utility.mem().riavvolgi = false;
            Intent intent = new Intent(getApplicationContext(), SearchAddressActivity.class);
            startActivity(intent);

        }


    }

    /**
     * Checks the order in a fixed sequence before submitting, and each failure shows a message and
     * stops. The sequence is kiosk name, pending zone check, zone or point minimum, payment type,
     * credit, delivery point, address, zone, range, then filling in the user and extras. It
     * finishes in the cutlery dialog or in inviaOra.
     */
    private void doOrdine() {

        Log.i("APPLOG","SI 1");

        // Kiosks, unless KIOSKNONOTE is on, need a name in the notes field, which is printed on
        // the receipt.
        if(Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1") && (getResources().getString(R.string.kioskMode)!=null && getResources().getString(R.string.kioskMode).equals("1") && !CityGram.getModulo("KIOSKNONOTE")) && ((EditText)findViewById(R.id.edtNote)).getText().toString().trim().equals("")) {
            Utility.mem().showError(Utility.mem().getLbl("ERRORNOMENOTEKIOSK"), LastStepCartActivity.this);
        } else {

            // Moving focus to the button clears the address focus, which starts a check if one is
            // due. The user taps again once it ends.
            if (calculatingGeofence) {

                Button btt = findViewById(R.id.bttFinisciTutto);
                findViewById(R.id.edtAddress).clearFocus();
                btt.requestFocus();

                return;

            } else {

                Log.i("APPLOG","SI 2");

                // Minimums apply to deliveries and use calcolaPrice(false, false). For example,
                // with a zone minimum of 15 and 12 calculated, IMPORTOMINIMOZONA is shown with
                // [IMPORTO] set to 15. The delivery point's minimum is checked after the zone's.
                if(Utility.mem().ordine!=null && Utility.mem().ordine.zona!=null && Utility.mem().ordine.zona.ImportoMinZona>Utility.mem().ordine.calcolaPrice(false,false)  && Utility.mem().currentOrderType.equals("DELIVERY")) {

                    Utility.mem().showError(Utility.mem().getLbl("IMPORTOMINIMOZONA").replace("[IMPORTO]",Utility.getPriceFormat(Utility.mem().ordine.zona.ImportoMinZona)), LastStepCartActivity.this);

                } else if(Utility.mem().ordine!=null && Utility.mem().ordine.puntoConsegna!=null && Utility.mem().ordine.puntoConsegna.importoMinimo>Utility.mem().ordine.calcolaPrice(false,false) && Utility.mem().currentOrderType.equals("DELIVERY")) {

                    Utility.mem().showError(Utility.mem().getLbl("IMPORTOMINIMOZONA").replace("[IMPORTO]",Utility.getPriceFormat(Utility.mem().ordine.puntoConsegna.importoMinimo)), LastStepCartActivity.this);

                } else {

                    // A free order gets a placeholder payment type: id "0" for delivery, "-1" for
                    // the rest, both with no extra.
                    if (Utility.mem().ordine.payType == null && Utility.mem().ordine.calcolaPrice(true,true) == 0) {


                        TipoPagamento tp = new TipoPagamento();

                        if(Utility.mem().currentOrderType.equals("DELIVERY")) {

                            tp.id = "0";
                            tp.Contanti = "1";
                            tp.Delivery = "1";
                            tp.extra = 0.0;
                            tp.nome = "Niente da Pagare - ORDINE DELIVERY";

                        } else {
                            tp.id = "-1";
                            tp.Contanti = "1";
                            tp.Delivery = "0";
                            tp.extra = 0.0;
                            tp.nome = "Niente da Pagare - ORDINE TAKE AWAY";
                        }


                        Utility.mem().ordine.payType = tp;


                    }

                    Log.i("APPLOG","CREDITOOOO --> "+Utility.mem().ordine.calcolaPrice(true,true));

                    // With no payment type, PAX20 kiosks use a "PAGATO KIOSK" type; any other case
                    // stops with ERRORNOPAGAMENTO.
                    if (Utility.mem().ordine.payType == null) {

                        if(getResources().getString(R.string.kioskMode) != null && getResources().getString(R.string.kioskMode).equals("1") && CityGram.getModulo("KIOSKPAGAMENTOPAX20")) {

                            TipoPagamento tp = new TipoPagamento();
                            tp.id = "-1";
                            tp.Contanti = "1";
                            tp.Delivery = "0";
                            tp.extra = 0.0;
                            tp.nome = "PAGATO KIOSK";

                            Utility.mem().ordine.payType = tp;

                        } else {
                            Utility.mem().showError(Utility.mem().getLbl("ERRORNOPAGAMENTO"), LastStepCartActivity.this);
                            return;
                        }

                    } else if (Utility.mem().ordine.payType.Contanti.equals("2") && Utility.mem().ordine.calcolaPrice(true,true)>0) {

                        // Credit payment with money still owed means the credit was not enough.
                        // The message shows the user's credit in place of [CREDITO].
                        Utility.mem().showError(Utility.mem().getLbl("ERRCREDITONONSUFF").replace("[CREDITO]", Utility.getPriceFormat(Utility.mem().u.credito)), LastStepCartActivity.this);
                        return;

                    }

                    Log.i("APPLOG","SI 3");
                    // Delivery payment without a chosen point, when points must be chosen,
                    // triggers the city button instead of submitting. The order is not sent.
                    if (Utility.mem().punticonsegna != null && (Utility.mem().punticonsegna.size() > 1 || CityGram.getModulo("GEOFENCE")) && (Utility.mem().ordine.puntoConsegna == null || Utility.mem().ordine.puntoConsegna.id.equals("")) && Utility.mem().ordine.payType.Delivery.equals("1") && !CityGram.getModulo("GEOFENCERANGE")) {

                        Button freccia = findViewById(R.id.bttSelCitta);
                        freccia.performClick();

                        return;
                    }

                    Log.i("APPLOG","SI 4");
                    final EditText edt = findViewById(R.id.edtAddress);
                    // Delivery payment needs an address, except for payment id "3" and agreement
                    // orders.
                    if (edt.getText().toString().trim().equals("") && !Utility.mem().ordine.payType.id.equals("3") && !Utility.mem().currentOtherTypeMenu.equals("CONVENZIONE") && Utility.mem().ordine.payType.Delivery.equals("1")) {
                        Utility.mem().showError(Utility.mem().getLbl("ERRINDIRIZZODICONSEGNA"), LastStepCartActivity.this);
                        return;
                    }

                    Log.i("APPLOG","SI 5");
                    // Under GEOFENCE the zone must have been found, or the order is refused with
                    // POSIZIONENONGESTITA.
                    if (CityGram.getModulo("GEOFENCE") && Utility.mem().ordine.zona == null && Utility.mem().ordine.payType.Delivery.equals("1") && !Utility.mem().currentOtherTypeMenu.equals("CONVENZIONE")) {

                        Utility.mem().showError(Utility.mem().getLbl("POSIZIONENONGESTITA"), LastStepCartActivity.this);
                        return;
                    }

                    Log.i("APPLOG","SI 6");

                    // Under GEOFENCERANGE a delivery must have passed the radius test.
                    if (!posizioneGestita) {

                        if(CityGram.getModulo("GEOFENCERANGE") && Utility.mem().ordine.payType.Delivery.equals("1") && !Utility.mem().currentOtherTypeMenu.equals("CONVENZIONE")) {

                            Utility.mem().showError(Utility.mem().getLbl("POSIZIONENONGESTITA"), LastStepCartActivity.this);
                            return;

                        }
                    }

                    // Lido contactless and kiosk orders allow an empty user. Other orders need a
                    // logged user, whose address is replaced with the typed one.
                    if ((CityGram.getModulo("LIDO") && Utility.mem().currentTipoMenu.equals("CONTACTLESS")) || (Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1"))) {
                        Utility.mem().ordine.utente = Utility.mem().getUserLogged(this);

                        if(Utility.mem().ordine.utente == null) {
                            Utility.mem().ordine.utente = new User();
                        }
                    } else {
                        Utility.mem().getUserLogged(this).address = edt.getText().toString();
                        Utility.mem().ordine.utente = Utility.mem().getUserLogged(this);
                    }

                    final EditText note = findViewById(R.id.edtNote);


                    // Kiosk orders are tagged "Kiosk" unless EATINSTORE was set. The name goes
                    // into extraData2 and extraData3.
                    if(Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1")) {

                        if(!Utility.mem().extraData1.equals("EATINSTORE")) {
                            Utility.mem().extraData1 = "Kiosk";
                        }

                        Utility.mem().extraData2 = ((EditText) findViewById(R.id.edtNote)).getText().toString();
                        Utility.mem().extraData3 = ((EditText) findViewById(R.id.edtNote)).getText().toString();

                    }

                    // RICHIEDIPOSATE asks for cutlery first. Otherwise the progress dialog opens
                    // and inviaOra sends the order, unless the INVIAORA custom data is not empty.
                    if (CityGram.getModulo("RICHIEDIPOSATE")) {
                        showRichiediPosate();
                    } else {

                        dialog = ProgressDialog.show(LastStepCartActivity.this, "", (new Custom()).getCustomFont(Utility.mem().getLbl("Sto inviando l'ordine, un attimo..."), false), true);
                        String avvisami = Custom.mem().getCustomData("INVIAORA",LastStepCartActivity.this,null);
                        if(avvisami.equals("")) Utility.mem().ordine.inviaOra(LastStepCartActivity.this, note.getText().toString());
                    }

                }

            }
        }
    }

    /**
     * Asks how much cutlery to bring. "No cutlery" sends the order as it is. "Yes" needs a count
     * from 1 to the number of food items and adds it to the notes.
     */
    private void showRichiediPosate() {

        final Custom c = new Custom();

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        final TextView lblMsg = new TextView(this);
        lblMsg.setTextColor(Color.parseColor(Utility.mem().ColorTabBar));

        EditText edPosate = new EditText(this);
        edPosate.setInputType(InputType.TYPE_CLASS_NUMBER);
        edPosate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                Log.i("APPLOG",s.toString());

                okPosate = false;

                try {

                    // A value that is not a number throws. okPosate was already set to false
                    // above, so it stays false.
                    Integer t = Integer.parseInt(s.toString());

                    // For example, with 3 food items, "2" is accepted, while "5" or "0" shows
                    // POSATENONVALIDE with [QUANTE] set to 3.
                    if(t>0 && t<=Utility.mem().ordine.getNumFoodPietanze()) {
                        quantePosate = t.toString();
                        lblMsg.setText(Utility.mem().getLbl(""));
                        okPosate = true;
                    } else {
                        lblMsg.setText(c.getCustomFont(Utility.mem().getLbl("POSATENONVALIDE").replace("[QUANTE]",""+Utility.mem().ordine.getNumFoodPietanze()),false));
                        quantePosate = "";
                        okPosate = false;
                    }

                }
                catch (Exception e) {
                    Log.i("APPLOG",e.getMessage());
                }

            }
        });
        edPosate.setHint(Utility.mem().getLbl("SCRIVINUMPOSATE")+"...");


        ll.addView(lblMsg);
        ll.addView(edPosate);

        new MaterialStyledDialog.Builder(this)
               .setDescription(c.getCustomFont(Utility.mem().getLbl("BODYRICHIEDIPOSATE"), false))
                .setTitle(c.getCustomFont(Utility.mem().getLbl("TITLERICHIEDIPOSATE"), true))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColorInt(Color.parseColor(Utility.mem().ColorTabBar))
                .withDarkerOverlay(true)
                .setCancelable(false)
                .setCustomView(ll, 20, 10, 20, 10)
                .setPositiveText(c.getCustomFont(Utility.mem().getLbl("NOPOSATE"), true))
                .setNegativeText(c.getCustomFont(Utility.mem().getLbl("SIPOSATE"), true))
               .onNegative(new MaterialDialog.SingleButtonCallback() {
                                         @Override
                                           public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                             Log.i("APPLOG","POSATE:"+String.valueOf(okPosate));
                                             // An invalid count shows a new dialog to ask again.
                                             // The label set here is the old one.
                                             if(!okPosate) {
                                                 lblMsg.setText(c.getCustomFont(Utility.mem().getLbl("CORREGGIPOSATE"),false));
                                                 showRichiediPosate();
                                             } else {
                                                lblMsg.setText("");

                                               Custom c = new Custom();

                                               LastStepCartActivity.this.dialog = ProgressDialog.show(LastStepCartActivity.this, "", c.getCustomFont(Utility.mem().getLbl("Sto inviando l'ordine, un attimo..."), false), true);

                                               String note = ((EditText)findViewById(R.id.edtNote)).getText().toString();

                                               // A valid count is added as " - " followed by the
                                               // RICHIESTAPOSATE label, ": " and the count, for
                                               // example ": 2".
                                               if(!quantePosate.equals("")) {
                                                   note += " - "+Utility.mem().getLbl("RICHIESTAPOSATE") +": "+quantePosate;
                                               }

                                               Log.i("APPLOG","NOTE POSATE:"+note);

                                               String avvisami = Custom.mem().getCustomData("INVIAORA",LastStepCartActivity.this,null);
                                               if(avvisami.equals("")) Utility.mem().ordine.inviaOra(LastStepCartActivity.this, note);

                                             }
                                         }
                                       }
                    )
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                      @Override
                      public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                          lblMsg.setText("");

                          Custom c = new Custom();

                          LastStepCartActivity.this.dialog = ProgressDialog.show(LastStepCartActivity.this, "", c.getCustomFont(Utility.mem().getLbl("Sto inviando l'ordine, un attimo..."), false), true);

                          final EditText note = findViewById(R.id.edtNote);

                          Log.i("APPLOG","VADO ORDINE");

                          String avvisami = Custom.mem().getCustomData("INVIAORA",LastStepCartActivity.this,null);
                          if(avvisami.equals("")) Utility.mem().ordine.inviaOra(LastStepCartActivity.this, note.getText().toString());

                      }
                  }).show();
    }

    /**
     * Applies the colors from Utility.mem() as hex strings; Color.parseColor throws on a value it
     * cannot read. It sets the labels and fonts, adds the weighing footnote, hides delivery and
     * payment views for empty-type orders, and turns the notes into a large name field on kiosks.
     */
    private void customizzami() {

        // Coloring the status bar needs API 21. The flag tells the window to draw the bar's
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //CAMBIA COLORE STATUS
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }

        try {

            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));
        } catch(Exception e) { Log.i("APPLOG","NO ACTION BAR TO SET BACKGROUND");}

        ((Button) findViewById(R.id.bttFinisciTutto)).setTextColor(Color.parseColor(Utility.mem().ColorBg));
        findViewById(R.id.bttFinisciTutto).getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);

        ((TextView) findViewById(R.id.txtConsegnaA)).setTextColor(Color.parseColor(Utility.mem().ColorText));
        ((TextView) findViewById(R.id.txtConsegna)).setTextColor(Color.parseColor(Utility.mem().ColorText));
        ((TextView) findViewById(R.id.txtAttesa)).setTextColor(Color.parseColor(Utility.mem().ColorText));
        ((TextView) findViewById(R.id.txtNote)).setTextColor(Color.parseColor(Utility.mem().ColorText));
        ((TextView) findViewById(R.id.txtNote)).setText(Utility.mem().getLbl("NOTE"));
        ((TextView) findViewById(R.id.txtNote)).setHint(Utility.mem().getLbl("DETTAGLIONOTE"));
        ((TextView) findViewById(R.id.txtNote)).setHintTextColor(Color.parseColor("#eeeeee"));
        ((TextView) findViewById(R.id.txtPag)).setTextColor(Color.parseColor(Utility.mem().ColorText));
        ((TextView) findViewById(R.id.txtTotali)).setTextColor(Color.parseColor(Utility.mem().ColorText));


        // The weighed-item footnote goes with the asterisk added in refreshTotalPrice.
        if(Utility.mem().ordine.getRichiedePesata().equals("1")) {

            ((TextView) findViewById(R.id.txtTotali)).setText(Html.fromHtml(Utility.mem().getLbl("TOTDAPAGARE")+"<br/><small>*"+Utility.mem().getLbl("TOTALERICHIEDEPESATA")+"</small>"));

        } else {

            ((TextView) findViewById(R.id.txtTotali)).setText(Utility.mem().getLbl("TOTDAPAGARE"));

        }
        ((TextView) findViewById(R.id.txtPriceTotal)).setTextColor(Color.parseColor(Utility.mem().ColorPrice));

        // GONE removes the views from the layout entirely. refreshTotalPrice may show the payment
        // views again later.
        if(Utility.mem().currentOrderType.equals("")) {
            Log.i("APPLOG","NASCONDO CITTA");
            findViewById(R.id.bttSelCitta).setVisibility(View.GONE);
            findViewById(R.id.txtConsegnaA).setVisibility(View.GONE);
            findViewById(R.id.txtPag).setVisibility(View.GONE);
            findViewById(R.id.listTipoPagamento).setVisibility(View.GONE);

        }

        Custom c = new Custom();

        c.setFontButton(findViewById(R.id.bttFinisciTutto), true, 24,true);
        c.setFontButton(findViewById(R.id.bttRichiediFattura), true, 24,true);

        c.setFontText(findViewById(R.id.txtConsegna), true, 16);
        c.setFontText(findViewById(R.id.txtConsegnaA), true, 18);
        c.setFontText(findViewById(R.id.txtAttesa), false, 18);
        c.setFontText(findViewById(R.id.txtNote), false, 18);
        c.setFontText(findViewById(R.id.txtPag), true, 18);
        c.setFontText(findViewById(R.id.txtTotali), false, 22);
        c.setFontText(findViewById(R.id.txtPriceTotal), false, 22);

        if(findViewById(R.id.txtTotConsegna)!=null) {
            c.setFontText(findViewById(R.id.txtTotConsegna), false, 16);
        }

        if(findViewById(R.id.txtPriceConsegna)!=null) {
            c.setFontText(findViewById(R.id.txtPriceConsegna), false, 16);
        }

        try {
            c.setCustomActionBar(getSupportActionBar());
        }
        catch (Exception e) {}

        // On kiosks the notes field becomes the large customer name field. Input is numeric unless
        // KIOSKNOTETESTUALI is on, and the field is hidden under KIOSKNONOTE.
        if(Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1") && (getResources().getString(R.string.kioskMode)!=null && getResources().getString(R.string.kioskMode).equals("1")) ) {

            ((TextView) findViewById(R.id.txtNote)).setText(Utility.mem().getLbl("NOTEKIOSK"));
            ((TextView) findViewById(R.id.txtNote)).setTextColor(Color.parseColor(Utility.mem().ColorPrice));



            c.setFontText(findViewById(R.id.txtNote), false, 45);
            c.setFontText(findViewById(R.id.txtPriceTotal), false, 45);
            c.setFontText(findViewById(R.id.txtTotali), false, 45);
            c.setFontButton(findViewById(R.id.bttFinisciTutto), true, 45,true);

            EditText edt = findViewById(R.id.edtNote);

            findViewById(R.id.edtNote).setEnabled(false);

            edt.setImeOptions(EditorInfo.IME_ACTION_DONE);

            edt.addTextChangedListener(new TextWatcher() {


                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    Log.i("APPLOG","BEFORE");
                    Log.i("APPLOG","BEFORE:"+s);
                    Log.i("APPLOG","BEFORE:"+start);
                    Log.i("APPLOG","BEFORE:"+count);
                    Log.i("APPLOG","BEFORE:"+after);

                }

                public void afterTextChanged(Editable s) {
                    // Enter types a newline. setText removes it and triggers this method again,
                    // but the second pass finds no newline and stops.
                    if (s.length() > 0) {

                        //Check for Enter character
                        if (s.toString().contains("\n")) {

                            Log.i("APPLOG", "Enter was pressed");

                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);

                            edt.setText(edt.getText().toString().replace("\n",""));



                        }

                    }

                }

            });

            edt.setTextSize(80);

            ImageView imgDisco = findViewById(R.id.imgDisco);
            // The frecciapaga image loads only when no custom screen is shown.
            String res = c.initScreenKiosk(this.getWindow().getDecorView(), "LASTSTEP", LastStepCartActivity.this);
            if (res.equals("")) {
                Picasso.get().load(Utility.mem().baseURL+Utility.mem().ma.getResources().getString(R.string.folder)+"/frecciapaga.png").into(imgDisco);
            }

            edt.requestFocus();

            // Numbers are the default for the name field; KIOSKNOTETESTUALI switches it to text.
            if(!CityGram.getModulo("KIOSKNOTETESTUALI")) {
                edt.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                edt.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            if(CityGram.getModulo("KIOSKNONOTE")) {
                edt.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Builds the receipt in the ESC/POS library's text syntax, where [C], [L] and [R] set the
     * alignment. It fills in the placeholders for code, type, time, name, dishes and total. It
     * ends by unregistering usbReceiver, which was registered in stampaKiosk.
     */
    public String getDataToPrint(EscPosPrinter printer) {

        String dataToPrint = "";

        try {

            // Placeholders in square brackets are filled by the replace calls below. [ORDINE]
            // holds the dish lines.
            dataToPrint ="[C]\n" +
                    "[C]<font size='big'>ORDINE [CODICE]</font>\n" +
                    "[C]<font size='medium'>[TIPOORDINEKIOSK]</font>\n" +
                    "[L]\n" +
                    "[C][DATAORA]\n" +
                    "[C]\n" +
                    "[C]=====================================\n" +
                    "[L]Nome: <u><font color='bg-black' size='big'>[NOTE]</font></u>\n" +
                    "[C]=====================================\n" +
                    "[ORDINE]" +
                    "[C]=====================================\n" +
                    "[R]<font size='big'>TOTALE</font> :[R]<font size='big'>[TOTALEDAPAGARE]</font>\n" +
                    "[L]<font size='medium'>[DESCRIZIONIFINALI]</font>\n" +
                    "[L] \n" +
                    "[L]\n";

            dataToPrint = dataToPrint.replace("[DATAORA]",new SimpleDateFormat("dd-MM-yyyy HH:mm:ss",Locale.ITALIAN).format(new Date()));
            dataToPrint = dataToPrint.replace("[DESCRIZIONIFINALI]",Utility.mem().getLbl("KIOSKPRINTISTRUZIONIFINALI"));

            dataToPrint = dataToPrint.replace("[TIPOORDINEKIOSK]",Utility.mem().typeOrdineKiosk);

            dataToPrint = dataToPrint.replace("[CODICE]",currentIdOrdine);

            // The filter keeps letters, marks, digits, punctuation, spaces, format and surrogate
            // characters and removes symbols, so "Margherita ★" prints as "Margherita ".
            dataToPrint = dataToPrint.replace("[NOTE]"," "+((EditText)findViewById(R.id.edtNote)).getText().toString().replaceAll("[^\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{Cf}\\p{Cs}\\s]","") +" ");

            // The total is printed with "EUR" in place of the euro sign.
            dataToPrint = dataToPrint.replace("[TOTALEDAPAGARE]",Utility.getPriceFormat(Utility.mem().ordine.calcolaPrice(true,true)).replace("€","EUR"));

            String stampaPietanze = "";

            for(int k=0; k<Utility.mem().ordine.pietanze.size(); k++) {

                // Each dish prints as "2x " followed by its name in bold. Its changes follow,
                // right-aligned: "+" for the exclusive choice, "-" for a removed base item, "+
                // name(+price)" for a paid extra, "+" for a free extra and "-" for each removed
                // ingredient.
                String tp = "[L][QUANT] [NOMEPIETANZA] [VARIAZIONI]";

                tp = tp.replace("[QUANT]","" + Utility.mem().ordine.pietanze.get(k).quantita +"x ");
                tp = tp.replace("[NOMEPIETANZA]","<b>" + Utility.mem().ordine.pietanze.get(k).value.replaceAll("[^\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{Cf}\\p{Cs}\\s]","")+"</b>\n");

                String tpVariazioni = "";

                if(Utility.mem().ordine.pietanze.get(k).variazioneEsclusiva!=null) {

                    tpVariazioni += "[R]"  + "+ "+Utility.mem().ordine.pietanze.get(k).variazioneEsclusiva.nome + "\n";

                }

                for(int j=0; j<Utility.mem().ordine.pietanze.get(k).variazioni.size(); j++) {

                    // A base item turned off prints as a removal. Paid extras show their price
                    // with EUR.
                    if(Utility.mem().ordine.pietanze.get(k).variazioni.get(j).diBase && !Utility.mem().ordine.pietanze.get(k).variazioni.get(j).active) {

                        tpVariazioni += "[R]" + "- "+Utility.mem().ordine.pietanze.get(k).variazioni.get(j).nome.replaceAll("[^\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{Cf}\\p{Cs}\\s]","") + "\n";

                    } else if(Utility.mem().ordine.pietanze.get(k).variazioni.get(j).prezzo>0) {

                        tpVariazioni += "[R]" + "+ "+Utility.mem().ordine.pietanze.get(k).variazioni.get(j).nome.replaceAll("[^\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{Cf}\\p{Cs}\\s]","") + "(+" +Utility.getPriceFormat(Utility.mem().ordine.pietanze.get(k).variazioni.get(j).prezzo).replace("€","EUR")+")\n";

                    } else {

                        tpVariazioni += "[R]" + "+ "+Utility.mem().ordine.pietanze.get(k).variazioni.get(j).nome.replaceAll("[^\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{Cf}\\p{Cs}\\s]","") + "\n";

                    }

                }

                // With no changes, [VARIAZIONI] becomes a newline, which ends the dish line.
                for(Ingrediente tolto : Utility.mem().ordine.pietanze.get(k).ingDaTogliere) tpVariazioni += "[R]" + "- "+tolto.nome.replaceAll("[^\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{Cf}\\p{Cs}\\s]","") + "\n";
                if(tpVariazioni.equals("")) {

                    tp = tp.replace("[VARIAZIONI]","\n");

                } else {

                    tp = tp.replace("[VARIAZIONI]",tpVariazioni);

                }

                stampaPietanze += tp;
            }

            dataToPrint = dataToPrint.replace("[ORDINE]",stampaPietanze);

        } catch (Exception e) {

            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Alert");
            alertDialog.setMessage("ERROR 4 :" + e.getMessage());
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();

        }

        // The receiver is unregistered here, after the text is built. It handles one grant per
        // registration, and stampaKiosk registers it again on each print.
        unregisterReceiver(usbReceiver);

        return dataToPrint;
    }

    /**
     * Handles the USB permission reply from stampaKiosk. When permission is granted, it opens the
     * device as an ESC/POS printer at 203 dpi, 48 mm wide with 32 characters per line, prints and
     * cuts the receipt, then closes the connection. Library errors show a toast, and others show
     * an alert.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // Only this action is handled. Other USB broadcasts are ignored.
                if (ACTION_USB_PERMISSION.equals(action)) {
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A refused permission prints nothing.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbManager != null && usbDevice != null) {

                            UsbConnection usbConnection = new UsbConnection(usbManager, usbDevice);
                            EscPosPrinter printer = new EscPosPrinter(usbConnection, 203, 48f, 32);
                            printer.printFormattedTextAndCut(getDataToPrint(printer));
                            printer.disconnectPrinter();
                            usbConnection.disconnect();

                        }
                    }
                }
            } catch (EscPosConnectionException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "EscPosConnection ERROR", Toast.LENGTH_SHORT).show();
            } catch (EscPosParserException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "EscPosConnection PARSER ERROR", Toast.LENGTH_SHORT).show();
            } catch (EscPosEncodingException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "EscPosConnection ENCODING ERROR", Toast.LENGTH_SHORT).show();
            } catch (EscPosBarcodeException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "EscPosConnection BARCODE ERROR", Toast.LENGTH_SHORT).show();
            }
            catch (Exception e) {

                AlertDialog alertDialog = new AlertDialog.Builder(LastStepCartActivity.this).create();
                alertDialog.setTitle("Alert");
                alertDialog.setMessage("ERROR 3 :" + e.getMessage());
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();

            }
        }

    };


    /**
     * Starts the SOAPRequestExample task with this activity and the order id. With showScreen, it
     * shows the completion screen or dialog. A timer then resets and restarts after 9 seconds,
     * whether or not OK was tapped.
     */
    public void stampaFiscalEpsonKiosk(String idOrdine,boolean showScreen,boolean skipPrint) {

        Log.i("APPLOG","QUI SI EPSON3");

        SOAPRequestExample e = new SOAPRequestExample();
        e.lsac = LastStepCartActivity.this;
        e.currentIDOrdine = idOrdine;
        e.execute();

        if(showScreen) {

            Custom ccc = new Custom();

            String lblDescrizione = "TITLEORDINEOK";

            String lblTitolo = "DESCRORDINEOK";

            String blocca = ccc.initScreenKiosk(this.getWindow().getDecorView(), "ORDINECOMPLETATO", LastStepCartActivity.this);

            // With a custom screen showing, kiosks keep the cart, and other builds clear it before
            // returning.
            if(!blocca.equals("")) {

                if(getResources().getString(R.string.kioskMode)!=null && getResources().getString(R.string.kioskMode).equals("1")) {
                    return;
                }

                Utility.mem().ordine = new Ordine();
                return;

            }

            new MaterialStyledDialog.Builder(LastStepCartActivity.this)
                    .setDescription(ccc.getCustomFont(Utility.mem().getLbl(lblDescrizione), false))
                    .setTitle(ccc.getCustomFont(Utility.mem().getLbl(lblTitolo), true))
                    .setStyle(Style.HEADER_WITH_ICON)
                    .setIcon(R.drawable.done)
                    .setHeaderColor(R.color.pricecolor)
                    .withDarkerOverlay(true)
                    .setCancelable(false)
                    .setPositiveText(ccc.getCustomFont(Utility.mem().getLbl("OK"), true))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Utility.mem().ordine = new Ordine();
                            riparti();
                        }
                    })
                    .show();


            // 9000 ms is 9 seconds. If OK was tapped first, riparti runs a second time.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    Utility.mem().ordine = new Ordine();
                    riparti();

                }
            }, 9000);

        }

    }

    /**
     * Registers usbReceiver and requests permission for each printer whose manufacturer name
     * matches, which makes usbReceiver print. With showScreen, it also shows the completion
     * screen, or the dialog plus the 9-second restart timer.
     */
    public void stampaKiosk(String idOrdine, boolean showScreen,boolean skipPrint) {

        currentIdOrdine = idOrdine;

        if(!skipPrint) {
            Log.i("APPLOG", "STAMPO KIOSK");

            try {
                UsbPrintersConnections deviceList = new UsbPrintersConnections(this);
                UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

                // The grant comes back as a broadcast with ACTION_USB_PERMISSION, which
                // usbReceiver listens for.
                PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                registerReceiver(usbReceiver, filter);

                String printerKiosk = Utility.mem().getLbl("USBPRINTERKIOSK");

                // An empty USBPRINTERKIOSK label, or one equal to its own key, falls back to a
                // fixed name.
                if (printerKiosk.equals("") || printerKiosk.equals("USBPRINTERKIOSK")) {
                    printerKiosk = "/dev/bus/usb/002/009";
                }

                // Each device whose manufacturer name is the configured one or "EasySet" gets a
                // request.
                for (int i = 0; i < deviceList.getList().length; i++) {

                    if (deviceList.getList()[i].getDevice().getManufacturerName().equals(printerKiosk) || deviceList.getList()[i].getDevice().getManufacturerName().equals("EasySet")) {

                        usbManager.requestPermission(deviceList.getList()[i].getDevice(), permissionIntent);

                    }

                }

            } catch (Exception e) {

                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Alert");
                alertDialog.setMessage("error:" + e.getMessage());
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();

            }
        }

        if(showScreen) {

            Custom ccc = new Custom();

            String lblDescrizione = "TITLEORDINEOK";

            String lblTitolo = "DESCRORDINEOK";

            String blocca = ccc.initScreenKiosk(this.getWindow().getDecorView(), "ORDINECOMPLETATO", LastStepCartActivity.this);

            // Same handling as the fiscal path: with a custom screen showing, only non-kiosk
            // builds clear the cart.
            if(!blocca.equals("")) {

                if(getResources().getString(R.string.kioskMode)!=null && getResources().getString(R.string.kioskMode).equals("1")) {
                    return;
                }

                Utility.mem().ordine = new Ordine();
                return;

            }

            new MaterialStyledDialog.Builder(LastStepCartActivity.this)
                    .setDescription(ccc.getCustomFont(Utility.mem().getLbl(lblDescrizione), false))
                    .setTitle(ccc.getCustomFont(Utility.mem().getLbl(lblTitolo), true))
                    .setStyle(Style.HEADER_WITH_ICON)
                    .setIcon(R.drawable.done)
                    .setHeaderColor(R.color.pricecolor)
                    .withDarkerOverlay(true)
                    .setCancelable(false)
                    .setPositiveText(ccc.getCustomFont(Utility.mem().getLbl("OK"), true))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Utility.mem().ordine = new Ordine();
                            riparti();
                        }
                    })
                    .show();


            // Restarts after 9 seconds even if OK was never tapped.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    Utility.mem().ordine = new Ordine();
                    riparti();

                }
            }, 9000);

        }

    }


}
