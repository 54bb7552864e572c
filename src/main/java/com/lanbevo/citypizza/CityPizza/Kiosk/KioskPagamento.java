package com.lanbevo.citypizza.CityPizza.Kiosk;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;

/**
 * Card payment of a kiosk order (extra "ORDINE") on the kiosk's terminal. Paid, the receipt is
 * printed and the checkout shows its success screen; not paid, a message and back.
 */
public class KioskPagamento extends AppCompatActivity {

    /**
     * Stand-in for the card terminal, a device that is not here: it answers unpaid. Only a test
     * sets it to paid.
     */
    static boolean terminalePaga = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra("ORDINE");
        TextView txt = new TextView(this);
        txt.setText(Utility.mem().getLbl("SEGUIISTRUZIONIPOS") + "\n" + Utility.getPriceFormat(Utility.mem().ordine.calcolaPrice(true, true)));
        setContentView(txt);
        if (terminalePaga) {
            if (CityGram.getModulo("PRINTERKIOSK")) {
                Utility.mem().lsca.stampaKiosk(id, true, false);
            } else if (CityGram.getModulo("FISCALEPSON")) {
                Utility.mem().lsca.stampaFiscalEpsonKiosk(id, true, false);
            }
        } else {
            Utility.showMsg(this, Utility.mem().getLbl("PAGAMENTONONEFFETTUATO"));
        }
        finish();
    }
}
