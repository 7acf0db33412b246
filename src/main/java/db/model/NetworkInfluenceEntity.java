/*
 * Holds one network influence value with its account, update time and application, and converts it
 * to and from a DynamoDB item keyed by ID and APPLICATION. DnaScoreCalculator sums the influence
 * values of a list of these entities.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.DynamoCommon;

import java.util.Map;

import org.joda.time.LocalDateTime;

/**
 * A user's influence in one social network, as the formula makes it of the profile's meta info:
 * the part that Facebook's and Vkontakte's share.
 */
public abstract class NetworkInfluenceEntity {
    private final String accountId;
    private final Double influence;
    private final LocalDateTime updated;
    private final String application;

    /**
     * influence may be null; DnaScoreCalculator skips such an entity when summing.
     */
    protected NetworkInfluenceEntity(String accountId, Double influence, LocalDateTime updated, String application) {
        this.accountId = accountId;
        this.influence = influence;
        this.updated = updated;
        this.application = application;
    }

    /**
     * Reads the same attribute names that toAttributeMap writes, so both must change together.
     */
    protected NetworkInfluenceEntity(Map<String, AttributeValue> item) {
        this(DynamoCommon.getString(item, "ID"),
                DynamoCommon.getDouble(item, "INFLUENCE"),
                DynamoCommon.getDate(item, "UPDATED"),
                DynamoCommon.getString(item, "APPLICATION"));
    }

    public Map<String, AttributeValue> toAttributeMap() {
        return DynamoCommon.item("ID", accountId, "APPLICATION", application, "INFLUENCE", influence, "UPDATED", updated);
    }

    public String getAccountId() {
        return accountId;
    }

    public Double getInfluence() {
        return influence;
    }

    public LocalDateTime getUpdated() {
        return updated;
    }

    public String getApplication() {
        return application;
    }
}
