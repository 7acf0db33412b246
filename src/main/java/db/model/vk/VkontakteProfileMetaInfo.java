/*
 * Vkontakte variant of the profile counters snapshot. It adds no fields and relies on the base
 * class for reading and writing the attributes.
 */
package db.model.vk;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.model.NetworkProfileMetaInfo;

import java.util.Map;

import org.joda.time.LocalDateTime;

public class VkontakteProfileMetaInfo extends NetworkProfileMetaInfo {

    public VkontakteProfileMetaInfo(String accountId, Integer friends, Integer subscribers, Integer posts, Integer othersCommentOnUserPost,
                                Integer othersLikesOnUserPost, Integer othersLikesOnUserComment, LocalDateTime updated, String application) {
        super(accountId, friends, subscribers, posts, othersCommentOnUserPost, othersLikesOnUserPost, othersLikesOnUserComment, updated, application);
    }

    private VkontakteProfileMetaInfo(Map<String, AttributeValue> item) {
        super(item);
    }

    /**
     * A null item yields null instead of reaching the base item constructor, which reads every
     * counter from the map.
     */
    public static VkontakteProfileMetaInfo fromAttributeMap(Map<String, AttributeValue> item) {
        return item == null ? null : new VkontakteProfileMetaInfo(item);
    }
}
