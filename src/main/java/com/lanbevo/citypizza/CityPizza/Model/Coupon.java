package com.lanbevo.citypizza.CityPizza.Model;

/** A gift-card coupon; tipo is PERC, EURO or OMAG. */
public class Coupon {
    public String IDGiftcardCoupon = "";
    public String stato = "";
    public String tipo = "";
    public String valore = "";
    public String scadenza = "";
    public String dataRiscattoIT = "";
}
