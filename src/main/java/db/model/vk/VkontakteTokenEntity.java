/*
 * Reads and writes a user's Vkontakte access token in the table Dynamo names for this class.
 * fetchById looks the row up by account ID through DynamoCommon.getItemOfApplication with the
 * caller's token. updateToken builds a new entity stamped with the current time and the token's
 * source application, stores it, and returns it.
 */
package db.model.vk;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;
import db.model.NetworkTokenEntity;

import identity.Token;

import java.util.Map;

import org.joda.time.LocalDateTime;

public class VkontakteTokenEntity extends NetworkTokenEntity {

    public VkontakteTokenEntity(String accountId, String accessToken, LocalDateTime timeWhenTokenWillBeExpired,
                            LocalDateTime refreshDate, LocalDateTime timeWhenTokenWasUpdated, String application) {
        super(accountId, accessToken, timeWhenTokenWillBeExpired, refreshDate, timeWhenTokenWasUpdated, application);
    }

    private VkontakteTokenEntity(Map<String, AttributeValue> item) {
        super(item);
    }

    /**
     * Returns null when no item comes back, since fromAttributeMap maps a null item to null.
     */
    public static VkontakteTokenEntity fetchById(String accountId, Token token) {
        return fromAttributeMap(DynamoCommon.getItemOfApplication(VkontakteTokenEntity.class, accountId, token));
    }

    public static VkontakteTokenEntity updateToken(String accountId, String accessToken, LocalDateTime timeWhenTokenWillBeExpired,
                                               LocalDateTime refreshDate, Token token) {
        // The update time is set to now and the application is taken from the token, so callers
        // cannot choose either.
        VkontakteTokenEntity result = new VkontakteTokenEntity(accountId, accessToken, timeWhenTokenWillBeExpired, refreshDate,
                LocalDateTime.now(), token.getSourceApplication());
        // Writes the whole entity, so the stored row and the returned object carry the same
        // values.
        DynamoCommon.putItem(Dynamo.getFinalTableName(VkontakteTokenEntity.class), result.toAttributeMap());
        return result;
    }

    public static VkontakteTokenEntity fromAttributeMap(Map<String, AttributeValue> item) {
        return item == null ? null : new VkontakteTokenEntity(item);
    }
}
