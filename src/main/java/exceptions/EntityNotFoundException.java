/*
 * Checked exception for a stored entity that was not found, carrying the caller's account id.
 */
package exceptions;

public class EntityNotFoundException extends Exception {
    private final String accountId;

    public EntityNotFoundException(String message, String accountId) {
        super(message);
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
