/*
 * Shows the RICHIEDIFATTURA label with yes and no buttons. Either choice sets the shared
 * richiediFattura flag and closes, and Ordine.inviaOra later sends that flag with the order.
 */
package com.lanbevo.citypizza.CityPizza.Fattura;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.R;

/** Asks whether the order needs an invoice; yes marks it in richiediFattura. */
public class FatturaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fattura);
        ((TextView) findViewById(R.id.txtFattura)).setText(Utility.mem().getLbl("RICHIEDIFATTURA"));
        findViewById(R.id.bttSi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.mem().richiediFattura = "1";
                finish();
            }
        });
        findViewById(R.id.bttNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No stores an empty string, the field's starting value, so the order carries an
                // empty richiediFattura unless yes was chosen.
                Utility.mem().richiediFattura = "";
                finish();
            }
        });
    }
}
