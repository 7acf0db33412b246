/*
 * Links an account id carried by the token to a DNA account id, with one item per id keyed by ID.
 * fetchByToken looks up the link for the token's account, and deleteItems removes several links in
 * one batch delete.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Level1AccountEntity {
    private final String id;
    private final String dnaAccountId;

    public Level1AccountEntity(String id, String dnaAccountId) {
        this.id = id;
        this.dnaAccountId = dnaAccountId;
    }

    public static Level1AccountEntity fetchByToken(Token token) {
        Map<String, AttributeValue> item = DynamoCommon.getItem(Dynamo.getFinalTableName(Level1AccountEntity.class),
                DynamoCommon.item("ID", token.getAccountId()));
        // Returns null where the token's account has no link yet.
        return item == null ? null : new Level1AccountEntity(DynamoCommon.getString(item, "ID"), DynamoCommon.getString(item, "DNA_ACCOUNT_ID"));
    }

    /**
     * Only each entity's ID key is sent, so the DNA account id plays no part in the delete.
     */
    public static void deleteItems(List<Level1AccountEntity> entities, Token token) {
        List<Map<String, AttributeValue>> keys = new ArrayList<>();
        for (Level1AccountEntity eachEntity : entities) {
            keys.add(DynamoCommon.item("ID", eachEntity.id));
        }
        DynamoCommon.batchDelete(Dynamo.getFinalTableName(Level1AccountEntity.class), keys);
    }

    public Map<String, AttributeValue> toAttributeMap() {
        return DynamoCommon.item("ID", id, "DNA_ACCOUNT_ID", dnaAccountId);
    }

    public String getId() {
        return id;
    }

    public String getDnaAccountId() {
        return dnaAccountId;
    }
}
