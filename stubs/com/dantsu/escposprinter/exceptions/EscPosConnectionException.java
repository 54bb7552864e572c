// Stand-in for com.dantsu:escposprinter (not served): a printer error the app catches.
package com.dantsu.escposprinter.exceptions;

public class EscPosConnectionException extends Exception {
    public EscPosConnectionException(String message) { super(message); }
}
