/*
 * Checked exception for a failed network registration, carrying the account id involved.
 */
package exceptions;

public class NetworkRegisterException extends Exception {
    private final String accountId;

    public NetworkRegisterException(String message, String accountId) {
        super(message);
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
