package com.lanbevo.citypizza.CityPizza.Order;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.R;

/** Puts one product together: its ingredients to remove, add or choose, then into the order. */
public class PietanzaDetailGraficaActivity extends AppCompatActivity {

    /** The product being put together: a copy of the menu's, so it becomes its own order line. */
    public Pietanza p;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pietanza_detail);
        p = (Pietanza) getIntent().getSerializableExtra("PIETANZA");
        setTitle(p.value);
        ((ListView) findViewById(R.id.listIngredienti)).setAdapter(new IngredientiGraficiAdapter(this, p.ingredienti, 1, R.layout.ingredienti_grafici_layout, this));
        Button add = findViewById(R.id.bttAggiungi);
        add.setText(Utility.mem().getLbl("AGGIUNGI"));
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                p.quantita = 1;
                Utility.mem().ordine.pietanze.add(p);
                finish();
            }
        });
    }
}
