/*
 * Maps a VK user profile to and from DynamoDB items and leaves all fields and attribute handling
 * to NetworkUserProfileEntity. A profile is read by account id within the token's application, and
 * an absent item yields null instead of an entity.
 */
package db.model.vk;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.DynamoCommon;
import db.model.NetworkUserProfileEntity;

import identity.Token;

import java.util.Map;

public class VkontakteUserProfileEntity extends NetworkUserProfileEntity {

    public VkontakteUserProfileEntity(String accountId, String name, String gender, String locale, String email, String pictureUrl,
                                  String dnaId, String birthdayDate, String relation, String application) {
        super(accountId, name, gender, locale, email, pictureUrl, dnaId, birthdayDate, relation, application);
    }

    /**
     * Only fromAttributeMap calls this constructor, and it screens out a null item first.
     */
    private VkontakteUserProfileEntity(Map<String, AttributeValue> item) {
        super(item);
    }

    public static VkontakteUserProfileEntity fetchById(String accountId, Token token) {
        // Returns null whenever the fetched map is null, because the map goes straight to
        // fromAttributeMap.
        return fromAttributeMap(DynamoCommon.getItemOfApplication(VkontakteUserProfileEntity.class, accountId, token));
    }

    public static VkontakteUserProfileEntity fromAttributeMap(Map<String, AttributeValue> item) {
        return item == null ? null : new VkontakteUserProfileEntity(item);
    }
}
