/*
 * Stores the friends a DNA account has on social networks, one row per account ID and friend ID,
 * and pages through them in three orders. saveList and deleteItems work on whole lists in one
 * batch call, and inviteFriend stamps a single row with the current time. Name-ordered reads use a
 * NAME index or a NETWORK_NAME index. NETWORK_NAME is derived in toAttributeMap as the network,
 * then '#', then the lowercased name. A prefix match on it therefore finds one network's friends
 * whose names start with given letters, in any case. Every query is limited to one account by
 * queryOfAccount, and paging passes the last row's keys back as the exclusive start key.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;

import constants.SocialNetworks;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SocialFriendsEntity {
    private final String dnaId;
    private final String friendId;
    private final String name;
    private final String gender;
    private final String locale;
    private final String email;
    private final String pictureUrl;
    /**
     * Network name stored under SOCIAL_NETWORK. It is also the prefix of the derived NETWORK_NAME
     * attribute.
     */
    private final String socialNetworkName;
    /**
     * Invitation time in epoch milliseconds, set by inviteFriend under INVITED. It can be null.
     */
    private final Long timeWhenFriendWasInvited;

    public SocialFriendsEntity(String dnaId, String friendId, String name, String gender, String locale, String email,
                               String pictureUrl, String socialNetworkName, Long timeWhenFriendWasInvited) {
        this.dnaId = dnaId;
        this.friendId = friendId;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.socialNetworkName = socialNetworkName;
        this.timeWhenFriendWasInvited = timeWhenFriendWasInvited;
    }

    /**
     * Converts every friend with toAttributeMap, which computes NETWORK_NAME on the way, and hands
     * all rows to one batchWrite for this class's table.
     */
    public static void saveList(List<SocialFriendsEntity> friends, Token token) {
        List<Map<String, AttributeValue>> items = new ArrayList<>();
        for (SocialFriendsEntity eachFriend : friends) {
            items.add(eachFriend.toAttributeMap());
        }
        Map<String, List<Map<String, AttributeValue>>> tableItems = new HashMap<>();
        tableItems.put(Dynamo.getFinalTableName(SocialFriendsEntity.class), items);
        DynamoCommon.batchWrite(tableItems, token);
    }

    /**
     * Only dnaId and friendId of each entry are used to build the keys. The other fields are
     * ignored.
     */
    public static void deleteItems(List<SocialFriendsEntity> friends, Token token) {
        List<Map<String, AttributeValue>> keys = new ArrayList<>();
        for (SocialFriendsEntity eachFriend : friends) {
            keys.add(DynamoCommon.item("ID", eachFriend.dnaId, "FRIEND_ID", eachFriend.friendId));
        }
        DynamoCommon.batchDelete(Dynamo.getFinalTableName(SocialFriendsEntity.class), keys);
    }

    /**
     * Gives null when the lookup returns no item, since fromAttributeMap maps a null item to null.
     */
    public static SocialFriendsEntity fetchById(String dnaId, String friendId, Token token) {
        return fromAttributeMap(DynamoCommon.getItem(Dynamo.getFinalTableName(SocialFriendsEntity.class),
                DynamoCommon.item("ID", dnaId, "FRIEND_ID", friendId)));
    }

    /**
     * Sets only INVITED to the current epoch milliseconds as a number and leaves the other
     * attributes untouched. With DynamoDB UpdateItem, a key that has no row yet gets a new row
     * holding just the key and INVITED.
     */
    public static void inviteFriend(String dnaId, String friendId, Token token) {
        Map<String, AttributeValue> values = new HashMap<>();
        values.put(":now", new AttributeValue().withN(String.valueOf(System.currentTimeMillis())));
        Dynamo.client().updateItem(new UpdateItemRequest()
                .withTableName(Dynamo.getFinalTableName(SocialFriendsEntity.class))
                .withKey(DynamoCommon.item("ID", dnaId, "FRIEND_ID", friendId))
                .withUpdateExpression("SET INVITED = :now")
                .withExpressionAttributeValues(values));
    }

    public static List<SocialFriendsEntity> findAllFriendsSortedByFriendName(String dnaId, String startFriendId, String startName,
                                                                             Integer count, Token token) {
        // Querying the NAME index returns rows in name order.
        QueryRequest request = queryOfAccount(dnaId).withIndexName(Dynamo.indexName("NAME"));
        // For the next page, pass the friend ID and name of the last row received. A start key on
        // an index needs both the table key and the index key.
        if (startFriendId != null) {
            request.setExclusiveStartKey(DynamoCommon.item("ID", dnaId, "FRIEND_ID", startFriendId, "NAME", startName));
        }
        return fromAttributeMaps(DynamoCommon.query(request, count));
    }

    public static List<SocialFriendsEntity> findAllFriendsForSocialNetworkSortedByName(String dnaId, SocialNetworks network, String startFriendId,
                                                                                       String startName, Integer count, Token token) {
        // An empty name gives the prefix of network, then '#', so for a network X the condition is
        // BEGINS_WITH 'X#' and matches every friend of X.
        QueryRequest request = queryOfAccount(dnaId).withIndexName(Dynamo.indexName("NETWORK_NAME"))
                .addKeyConditionsEntry("NETWORK_NAME", new Condition().withComparisonOperator(ComparisonOperator.BEGINS_WITH)
                        .withAttributeValueList(new AttributeValue(networkName(network.name(), ""))));
        if (startFriendId != null) {
            // Rebuilds the last row's NETWORK_NAME from the network and startName, lowercasing the
            // name just as toAttributeMap did, so the key matches the stored value.
            request.setExclusiveStartKey(DynamoCommon.item("ID", dnaId, "FRIEND_ID", startFriendId, "NETWORK_NAME", networkName(network.name(), startName)));
        }
        return fromAttributeMaps(DynamoCommon.query(request, count));
    }

    public static List<SocialFriendsEntity> findAllFriendsSortedByFriendId(String dnaId, String startFriendId, Integer count, Token token) {
        // No index is named, so rows come in the table's own key order within the account.
        QueryRequest request = queryOfAccount(dnaId);
        if (startFriendId != null) {
            request.setExclusiveStartKey(DynamoCommon.item("ID", dnaId, "FRIEND_ID", startFriendId));
        }
        return fromAttributeMaps(DynamoCommon.query(request, count));
    }

    /**
     * Friends of one network whose name begins with nameStart, in any case, sorted by name.
     */
    public static List<SocialFriendsEntity> findFriendsFromSocialNetworksWithNameBeginsWith(String dnaId, SocialNetworks network, String nameStart,
                                                                                            Integer count, Token token) {
        // networkName lowercases nameStart to match the lowercased names in NETWORK_NAME. For
        // example, 'An' under network X becomes the prefix 'X#an' and matches 'Anna' and 'andrew'.
        // No start key is set, so only the first page of at most count matches is returned.
        QueryRequest request = queryOfAccount(dnaId).withIndexName(Dynamo.indexName("NETWORK_NAME"))
                .addKeyConditionsEntry("NETWORK_NAME", new Condition().withComparisonOperator(ComparisonOperator.BEGINS_WITH)
                        .withAttributeValueList(new AttributeValue(networkName(network.name(), nameStart))));
        return fromAttributeMaps(DynamoCommon.query(request, count));
    }

    /**
     * Every query here starts from this equality condition on ID, so results never mix accounts.
     */
    private static QueryRequest queryOfAccount(String dnaId) {
        return new QueryRequest(Dynamo.getFinalTableName(SocialFriendsEntity.class))
                .addKeyConditionsEntry("ID", new Condition().withComparisonOperator(ComparisonOperator.EQ).withAttributeValueList(new AttributeValue(dnaId)));
    }

    /**
     * Builds a NETWORK_NAME value, and a null name becomes empty. For example, network X with name
     * 'Anna' gives 'X#anna', and with null gives 'X#'.
     */
    private static String networkName(String socialNetworkName, String name) {
        return socialNetworkName + "#" + (name == null ? "" : name.toLowerCase());
    }

    /**
     * NETWORK_NAME is computed here instead of held in a field, so every save keeps it in step
     * with name and socialNetworkName.
     */
    public Map<String, AttributeValue> toAttributeMap() {
        return DynamoCommon.item("ID", dnaId, "FRIEND_ID", friendId, "NAME", name, "GENDER", gender, "LOCALE", locale,
                "EMAIL", email, "PICTURE_URL", pictureUrl, "SOCIAL_NETWORK", socialNetworkName, "INVITED", timeWhenFriendWasInvited,
                "NETWORK_NAME", networkName(socialNetworkName, name));
    }

    /**
     * A null item, as for an absent row, yields null. NETWORK_NAME is not read back because it can
     * be derived again.
     */
    public static SocialFriendsEntity fromAttributeMap(Map<String, AttributeValue> item) {
        if (item == null) {
            return null;
        }
        return new SocialFriendsEntity(
                DynamoCommon.getString(item, "ID"),
                DynamoCommon.getString(item, "FRIEND_ID"),
                DynamoCommon.getString(item, "NAME"),
                DynamoCommon.getString(item, "GENDER"),
                DynamoCommon.getString(item, "LOCALE"),
                DynamoCommon.getString(item, "EMAIL"),
                DynamoCommon.getString(item, "PICTURE_URL"),
                DynamoCommon.getString(item, "SOCIAL_NETWORK"),
                DynamoCommon.getLong(item, "INVITED"));
    }

    /**
     * Keeps the items' order, so the sort order of the query carries over to the result.
     */
    private static List<SocialFriendsEntity> fromAttributeMaps(List<Map<String, AttributeValue>> items) {
        List<SocialFriendsEntity> result = new ArrayList<>();
        for (Map<String, AttributeValue> eachItem : items) {
            result.add(fromAttributeMap(eachItem));
        }
        return result;
    }

    public String getDnaId() {
        return dnaId;
    }

    public String getFriendId() {
        return friendId;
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

    public String getSocialNetworkName() {
        return socialNetworkName;
    }

    public Long getTimeWhenFriendWasInvited() {
        return timeWhenFriendWasInvited;
    }
}
