/*
 * Names the supported social networks, each carrying a short id prefix string returned by its
 * getter.
 */
package constants;

public enum SocialNetworks {
    Facebook("fb-"),
    Vkontakte("vk-");

    private final String tableIdPrefix;

    SocialNetworks(String tableIdPrefix) {
        this.tableIdPrefix = tableIdPrefix;
    }

    public String getTableIdPrefix() {
        return tableIdPrefix;
    }
}
