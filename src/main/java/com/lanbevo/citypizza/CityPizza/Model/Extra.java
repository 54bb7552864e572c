package com.lanbevo.citypizza.CityPizza.Model;

/** An option of Custom.getDataExtra's lists; this flavor has none. */
public class Extra {
}
