/*
 * Final ReaderException subtype with only the implicit no-argument constructor, so it never
 * carries a message or cause.
 */
package br.gov.tordetra.lince.reader.exception;

public final class QrLimitException extends ReaderException {
}
