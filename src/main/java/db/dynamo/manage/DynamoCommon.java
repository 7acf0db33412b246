/*
 * Wraps the DynamoDB client from Dynamo.client() with helpers for batch, single-item and paged
 * query calls, and converts between Java values and AttributeValue maps. Batch reads and writes
 * pass through chunks, which splits per-table lists into groups no larger than the per-call limit.
 * Each group is then resent with whatever the service reports as unprocessed until nothing is
 * left. Reads ask for strongly consistent results. item builds the keys and items for these calls,
 * and the get readers pull typed values back out of returned items.
 */
package db.dynamo.manage;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamoCommon {

    private static final Logger logger = LoggerFactory.getLogger(DynamoCommon.class);

    /**
     * Per-call cap on put and delete requests in one BatchWriteItem; chunks applies it to the
     * total across all tables, not to each table.
     */
    private static final int MAX_ITEMS_IN_BATCH_WRITE = 25;

    /**
     * Per-call cap on keys in one BatchGetItem, counted across all tables of the call.
     */
    private static final int MAX_KEYS_IN_BATCH_GET = 100;

    /**
     * Returns the found items grouped by table name, and a table with no found item is absent
     * rather than mapped to an empty list. Example: 250 keys over two tables become calls of 100,
     * 100 and 50 keys.
     */
    public static Map<String, List<Map<String, AttributeValue>>> batchGet(Map<String, List<Map<String, AttributeValue>>> tableKeys, Token token) {
        logger.info("batchGet : start : tables : " + tableKeys.keySet());
        Map<String, List<Map<String, AttributeValue>>> result = new HashMap<>();
        for (Map<String, List<Map<String, AttributeValue>>> eachChunk : chunks(tableKeys, MAX_KEYS_IN_BATCH_GET)) {
            Map<String, KeysAndAttributes> requestItems = new HashMap<>();
            for (Map.Entry<String, List<Map<String, AttributeValue>>> eachTable : eachChunk.entrySet()) {
                // Consistent read on every table so that items written just before are seen.
                requestItems.put(eachTable.getKey(), new KeysAndAttributes().withKeys(eachTable.getValue()).withConsistentRead(true));
            }
            // result is shared across chunks, so one table's items from several chunks accumulate
            // into a single list.
            getUntilProcessed(requestItems, result);
        }
        return result;
    }

    /**
     * Repeats the call with the returned unprocessed keys until that map is empty; each repeat is
     * sent at once, with no attempt limit.
     */
    private static void getUntilProcessed(Map<String, KeysAndAttributes> requestItems, Map<String, List<Map<String, AttributeValue>>> result) {
        while (!requestItems.isEmpty()) {
            BatchGetItemResult response = Dynamo.client().batchGetItem(new BatchGetItemRequest().withRequestItems(requestItems));
            for (Map.Entry<String, List<Map<String, AttributeValue>>> eachTable : response.getResponses().entrySet()) {
                if (!result.containsKey(eachTable.getKey())) {
                    result.put(eachTable.getKey(), new ArrayList<Map<String, AttributeValue>>());
                }
                result.get(eachTable.getKey()).addAll(eachTable.getValue());
            }
            // The unprocessed keys come back as KeysAndAttributes in the same form as the request,
            // so the next pass needs no rebuilding.
            requestItems = response.getUnprocessedKeys();
        }
    }

    /**
     * Every item is written as a put, which replaces any stored item with the same key; the puts
     * of all tables are sent together in groups of up to 25.
     */
    public static void batchWrite(Map<String, List<Map<String, AttributeValue>>> tableItems, Token token) {
        logger.info("batchWrite : start : tables : " + tableItems.keySet());
        Map<String, List<WriteRequest>> requests = new HashMap<>();
        for (Map.Entry<String, List<Map<String, AttributeValue>>> eachTable : tableItems.entrySet()) {
            List<WriteRequest> tableRequests = new ArrayList<>();
            for (Map<String, AttributeValue> eachItem : eachTable.getValue()) {
                tableRequests.add(new WriteRequest().withPutRequest(new PutRequest().withItem(eachItem)));
            }
            requests.put(eachTable.getKey(), tableRequests);
        }
        write(requests);
    }

    /**
     * An empty key list produces no chunk, so no request is made.
     */
    public static void batchDelete(String tableName, List<Map<String, AttributeValue>> keys) {
        logger.info("batchDelete : start : table : " + tableName + " : keys : " + keys.size());
        List<WriteRequest> tableRequests = new ArrayList<>();
        for (Map<String, AttributeValue> eachKey : keys) {
            tableRequests.add(new WriteRequest().withDeleteRequest(new DeleteRequest().withKey(eachKey)));
        }
        Map<String, List<WriteRequest>> requests = new HashMap<>();
        requests.put(tableName, tableRequests);
        write(requests);
    }

    /**
     * Each chunk is written to completion before the next one is sent, so chunks take effect in
     * list order.
     */
    private static void write(Map<String, List<WriteRequest>> requests) {
        for (Map<String, List<WriteRequest>> eachChunk : chunks(requests, MAX_ITEMS_IN_BATCH_WRITE)) {
            writeUntilProcessed(eachChunk);
        }
    }

    /**
     * Groups the entries so that each map holds at most maxInChunk entries across all its tables,
     * keeping order within a table. With a cap of 25, table A with 30 entries iterated before
     * table B with 10 gives {A:25} and then {A:5, B:10}. A table whose list is empty does not
     * appear in any chunk.
     */
    private static <T> List<Map<String, List<T>>> chunks(Map<String, List<T>> tableEntries, int maxInChunk) {
        List<Map<String, List<T>>> chunks = new ArrayList<>();
        Map<String, List<T>> chunk = new HashMap<>();
        int chunkSize = 0;
        for (Map.Entry<String, List<T>> eachTable : tableEntries.entrySet()) {
            for (T eachEntry : eachTable.getValue()) {
                if (!chunk.containsKey(eachTable.getKey())) {
                    chunk.put(eachTable.getKey(), new ArrayList<T>());
                }
                chunk.get(eachTable.getKey()).add(eachEntry);
                // The pre-increment counts the entry just added; reaching the cap closes this
                // chunk and starts a fresh one.
                if (++chunkSize == maxInChunk) {
                    chunks.add(chunk);
                    chunk = new HashMap<>();
                    chunkSize = 0;
                }
            }
        }
        // Keeps the partly filled last chunk; an empty input returns an empty list.
        if (!chunk.isEmpty()) {
            chunks.add(chunk);
        }
        return chunks;
    }

    /**
     * Resends the unprocessed items returned by each call until the service reports none.
     */
    private static void writeUntilProcessed(Map<String, List<WriteRequest>> requestItems) {
        while (!requestItems.isEmpty()) {
            requestItems = Dynamo.client().batchWriteItem(new BatchWriteItemRequest().withRequestItems(requestItems)).getUnprocessedItems();
        }
    }

    /**
     * Consistent read; the result is null when no item has this key.
     */
    public static Map<String, AttributeValue> getItem(String tableName, Map<String, AttributeValue> key) {
        return Dynamo.client().getItem(new GetItemRequest().withTableName(tableName).withKey(key).withConsistentRead(true)).getItem();
    }

    /**
     * The item of the entity's table keyed by ID and the token's source application, or null.
     */
    public static Map<String, AttributeValue> getItemOfApplication(Class<?> entityClass, String id, Token token) {
        // item leaves out null or empty values, so a token without a source application yields a
        // key with no APPLICATION attribute.
        return getItem(Dynamo.getFinalTableName(entityClass), item("ID", id, "APPLICATION", token.getSourceApplication()));
    }

    public static void putItem(String tableName, Map<String, AttributeValue> item) {
        // Unconditional put: an existing item with the same key is replaced whole.
        Dynamo.client().putItem(new PutItemRequest().withTableName(tableName).withItem(item));
    }

    /**
     * Runs the query page after page until count items are read (all of them where count is null).
     */
    public static List<Map<String, AttributeValue>> query(QueryRequest request, Integer count) {
        // The caller's request is changed in place: Limit and ExclusiveStartKey keep the values of
        // the last page. A count of 0 makes no call and returns an empty list.
        List<Map<String, AttributeValue>> result = new ArrayList<>();
        while (count == null || result.size() < count) {
            if (count != null) {
                // Limit is the remaining count, so the last page cannot overshoot. Example: count
                // 10 with 4 items read sets the next limit to 6.
                request.setLimit(count - result.size());
            }
            QueryResult response = Dynamo.client().query(request);
            result.addAll(response.getItems());
            // The page's last evaluated key becomes the next start key; it is null after the final
            // page, which ends the loop.
            request.setExclusiveStartKey(response.getLastEvaluatedKey());
            if (request.getExclusiveStartKey() == null) {
                break;
            }
        }
        return result;
    }

    /**
     * An item or key from attribute names and values: strings, dates and enums are stored as S, numbers as N,
     * booleans as BOOL; nulls and empty strings are left out.
     */
    public static Map<String, AttributeValue> item(Object... namesAndValues) {
        // Arguments alternate name and value, and names are cast to String. A LinkedHashMap keeps
        // the attributes in argument order. Example: item("ID", "a", "N", 3, "B", true, "X", null)
        // gives ID as S "a", N as N "3" and B as BOOL true, and leaves out X.
        Map<String, AttributeValue> item = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Object value = namesAndValues[i + 1];
            // Numbers go to N as their toString text, so 1.5 is stored as "1.5".
            if (value instanceof Number) {
                item.put((String) namesAndValues[i], new AttributeValue().withN(value.toString()));
            } else if (value instanceof Boolean) {
                item.put((String) namesAndValues[i], new AttributeValue().withBOOL((Boolean) value));
            } else if (value != null && !value.toString().isEmpty()) {
                item.put((String) namesAndValues[i], new AttributeValue().withS(value.toString()));
            }
        }
        return item;
    }

    /**
     * Returns null when the attribute is missing, and also when it is present but not of type S.
     */
    public static String getString(Map<String, AttributeValue> item, String name) {
        AttributeValue value = item.get(name);
        return value == null ? null : value.getS();
    }

    public static Long getLong(Map<String, AttributeValue> item, String name) {
        AttributeValue value = item.get(name);
        // Long.valueOf throws NumberFormatException on a decimal N such as "1.5".
        return value == null ? null : Long.valueOf(value.getN());
    }

    public static Integer getInteger(Map<String, AttributeValue> item, String name) {
        AttributeValue value = item.get(name);
        // Integer.valueOf throws NumberFormatException when the N text is decimal or outside the
        // int range.
        return value == null ? null : Integer.valueOf(value.getN());
    }

    public static Double getDouble(Map<String, AttributeValue> item, String name) {
        AttributeValue value = item.get(name);
        return value == null ? null : Double.valueOf(value.getN());
    }

    public static Boolean getBoolean(Map<String, AttributeValue> item, String name) {
        AttributeValue value = item.get(name);
        // Returns null when the attribute is missing or has no BOOL value.
        return value == null ? null : value.getBOOL();
    }

    public static LocalDateTime getDate(Map<String, AttributeValue> item, String name) {
        AttributeValue value = item.get(name);
        // Parses the ISO text that item stores from LocalDateTime.toString().
        return value == null ? null : LocalDateTime.parse(value.getS());
    }
}
