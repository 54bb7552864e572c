package com.lanbevo.citypizza.CityPizza.Model;

/** A delivery time slot and its extra. */
public class Orario {
    public String value = "";
    public double ExtraTC = 0;
}
