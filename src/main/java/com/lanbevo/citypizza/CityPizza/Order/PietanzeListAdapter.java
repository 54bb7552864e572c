/*
 * Builds one list row for each dish, inflating the chosen layout on every call and filling it from
 * the Pietanza at that position. It decides whether to show a section header by comparing the item
 * with the previous one, picks the description, formats the price, loads the image with Picasso,
 * and marks dishes already in the current order. It then adds the pop label, a discount or
 * sold-out badge, and the Custom fonts and styles. Nearly every choice reads shared global state
 * from Utility.mem(): the main activity's kioskMode and kioskType strings, the current order,
 * theme colours, labels and the base image URL.
 */
package com.lanbevo.citypizza.CityPizza.Order;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Core.RoundedTransformation;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Array adapter over dishes; getView reads the same list it passes to the superclass by position,
 * so positions in both always match.
 */
public class PietanzeListAdapter extends ArrayAdapter<Pietanza> {

    private Context context;
    private List<Pietanza> items;
    private int wCol;
    /**
     * Layout resource inflated for every row; it is also handed to the superclass as its resource
     * id.
     */
    int crtLayout;
    /**
     * When this is non-empty, no row ever shows a section name, because the header test below
     * always takes its first branch.
     */
    String navType;




    public PietanzeListAdapter(Context context, List<Pietanza> items, int wCol, int layoutSelez,String navType) {

        //(NOME oggetto, RESOURCE ID, LIST DI PIETANZA)
        super(context, layoutSelez, items);

        this.crtLayout=layoutSelez;
        this.items=items;
        this.context = context;
        this.wCol=wCol;
        this.navType=navType;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on each call and convertView is never used, so every property set
        // below starts from the layout's defaults, and nothing carries over from another position.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layoutItem = inflater.inflate(crtLayout, parent, false);

        // Any exception while binding is only logged, and the partly filled row is still returned
        // below.
        try {

            final Pietanza P = items.get(position);
            // Supplies the section height, section colours and fonts used throughout this row.
            Custom customize=new Custom();

            // Because && binds tighter than ||, the header is hidden when (position > 0 and the
            // previous item has the same sezione) or navType is non-empty. For sections A, A, B
            // with an empty navType, rows 0 and 2 show a header and row 1 does not.
            final TextView txtSectionTemp = layoutItem.findViewById(R.id.txtSezione);

            // Stessa sezione dell'elemento precedente (o navigazione attiva): nessuna intestazione di sezione
            if(position!=0 && items.get(position-1).sezione.equals(P.sezione) || !navType.equals("")){


                // For a hidden header, any kioskMode other than "0" keeps an empty, styled strip
                // of section height so rows stay aligned. Mode "0" collapses it instead.
                if(Utility.mem().ma.getResources().getString(R.string.kioskMode) != null &&
                        !Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("0")) {



                    ViewGroup.LayoutParams parameters = txtSectionTemp.getLayoutParams();
                    parameters.height = customize.getSectionHeight();
                    txtSectionTemp.setLayoutParams(parameters);

                    txtSectionTemp.setText("");





                    txtSectionTemp.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                    txtSectionTemp.getLayoutParams().height = customize.getSectionHeight();
                    txtSectionTemp.setPadding(20,0,0,5);

                    customize.colorSection(txtSectionTemp);
                    customize.setFontSection(txtSectionTemp);

                }
                else{
                    // Height 0 removes the header entirely, so the row starts at the title.
                    ViewGroup.LayoutParams parameters = txtSectionTemp.getLayoutParams();
                    parameters.height = 0;
                    txtSectionTemp.setLayoutParams(parameters);



                }
            }
            else {

                // This is the first row of a new section. Grouping compares sezione, but the
                // header shows the item's serviceName.
                Log.i("GINGU","POSITION:"+position);
                ViewGroup.LayoutParams parameters = txtSectionTemp.getLayoutParams();
                parameters.height = customize.getSectionHeight();
                txtSectionTemp.setLayoutParams(parameters);

                txtSectionTemp.setText(P.serviceName);


                txtSectionTemp.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                txtSectionTemp.getLayoutParams().height = customize.getSectionHeight();
                txtSectionTemp.setPadding(20,0,0,5);

                customize.colorSection(txtSectionTemp);
                customize.setFontSection(txtSectionTemp);
            }

            // In kioskMode "1" the header background is made transparent in both branches above.
            if(Utility.mem().ma.getResources().getString(R.string.kioskMode) != null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1"))
                txtSectionTemp.setBackgroundColor(Color.parseColor("#00000000"));



            //TESTI DEI PRODOTTI
            final TextView txtTitle = layoutItem.findViewById(R.id.txtTitle);


            //TESTI DEI PRODOTTI
            final TextView txtDescr = layoutItem.findViewById(R.id.lblDescr);

            // When PrioritaDesc is "1", the subtitle is preferred and the summary is the fallback.
            // Otherwise the summary is preferred and the subtitle is the fallback. For example,
            // summary "" with subtitle "Spicy" shows "Spicy" either way.
            if(P.PrioritaDesc.equals("1")){
                if(!P.subtitle.equals(""))
                     txtDescr.setText(P.subtitle);
                else
                    txtDescr.setText(P.summary);
            }
            else{

                if(P.summary.equals("")){
                    txtDescr.setText(P.subtitle);
                }
                else{
                    txtDescr.setText(P.summary);

                }

            }

            Log.i("DESCRIZIONE FIL",txtDescr.getText().toString());

            final TextView txtPrice = layoutItem.findViewById(R.id.txtPrice);

            // A discount shows the full price struck through and the actual price in red. With
            // FullPrice 10 and price 8, the old price 10 appears struck and 8 appears in red.
            if(P.FullPrice>P.price) {



                // UnitMisPrezzo "N" means no "/unit" suffix. The NFORMAT label is appended only
                // when it is neither empty nor equal to its own key.
                if(P.UnitMisPrezzo.equals("N")){
                    if(!Utility.mem().getLbl("NFORMAT").equals("") && !Utility.mem().getLbl("NFORMAT").equals("NFORMAT"))
                        txtPrice.setText(Html.fromHtml("<strike>" + Utility.getPriceFormat(P.FullPrice) + "</strike> <font color='red'>" + Utility.getPriceFormat(P.price)+ Utility.mem().getLbl("NFORMAT") + "</font>"));
                    else
                        txtPrice.setText(Html.fromHtml("<strike>" + Utility.getPriceFormat(P.FullPrice) + "</strike> <font color='red'>" + Utility.getPriceFormat(P.price) + "</font>"));
                }
                else
                    txtPrice.setText(Html.fromHtml("<strike>"+Utility.getPriceFormat(P.FullPrice)+"</strike> <font color='red'>"+Utility.getPriceFormat(P.price)+"/"+P.UnitMisPrezzo+"</font>"));
            }
            else{

                // Same unit rules as the discounted case, as plain text without markup. Price 5
                // with unit "kg" becomes the formatted 5 followed by "/kg".
                if(P.UnitMisPrezzo.equals("N")) {
                    if(!Utility.mem().getLbl("NFORMAT").equals("") && !Utility.mem().getLbl("NFORMAT").equals("NFORMAT"))
                        txtPrice.setText(Utility.getPriceFormat(P.price)+ Utility.mem().getLbl("NFORMAT"));
                    else
                        txtPrice.setText(Utility.getPriceFormat(P.price));
                }

                else
                    txtPrice.setText(Utility.getPriceFormat(P.price)+"/"+P.UnitMisPrezzo);
            }




            final ImageView imgCover = layoutItem.findViewById(R.id.imgCoverSez);
            ViewGroup.LayoutParams params =  imgCover.getLayoutParams();

            // A feb value of "F" fills and crops the image. Every other value fits the whole image
            // inside the view.
            if(P.feb.equals("F"))
                imgCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            else
                imgCover.setScaleType(ImageView.ScaleType.FIT_CENTER);

                Log.i("GINGU IMG", P.img);



            imgCover.setAlpha(1.0f);
            // An empty img leaves a 5 px wide invisible placeholder, so the text keeps its
            // position.
            if (!P.img.equals("")) {
                Log.i("GINGU","ROUNDO:"+P.img);
                imgCover.setVisibility(View.VISIBLE);

                params.width = 340;


                // Relative image paths are prefixed with baseURLimage. Any value containing "http"
                // is used as it stands.
                String imgTmp=Utility.mem().baseURLimage + P.img;
                if(P.img.contains("http"))
                    imgTmp=P.img;


                // In kioskMode "1", unless kioskType is AXON, the description and image heights
                // are both forced to 340 so the two line up.
                if(Utility.mem().ma.getResources().getString(R.string.kioskMode) != null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1")){

                    if (Utility.mem().ma.getResources().getString(R.string.kioskType) == null || !Utility.mem().ma.getResources().getString(R.string.kioskType).equals("AXON")) {
                        ViewGroup.LayoutParams paramsDescr = txtDescr.getLayoutParams();
                        paramsDescr.height=340;
                        txtDescr.setLayoutParams(paramsDescr);
                        params.height=340;
                    }

                    try {
                        Log.i("GINGU","LOADDDD: "+imgTmp);
                        try {

                            // If the layout has a separate imgCover view, the image goes there
                            // unresized. Otherwise it goes into imgCoverSez, resized to 340x300
                            // and cropped or fitted to match feb.
                            final ImageView imgCover2 = layoutItem.findViewById(R.id.imgCover);
                            if(imgCover2!=null)
                                Picasso.get().load(imgTmp).into(imgCover2);
                            else {
                                if (P.feb.equals("F")) {

                                    Picasso.get().load(imgTmp).resize(340, 300).centerCrop().into(imgCover);
                                } else {
                                    Picasso.get().load(imgTmp).resize(340, 300).centerInside().into(imgCover);
                                }
                            }
                        }
                        catch (Exception e){
                            Log.i("GINGU","Load image failed");
                        }

                    }
                    catch (Exception e){
                        Log.i("GINGU","ERROR IMG:"+e.getMessage());
                    }

                }
                else {


                    try{

                        // Outside kiosk mode, the fallback view gets rounded corners through
                        // RoundedTransformation(10, 4).
                        ImageView imgCover2 = layoutItem.findViewById(R.id.imgCover);
                        if(imgCover2!=null)
                            Picasso.get().load(imgTmp).into(imgCover2);
                        else {
                            Picasso.get().load(imgTmp).transform(new RoundedTransformation(10, 4)).into(imgCover);

                        }

                    }
                    catch (Exception e){
                        Log.i("GINGU","ERROR IMG:"+e.getMessage());
                    }
                }


            } else {
                params.width = 5;
                imgCover.setVisibility(View.INVISIBLE);
            }

            // Applies the width, and the kiosk height, set in whichever branch ran.
            imgCover.setLayoutParams(params);




            //VIEW DI SELEZIONE
            final View viewSelected = layoutItem.findViewById(R.id.viewSelected);
            // Number of units with this dish's code in the current order; 0 means the dish is not
            // in the cart.
            int QuantInOrder=Utility.mem().ordine.quantPietanza(P.code);//Verifico quante ce ne sono di quetso prodotto nell'ordine corrente

            // A dish already in the order gets its title suffixed with the quantity and drawn in
            // the cart colour, and the selection view is tinted with MULTIPLY. For "Margherita",
            // quantity 2 and UnitMisQta "kg", the title is "Margherita x 2 kg". AXON kiosks hide
            // the selection view but still tint it and the title.
            if(QuantInOrder>0){




                if (Utility.mem().ma.getResources().getString(R.string.kioskType) != null && Utility.mem().ma.getResources().getString(R.string.kioskType).equals("AXON")) {

                    viewSelected.setVisibility(View.INVISIBLE);
                }
                else
                    viewSelected.setVisibility(View.VISIBLE);

                if(P.UnitMisQta.equals("N"))
                    txtTitle.setText(P.value+" x "+QuantInOrder);
                else
                    txtTitle.setText(P.value+" x "+QuantInOrder+" "+P.UnitMisQta);

                txtTitle.setTextColor(Color.parseColor(Utility.mem().ColorCart));
                viewSelected.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorCart), PorterDuff.Mode.MULTIPLY);
            }
            else{
                // Not in the order: plain title in the normal text colour, with no selection
                // marker.
                viewSelected.setVisibility(View.INVISIBLE);
                txtTitle.setText(P.value);
                txtTitle.setTextColor(Color.parseColor(Utility.mem().ColorText));

            }

            /******************************** Pop ****************************************/
            if (!P.pop.equals("")) {
               // A non-empty pop text is shown with the pop colour at size 20.
               TextView txtPop = layoutItem.findViewById(R.id.txtPop);
                txtPop.setText(P.pop);
                customize.setFontText(txtPop, false, 20);
                txtPop.setTextColor(Utility.mem().ma.getResources().getColor(R.color.pop));
            }
            else if(Utility.mem().ma.getString(R.string.kioskType) != null && Utility.mem().ma.getString(R.string.kioskType).equals("AXON")){
                // On AXON, an empty pop label is removed from the layout rather than left blank.
                TextView txtPop = layoutItem.findViewById(R.id.txtPop);
                txtPop.setVisibility(View.GONE);
            }


            // The badge is reset to red at 16sp on every row because sold-out handling below may
            // restyle it. Scontistica is formatted with no decimals, so 15.0 shows as "-15%".
            final TextView txtScontistica = layoutItem.findViewById(R.id.txtScontistica);
            txtScontistica.setBackgroundColor(Color.parseColor("#FF0000"));
            txtScontistica.setTextSize(16);
            if(P.Scontistica > 0){
                txtScontistica.setText("-" + P.Scontistica + "%");
                txtScontistica.setText("-" + String.format("%.0f", P.Scontistica) + "%");
                txtScontistica.setVisibility(View.VISIBLE);
                txtScontistica.bringToFront();

            }
            else {
                txtScontistica.setVisibility(View.INVISIBLE);
            }

            // The price is hidden only when both prices are zero or negative.
            if(P.FullPrice<=0 && P.price<=0)
                txtPrice.setVisibility(View.INVISIBLE);

            txtPrice.setTextColor(Color.parseColor(Utility.mem().ColorPrice));




            //SE SIAMO IN MODALITA KIOSK
            if (Utility.mem().ma.getResources().getString(R.string.kioskType) != null && Utility.mem().ma.getResources().getString(R.string.kioskType).equals("AXON")) {

                // On AXON, a non-empty summary overrides the description choice made earlier.
                if(!P.summary.equals("")){

                    txtDescr.setText(P.summary);
                }
            }


            /* TIPOLOGIA DI PRODOTTO A DISTINTA
            *  Al posto del prezzo mostro l'etichetta del prodotto composto
            * */
            if(P.TipoProdotto.equals("C")){
                // Composite products ("C") show the PRODOTTOCOMPOSTO label in place of the price,
                // after formatting has already run.
                txtPrice.setText(Utility.mem().getLbl("PRODOTTOCOMPOSTO"));
            }


            customize.setFontText(txtTitle, true, 22);
            customize.setFontText(txtDescr, false, 18);

            customize.setStyle(txtDescr, "DESCRIZIONEPRODOTTO");


            // Keeps the ColorPrice colour set earlier while applying the font.
            customize.setFontTextLeaveColor(txtPrice, true, 18);

            customize.setFontText(txtScontistica, true, 16);
            txtScontistica.setTextColor(Color.parseColor("#FFFFFF"));

            // Runs after the discount badge, so sold out wins: a grey badge with the label, a
            // faded image at alpha 0.3, and a hidden price.
            if(P.esaurito.equals("1")){
                txtScontistica.setVisibility(View.VISIBLE);
                txtScontistica.setBackgroundColor(Color.parseColor("#999999"));
                txtScontistica.setText(Utility.mem().getLbl("Sold out"));
                txtScontistica.setTextSize(14);

                imgCover.setAlpha(0.3f);
                txtPrice.setVisibility(View.INVISIBLE);
            }

            //SE SIAMO IN MODALITa KIOSK
            if (Utility.mem().ma.getResources().getString(R.string.kioskType) != null && Utility.mem().ma.getResources().getString(R.string.kioskType).equals("AXON")) {
                // On AXON, titles over 70 characters are cut to 70 plus "...". This rebuilds the
                // title from value alone, so the " x quantity" suffix is dropped for such long
                // names.
                if(P.value.length()>70)
                    txtTitle.setText(P.value.substring(0, 70)+"...");
            }

            layoutItem.refreshDrawableState();


            // Kiosk styling for "ITEMMENU" is applied last, to the whole row, so it can override
            // anything set above.
            customize.initScreenKiosk(layoutItem, "ITEMMENU", Utility.mem().ma);





        }

        catch (Exception e){
            // Only the message is logged; the row is returned in whatever state it reached.
            Log.i("GINGU","ERROR:"+e.getMessage());
        }


        return layoutItem;
    }


}
