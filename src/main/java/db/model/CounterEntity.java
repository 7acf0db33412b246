/*
 * Keeps named counters in DynamoDB, with one item per name holding COUNTER_VALUE.
 * nextGlobalCounter increments a counter in a single update that returns the new value, and
 * currentGlobalCounter only reads it.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ReturnValue;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.Map;

public class CounterEntity {

    /**
     * ADD on an absent item or attribute starts from 0, so the first call for a name returns 1.
     * The increment is done by the store, so concurrent callers each get a distinct value.
     */
    public static Long nextGlobalCounter(String name, Token token) {
        Map<String, AttributeValue> values = DynamoCommon.item(":one", 1);
        Map<String, AttributeValue> counter = Dynamo.client().updateItem(new UpdateItemRequest()
                .withTableName(Dynamo.getFinalTableName(CounterEntity.class))
                .withKey(DynamoCommon.item("ID", name))
                .withUpdateExpression("ADD COUNTER_VALUE :one")
                .withExpressionAttributeValues(values)
                .withReturnValues(ReturnValue.UPDATED_NEW)).getAttributes();
        return DynamoCommon.getLong(counter, "COUNTER_VALUE");
    }

    public static Long currentGlobalCounter(String name, Token token) {
        Map<String, AttributeValue> counter = DynamoCommon.getItem(Dynamo.getFinalTableName(CounterEntity.class), DynamoCommon.item("ID", name));
        // A name that was never incremented has no item and reads as 0.
        return counter == null ? 0L : DynamoCommon.getLong(counter, "COUNTER_VALUE");
    }
}
