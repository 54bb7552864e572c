package com.lanbevo.citypizza.CityPizza;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.Utility;

/**
 * Stand-in for the in-app card payment (STRIPE2), a billing service that is not rebuilt here: it
 * shows the order and takes no payment, so the order stays unpaid and the checkout, on return,
 * offers to pay again or cancel.
 */
public class TestPay extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView txt = new TextView(this);
        txt.setPadding(40, 40, 40, 40);
        txt.setText(Utility.mem().getLbl("ORDINE") + " " + getIntent().getStringExtra("IDOrdine") + "\n" + Utility.mem().getLbl("PAGAMENTONONEFFETTUATO"));
        setContentView(txt);
    }
}
