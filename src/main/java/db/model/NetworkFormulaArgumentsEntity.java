/*
 * Holds the six coefficients of a network's influence formula, read either from the stored item of
 * the token's source application or from a settings section. A subclass fetches the item with
 * fetchItem and passes it, possibly null, with its defaults to the protected constructor.
 * NetworksScoreCalculator then multiplies each coefficient by the matching count of the profile.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.typesafe.config.Config;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.Map;

/**
 * The coefficients of a social network's influence formula, one for each count of the profile's meta info.
 * An application's own are kept in DynamoDB; an application without them gets the defaults of the settings.
 */
public abstract class NetworkFormulaArgumentsEntity {
    private final String application;
    private final Double friends;
    private final Double subscribers;
    private final Double posts;
    private final Double othersCommentOnUserPost;
    private final Double othersLikesOnUserPost;
    private final Double othersLikesOnUserComment;

    protected NetworkFormulaArgumentsEntity(String application, Double friends, Double subscribers, Double posts,
                                            Double othersCommentOnUserPost, Double othersLikesOnUserPost, Double othersLikesOnUserComment) {
        this.application = application;
        this.friends = friends;
        this.subscribers = subscribers;
        this.posts = posts;
        this.othersCommentOnUserPost = othersCommentOnUserPost;
        this.othersLikesOnUserPost = othersLikesOnUserPost;
        this.othersLikesOnUserComment = othersLikesOnUserComment;
    }

    /**
     * The fallback is all or nothing. A null item takes all six values from the settings, where
     * each key must exist or getDouble throws. A stored item takes all six from its attributes and
     * is never mixed with defaults.
     */
    protected NetworkFormulaArgumentsEntity(String application, Map<String, AttributeValue> item, Config defaults) {
        this(application,
                item == null ? defaults.getDouble("friends") : DynamoCommon.getDouble(item, "FRIENDS"),
                item == null ? defaults.getDouble("subscribers") : DynamoCommon.getDouble(item, "SUBSCRIBERS"),
                item == null ? defaults.getDouble("posts") : DynamoCommon.getDouble(item, "POSTS"),
                item == null ? defaults.getDouble("othersCommentOnUserPost") : DynamoCommon.getDouble(item, "OTHERS_COMMENT_ON_USER_POST"),
                item == null ? defaults.getDouble("othersLikesOnUserPost") : DynamoCommon.getDouble(item, "OTHERS_LIKES_ON_USER_POST"),
                item == null ? defaults.getDouble("othersLikesOnUserComment") : DynamoCommon.getDouble(item, "OTHERS_LIKES_ON_USER_COMMENT"));
    }

    /**
     * The table is keyed by APPLICATION alone, so each application has at most one set of
     * coefficients.
     */
    protected static Map<String, AttributeValue> fetchItem(Class<?> entityClass, Token token) {
        return DynamoCommon.getItem(Dynamo.getFinalTableName(entityClass), DynamoCommon.item("APPLICATION", token.getSourceApplication()));
    }

    public String getApplication() {
        return application;
    }

    public Double getFriends() {
        return friends;
    }

    public Double getSubscribers() {
        return subscribers;
    }

    public Double getPosts() {
        return posts;
    }

    public Double getOthersCommentOnUserPost() {
        return othersCommentOnUserPost;
    }

    public Double getOthersLikesOnUserPost() {
        return othersLikesOnUserPost;
    }

    public Double getOthersLikesOnUserComment() {
        return othersLikesOnUserComment;
    }
}
