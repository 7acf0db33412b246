/*
 * Checked exception for a related object that does not exist, carrying the account id involved.
 */
package exceptions;

public class RelatedObjectNotExistException extends Exception {
    private final String accountId;

    public RelatedObjectNotExistException(String message, String accountId) {
        super(message);
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
