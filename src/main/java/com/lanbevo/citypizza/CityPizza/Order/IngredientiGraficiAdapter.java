/*
 * Binds a list of Ingrediente objects to selectable rows and keeps the selection in act.p, the
 * dish being customised in PietanzaDetailGraficaActivity. getView builds each row: image, colours,
 * fonts, price, description and the initial on/off state. It also attaches a row tap that adds or
 * toggles the ingredient, and a minus path that removes it. Additions go through the row tap:
 * extra ingredients go into p.variazioni, removed base ingredients into p.ingDaTogliere, and the
 * exclusive pick into p.variazioneEsclusiva. rimuoviMultiplo undoes one step, and setActiveOrNot
 * is the single place that restyles a row for either state. Each item's el field points at its
 * last-drawn name view, so a tap in one row can deselect exclusive ingredients in other rows.
 */
package com.lanbevo.citypizza.CityPizza.Order;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Ingrediente;
import com.lanbevo.citypizza.CityPizza.R;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.StringTokenizer;

/**
 * Rows are inflated from the layout passed in, which must contain every view id that getView and
 * setActiveOrNot look up.
 */
public class IngredientiGraficiAdapter extends ArrayAdapter<Ingrediente> {

    int crtLayout;
    private List<Ingrediente> items;
    private Context context;
    private int wCol;
    /**
     * Owning activity; its p field holds the variation lists that every click handler reads and
     * changes.
     */
    private PietanzaDetailGraficaActivity act;

    public IngredientiGraficiAdapter(Context context, List<Ingrediente> pItems, int pColonne, int pLayout, PietanzaDetailGraficaActivity act){
        super(context,pLayout,pItems);
        this.crtLayout = pLayout;
        this.items = pItems;
        this.context = context;
        this.wCol = pColonne;
        this.act = act;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a fresh row and rebinds all its
        // listeners, and no stale state carries over from a recycled view.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View row = inflater.inflate(crtLayout,parent,false);

        final Ingrediente item = items.get(position);
        Custom c = new Custom();
        /*SCHIFOSI METODI X SETTARE CARATTERISTICHE A RUNTIME*/
        TextView txtNomeSez = row.findViewById(R.id.txtNomeSezione);
        // Colours come from global settings strings; Color.parseColor throws
        // IllegalArgumentException if any of them is not a valid colour string.
        txtNomeSez.setBackgroundColor(Color.parseColor(Utility.mem().ColorTabBar));
        txtNomeSez.setTextColor(Color.parseColor(Utility.mem().ColorTextBtn));
        TextView txtPrice = row.findViewById(R.id.txtPrice);
        txtPrice.setTextColor(Color.parseColor(Utility.mem().ColorPrice));
        final CheckedTextView txtNomeIngrediente = row.findViewById(R.id.txtNomeIngrediente);
        ImageView imgIngrediente = row.findViewById(R.id.imgIngrediente);
        imgIngrediente.setClipToOutline(true);



        // With no image name, the app logo is shown faded to 20% opacity; otherwise the image is
        // fetched asynchronously by Picasso from the configured base URL plus the name.
        if(item.img.equals("")){
            imgIngrediente.setAlpha(0.2f);
            imgIngrediente.setImageResource(c.logoInt);
            imgIngrediente.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }else{
            String url = (Utility.mem().baseURLimage + item.img);
            imgIngrediente.setAlpha(1f);
            imgIngrediente.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Picasso.get().load(url).into(imgIngrediente);
        }
        // deleteBtt is hidden by setActiveOrNot in both states, so its listener is reached only
        // through performClick from the minus button.
        final ImageView deleteBtt = row.findViewById(R.id.deleteBtt);
        final TextView txtBadge = row.findViewById(R.id.txtBadge);
        View.OnClickListener deleteVariazione = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("GINGU","RIMUOVILO");
                rimuoviMultiplo(item,txtNomeIngrediente,deleteBtt,row,txtBadge);
            }
        };
        deleteBtt.setOnClickListener(deleteVariazione);





        // The "AXON" kiosk type gets larger text sizes (24/22/45 instead of 14/12/35); resize uses
        // the same check to choose its icon size.
        if(Utility.mem().ma.getResources().getString(R.string.kioskType)!=null && Utility.mem().ma.getResources().getString(R.string.kioskType).equals("AXON")){
            c.setFontText(txtNomeIngrediente,false,24);
            c.setFontText(txtPrice,false,22);
            c.setFontText(txtNomeSez,true,45);
        }else{
            c.setFontText(txtNomeIngrediente,false,14);
            c.setFontText(txtPrice,false,12);
            c.setFontText(txtNomeSez,true,35);
        }


        // The row is rebuilt on every getView call, so el always refers to the most recently drawn
        // name view for this item. The exclusive-deselect loop in the row click relies on it.
        item.el = txtNomeIngrediente;
        /*FINE*/

        Log.i("GINGU","CHECKED:"+item.active);
        //Definisco il tag da utilizzare dai pulsanti + e -
        row.setTag(position);

        //Setto la label del ingrediente
        txtNomeIngrediente.setText(item.nome);

        // A nonzero price is shown with its sign: 1.5 becomes "+" plus the formatted 1.5, and -1
        // keeps the formatter's own minus sign. A zero price, or a fixed-price dish ("1") with a
        // non-exclusive ingredient, shows no price.
        if(item.prezzo!=0) {
            if (act.p.PrezzoFisso.equals("1") && !item.isEsclusive) {
                txtNomeIngrediente.setText(item.nome);
                txtPrice.setText("");
            } else {
                if (item.prezzo > 0) {
                    txtPrice.setText("+" + Utility.getPriceFormat(item.prezzo));
                } else {
                    txtPrice.setText(Utility.getPriceFormat(item.prezzo));
                }
            }
        }else{
            txtNomeIngrediente.setText(item.nome);
            txtPrice.setText("");
        }
        //Se e' una variazione esclusiva e l'utente l'ha selezionata
        if (act.p.variazioneEsclusiva!=null && item.id.equals(act.p.variazioneEsclusiva.id)) {
            // The exclusive choice stored on the dish wins over the item's own flag, so an
            // exclusive row comes back checked after it is redrawn.
            item.active = true;
            setActiveOrNot(txtNomeIngrediente,true,deleteBtt, row);
        }


        // Non-exclusive rows start from item.active and turn on if the dish already holds a
        // variation with this id. A base ingredient that is listed for removal is forced off,
        // whatever the earlier steps decided.
        if(!item.isEsclusive){
            Boolean active = item.active;
            if(!item.active && act.p.getVariazione(item.id)!=null){
                active=true;
            }
            if(item.diBase && act.p.getVariazioneIngDaTogliere(item.id)!=null){
                active=false;
            }
            setActiveOrNot(txtNomeIngrediente,active,deleteBtt,row);
        }

        // Height 0 collapses the section header inside every row.
        ViewGroup.LayoutParams params = txtNomeSez.getLayoutParams();
        params.height = 0;
        txtNomeSez.setLayoutParams(params);
        //Setto la descrizione
        Log.i("GINGU",item.descrizione);
        // The description is appended as small HTML text under the name; the name and description
        // are inserted into the markup without escaping.
        if(!item.descrizione.equals("")){
            txtNomeIngrediente.setText(Html.fromHtml(txtNomeIngrediente.getText()+"<br/><small>"+item.descrizione+"</small>"));
        }



         /*Permette l'attivazione/ disattivazione dell'ingrediente*/
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View inNewRow) {
                    CheckedTextView txtNomeIngrediente = inNewRow.findViewById(R.id.txtNomeIngrediente);
                    final ImageView deleteBtt = inNewRow.findViewById(R.id.deleteBtt);
                    TextView txtBadge = inNewRow.findViewById(R.id.txtBadge);

                    // The tag is the adapter position set during getView, so the handler resolves
                    // the item from items rather than from the captured variable.
                    Integer tag = Integer.parseInt(inNewRow.getTag().toString());
                    final Ingrediente ingrediente = items.get(tag);


                    // The delete listener is bound again on each tap; it targets the same item
                    // because the tag and the captured item refer to the same position.
                    View.OnClickListener deleteVariazione = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.i("GINGU","RIMUOVILO");
                            rimuoviMultiplo(ingrediente,txtNomeIngrediente,deleteBtt,row,txtBadge);
                        }
                    };
                    deleteBtt.setOnClickListener(deleteVariazione);



                    // This unchecks every other exclusive ingredient whose view has been drawn (el
                    // set) before the tapped one is toggled, styling each in its own row (the
                    // ingContainer holding its el).
                    if (ingrediente.isEsclusive) {
                        // The loop only reaches exclusive items that have been drawn at least once
                        // (el not null). It passes this row's deleteBtt, which setActiveOrNot
                        // hides in either state anyway.
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).isEsclusive && items.get(i).el != null && items.get(i) != ingrediente) {
                                setActiveOrNot(items.get(i).el,false,deleteBtt, (View) items.get(i).el.getParent().getParent());
                            }
                        }
                    }

                    // A tap turns a checked row off only when multiple variations are disabled or
                    // the item is a base ingredient. With the module on, tapping a checked extra
                    // falls through and adds another copy instead.
                    if(txtNomeIngrediente.isChecked() && (!CityGram.getModulo("VARIAZIONIMULTIPLE") || ingrediente.diBase)){
                        txtNomeIngrediente.setChecked(false);
                        setActiveOrNot(txtNomeIngrediente,false,deleteBtt, row);
                        //Rimuovo l'ingrediente dalla lista delle variazioni o degli ingredienti da rimuovere
                        if(ingrediente.isEsclusive){
                            act.p.variazioneEsclusiva = null;
                        }else{
                            Ingrediente ingredienteVariazione = act.p.getVariazione(ingrediente.id);
                            if(ingredienteVariazione!=null){
                                act.p.variazioni.remove(ingredienteVariazione);
                            }else{
                                if(ingrediente.diBase){
                                    act.p.ingDaTogliere.add(ingrediente);
                                }
                            }
                        }
                    }else{
                        // Only this branch enforces limits: the dish-wide limit, or the
                        // per-section numMaxScelta when that is not -1.
                        Log.i("GINGU ", ""+act.p.NumVarAmmesse);
                        Log.i("GINGU",""+act.p.getVariazioniCount());
                        // The dish-wide limit applies only when numMaxScelta is -1, and free or
                        // exclusive items bypass it. Example: NumVarAmmesse 3 with 3 variations
                        // already added blocks a priced extra, while a free one is still added.
                        if((act.p.NumVarAmmesse>act.p.getVariazioniCount() || ingrediente.prezzo==0 || ingrediente.isEsclusive) && ingrediente.numMaxScelta==-1){
                            txtNomeIngrediente.setChecked(true);

                            if(CityGram.getModulo("VARIAZIONIMULTIPLE")){
                                // StringTokenizer keeps the text before the first "["; a name that
                                // is empty or made only of "[" makes nextToken throw
                                // NoSuchElementException.
                                StringTokenizer st = new StringTokenizer(ingrediente.nome, "[");
                                String nomeIng = st.nextToken();
                                // The badge is set before the add, so it shows the count after the
                                // add: for 2 existing copies it shows 3.
                                txtBadge.setText(""+(act.p.getTipiVariazioni(ingrediente.id)+1));
                                ingrediente.nome = nomeIng;
                                txtNomeIngrediente.setText(ingrediente.nome);
                            }
                            setActiveOrNot(txtNomeIngrediente,true,deleteBtt, row);
                            //Aggiungo l'ingrediente dalla lista delle variazioni o degli ingredienti da rimuovere
                            if(ingrediente.isEsclusive){
                                act.p.variazioneEsclusiva = ingrediente;
                            }else{
                                // Re-selecting a base ingredient just cancels its pending removal;
                                // it is never added to variazioni.
                                if(!ingrediente.diBase) {
                                    act.p.variazioni.add(ingrediente);
                                }else{
                                    Ingrediente ingredienteVariazioneIngDaTogliere = act.p.getVariazioneIngDaTogliere(ingrediente.id);
                                    if(ingredienteVariazioneIngDaTogliere!=null){
                                        act.p.ingDaTogliere.remove(ingredienteVariazioneIngDaTogliere);
                                    }
                                }
                            }
                        }else{
                            // The section limit counts variations in this ingredient's
                            // IDTipoIngrediente. Example: numMaxScelta 2 with 1 already chosen in
                            // that section adds the item; with 2 chosen, the message below is
                            // shown.
                            if(ingrediente.numMaxScelta!=-1 && ingrediente.numMaxScelta>act.p.getVariazioniBySezioneCount(ingrediente.IDTipoIngrediente)){
                                txtNomeIngrediente.setChecked(true);
                                if(CityGram.getModulo("VARIAZIONIMULTIPLE")){
                                    StringTokenizer st = new StringTokenizer(ingrediente.nome, "[");
                                    String nomeIng = st.nextToken();
                                    txtBadge.setText(""+(act.p.getTipiVariazioni(ingrediente.id)+1));
                                    ingrediente.nome = nomeIng;
                                    txtNomeIngrediente.setText(ingrediente.nome);
                                }
                                setActiveOrNot(txtNomeIngrediente,true,deleteBtt, row);
                                //Aggiungo l'ingrediente dalla lista delle variazioni o degli ingredienti da rimuovere
                                if (ingrediente.isEsclusive) {
                                    act.p.variazioneEsclusiva = ingrediente;
                                } else {
                                    if (!ingrediente.diBase) {
                                        act.p.variazioni.add(ingrediente);
                                    } else {
                                        Ingrediente ingredienteVariazioneIngDaTogliere = act.p.getVariazioneIngDaTogliere(ingrediente.id);
                                        if (ingredienteVariazioneIngDaTogliere != null) {
                                            act.p.ingDaTogliere.remove(ingredienteVariazioneIngDaTogliere);
                                        }
                                    }
                                }
                            }else {
                                // The message's [NUMAGGIUNTE] placeholder is filled with the
                                // section limit when one is set, otherwise with the dish-wide
                                // limit.
                                Utility.showMsg(act, Utility.mem().getLbl("ERRMAXVARIAZIONIRAGGIUNTO").replace("[NUMAGGIUNTE]", "" + (ingrediente.numMaxScelta != -1 ? ingrediente.numMaxScelta : act.p.NumVarAmmesse)));
                            }
                        }
                    }

            }
        });

        // Plus replays a row tap, so it follows the same limits and multiple-copy logic as tapping
        // the row.
        Button btnPlus = row.findViewById(R.id.bttAdd);
        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                row.performClick();
            }
        });
        // Minus goes through deleteBtt's listener, which calls rimuoviMultiplo for this item.
        Button btnMinus = row.findViewById(R.id.bttMinus);
        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteBtt.performClick();
            }
        });

        txtNomeIngrediente.requestLayout();

        return row;
    }

    /**
     * Removes one matching variation, or records a base ingredient as removed when none is
     * present, or clears the exclusive choice. The row stays active while getTipiVariazioni is still above zero, and the badge
     * shows the remaining count.
     */
    private void rimuoviMultiplo(Ingrediente ingrediente, CheckedTextView checkedText, ImageView deleteBtt, View row, TextView txtBadge) {
        //Se e' stata una variazione aggiuntiva o tolta
        Ingrediente ingredienteVariazione = act.p.getVariazione(ingrediente.id);
        // Only one matching variation is removed per call. With no variation left, a base
        // ingredient is added to ingDaTogliere again on each call, and an exclusive one is
        // cleared.
        if (ingredienteVariazione != null) {
            act.p.variazioni.remove(ingredienteVariazione);
        } else {
            if (ingrediente.diBase) {
                act.p.ingDaTogliere.add(ingrediente);
            }
            if (ingrediente.isEsclusive) {
                act.p.variazioneEsclusiva = null;
            }
        }
        StringTokenizer st = new StringTokenizer(ingrediente.nome, "[");
        String nomeIng = st.nextToken();
        // The badge is recomputed after the removal: 3 copies become 2, the badge shows 2 and the
        // row stays on; at 0 the row turns off.
        if(act.p.getTipiVariazioni(ingrediente.id)>0) {
            txtBadge.setText("" + (act.p.getTipiVariazioni(ingrediente.id)));
            checkedText.setText(nomeIng);
            setActiveOrNot(checkedText, true, deleteBtt, row);
        }else{
            checkedText.setText(nomeIng);
            setActiveOrNot(checkedText, false, deleteBtt, row);
        }
    }



    /**
     * row.findViewById also matches row itself. That lets the exclusive loop pass the ingContainer
     * that holds el, and lets row clicks pass the whole row.
     */
    private void setActiveOrNot(CheckedTextView el, Boolean active, ImageView deleteBtt, View row) {
        ConstraintLayout ingContainer = row.findViewById(R.id.ingContainer);
        TextView txtBadge = row.findViewById(R.id.txtBadge);
        Button btnPlus = row.findViewById(R.id.bttAdd);
        Button btnMinus = row.findViewById(R.id.bttMinus);
        // An active row shows the plus and minus buttons and the badge; an inactive one uses
        // INVISIBLE, so those views keep their space and the layout does not shift when toggled.
        if(active){
            el.setChecked(true);
            ingContainer.setBackground(getContext().getResources().getDrawable(R.drawable.round_corner_lightgreen));

            Drawable dd = getContext().getResources().getDrawable(R.drawable.ingsel);
            dd.setColorFilter(Color.parseColor(Utility.mem().ColorCart), PorterDuff.Mode.SRC_ATOP);
            btnMinus.setVisibility(View.VISIBLE);
            btnPlus.setVisibility(View.VISIBLE);
            txtBadge.setVisibility(View.VISIBLE);
            deleteBtt.setVisibility(View.GONE);
        }else{
            ingContainer.setBackgroundColor(Color.parseColor("#FFFFFF"));
            el.setChecked(false);
            deleteBtt.setVisibility(View.GONE);
            txtBadge.setVisibility(View.INVISIBLE);
            btnMinus.setVisibility(View.INVISIBLE);
            btnPlus.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Measures the text with its width capped at the screen width and an unconstrained height, so
     * the result is the height the wrapped text would need.
     */
    public static int getHeight(final TextView tv){
        tv.measure(View.MeasureSpec.makeMeasureSpec(screenWidth(tv.getContext()), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return tv.getMeasuredHeight();
    }

    /**
     * Ritorna la larghezza dello schermo in pixel
     * @param context il context
     * @return la larghezza in pixel
     */
    public static int screenWidth(final Context context) {
            final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();
            return display.getWidth();
    }

    /**
     * Scales the drawable to a square icon of 12dp, or 40dp on AXON kiosks, without bitmap
     * filtering, and tints it with the cart colour. The input must be a BitmapDrawable, or the
     * cast throws ClassCastException.
     */
    private Drawable resize(Drawable image) {
        int width = (int) Utility.convertDpToPixel(12,getContext());
        if(Utility.mem().ma.getResources().getString(R.string.kioskType)!=null && Utility.mem().ma.getResources().getString(R.string.kioskType).equals("AXON")){
            width = (int) Utility.convertDpToPixel(40,getContext());
        }
        Bitmap b = ((BitmapDrawable)image).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width, width, false);
        BitmapDrawable resized = new BitmapDrawable(getContext().getResources(),bitmapResized);
        resized.setColorFilter(Color.parseColor(Utility.mem().ColorCart), PorterDuff.Mode.SRC_ATOP);
        return resized;
    }
}
