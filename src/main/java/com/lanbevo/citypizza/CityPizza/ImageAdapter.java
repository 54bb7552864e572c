/*
 * List adapter that shows each Location as one inflated row whose image view gets that location's
 * cover image through Picasso. It keeps the list reference it was given, so it reflects changes
 * the caller makes to that same list.
 */
package com.lanbevo.citypizza.CityPizza;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.lanbevo.citypizza.CityPizza.Model.Location;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ImageAdapter extends ArrayAdapter<Location> {

    int crtLayout;
    private List<Location> items;
    private Context context;

    public ImageAdapter(Context context, List<Location> list, int layoutview) {
        // The layout id is also kept in crtLayout, because getView inflates it itself.
        super(context, layoutview, list);
        this.crtLayout = layoutview;
        this.items = list;
        this.context = context;
        Log.i("Adapter", "Adapter creato");
        // Abilita il logging di Picasso
        Picasso.get().setLoggingEnabled(true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.i("Adapter", "Adapter qui0");
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Location location = items.get(position);
        Log.i("Adapter", "Adapter qui1");

        // Utilizza il primo layout per tutte le righe
        View rootView = inflater.inflate(crtLayout, parent, false);

        // Carica l'immagine
        ImageView imageView = rootView.findViewById(R.id.imgBanner);
        // Picasso loads asynchronously, so the image appears after the row is returned.
        Picasso.get().load(location.ImageCopertina).into(imageView);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Log.i("Adapter", location.ImageCopertina);
        return rootView;
    }
}
