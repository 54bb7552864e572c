// Stand-in for com.dantsu:escposprinter (not served): a printer error the app catches.
package com.dantsu.escposprinter.exceptions;

public class EscPosEncodingException extends Exception {
    public EscPosEncodingException(String message) { super(message); }
}
