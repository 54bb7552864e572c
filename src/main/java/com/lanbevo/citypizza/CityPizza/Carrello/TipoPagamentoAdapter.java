/*
 * Renders each payment type as a freshly inflated row. The row is checked when its id matches the
 * current order's payment type, and its surcharge is shown with a leading plus sign.
 */
package com.lanbevo.citypizza.CityPizza.Carrello;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.TipoPagamento;
import com.lanbevo.citypizza.CityPizza.R;

import java.util.List;

/** A payment type row: its name, checked when it is the order's, and its extra when above 0. */
public class TipoPagamentoAdapter extends ArrayAdapter<TipoPagamento> {

    private final int crtLayout;

    public TipoPagamentoAdapter(Context context, List<TipoPagamento> items, int wCol, int layout) {
        super(context, layout, items);
        this.crtLayout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused, so each row re-reads
        // the current order's payment type whenever it is drawn.
        View row = LayoutInflater.from(getContext()).inflate(crtLayout, parent, false);
        TipoPagamento tp = getItem(position);
        CheckedTextView txtNome = row.findViewById(R.id.txtNome);
        txtNome.setText(tp.nome);
        // No row is checked before a payment type is chosen, and the null test keeps the id
        // comparison from being reached in that case.
        txtNome.setChecked(Utility.mem().ordine.payType != null && Utility.mem().ordine.payType.id.equals(tp.id));
        ((TextView) row.findViewById(R.id.txtExtra)).setText(tp.extra > 0 ? "+" + Utility.getPriceFormat(tp.extra) : "");
        return row;
    }
}
