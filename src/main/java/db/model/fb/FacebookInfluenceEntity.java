/*
 * Facebook variant of the stored influence score. It adds no fields, only public construction and
 * fromAttributeMap, which returns null for a null item instead of passing it to the base
 * constructor.
 */
package db.model.fb;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.model.NetworkInfluenceEntity;

import java.util.Map;

import org.joda.time.LocalDateTime;

public class FacebookInfluenceEntity extends NetworkInfluenceEntity {

    public FacebookInfluenceEntity(String accountId, Double influence, LocalDateTime updated, String application) {
        super(accountId, influence, updated, application);
    }

    private FacebookInfluenceEntity(Map<String, AttributeValue> item) {
        super(item);
    }

    public static FacebookInfluenceEntity fromAttributeMap(Map<String, AttributeValue> item) {
        return item == null ? null : new FacebookInfluenceEntity(item);
    }
}
