/*
 * Holds the signed-up user's id, token, address, credit and delivery point. Utility saves these to
 * preferences and restores them.
 */
package com.lanbevo.citypizza.CityPizza.Core;

import com.lanbevo.citypizza.CityPizza.Model.PuntoConsegna;

/** The signed-up user. */
public class User {
    public String id = "";
    public String token = "";
    public String address = "";
    public Double credito = 0.0;
    public PuntoConsegna puntoConsegna = new PuntoConsegna();
}
