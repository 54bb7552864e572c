/*
 * Shows the location's menu, fetched with a POST to the service, and keeps the cart button's count
 * and total in step with the shared order in Utility.mem(). onCreate wires the cart and row click
 * handlers and then calls caricaMenu. Its success callback parses the reply into menu, sets a
 * kiosk or a normal adapter and labels the cart. A tap on a row that is not sold out opens the
 * detail screen with that row's JSON. onResume either closes the screen or refreshes the cart and
 * rows.
 */
package com.lanbevo.citypizza.CityPizza.Order;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Carrello.LastStepCartActivity;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.R;
import com.lanbevo.citypizza.CityPizza.Utente.RegistratiActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;

/** The menu of the chosen location, with the cart button that leads to the checkout. */
public class OrderActivity extends AppCompatActivity {

    /**
     * Products are added in menuJson's order, so a list position indexes both; if parsing stops
     * partway, menu is simply shorter.
     */
    private final List<Pietanza> menu = new ArrayList<>();
    private JSONArray menuJson = new JSONArray();
    private ListView list;
    private Button bttCarrello;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        setTitle(Utility.mem().locationName);
        list = findViewById(R.id.listPietanze);
        bttCarrello = findViewById(R.id.bttCarrello);
        bttCarrello.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean kiosk = getString(R.string.kioskMode).equals("1");
                // Outside kiosk mode a user with no stored login goes to sign-up first; in kiosk
                // mode the tap always opens the checkout.
                Class<?> next = !kiosk && Utility.mem().getUserLogged(OrderActivity.this) == null ? RegistratiActivity.class : LastStepCartActivity.class;
                startActivity(new Intent(OrderActivity.this, next));
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows whose product has esaurito "1" do nothing on tap.
                if (!menu.get(position).esaurito.equals("1")) {
                    // The detail screen builds its own product from this data: its line of the
                    // order keeps its variations apart from the menu and the other lines.
                    Intent intent = new Intent(OrderActivity.this, PietanzaDetailGraficaActivity.class);
                    intent.putExtra("PIETANZA", menuJson.optJSONObject(position).toString());
                    startActivity(intent);
                }
            }
        });
        caricaMenu();
    }

    private void caricaMenu() {
        RequestParams params = new RequestParams();
        params.add("action", "getMenu");
        params.add("IDLocation", Utility.mem().location);
        params.add("IDLang", Utility.mem().lang);
        new AsyncHttpClient(false, 80, 443).post(Utility.mem().urlService, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                try {
                    // A reply that is not a JSON array throws here, leaving menu empty; the
                    // adapter is still set below, so the list shows nothing.
                    menuJson = new JSONArray(res);
                    for (int i = 0; i < menuJson.length(); i++) {
                        Pietanza p = new Pietanza();
                        p.loadData(menuJson, i);
                        menu.add(p);
                    }
                } catch (Exception e) {
                    Log.i("APPLOG", "ERRORE MENU:" + e.getMessage());
                }
                if (getString(R.string.kioskMode).equals("1")) {
                    list.setAdapter(new PietanzeListAdapterKiosk(OrderActivity.this, menu, 1, R.layout.pietanze_list_layout_kiosk, "", OrderActivity.this));
                } else {
                    list.setAdapter(new PietanzeListAdapter(OrderActivity.this, menu, 1, R.layout.pietanze_list_layout, ""));
                }
                // The adapter was just set with the full list, so only the button text needs
                // updating.
                costruisciCart(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                // On failure no adapter is set; the later costruisciCart(true) calls skip the
                // redraw because of the null check.
                Utility.mem().showError(Utility.mem().getLbl("DESCRNOCONN"), OrderActivity.this);
            }
        });
    }

    /** Shows the order's count and total on the cart button; with refresh, redraws the rows too. */
    public void costruisciCart(boolean refresh) {
        bttCarrello.setText(Utility.mem().getLbl("CARRELLO") + " (" + Utility.mem().ordine.getNumFoodPietanze() + ") "
                + Utility.getPriceFormat(Utility.mem().ordine.calcolaPrice(false, false)));
        // The adapter is null until the menu arrives, and onResume can run before that. Both
        // adapters are treated as ArrayAdapter here.
        if (refresh && list.getAdapter() != null) {
            ((ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When riavvolgi is set, returning to this screen closes it instead of showing it again.
        if (Utility.mem().riavvolgi) {
            finish();
        } else {
            costruisciCart(true);
        }
    }
}
