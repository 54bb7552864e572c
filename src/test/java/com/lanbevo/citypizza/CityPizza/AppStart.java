package com.lanbevo.citypizza.CityPizza;

import android.widget.GridView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Model.Location;

import org.junit.Test;

/**
 * The start (see README): MainActivity launched under Robolectric, its host here, against the
 * backend stand-in on 127.0.0.1; prints what the home screen shows.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        MainActivity ma = home();
        System.out.println("== " + ma.getTitle() + " ==");
        System.out.println(((TextView) ma.findViewById(R.id.infoAgire)).getText());
        GridView gd = ma.findViewById(R.id.imageGridView1);
        for (int i = 0; i < gd.getAdapter().getCount(); i++) {
            Location l = (Location) gd.getAdapter().getItem(i);
            System.out.println("- " + l.name + ", " + l.address + " [" + l.ImageCopertina + "]");
        }
    }
}
