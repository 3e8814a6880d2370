package se.elnolia.security.login.codec;

/**
 * Thrown when data can not be encoded, decoded, encrypted or decrypted.
 */
public class CodecException extends Exception {

    /**
     * Constructs a CodecException with the specified detail message.
     * @param message the detail message
     */
    public CodecException(String message) {
        super(message);
    }

    /**
     * Constructs a CodecException with the specified detail message and cause.
     * @param message the detail message
     * @param cause the cause
     */
    public CodecException(String message, Throwable cause) {
        super(message, cause);
    }
}
