/*
 * Keeps a numbered log of events per DNA account, each with a code, a data string and the time it
 * happened. saveList writes many events in one batch. findAllEventsSortedByIndexInDescOrder reads
 * them back highest index first, one page at a time, with the last index seen as the start of the
 * next page. Rows are keyed by account ID and EVENT_INDEX. The index values come from whoever
 * builds the events, not from this class.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;

public class StandartEventEntity {
    private final String dnaId;
    /**
     * Sequence number of the event within its account, stored under EVENT_INDEX. Reads are ordered
     * by it.
     */
    private final Long index;
    private final String eventCode;
    /**
     * Payload kept as an opaque string under EVENT_DATA.
     */
    private final String eventData;
    private final LocalDateTime timeWhenEventHappened;

    public StandartEventEntity(String dnaId, Long index, String eventCode, String eventData, LocalDateTime timeWhenEventHappened) {
        this.dnaId = dnaId;
        this.index = index;
        this.eventCode = eventCode;
        this.eventData = eventData;
        this.timeWhenEventHappened = timeWhenEventHappened;
    }

    /**
     * Turns each event into an item with toAttributeMap and sends them all in one batchWrite to
     * this class's table.
     */
    public static void saveList(List<StandartEventEntity> events, Token token) {
        List<Map<String, AttributeValue>> items = new ArrayList<>();
        for (StandartEventEntity eachEvent : events) {
            items.add(eachEvent.toAttributeMap());
        }
        Map<String, List<Map<String, AttributeValue>>> tableItems = new HashMap<>();
        tableItems.put(Dynamo.getFinalTableName(StandartEventEntity.class), items);
        DynamoCommon.batchWrite(tableItems, token);
    }

    /**
     * A page of the account's events, newest first, after the event numbered startFromId (from the newest where it is null).
     */
    public static List<StandartEventEntity> findAllEventsSortedByIndexInDescOrder(String dnaId, Long startFromId, Integer count, Token token) {
        // withScanIndexForward(false) reverses the sort-key order, so higher EVENT_INDEX values
        // come first.
        QueryRequest request = new QueryRequest(Dynamo.getFinalTableName(StandartEventEntity.class))
                .withScanIndexForward(false)
                .addKeyConditionsEntry("ID", new Condition().withComparisonOperator(ComparisonOperator.EQ).withAttributeValueList(new AttributeValue(dnaId)));
        // The query resumes just past the given index. With startFromId 10 in descending order,
        // the page starts at 9 or the next lower index present.
        if (startFromId != null) {
            request.setExclusiveStartKey(DynamoCommon.item("ID", dnaId, "EVENT_INDEX", startFromId));
        }
        List<StandartEventEntity> result = new ArrayList<>();
        // Converts each item inline, using the same attribute names toAttributeMap writes.
        for (Map<String, AttributeValue> eachItem : DynamoCommon.query(request, count)) {
            result.add(new StandartEventEntity(
                    DynamoCommon.getString(eachItem, "ID"),
                    DynamoCommon.getLong(eachItem, "EVENT_INDEX"),
                    DynamoCommon.getString(eachItem, "EVENT_CODE"),
                    DynamoCommon.getString(eachItem, "EVENT_DATA"),
                    DynamoCommon.getDate(eachItem, "HAPPENED")));
        }
        return result;
    }

    public Map<String, AttributeValue> toAttributeMap() {
        return DynamoCommon.item("ID", dnaId, "EVENT_INDEX", index, "EVENT_CODE", eventCode, "EVENT_DATA", eventData,
                "HAPPENED", timeWhenEventHappened);
    }

    public String getDnaId() {
        return dnaId;
    }

    public Long getIndex() {
        return index;
    }

    public String getEventCode() {
        return eventCode;
    }

    public String getEventData() {
        return eventData;
    }

    public LocalDateTime getTimeWhenEventHappened() {
        return timeWhenEventHappened;
    }
}
