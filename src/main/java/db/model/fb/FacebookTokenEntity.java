/*
 * Reads and writes a user's Facebook access token in the table Dynamo names for this class.
 * fetchById looks the row up by account ID through DynamoCommon.getItemOfApplication with the
 * caller's token. updateToken builds a new entity stamped with the current time and the token's
 * source application, stores it, and returns it.
 */
package db.model.fb;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;
import db.model.NetworkTokenEntity;

import identity.Token;

import java.util.Map;

import org.joda.time.LocalDateTime;

public class FacebookTokenEntity extends NetworkTokenEntity {

    public FacebookTokenEntity(String accountId, String accessToken, LocalDateTime timeWhenTokenWillBeExpired,
                            LocalDateTime refreshDate, LocalDateTime timeWhenTokenWasUpdated, String application) {
        super(accountId, accessToken, timeWhenTokenWillBeExpired, refreshDate, timeWhenTokenWasUpdated, application);
    }

    private FacebookTokenEntity(Map<String, AttributeValue> item) {
        super(item);
    }

    /**
     * Returns null when no item comes back, since fromAttributeMap maps a null item to null.
     */
    public static FacebookTokenEntity fetchById(String accountId, Token token) {
        return fromAttributeMap(DynamoCommon.getItemOfApplication(FacebookTokenEntity.class, accountId, token));
    }

    public static FacebookTokenEntity updateToken(String accountId, String accessToken, LocalDateTime timeWhenTokenWillBeExpired,
                                               LocalDateTime refreshDate, Token token) {
        // The update time is set to now and the application is taken from the token, so callers
        // cannot choose either.
        FacebookTokenEntity result = new FacebookTokenEntity(accountId, accessToken, timeWhenTokenWillBeExpired, refreshDate,
                LocalDateTime.now(), token.getSourceApplication());
        // Writes the whole entity, so the stored row and the returned object carry the same
        // values.
        DynamoCommon.putItem(Dynamo.getFinalTableName(FacebookTokenEntity.class), result.toAttributeMap());
        return result;
    }

    public static FacebookTokenEntity fromAttributeMap(Map<String, AttributeValue> item) {
        return item == null ? null : new FacebookTokenEntity(item);
    }
}
