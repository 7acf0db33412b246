/*
 * Holds one snapshot of a social profile's counters and converts it to and from a DynamoDB item.
 * The counters are friends, subscribers, posts, and likes and comments from others. Subclasses
 * supply the public constructors and a factory that checks the item for null before the item
 * constructor runs. The item constructor reads each field by attribute name and toAttributeMap
 * writes the same names back, so both must change together when a field is added or renamed. Each
 * field goes through the DynamoCommon helper for its type: string, integer or date.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.DynamoCommon;

import java.util.Map;

import org.joda.time.LocalDateTime;

/**
 * What a user's social network profile counts (friends, posts, others' likes and comments), the input of its influence:
 * the part that Facebook's and Vkontakte's share.
 */
public abstract class NetworkProfileMetaInfo {
    /**
     * The network's own identifier for the account, stored under ID.
     */
    private final String accountId;
    private final Integer friends;
    private final Integer subscribers;
    private final Integer posts;
    private final Integer othersCommentOnUserPost;
    private final Integer othersLikesOnUserPost;
    private final Integer othersLikesOnUserComment;
    /**
     * When the counters were gathered, stored under UPDATED and read back with
     * DynamoCommon.getDate.
     */
    private final LocalDateTime updated;
    /**
     * The source application the counters belong to, stored under APPLICATION.
     */
    private final String application;

    protected NetworkProfileMetaInfo(String accountId, Integer friends, Integer subscribers, Integer posts, Integer othersCommentOnUserPost,
                                     Integer othersLikesOnUserPost, Integer othersLikesOnUserComment, LocalDateTime updated, String application) {
        this.accountId = accountId;
        this.friends = friends;
        this.subscribers = subscribers;
        this.posts = posts;
        this.othersCommentOnUserPost = othersCommentOnUserPost;
        this.othersLikesOnUserPost = othersLikesOnUserPost;
        this.othersLikesOnUserComment = othersLikesOnUserComment;
        this.updated = updated;
        this.application = application;
    }

    /**
     * Rebuilds the snapshot from a stored item whose attribute names must match the ones
     * toAttributeMap writes, or that field is lost on a round trip. Subclass factories reach this
     * only with a non-null item.
     */
    protected NetworkProfileMetaInfo(Map<String, AttributeValue> item) {
        this(DynamoCommon.getString(item, "ID"),
                DynamoCommon.getInteger(item, "FRIENDS"),
                DynamoCommon.getInteger(item, "SUBSCRIBERS"),
                DynamoCommon.getInteger(item, "POSTS"),
                DynamoCommon.getInteger(item, "OTHERS_COMMENT_ON_USER_POST"),
                DynamoCommon.getInteger(item, "OTHERS_LIKES_ON_USER_POST"),
                DynamoCommon.getInteger(item, "OTHERS_LIKES_ON_USER_COMMENT"),
                DynamoCommon.getDate(item, "UPDATED"),
                DynamoCommon.getString(item, "APPLICATION"));
    }

    /**
     * Writes every field under its attribute name. The counters stay Integer boxes, so a null
     * count is handed to DynamoCommon.item as null.
     */
    public Map<String, AttributeValue> toAttributeMap() {
        return DynamoCommon.item("ID", accountId, "APPLICATION", application, "FRIENDS", friends, "SUBSCRIBERS", subscribers,
                "POSTS", posts, "OTHERS_COMMENT_ON_USER_POST", othersCommentOnUserPost, "OTHERS_LIKES_ON_USER_POST", othersLikesOnUserPost,
                "OTHERS_LIKES_ON_USER_COMMENT", othersLikesOnUserComment, "UPDATED", updated);
    }

    public String getAccountId() {
        return accountId;
    }

    public Integer getFriends() {
        return friends;
    }

    public Integer getSubscribers() {
        return subscribers;
    }

    public Integer getPosts() {
        return posts;
    }

    public Integer getOthersCommentOnUserPost() {
        return othersCommentOnUserPost;
    }

    public Integer getOthersLikesOnUserPost() {
        return othersLikesOnUserPost;
    }

    public Integer getOthersLikesOnUserComment() {
        return othersLikesOnUserComment;
    }

    public LocalDateTime getUpdated() {
        return updated;
    }

    public String getApplication() {
        return application;
    }
}
