/*
 * Final ReaderException subtype whose two constructors allow an optional message but no cause.
 */
package br.gov.tordetra.lince.reader.exception;

public final class QrStateException extends ReaderException {
    public QrStateException() {
    }

    public QrStateException(String message) {
        super(message);
    }
}
