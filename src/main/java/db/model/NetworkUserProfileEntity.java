/*
 * Holds a user's profile on a social network together with the DNA account it is linked to, and
 * converts it to and from a DynamoDB item. All ten fields are plain strings, the birthday
 * included, so no date parsing happens here. The item constructor reads and toAttributeMap writes
 * the same attribute names, so a renamed or added field must change in both places. Subclasses add
 * the lookup and the null check on the item.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.DynamoCommon;

import java.util.Map;

/**
 * A social network's profile of a user, linked to its DNA account: the part that Facebook's and Vkontakte's share.
 */
public abstract class NetworkUserProfileEntity {
    private final String accountId;
    private final String name;
    private final String gender;
    private final String locale;
    private final String email;
    private final String pictureUrl;
    /**
     * Identifier of the linked DNA account, stored under DNA_ID. accountId is the network's own
     * identifier.
     */
    private final String dnaId;
    /**
     * Birthday kept as the raw string it arrived in, stored under BIRTHDAY rather than under the
     * field name.
     */
    private final String birthdayDate;
    private final String relation;
    private final String application;

    protected NetworkUserProfileEntity(String accountId, String name, String gender, String locale, String email, String pictureUrl,
                                       String dnaId, String birthdayDate, String relation, String application) {
        this.accountId = accountId;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.dnaId = dnaId;
        this.birthdayDate = birthdayDate;
        this.relation = relation;
        this.application = application;
    }

    /**
     * Maps every attribute with DynamoCommon.getString. The item must not be null; the subclass
     * factories check that before calling.
     */
    protected NetworkUserProfileEntity(Map<String, AttributeValue> item) {
        this(DynamoCommon.getString(item, "ID"),
                DynamoCommon.getString(item, "NAME"),
                DynamoCommon.getString(item, "GENDER"),
                DynamoCommon.getString(item, "LOCALE"),
                DynamoCommon.getString(item, "EMAIL"),
                DynamoCommon.getString(item, "PICTURE_URL"),
                DynamoCommon.getString(item, "DNA_ID"),
                DynamoCommon.getString(item, "BIRTHDAY"),
                DynamoCommon.getString(item, "RELATION"),
                DynamoCommon.getString(item, "APPLICATION"));
    }

    /**
     * Writes all ten fields. birthdayDate goes under BIRTHDAY, matching the item constructor.
     */
    public Map<String, AttributeValue> toAttributeMap() {
        return DynamoCommon.item("ID", accountId, "APPLICATION", application, "NAME", name, "GENDER", gender, "LOCALE", locale,
                "EMAIL", email, "PICTURE_URL", pictureUrl, "DNA_ID", dnaId, "BIRTHDAY", birthdayDate, "RELATION", relation);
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

    public String getDnaId() {
        return dnaId;
    }

    public String getBirthdayDate() {
        return birthdayDate;
    }

    public String getRelation() {
        return relation;
    }

    public String getApplication() {
        return application;
    }
}
