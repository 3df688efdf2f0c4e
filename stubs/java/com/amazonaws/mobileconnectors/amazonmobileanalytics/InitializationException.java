// Stand-in written by the data branch so it builds on its own; the libs branch's version replaces it.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class InitializationException extends Exception {
    public InitializationException(String message) {
        super(message);
    }
}
