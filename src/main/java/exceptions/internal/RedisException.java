/*
 * Checked wrapper for a failed Redis call that keeps the failure as its cause.
 */
package exceptions.internal;

public class RedisException extends Exception {
    public RedisException(Throwable cause) {
        super(cause);
    }
}
