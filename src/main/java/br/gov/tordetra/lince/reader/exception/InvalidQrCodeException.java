/*
 * Final checked ReaderException subtype with no state of its own; its three constructors just
 * forward an optional message and cause to the base class.
 */
package br.gov.tordetra.lince.reader.exception;

public final class InvalidQrCodeException extends ReaderException {
    public InvalidQrCodeException() {
    }

    public InvalidQrCodeException(String message) {
        super(message);
    }

    public InvalidQrCodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
