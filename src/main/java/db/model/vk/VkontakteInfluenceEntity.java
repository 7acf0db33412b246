/*
 * Vkontakte variant of the stored influence score. It adds no fields, only public construction and
 * fromAttributeMap, which returns null for a null item instead of passing it to the base
 * constructor.
 */
package db.model.vk;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.model.NetworkInfluenceEntity;

import java.util.Map;

import org.joda.time.LocalDateTime;

public class VkontakteInfluenceEntity extends NetworkInfluenceEntity {

    public VkontakteInfluenceEntity(String accountId, Double influence, LocalDateTime updated, String application) {
        super(accountId, influence, updated, application);
    }

    private VkontakteInfluenceEntity(Map<String, AttributeValue> item) {
        super(item);
    }

    public static VkontakteInfluenceEntity fromAttributeMap(Map<String, AttributeValue> item) {
        return item == null ? null : new VkontakteInfluenceEntity(item);
    }
}
