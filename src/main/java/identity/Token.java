/*
 * Identifies a caller by account id and source application, and tells whether that application is
 * in the dna.ourApplications list from configuration.
 */
package identity;

import com.typesafe.config.ConfigFactory;

import java.util.List;

public class Token {
    /**
     * Loaded once, when the class is initialized; if the config key is missing, class
     * initialization fails.
     */
    private static final List<String> ourApplications = ConfigFactory.load().getStringList("dna.ourApplications");

    private final String accountId;
    private final String sourceApplication;

    public Token(String accountId, String sourceApplication) {
        this.accountId = accountId;
        this.sourceApplication = sourceApplication;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getSourceApplication() {
        return sourceApplication;
    }

    /**
     * An exact, case-sensitive match; a null application gives false.
     */
    public boolean isItOurApp() {
        return ourApplications.contains(sourceApplication);
    }
}
