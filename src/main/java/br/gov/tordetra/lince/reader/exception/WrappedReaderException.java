/*
 * Final ReaderException subtype that wraps another Throwable, which then supplies the detail
 * message through Exception(Throwable).
 */
package br.gov.tordetra.lince.reader.exception;

public final class WrappedReaderException extends ReaderException {
    public WrappedReaderException() {
    }

    public WrappedReaderException(Throwable cause) {
        super(cause);
    }
}
