/*
 * Builds one list row per Coupon for an admin coupon list. getView inflates the layout given to
 * the constructor, fills its TextViews with labels from Utility.mem().getLbl followed by the
 * coupon's fields, and applies the same font setting to each text. Positions index the same list
 * handed to ArrayAdapter.
 */
package com.lanbevo.citypizza.CityPizza.GiftCard.Admin;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Coupon;
import com.lanbevo.citypizza.CityPizza.R;

import java.util.List;

public class CouponListAdapter extends ArrayAdapter<Coupon> {

    /**
     * Layout resource inflated for each row; the same id is passed to ArrayAdapter as its
     * resource.
     */
    int crtLayout;
    private List<Coupon> items;
    private Context context;
    public CouponListAdapter(Context context, List<Coupon> items, int textViewResourceId) {
        super(context, textViewResourceId, items);
        crtLayout = textViewResourceId;
        this.items = items;
        this.context = context;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated on every call; false uses parent's layout parameters without
        // adding the row to it.
        View rowView = inflater.inflate(crtLayout, parent, false);
        Coupon coupon = this.items.get(position);
        Custom c = new Custom();

        TextView idgcCoupon = rowView.findViewById(R.id.idgcCoupon);
        idgcCoupon.setText(Utility.mem().getLbl("IDCOUPON") + coupon.IDGiftcardCoupon);


        TextView textStatoCoup = rowView.findViewById(R.id.statoCoup);
        // Only state "A" gets special styling: the later setText and setTextColor calls replace
        // the earlier ones, so the row ends with the GIFTCARDDARISCATTARE label in #007cad and the
        // redemption date hidden. A null stato throws here.
        if (coupon.stato.equals("A")) {
            textStatoCoup.setText(Utility.mem().getLbl("STATOCOUP") + coupon.stato);
            textStatoCoup.setText(coupon.stato);
            textStatoCoup.setTextColor(Color.DKGRAY);
            Log.i("ALB3", "RESULT coupon.stato:" + coupon.stato);
            textStatoCoup.setText(Utility.mem().getLbl("GIFTCARDDARISCATTARE"));
            textStatoCoup.setTextColor(Color.parseColor("#007cad"));
            TextView textDataRiscattoCoup = rowView.findViewById(R.id.dataRiscattoCoup);
            textDataRiscattoCoup.setVisibility(View.INVISIBLE);

        }
        TextView textValoreCoup = rowView.findViewById(R.id.valoreCoup);
        String valore = "";
        // A gift coupon (OMAG) shows only OMAGGIO, without an amount; otherwise the amount follows
        // the label, e.g. valore 10 with tipo EURO gives the VALORECOUP label, then "10 €".
        if (coupon.tipo.equals("OMAG")) {
            if (coupon.tipo.equals("PERC"))
                valore = "%";
            if (coupon.tipo.equals("EURO"))
                valore = "€";
            if (coupon.tipo.equals("OMAG"))
                valore = "OMAGGIO";
            textValoreCoup.setText(valore);
        }
        else {
            valore = Utility.mem().getLbl("VALORECOUP") + coupon.valore + " ";
            if (coupon.tipo.equals("PERC"))
                valore = valore  + "%";
            if (coupon.tipo.equals("EURO"))
                valore = valore  + "€";
            if (coupon.tipo.equals("OMAG"))
                valore = valore  + "OMAGGIO";
            textValoreCoup.setText(valore);
        }

        TextView textScadenzaGiorni = rowView.findViewById(R.id.scadenzaGiorni);
        // The day count is followed directly by "giorni", with no space between them.
        textScadenzaGiorni.setText(Utility.mem().getLbl("SCADENZAGIORNI") + coupon.scadenza + "giorni");
        TextView textDataRiscattoCoup = rowView.findViewById(R.id.dataRiscattoCoup);
        // The date text is set for every coupon, but for state A the view stays invisible from the
        // branch above.
        textDataRiscattoCoup.setText(Utility.mem().getLbl("DATARISCATTOCOUP") + coupon.dataRiscattoIT);

        c.setFontText(idgcCoupon, false, 18);
        c.setFontText(textStatoCoup, false, 18);
        c.setFontText(textValoreCoup, false, 18);
        c.setFontText(textScadenzaGiorni, false, 18);
        c.setFontText(textDataRiscattoCoup, false, 18);

        return rowView;
    }
}
