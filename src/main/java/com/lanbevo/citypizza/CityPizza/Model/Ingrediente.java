package com.lanbevo.citypizza.CityPizza.Model;

import android.widget.CheckedTextView;

public class Ingrediente {
    public String id = "";
    public String nome = "";
    public String descrizione = "";
    public String img = "";
    public double prezzo = 0;
    public boolean isEsclusive = false;
    public boolean diBase = false;
    public boolean active = false;
    /** Per-section cap; -1 is none. */
    public int numMaxScelta = -1;
    public String IDTipoIngrediente = "";
    /** The row's view while it is shown. */
    public CheckedTextView el;
}
