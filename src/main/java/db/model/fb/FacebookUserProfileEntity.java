/*
 * Facebook variant of the network user profile, adding only a lookup. fetchById reads the row for
 * an account ID through DynamoCommon.getItemOfApplication with the caller's token and turns it
 * into an entity.
 */
package db.model.fb;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.DynamoCommon;
import db.model.NetworkUserProfileEntity;

import identity.Token;

import java.util.Map;

public class FacebookUserProfileEntity extends NetworkUserProfileEntity {

    public FacebookUserProfileEntity(String accountId, String name, String gender, String locale, String email, String pictureUrl,
                                  String dnaId, String birthdayDate, String relation, String application) {
        super(accountId, name, gender, locale, email, pictureUrl, dnaId, birthdayDate, relation, application);
    }

    private FacebookUserProfileEntity(Map<String, AttributeValue> item) {
        super(item);
    }

    public static FacebookUserProfileEntity fetchById(String accountId, Token token) {
        return fromAttributeMap(DynamoCommon.getItemOfApplication(FacebookUserProfileEntity.class, accountId, token));
    }

    /**
     * A null item, as for an absent row, yields null rather than reaching the base constructor,
     * which reads every field from the map.
     */
    public static FacebookUserProfileEntity fromAttributeMap(Map<String, AttributeValue> item) {
        return item == null ? null : new FacebookUserProfileEntity(item);
    }
}
