/*
 * Converts a collected UserState for one social account, plus the request Token, into persistence
 * entities: per-network statistics records, per-network profile records, and a new combined
 * profile record. Every method is static and keeps no state, reading profile fields from
 * userState.getMe() and the source application from the token. The two statistics mappers walk the
 * user's posts and comments to compute totals, while the profile mappers copy fields one to one.
 * createNewDnaUserProfileEntity picks which network's slots to fill from the state's network name.
 */
package util;

import constants.SocialNetworks;

import db.model.DnaUserProfileEntity;
import db.model.fb.FacebookProfileMetaInfo;
import db.model.fb.FacebookUserProfileEntity;
import db.model.vk.VkontakteProfileMetaInfo;
import db.model.vk.VkontakteUserProfileEntity;

import entities.interfaces.Comment;
import entities.interfaces.Post;
import entities.interfaces.UserState;

import identity.Token;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mapper {


    private static final Logger logger = LoggerFactory.getLogger(Mapper.class);

    /**
     * Builds the Facebook statistics record. The friend count comes straight from the profile, the
     * subscriber and post counts fall back to 0 when their lists are null, and the loop below
     * fills the three counters.
     */
    public static FacebookProfileMetaInfo mapToFacebookProfileMetaInfo(UserState userState, Token token) {
        logger.info("mapToFacebookProfileMetaInfo : start");

        Integer othersCommentOnUserPost = 0;
        Integer othersLikesOnUserPost = 0;
        Integer othersLikesOnUserComment = 0;
        // Taken once at mapping time and stored as the record's update time; it is not read from
        // the source data.
        LocalDateTime updateDateTime = LocalDateTime.now();
        String accountId = userState.getMe().getId();
        Integer numberOfFriends = userState.getMe().getFriendCount();
        Integer numberOfSubscribers =
                userState.getSubscribers() == null ? 0 :
                        userState.getSubscribers().size();
        Integer numberOfPost =
                userState.getPosts() == null ? 0 :
                        userState.getPosts().size();
        // Every post's likes are added to othersLikesOnUserPost, and each comment is then split by
        // author. The user's own comments add their likes to othersLikesOnUserComment, and each
        // comment by someone else adds one to othersCommentOnUserPost. Example: one post with 3
        // likes, one comment by the user with 2 likes and one comment by another account gives 3,
        // 2 and 1.
        if (userState.getPosts() != null && !userState.getPosts().isEmpty())
            for (Post eachPost : userState.getPosts()) {
                othersLikesOnUserPost +=
                        eachPost.getLikes();
                // Unlike the post list, each post's comment list is iterated without a null check,
                // so it must be non-null.
                for (Comment eachComment : eachPost.getComments()) {
                    // Compares against the profile id, so getFromId() must be non-null on every
                    // comment.
                    if (eachComment.getFromId().equals(accountId)) {
                        othersLikesOnUserComment += eachComment.getLikes();
                    } else {
                        ++othersCommentOnUserPost;
                    }
                }

            }
        return new FacebookProfileMetaInfo(accountId,
                numberOfFriends,
                numberOfSubscribers,
                numberOfPost,
                othersCommentOnUserPost,
                othersLikesOnUserPost,
                othersLikesOnUserComment,
                updateDateTime,
                token.getSourceApplication());
    }

    /**
     * Same computation as the Facebook version, with identical counters and null handling, but it
     * produces the Vkontakte record type.
     */
    public static VkontakteProfileMetaInfo mapToVkontakteProfileMetaInfo(UserState userState, Token token) {
        logger.info("mapToVkontakteProfileMetaInfo : start");

        Integer othersCommentOnUserPost = 0;
        Integer othersLikesOnUserPost = 0;
        Integer othersLikesOnUserComment = 0;
        LocalDateTime updateDateTime = LocalDateTime.now();
        String accountId = userState.getMe().getId();
        Integer numberOfFriends = userState.getMe().getFriendCount();
        Integer numberOfSubscribers =
                userState.getSubscribers() == null ? 0 :
                        userState.getSubscribers().size();
        Integer numberOfPost =
                userState.getPosts() == null ? 0 :
                        userState.getPosts().size();
        if (userState.getPosts() != null && !userState.getPosts().isEmpty())
            for (Post eachPost : userState.getPosts()) {
                othersLikesOnUserPost +=
                        eachPost.getLikes();
                for (Comment eachComment : eachPost.getComments()) {
                    if (eachComment.getFromId().equals(accountId)) {
                        othersLikesOnUserComment += eachComment.getLikes();
                    } else {
                        ++othersCommentOnUserPost;
                    }
                }

            }
        return new VkontakteProfileMetaInfo(accountId,
                numberOfFriends,
                numberOfSubscribers,
                numberOfPost,
                othersCommentOnUserPost,
                othersLikesOnUserPost,
                othersLikesOnUserComment,
                updateDateTime,
                token.getSourceApplication());
    }

    /**
     * Copies the profile fields one to one into a Facebook profile record and links it to the
     * combined account through dnaAccountId. No field is transformed or defaulted, so nulls pass
     * through.
     */
    public static FacebookUserProfileEntity mapToFacebookUserProfileEntity(UserState userState, String dnaAccountId, Token token) {
        logger.info("mapToFacebookProfileMetaInfo : start");
        String accountId = userState.getMe().getId();
        String name = userState.getMe().getName();
        String gender = userState.getMe().getGender();
        String locale = userState.getMe().getLocale();
        String email = userState.getMe().getEmail();
        String pictureUrl = userState.getMe().getPictureUrl();
        String birthdayDate = userState.getMe().getBirthdayDate();
        String relation = userState.getMe().getRelation();

        return new FacebookUserProfileEntity(accountId,
                name,
                gender,
                locale,
                email,
                pictureUrl,
                dnaAccountId,
                birthdayDate,
                relation,
                token.getSourceApplication());
    }

    /**
     * Vkontakte counterpart of the method above: it copies the same eight profile fields plus
     * dnaAccountId and the token's source application.
     */
    public static VkontakteUserProfileEntity mapToVkontakteUserProfileEntity(UserState userState, String dnaAccountId, Token token) {
        logger.info("mapToVkontakteUserProfileEntity : start");
        String accountId = userState.getMe().getId();
        String name = userState.getMe().getName();
        String gender = userState.getMe().getGender();
        String locale = userState.getMe().getLocale();
        String email = userState.getMe().getEmail();
        String pictureUrl = userState.getMe().getPictureUrl();
        String birthdayDate = userState.getMe().getBirthdayDate();
        String relation = userState.getMe().getRelation();

        return new VkontakteUserProfileEntity(accountId,
                name,
                gender,
                locale,
                email,
                pictureUrl,
                dnaAccountId,
                birthdayDate,
                relation,
                token.getSourceApplication());
    }

    /**
     * Creates the combined profile from one network's state. Shared fields come from the profile,
     * scores and dnaAccountId are passed through, and only the detected network gets an id, an
     * attach time and an active flag.
     */
    public static DnaUserProfileEntity createNewDnaUserProfileEntity(
            String dnaAccountId,
            UserState userState,
            Long scores,
            String level1accountId,
            Token token) {
        String name = userState.getMe().getName();
        String gender = userState.getMe().getGender();
        String locale = userState.getMe().getLocale();
        String email = userState.getMe().getEmail();
        String pictureUrl = userState.getMe().getPictureUrl();
        // Both networks start empty. The fields of the network not being attached stay null rather
        // than false, and mainNetwork also stays null if the name matches neither branch.
        String fbAccountId = null;
        LocalDateTime timeWhenFbWasAttached = null;
        String vkAccountId = null;
        LocalDateTime timeWhenVkWasAttached = null;
        Boolean fbActive = null;
        Boolean vkActive = null;
        SocialNetworks mainNetwork = null;

        // Enum.valueOf needs the exact constant name. A non-matching string throws
        // IllegalArgumentException and a null name throws NullPointerException, so creation fails
        // rather than returning a profile with no network.
        if (SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Facebook) {
            fbAccountId = userState.getMe().getId();
            timeWhenFbWasAttached = LocalDateTime.now();
            fbActive = true;
            mainNetwork = SocialNetworks.Facebook;
        } else if (SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Vkontakte) {
            vkAccountId = userState.getMe().getId();
            timeWhenVkWasAttached = LocalDateTime.now();
            vkActive = true;
            mainNetwork = SocialNetworks.Vkontakte;
        }

        // The creation time comes from a separate now() call, so it can differ slightly from the
        // attach time set above.
        return new DnaUserProfileEntity(
                dnaAccountId,
                name,
                gender,
                locale,
                email,
                pictureUrl,
                scores,
                fbAccountId,
                timeWhenFbWasAttached,
                fbActive,
                vkAccountId,
                timeWhenVkWasAttached,
                vkActive,
                LocalDateTime.now(),
                mainNetwork,
                token.getSourceApplication());
    }

}
