package com.lanbevo.citypizza.CityPizza;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Order.OrderActivity;

/** The start: the home of the flavor, where the chain's locations fill the grid. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.mem().ma = this;
        setContentView(Custom.mem().getCustomFragment("HOME"));
        // The home is filled once the labels have arrived.
        new CityGram().loadLabels(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utility.mem().riavvolgi = false;
    }

    /** Shows the chosen location's name as the title. */
    public void saveAppName() {
        setTitle(Utility.mem().locationName);
    }

    public void apriMenuDigitale() {
        startActivity(new Intent(this, OrderActivity.class));
    }
}
