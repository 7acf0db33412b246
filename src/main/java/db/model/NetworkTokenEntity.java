/*
 * Holds one user's social network access token with its expiry, refresh and update times, and maps
 * it to and from a DynamoDB item. The item constructor and toAttributeMap use the same six
 * attribute names, and the three dates are stored as EXPIRES, REFRESH and UPDATED rather than
 * under their field names. Subclasses add the fetch and update operations and the null check that
 * precedes the item constructor.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.DynamoCommon;

import java.util.Map;

import org.joda.time.LocalDateTime;

/**
 * A social network's access token of a user: the part that Facebook's and Vkontakte's share.
 */
public abstract class NetworkTokenEntity {
    private final String accountId;
    private final String accessToken;
    /**
     * Stored under EXPIRES, not under the field name.
     */
    private final LocalDateTime timeWhenTokenWillBeExpired;
    private final LocalDateTime refreshDate;
    /**
     * Stored under UPDATED. The subclasses' updateToken sets it to the local time of the save.
     */
    private final LocalDateTime timeWhenTokenWasUpdated;
    private final String application;

    protected NetworkTokenEntity(String accountId, String accessToken, LocalDateTime timeWhenTokenWillBeExpired,
                                 LocalDateTime refreshDate, LocalDateTime timeWhenTokenWasUpdated, String application) {
        this.accountId = accountId;
        this.accessToken = accessToken;
        this.timeWhenTokenWillBeExpired = timeWhenTokenWillBeExpired;
        this.refreshDate = refreshDate;
        this.timeWhenTokenWasUpdated = timeWhenTokenWasUpdated;
        this.application = application;
    }

    /**
     * Reads each field by attribute name from a non-null item. The three dates go through
     * DynamoCommon.getDate, the rest through getString.
     */
    protected NetworkTokenEntity(Map<String, AttributeValue> item) {
        this(DynamoCommon.getString(item, "ID"),
                DynamoCommon.getString(item, "ACCESS_TOKEN"),
                DynamoCommon.getDate(item, "EXPIRES"),
                DynamoCommon.getDate(item, "REFRESH"),
                DynamoCommon.getDate(item, "UPDATED"),
                DynamoCommon.getString(item, "APPLICATION"));
    }

    /**
     * Writes the same six attribute names the item constructor reads, with ID and APPLICATION
     * first.
     */
    public Map<String, AttributeValue> toAttributeMap() {
        return DynamoCommon.item("ID", accountId, "APPLICATION", application, "ACCESS_TOKEN", accessToken,
                "EXPIRES", timeWhenTokenWillBeExpired, "REFRESH", refreshDate, "UPDATED", timeWhenTokenWasUpdated);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public LocalDateTime getTimeWhenTokenWillBeExpired() {
        return timeWhenTokenWillBeExpired;
    }

    public LocalDateTime getRefreshDate() {
        return refreshDate;
    }

    public LocalDateTime getTimeWhenTokenWasUpdated() {
        return timeWhenTokenWasUpdated;
    }

    public String getApplication() {
        return application;
    }
}
