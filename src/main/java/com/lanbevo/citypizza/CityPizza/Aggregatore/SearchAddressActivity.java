/*
 * Lets the user edit the delivery address kept in the shared Utility state. The field opens on the
 * stored value, and confirming either rejects an empty entry with a toast or writes the trimmed
 * text back and closes the screen.
 */
package com.lanbevo.citypizza.CityPizza.Aggregatore;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.R;

/** The delivery address: confirmed, it goes to myAddress, where the checkout takes it. */
public class SearchAddressActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_address);
        final EditText edt = findViewById(R.id.edtSearch);
        edt.setText(Utility.mem().myAddress);
        findViewById(R.id.bttConferma).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first means an entry of only spaces counts as empty and is refused
                // rather than stored as an address.
                String indirizzo = edt.getText().toString().trim();
                if (indirizzo.equals("")) {
                    Utility.showMsg(SearchAddressActivity.this, Utility.mem().getLbl("ERRINDIRIZZODICONSEGNA"));
                } else {
                    Utility.mem().myAddress = indirizzo;
                    finish();
                }
            }
        });
    }
}
