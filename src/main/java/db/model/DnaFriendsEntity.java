/*
 * Stores the friend links of a DNA account, with one item per account and friend keyed by ID and
 * FRIEND_ID, plus a local index sorted by SCORES. Links are written in one batch, read singly by
 * full key, listed in FRIEND_ID order, or paged by descending scores. toAttributeMap and
 * fromAttributeMap use the same attribute names as the schema in Dynamo, so all three must change
 * together.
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

public class DnaFriendsEntity {
    private final String dnaId;
    private final String friendDnaId;
    /**
     * Stored as SCORES, the numeric sort key of the SCORES index. An item lacking SCORES is left
     * out of that index by DynamoDB and so never appears in the score-ordered pages.
     */
    private final Long scores;
    private final String name;
    private final String gender;
    private final String locale;
    private final String email;
    private final String pictureUrl;
    private final LocalDateTime timeWhenAccountWasCreated;

    public DnaFriendsEntity(String dnaId, String friendDnaId, Long scores, String name, String gender, String locale,
                            String email, String pictureUrl, LocalDateTime timeWhenAccountWasCreated) {
        this.dnaId = dnaId;
        this.friendDnaId = friendDnaId;
        this.scores = scores;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.timeWhenAccountWasCreated = timeWhenAccountWasCreated;
    }

    /**
     * Converts every friend before anything is sent, so a conversion failure ends the call with
     * nothing written. All items go to batchWrite as one list for the friends table.
     */
    public static void saveList(List<DnaFriendsEntity> friends, Token token) {
        List<Map<String, AttributeValue>> items = new ArrayList<>();
        for (DnaFriendsEntity eachFriend : friends) {
            items.add(eachFriend.toAttributeMap());
        }
        Map<String, List<Map<String, AttributeValue>>> tableItems = new HashMap<>();
        tableItems.put(Dynamo.getFinalTableName(DnaFriendsEntity.class), items);
        DynamoCommon.batchWrite(tableItems, token);
    }

    /**
     * Reads by the full primary key, ID plus FRIEND_ID. The result is null where getItem returns
     * no item, because fromAttributeMap maps null to null.
     */
    public static DnaFriendsEntity fetchById(String dnaId, String friendDnaId, Token token) {
        return fromAttributeMap(DynamoCommon.getItem(Dynamo.getFinalTableName(DnaFriendsEntity.class),
                DynamoCommon.item("ID", dnaId, "FRIEND_ID", friendDnaId)));
    }

    /**
     * Queries the base table on ID alone, so results come back in FRIEND_ID order, the table's
     * range key. Unlike the paged query, it passes null as the count.
     */
    public static List<DnaFriendsEntity> findAllFriendsSortedByFriendId(String dnaId, Token token) {
        QueryRequest request = new QueryRequest(Dynamo.getFinalTableName(DnaFriendsEntity.class))
                .addKeyConditionsEntry("ID", new Condition().withComparisonOperator(ComparisonOperator.EQ).withAttributeValueList(new AttributeValue(dnaId)));
        return fromAttributeMaps(DynamoCommon.query(request, null));
    }

    /**
     * A page of friends, highest scores first, after the last friend shown (from the top where lastFriendId is null),
     * with scores not above startFromScore where it is given.
     */
    public static List<DnaFriendsEntity> findAllFriendsSortedByFriendScoresInDescOrder(String dnaId, Long startFromScore, String lastFriendId,
                                                                                       Long lastFriendScore, Integer count, Token token) {
        // Queries the SCORES index with the scan direction reversed, so the highest scores come
        // first.
        QueryRequest request = new QueryRequest(Dynamo.getFinalTableName(DnaFriendsEntity.class))
                .withIndexName(Dynamo.indexName("SCORES"))
                .withScanIndexForward(false)
                .addKeyConditionsEntry("ID", new Condition().withComparisonOperator(ComparisonOperator.EQ).withAttributeValueList(new AttributeValue(dnaId)));
        // LE on the index sort key keeps only friends whose scores are at most startFromScore. For
        // example, 500 skips a friend with 800 and keeps one with 500.
        if (startFromScore != null) {
            request.addKeyConditionsEntry("SCORES", new Condition().withComparisonOperator(ComparisonOperator.LE)
                    .withAttributeValueList(new AttributeValue().withN(startFromScore.toString())));
        }
        // Resumes after the last friend of the previous page. An exclusive start key on a local
        // index needs the table keys ID and FRIEND_ID plus the index key SCORES, so
        // lastFriendScore must be that friend's stored scores.
        if (lastFriendId != null) {
            request.setExclusiveStartKey(DynamoCommon.item("ID", dnaId, "FRIEND_ID", lastFriendId, "SCORES", lastFriendScore));
        }
        return fromAttributeMaps(DynamoCommon.query(request, count));
    }

    /**
     * CREATED holds the account creation time. These attribute names must match those read by
     * fromAttributeMap.
     */
    public Map<String, AttributeValue> toAttributeMap() {
        return DynamoCommon.item("ID", dnaId, "FRIEND_ID", friendDnaId, "SCORES", scores, "NAME", name, "GENDER", gender,
                "LOCALE", locale, "EMAIL", email, "PICTURE_URL", pictureUrl, "CREATED", timeWhenAccountWasCreated);
    }

    public static DnaFriendsEntity fromAttributeMap(Map<String, AttributeValue> item) {
        if (item == null) {
            return null;
        }
        return new DnaFriendsEntity(
                DynamoCommon.getString(item, "ID"),
                DynamoCommon.getString(item, "FRIEND_ID"),
                DynamoCommon.getLong(item, "SCORES"),
                DynamoCommon.getString(item, "NAME"),
                DynamoCommon.getString(item, "GENDER"),
                DynamoCommon.getString(item, "LOCALE"),
                DynamoCommon.getString(item, "EMAIL"),
                DynamoCommon.getString(item, "PICTURE_URL"),
                DynamoCommon.getDate(item, "CREATED"));
    }

    /**
     * Keeps the order of the query results, which carries the sort order chosen by the caller.
     */
    private static List<DnaFriendsEntity> fromAttributeMaps(List<Map<String, AttributeValue>> items) {
        List<DnaFriendsEntity> result = new ArrayList<>();
        for (Map<String, AttributeValue> eachItem : items) {
            result.add(fromAttributeMap(eachItem));
        }
        return result;
    }

    public String getDnaId() {
        return dnaId;
    }

    public String getFriendDnaId() {
        return friendDnaId;
    }

    public Long getScores() {
        return scores;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getLocale() {
        return locale;
    }

    public String getEmail() {
        return email;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public LocalDateTime getTimeWhenAccountWasCreated() {
        return timeWhenAccountWasCreated;
    }
}
