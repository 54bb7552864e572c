package com.lanbevo.citypizza.CityPizza.Model;

/** A delivery zone, with its extra and minimum order. */
public class Zona {
    public String id = "";
    public String nome = "";
    public double extra = 0;
    public double ImportoMinZona = 0;
}
