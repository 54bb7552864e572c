// Stand-in for com.dantsu:escposprinter (not served): a printer error the app catches.
package com.dantsu.escposprinter.exceptions;

public class EscPosBarcodeException extends Exception {
    public EscPosBarcodeException(String message) { super(message); }
}
