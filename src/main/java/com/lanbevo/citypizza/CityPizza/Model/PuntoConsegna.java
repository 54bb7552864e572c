package com.lanbevo.citypizza.CityPizza.Model;

/** A delivery point (town) of the location, with its price and minimum order. */
public class PuntoConsegna {
    public String id = "";
    public String nome = "";
    public double prezzo = 0;
    public double importoMinimo = 0;
}
