/*
 * Abstract checked base exception extended by each reader exception shown here; each subclass
 * exposes only the constructors it needs from these four (none, message, message plus cause,
 * cause).
 */
package br.gov.tordetra.lince.reader.exception;

public abstract class ReaderException extends Exception {
    public ReaderException() {
    }

    public ReaderException(String message) {
        super(message);
    }

    public ReaderException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReaderException(Throwable cause) {
        super(cause);
    }
}
