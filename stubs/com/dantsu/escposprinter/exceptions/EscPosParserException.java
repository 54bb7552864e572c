// Stand-in for com.dantsu:escposprinter (not served): a printer error the app catches.
package com.dantsu.escposprinter.exceptions;

public class EscPosParserException extends Exception {
    public EscPosParserException(String message) { super(message); }
}
