/*
 * Lists the shared delivery points by name, adding the price in brackets when it is above 0. A tap
 * stores the tapped point as the current one in Utility and closes the screen.
 */
package com.lanbevo.citypizza.CityPizza.Citta;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.PuntoConsegna;
import com.lanbevo.citypizza.CityPizza.R;

import java.util.ArrayList;
import java.util.List;

/** The location's delivery points; a tap makes one the current point and goes back. */
public class CittaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_citta);
        List<String> nomi = new ArrayList<>();
        for (PuntoConsegna p : Utility.mem().punticonsegna) {
            // For example, a point named Centro with prezzo 2.5 shows as "Centro (+2,50 €)". A
            // point with prezzo 0 shows its name alone.
            nomi.add(p.prezzo > 0 ? p.nome + " (+" + Utility.getPriceFormat(p.prezzo) + ")" : p.nome);
        }
        ListView list = findViewById(R.id.listCitta);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, nomi));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes punticonsegna directly, which matches because nomi was
                // built from that same list in the same order.
                Utility.mem().crtPuntoConsegna = Utility.mem().punticonsegna.get(position);
                finish();
            }
        });
    }
}
