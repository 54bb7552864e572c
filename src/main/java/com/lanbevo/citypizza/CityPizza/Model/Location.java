package com.lanbevo.citypizza.CityPizza.Model;

/** A location of the chain, as the home grid shows it. */
public class Location {
    public String id = "";
    public String name = "";
    public String address = "";
    public String servizioAttivo = "";
    public String ImageCopertina = "";
}
