/*
 * Holds a DNA user's profile per account and application, keyed by ID and APPLICATION. It includes
 * attachment data for each network and a main network. The entity is immutable, so each update
 * reads the stored profile, builds a copy with the changed fields and writes the whole copy back
 * with putItem. toAttributeMap and fromAttributeMap must keep the same attribute names.
 * DnaUserProfileHistoryEntity reuses toAttributeMap for its snapshots.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import constants.SocialNetworks;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.Map;

import org.joda.time.LocalDateTime;

public class DnaUserProfileEntity {
    private final String accountId;
    private final String name;
    private final String gender;
    private final String locale;
    private final String email;
    private final String pictureUrl;
    private final Long scores;
    private final String fbAccountId;
    private final LocalDateTime timeWhenFbWasAttached;
    private final Boolean fbActive;
    private final String vkAccountId;
    private final LocalDateTime timeWhenVkWasAttached;
    private final Boolean vkActive;
    private final LocalDateTime timeWhenAccountWasCreated;
    private final SocialNetworks mainSocialNetwork;
    private final String application;

    public DnaUserProfileEntity(String accountId, String name, String gender, String locale, String email, String pictureUrl,
                                Long scores, String fbAccountId, LocalDateTime timeWhenFbWasAttached, Boolean fbActive,
                                String vkAccountId, LocalDateTime timeWhenVkWasAttached, Boolean vkActive,
                                LocalDateTime timeWhenAccountWasCreated, SocialNetworks mainSocialNetwork, String application) {
        this.accountId = accountId;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.scores = scores;
        this.fbAccountId = fbAccountId;
        this.timeWhenFbWasAttached = timeWhenFbWasAttached;
        this.fbActive = fbActive;
        this.vkAccountId = vkAccountId;
        this.timeWhenVkWasAttached = timeWhenVkWasAttached;
        this.vkActive = vkActive;
        this.timeWhenAccountWasCreated = timeWhenAccountWasCreated;
        this.mainSocialNetwork = mainSocialNetwork;
        this.application = application;
    }

    /**
     * The lookup goes through getItemOfApplication with the token. A missing item comes back as
     * null from fromAttributeMap.
     */
    public static DnaUserProfileEntity fetchById(String accountId, Token token) {
        return fromAttributeMap(DynamoCommon.getItemOfApplication(DnaUserProfileEntity.class, accountId, token));
    }

    /**
     * The profile must exist, because a null from fetchById throws a NullPointerException at the
     * first field read. Only the given network's active flag becomes false; its account id and
     * attach time are kept, and the other network is unchanged.
     */
    public static DnaUserProfileEntity deactivateSocialNetwork(String accountId, SocialNetworks network, Token token) {
        DnaUserProfileEntity old = fetchById(accountId, token);
        DnaUserProfileEntity result = new DnaUserProfileEntity(old.accountId, old.name, old.gender, old.locale, old.email, old.pictureUrl,
                old.scores, old.fbAccountId, old.timeWhenFbWasAttached, network == SocialNetworks.Facebook ? Boolean.FALSE : old.fbActive,
                old.vkAccountId, old.timeWhenVkWasAttached, network == SocialNetworks.Vkontakte ? Boolean.FALSE : old.vkActive,
                old.timeWhenAccountWasCreated, old.mainSocialNetwork, old.application);
        DynamoCommon.putItem(Dynamo.getFinalTableName(DnaUserProfileEntity.class), result.toAttributeMap());
        return result;
    }

    public static DnaUserProfileEntity updateProfileUserInfo(String accountId, String name, String gender, String locale, String email,
                                                             String pictureUrl, SocialNetworks mainSocialNetwork, Token token) {
        DnaUserProfileEntity old = fetchById(accountId, token);
        // Takes the user info fields and main network from the arguments exactly as given, so a
        // null argument clears that field. Scores, network attachments, creation time and
        // application are carried over from the stored profile, which must exist.
        DnaUserProfileEntity result = new DnaUserProfileEntity(old.accountId, name, gender, locale, email, pictureUrl,
                old.scores, old.fbAccountId, old.timeWhenFbWasAttached, old.fbActive,
                old.vkAccountId, old.timeWhenVkWasAttached, old.vkActive,
                old.timeWhenAccountWasCreated, mainSocialNetwork, old.application);
        DynamoCommon.putItem(Dynamo.getFinalTableName(DnaUserProfileEntity.class), result.toAttributeMap());
        return result;
    }

    /**
     * Every field is written. DnaUserProfileHistoryEntity adds HISTORY_TIME to the returned map,
     * so the map must stay mutable.
     */
    public Map<String, AttributeValue> toAttributeMap() {
        return DynamoCommon.item("ID", accountId, "APPLICATION", application, "NAME", name, "GENDER", gender,
                "LOCALE", locale, "EMAIL", email, "PICTURE_URL", pictureUrl, "SCORES", scores,
                "FB_ACCOUNT_ID", fbAccountId, "FB_ATTACHED", timeWhenFbWasAttached, "FB_ACTIVE", fbActive,
                "VK_ACCOUNT_ID", vkAccountId, "VK_ATTACHED", timeWhenVkWasAttached, "VK_ACTIVE", vkActive,
                "CREATED", timeWhenAccountWasCreated, "MAIN_NETWORK", mainSocialNetwork);
    }

    public static DnaUserProfileEntity fromAttributeMap(Map<String, AttributeValue> item) {
        if (item == null) {
            return null;
        }
        // The main network is read as the name of a SocialNetworks constant and resolved with
        // valueOf. An absent value gives null, but an unknown name throws, so renaming a constant
        // breaks loading profiles stored under the old name.
        String mainNetwork = DynamoCommon.getString(item, "MAIN_NETWORK");
        return new DnaUserProfileEntity(
                DynamoCommon.getString(item, "ID"),
                DynamoCommon.getString(item, "NAME"),
                DynamoCommon.getString(item, "GENDER"),
                DynamoCommon.getString(item, "LOCALE"),
                DynamoCommon.getString(item, "EMAIL"),
                DynamoCommon.getString(item, "PICTURE_URL"),
                DynamoCommon.getLong(item, "SCORES"),
                DynamoCommon.getString(item, "FB_ACCOUNT_ID"),
                DynamoCommon.getDate(item, "FB_ATTACHED"),
                DynamoCommon.getBoolean(item, "FB_ACTIVE"),
                DynamoCommon.getString(item, "VK_ACCOUNT_ID"),
                DynamoCommon.getDate(item, "VK_ATTACHED"),
                DynamoCommon.getBoolean(item, "VK_ACTIVE"),
                DynamoCommon.getDate(item, "CREATED"),
                mainNetwork == null ? null : SocialNetworks.valueOf(mainNetwork),
                DynamoCommon.getString(item, "APPLICATION"));
    }

    public String getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getLocale() {
        return locale;
    }

    public String getEmail() {
        return email;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public Long getScores() {
        return scores;
    }

    public String getFbAccountId() {
        return fbAccountId;
    }

    public LocalDateTime getTimeWhenFbWasAttached() {
        return timeWhenFbWasAttached;
    }

    public Boolean isFbActive() {
        return fbActive;
    }

    public String getVkAccountId() {
        return vkAccountId;
    }

    public LocalDateTime getTimeWhenVkWasAttached() {
        return timeWhenVkWasAttached;
    }

    public Boolean isVkActive() {
        return vkActive;
    }

    public LocalDateTime getTimeWhenAccountWasCreated() {
        return timeWhenAccountWasCreated;
    }

    public SocialNetworks getMainSocialNetwork() {
        return mainSocialNetwork;
    }

    public String getApplication() {
        return application;
    }
}
