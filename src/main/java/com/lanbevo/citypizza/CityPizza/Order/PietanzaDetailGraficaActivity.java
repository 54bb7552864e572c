/*
 * Rebuilds a new Pietanza from the JSON string passed as "PIETANZA" and lists its ingredients with
 * an adapter that also gets this activity. The add button appends that same object, with quantity
 * 1, to the shared order and closes the screen.
 */
package com.lanbevo.citypizza.CityPizza.Order;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.R;

import org.json.JSONArray;
import org.json.JSONObject;

/** Puts one product together: its ingredients to remove, add or choose, then into the order. */
public class PietanzaDetailGraficaActivity extends AppCompatActivity {

    /** The product being put together, built from the menu's data: its own line of the order. */
    public Pietanza p;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pietanza_detail);
        p = new Pietanza();
        try {
            // The object is wrapped in a one-element array because loadData reads by index. If
            // parsing fails, p keeps whatever was set before the failure and the screen still
            // opens.
            p.loadData(new JSONArray().put(new JSONObject(getIntent().getStringExtra("PIETANZA"))), 0);
        } catch (Exception e) {
            Log.i("APPLOG", "ERRORE PIETANZA:" + e.getMessage());
        }
        setTitle(p.value);
        ((ListView) findViewById(R.id.listIngredienti)).setAdapter(new IngredientiGraficiAdapter(this, p.ingredienti, 1, R.layout.ingredienti_grafici_layout, this));
        Button add = findViewById(R.id.bttAggiungi);
        add.setText(Utility.mem().getLbl("AGGIUNGI"));
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                p.quantita = 1;
                // Every opening of this screen creates a new object, so adding the same product
                // twice gives two separate lines.
                Utility.mem().ordine.pietanze.add(p);
                finish();
            }
        });
    }
}
