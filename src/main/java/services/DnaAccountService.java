/*
 * Changes which social networks a DNA account is tied to and gathers an account's stored data.
 * disableNetwork and remapAccountFromBasedOnUserStateToBasedOnLevel1 rebuild the DNA profile with
 * scores recalculated from influence entities and write it through saveProfile. They also update
 * the Redis key for the network-prefixed social id, hand social friends to the delete or push
 * actor, and record an event queue. The two container methods build the AccountContainer values
 * the remap takes as input: one loads everything for an account, the other splits out one
 * network's friends under FRIENDS_ONLY_SOURCE. Redis and history writes happen only when the token
 * is of our own app.
 */
package services;

import calculator.DnaScoreCalculator;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.common.collect.Lists;

import constants.SocialNetworks;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;
import db.model.DnaFriendsEntity;
import db.model.DnaUserProfileEntity;
import db.model.DnaUserProfileHistoryEntity;
import db.model.NetworkInfluenceEntity;
import db.model.NetworkUserProfileEntity;
import db.model.SocialFriendsEntity;
import db.model.fb.FacebookInfluenceEntity;
import db.model.fb.FacebookProfileMetaInfo;
import db.model.fb.FacebookTokenEntity;
import db.model.fb.FacebookUserProfileEntity;
import db.model.vk.VkontakteInfluenceEntity;
import db.model.vk.VkontakteProfileMetaInfo;
import db.model.vk.VkontakteTokenEntity;
import db.model.vk.VkontakteUserProfileEntity;

import exceptions.EntityNotFoundException;
import exceptions.internal.RedisException;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.RedisCommon;

import services.RegistratorService.AccountContainer;

import util.EventQueueBuilder;
import util.FriendsUtil;
import util.actors.Actors;
import util.actors.SocialFriendsMessageInput;

import static constants.SocialNetworks.Facebook;
import static constants.SocialNetworks.Vkontakte;

public class DnaAccountService {

    private static final Logger logger = LoggerFactory.getLogger(DnaAccountService.class);

    /**
     * Takes the network off the DNA account: its social profile no longer leads to the account, its social friends
     * are dropped by the delete actor, and the scores are calculated again from the network that stays.
     */
    public static DnaUserProfileEntity disableNetwork(String dnaId, SocialNetworks network, Token token) throws EntityNotFoundException {
        logger.info("disableNetwork : start : dnaId : " + dnaId + " network : " + network.name());
        // Read by dnaId, but the exceptions below carry the token's account id, not dnaId.
        DnaUserProfileEntity oldProfile = DnaUserProfileEntity.fetchById(dnaId, token);
        // A missing account stops the method before anything is written.
        if (oldProfile == null) {
            throw new EntityNotFoundException("Error : disableNetwork : DnaUserProfileEntity does not exist", token.getAccountId());
        }
        // Any network other than Facebook reads the VK id. A null id means the network is not
        // attached, and nothing is changed.
        String socialAccountId = network == Facebook ? oldProfile.getFbAccountId() : oldProfile.getVkAccountId();
        if (socialAccountId == null) {
            throw new EntityNotFoundException("Error : disableNetwork : network is not attached : " + network.name(), token.getAccountId());
        }
        logger.info("disableNetwork : calculate scores from the network that stays");
        // Holds at most one influence, that of the other network when it is attached. With no
        // other network the calculator gets an empty list.
        List<NetworkInfluenceEntity> influences = new ArrayList<>();
        if (network == Facebook && oldProfile.getVkAccountId() != null) {
            influences.add(VkontakteInfluenceEntity.fromAttributeMap(DynamoCommon.getItemOfApplication(VkontakteInfluenceEntity.class, oldProfile.getVkAccountId(), token)));
        } else if (network == Vkontakte && oldProfile.getFbAccountId() != null) {
            influences.add(FacebookInfluenceEntity.fromAttributeMap(DynamoCommon.getItemOfApplication(FacebookInfluenceEntity.class, oldProfile.getFbAccountId(), token)));
        }
        // The Double is truncated to a long below, so 12.9 is stored as 12.
        Double scores = DnaScoreCalculator.calculateDnaScores(influences);
        // Copies the old profile except for scores and for the dropped network's id, attach time
        // and active flag, which become null. The other network's three fields are kept.
        DnaUserProfileEntity newProfile = new DnaUserProfileEntity(
                oldProfile.getAccountId(),
                oldProfile.getName(),
                oldProfile.getGender(),
                oldProfile.getLocale(),
                oldProfile.getEmail(),
                oldProfile.getPictureUrl(),
                scores.longValue(),
                network == Facebook ? null : oldProfile.getFbAccountId(),
                network == Facebook ? null : oldProfile.getTimeWhenFbWasAttached(),
                network == Facebook ? null : oldProfile.isFbActive(),
                network == Vkontakte ? null : oldProfile.getVkAccountId(),
                network == Vkontakte ? null : oldProfile.getTimeWhenVkWasAttached(),
                network == Vkontakte ? null : oldProfile.isVkActive(),
                oldProfile.getTimeWhenAccountWasCreated(),
                oldProfile.getMainSocialNetwork(),
                oldProfile.getApplication()
        );
        // No social profile is passed, so this writes the DNA profile and, for our own app, a
        // history row.
        saveProfile(newProfile, null, token);
        logger.info("disableNetwork : the social profile no longer leads to this account");
        Class<?> socialProfileClass = network == Facebook ? FacebookUserProfileEntity.class : VkontakteUserProfileEntity.class;
        // Deletes by the ID and APPLICATION key in the final table of that network's profile
        // class.
        DynamoCommon.batchDelete(Dynamo.getFinalTableName(socialProfileClass),
                Lists.newArrayList(DynamoCommon.item("ID", socialAccountId, "APPLICATION", token.getSourceApplication())));
        // Redis is updated only for our own app. A failure is logged and ignored, so the DynamoDB
        // changes already made stand.
        if (token.isItOurApp()) {
            try {
                RedisCommon.removeObjectByKey(network.getTableIdPrefix() + socialAccountId);
            } catch (RedisException e) {
                logger.error("Redis Exception when try to remove account of disabled network", e);
            }
        }
        // Only this network's social friends of dnaId are looked up.
        List<SocialFriendsEntity> socialFriends = SocialFriendsEntity.findAllFriendsForSocialNetworkSortedByName(dnaId, network, null, null, null, token);
        if (!socialFriends.isEmpty()) {
            logger.info("disableNetwork : hand " + socialFriends.size() + " SocialFriendsEntity's over to the delete actor");
            // Deletion runs in the actor and sends no reply, so the method returns before the
            // friends are gone. The operation id base is the one the sign-in uses when pushing
            // them.
            Actors.deleteSocialFriendsActor.tell(new SocialFriendsMessageInput(dnaId, baseOperationId(network, socialAccountId), socialFriends, token), null);
        }
        // Friend lists are null on both sides, so the queue reflects only the profile change.
        // Unlike the remap, this runs for any app.
        EventQueueBuilder.buildAndSaveEventQueue(oldProfile, null, newProfile, null, token);
        return newProfile;
    }

    /**
     * Fills the container with everything of the DNA account in it: DNA friends, each attached network's token, profile,
     * meta info and influence, and its social friends where withSocialFriends is true.
     */
    public static AccountContainer fillContainerWithAllInfoBasedOnDnaAccountInIt(AccountContainer container, boolean withSocialFriends, Token token) {
        DnaUserProfileEntity profile = container.getDnaUserProfileEntity();
        logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : start : dnaId : " + profile.getAccountId());
        // DNA friends are always loaded; what else is loaded depends on which network ids the
        // profile holds.
        AccountContainer result = container.withDnaFriendsEntity(DnaFriendsEntity.findAllFriendsSortedByFriendId(profile.getAccountId(), token));
        // Maps final table name to keys. All four tables of a network are keyed by ID and
        // APPLICATION, so they share one key list.
        Map<String, List<Map<String, AttributeValue>>> tableKeys = new HashMap<>();
        if (profile.getFbAccountId() != null) {
            // Keys use the token's source application, so only rows of that application are read.
            List<Map<String, AttributeValue>> keyList = Lists.newArrayList(DynamoCommon.item("ID", profile.getFbAccountId(), "APPLICATION", token.getSourceApplication()));
            tableKeys.put(Dynamo.getFinalTableName(FacebookTokenEntity.class), keyList);
            tableKeys.put(Dynamo.getFinalTableName(FacebookUserProfileEntity.class), keyList);
            tableKeys.put(Dynamo.getFinalTableName(FacebookProfileMetaInfo.class), keyList);
            tableKeys.put(Dynamo.getFinalTableName(FacebookInfluenceEntity.class), keyList);
        }
        if (profile.getVkAccountId() != null) {
            List<Map<String, AttributeValue>> keyList = Lists.newArrayList(DynamoCommon.item("ID", profile.getVkAccountId(), "APPLICATION", token.getSourceApplication()));
            tableKeys.put(Dynamo.getFinalTableName(VkontakteTokenEntity.class), keyList);
            tableKeys.put(Dynamo.getFinalTableName(VkontakteUserProfileEntity.class), keyList);
            tableKeys.put(Dynamo.getFinalTableName(VkontakteProfileMetaInfo.class), keyList);
            tableKeys.put(Dynamo.getFinalTableName(VkontakteInfluenceEntity.class), keyList);
        }
        // One batch read covers up to eight tables. With neither network attached the request map
        // is empty.
        Map<String, List<Map<String, AttributeValue>>> response = DynamoCommon.batchGet(tableKeys, token);
        // Every slot is set from firstItem, including the slots of an unattached network, and
        // firstItem gives null for a table with no item.
        // VkontakteUserProfileEntity.fromAttributeMap turns that null into null.
        result = result.withFacebookTokenEntity(FacebookTokenEntity.fromAttributeMap(firstItem(response, FacebookTokenEntity.class)))
                .withFacebookUserProfileEntity(FacebookUserProfileEntity.fromAttributeMap(firstItem(response, FacebookUserProfileEntity.class)))
                .withFacebookProfileMetaInfo(FacebookProfileMetaInfo.fromAttributeMap(firstItem(response, FacebookProfileMetaInfo.class)))
                .withFacebookInfluenceEntity(FacebookInfluenceEntity.fromAttributeMap(firstItem(response, FacebookInfluenceEntity.class)))
                .withVkontakteTokenEntity(VkontakteTokenEntity.fromAttributeMap(firstItem(response, VkontakteTokenEntity.class)))
                .withVkontakteUserProfileEntity(VkontakteUserProfileEntity.fromAttributeMap(firstItem(response, VkontakteUserProfileEntity.class)))
                .withVkontakteProfileMetaInfo(VkontakteProfileMetaInfo.fromAttributeMap(firstItem(response, VkontakteProfileMetaInfo.class)))
                .withVkontakteInfluenceEntity(VkontakteInfluenceEntity.fromAttributeMap(firstItem(response, VkontakteInfluenceEntity.class)));
        // Without this step the container's social friend list stays as it came in, and
        // createContainerWithFriendsOnlyRelatedToSocialNetwork accepts that list being null.
        if (withSocialFriends) {
            logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : fetch social friends");
            result = result.withSocialFriendsEntity(SocialFriendsEntity.findAllFriendsSortedByFriendId(profile.getAccountId(), null, null, token));
        }
        return result;
    }

    /**
     * The full container under its own source, and under FRIENDS_ONLY_SOURCE its social and DNA friends
     * that come from the network.
     */
    public static Map<String, AccountContainer> createContainerWithFriendsOnlyRelatedToSocialNetwork(AccountContainer fullContainer, SocialNetworks network, Token token) {
        logger.info("createContainerWithFriendsOnlyRelatedToSocialNetwork : start : network : " + network.name());
        // Keeps the full container's social friends whose network name equals this network's. A
        // null list gives an empty one.
        List<SocialFriendsEntity> socialFriends = new ArrayList<>();
        if (fullContainer.getSocialFriendsEntityList() != null) {
            for (SocialFriendsEntity eachFriend : fullContainer.getSocialFriendsEntityList()) {
                if (network.name().equals(eachFriend.getSocialNetworkName())) {
                    socialFriends.add(eachFriend);
                }
            }
        }
        // Ids of the DNA accounts that the user state's friends resolve to, looked up
        // synchronously.
        Set<String> networkFriendDnaIds = new HashSet<>();
        for (DnaUserProfileEntity eachFriend : FriendsUtil.fetchDnaFriendsSync(fullContainer.getUserState(), token).values()) {
            networkFriendDnaIds.add(eachFriend.getAccountId());
        }
        // Keeps only the stored DNA friends found among those ids. For example, stored A, B and C
        // with network friends resolving to A and C keeps A and C.
        List<DnaFriendsEntity> dnaFriends = new ArrayList<>();
        if (fullContainer.getDnaFriendsEntityList() != null) {
            for (DnaFriendsEntity eachFriend : fullContainer.getDnaFriendsEntityList()) {
                if (networkFriendDnaIds.contains(eachFriend.getFriendDnaId())) {
                    dnaFriends.add(eachFriend);
                }
            }
        }
        // Both lists put in the friends-only container are non-null, which the remap relies on.
        Map<String, AccountContainer> result = new HashMap<>();
        result.put(fullContainer.getSource(), fullContainer);
        result.put(RegistratorService.FRIENDS_ONLY_SOURCE, AccountContainer.cleanAccountContainer(RegistratorService.FRIENDS_ONLY_SOURCE)
                .withSocialFriendsEntity(socialFriends)
                .withDnaFriendsEntity(dnaFriends));
        return result;
    }

    /**
     * Moves the network from the DNA account found through the social network (USER_STATE_SOURCE) onto the device's
     * DNA account (LEVEL1_ACCOUNT_SOURCE), with the network's friends (FRIENDS_ONLY_SOURCE).
     */
    public static AccountContainer remapAccountFromBasedOnUserStateToBasedOnLevel1(Map<String, AccountContainer> containers, SocialNetworks network, Token token)
            throws EntityNotFoundException {
        // All three sources must be in the map. The friends container is expected from
        // createContainerWithFriendsOnlyRelatedToSocialNetwork, whose lists are never null,
        // because the loops below do not check for null.
        AccountContainer fromContainer = containers.get(RegistratorService.USER_STATE_SOURCE);
        AccountContainer friendsContainer = containers.get(RegistratorService.FRIENDS_ONLY_SOURCE);
        AccountContainer toContainer = containers.get(RegistratorService.LEVEL1_ACCOUNT_SOURCE);
        DnaUserProfileEntity oldProfile = toContainer.getDnaUserProfileEntity();
        String toDnaId = oldProfile.getAccountId();
        // The social account id comes from the freshly read user state, not from a stored profile.
        String socialAccountId = fromContainer.getUserState().getMe().getId();
        logger.info("remapAccountFromBasedOnUserStateToBasedOnLevel1 : start : from : " + fromContainer.getDnaUserProfileEntity().getAccountId() + " to : " + toDnaId);
        logger.info("remapAccountFromBasedOnUserStateToBasedOnLevel1 : the old account loses the network");
        // Runs first and throws EntityNotFoundException if the old account is missing or lacks the
        // network, before the target account changes. Its returned profile is not used. It also
        // deletes the stored social profile for this id, and saveProfile below writes a copy that
        // points at toDnaId.
        disableNetwork(fromContainer.getDnaUserProfileEntity().getAccountId(), network, token);
        logger.info("remapAccountFromBasedOnUserStateToBasedOnLevel1 : attach the network to the device's account");
        // Takes the stored social profile from the old account's container and copies it with only
        // the DNA id changed to toDnaId.
        NetworkUserProfileEntity socialProfile = network == Facebook ? fromContainer.getFacebookUserProfileEntity() : fromContainer.getVkontakteUserProfileEntity();
        NetworkUserProfileEntity movedSocialProfile = null;
        if (network == Facebook) {
            movedSocialProfile = new FacebookUserProfileEntity(socialProfile.getAccountId(), socialProfile.getName(), socialProfile.getGender(),
                    socialProfile.getLocale(), socialProfile.getEmail(), socialProfile.getPictureUrl(), toDnaId, socialProfile.getBirthdayDate(),
                    socialProfile.getRelation(), socialProfile.getApplication());
        } else {
            movedSocialProfile = new VkontakteUserProfileEntity(socialProfile.getAccountId(), socialProfile.getName(), socialProfile.getGender(),
                    socialProfile.getLocale(), socialProfile.getEmail(), socialProfile.getPictureUrl(), toDnaId, socialProfile.getBirthdayDate(),
                    socialProfile.getRelation(), socialProfile.getApplication());
        }
        // The moved network's influence comes from the old account and the other network's from
        // the target. For example, moving Facebook gives old Facebook, then target VK. Either
        // entry may be null where that container holds none.
        List<NetworkInfluenceEntity> influences = Lists.newArrayList(
                network == Facebook ? fromContainer.getFacebookInfluenceEntity() : toContainer.getFacebookInfluenceEntity(),
                network == Vkontakte ? fromContainer.getVkontakteInfluenceEntity() : toContainer.getVkontakteInfluenceEntity());
        Double scores = DnaScoreCalculator.calculateDnaScores(influences);
        // The moved network gets socialAccountId, the current time and active TRUE. Everything
        // else, including the other network, is kept from the target profile.
        DnaUserProfileEntity newProfile = new DnaUserProfileEntity(
                oldProfile.getAccountId(),
                oldProfile.getName(),
                oldProfile.getGender(),
                oldProfile.getLocale(),
                oldProfile.getEmail(),
                oldProfile.getPictureUrl(),
                scores.longValue(),
                network == Facebook ? socialAccountId : oldProfile.getFbAccountId(),
                network == Facebook ? LocalDateTime.now() : oldProfile.getTimeWhenFbWasAttached(),
                network == Facebook ? Boolean.TRUE : oldProfile.isFbActive(),
                network == Vkontakte ? socialAccountId : oldProfile.getVkAccountId(),
                network == Vkontakte ? LocalDateTime.now() : oldProfile.getTimeWhenVkWasAttached(),
                network == Vkontakte ? Boolean.TRUE : oldProfile.isVkActive(),
                oldProfile.getTimeWhenAccountWasCreated(),
                oldProfile.getMainSocialNetwork(),
                oldProfile.getApplication()
        );
        // One batch writes the DNA profile, the moved social profile and, for our own app, a
        // history row.
        saveProfile(newProfile, movedSocialProfile, token);
        if (token.isItOurApp()) {
            try {
                // Points the network-prefixed social id at the target account; this is the key
                // disableNetwork removed. A failure is only logged.
                RedisCommon.putValue(network.getTableIdPrefix() + socialAccountId, toDnaId);
            } catch (RedisException e) {
                logger.error("Redis Exception when try to point account at the device's DNA account", e);
            }
        }
        logger.info("remapAccountFromBasedOnUserStateToBasedOnLevel1 : move the network's friends");
        List<SocialFriendsEntity> movedSocialFriends = new ArrayList<>();
        // Re-keys every friend of the network to toDnaId and keeps the other fields.
        for (SocialFriendsEntity eachFriend : friendsContainer.getSocialFriendsEntityList()) {
            movedSocialFriends.add(new SocialFriendsEntity(toDnaId, eachFriend.getFriendId(), eachFriend.getName(), eachFriend.getGender(),
                    eachFriend.getLocale(), eachFriend.getEmail(), eachFriend.getPictureUrl(), eachFriend.getSocialNetworkName(),
                    eachFriend.getTimeWhenFriendWasInvited()));
        }
        if (!movedSocialFriends.isEmpty()) {
            // The push actor saves them in the background, so they may not be stored yet when the
            // method returns.
            Actors.pushSocialFriendsActor.tell(new SocialFriendsMessageInput(toDnaId, baseOperationId(network, socialAccountId), movedSocialFriends, token), null);
        }
        List<DnaFriendsEntity> movedDnaFriends = new ArrayList<>();
        // DNA friends are re-keyed the same way but saved synchronously.
        for (DnaFriendsEntity eachFriend : friendsContainer.getDnaFriendsEntityList()) {
            movedDnaFriends.add(new DnaFriendsEntity(toDnaId, eachFriend.getFriendDnaId(), eachFriend.getScores(), eachFriend.getName(),
                    eachFriend.getGender(), eachFriend.getLocale(), eachFriend.getEmail(), eachFriend.getPictureUrl(),
                    eachFriend.getTimeWhenAccountWasCreated()));
        }
        if (!movedDnaFriends.isEmpty()) {
            DnaFriendsEntity.saveList(movedDnaFriends, token);
        }
        // The target's DNA friends followed by the moved ones form the list that is returned and
        // given to the event queue as the new state.
        List<DnaFriendsEntity> newDnaFriends = new ArrayList<>();
        if (toContainer.getDnaFriendsEntityList() != null) {
            newDnaFriends.addAll(toContainer.getDnaFriendsEntityList());
        }
        newDnaFriends.addAll(movedDnaFriends);
        if (token.isItOurApp()) {
            // The old friend list may be null here when the target container has none.
            EventQueueBuilder.buildAndSaveEventQueue(oldProfile, toContainer.getDnaFriendsEntityList(), newProfile, newDnaFriends, token);
        }
        // The rest of the target container is returned as loaded; only the profile and the DNA
        // friends are replaced.
        return toContainer.withDnaUserProfileEntity(newProfile).withDnaFriendsEntity(newDnaFriends);
    }

    /**
     * The base of the operation ids under which the sign-in hands a network's social friends to the push actor.
     */
    private static String baseOperationId(SocialNetworks network, String socialAccountId) {
        // For example, Facebook with social id 123 gives Facebook-123-.
        return network.name() + "-" + socialAccountId + "-";
    }

    /**
     * Gathers up to three tables into one batchWrite. With a null social profile only the DNA
     * profile and the history are written. The social profile's table is chosen by its runtime
     * class.
     */
    private static void saveProfile(DnaUserProfileEntity profile, NetworkUserProfileEntity socialProfile, Token token) {
        Map<String, List<Map<String, AttributeValue>>> tableItems = new HashMap<>();
        tableItems.put(Dynamo.getFinalTableName(DnaUserProfileEntity.class), Lists.newArrayList(profile.toAttributeMap()));
        if (socialProfile != null) {
            tableItems.put(Dynamo.getFinalTableName(socialProfile.getClass()), Lists.newArrayList(socialProfile.toAttributeMap()));
        }
        if (token.isItOurApp()) {
            // The history row is built from the same profile being saved.
            tableItems.put(Dynamo.getFinalTableName(DnaUserProfileHistoryEntity.class), Lists.newArrayList(new DnaUserProfileHistoryEntity(profile).toAttributeMap()));
        }
        DynamoCommon.batchWrite(tableItems, token);
    }

    private static Map<String, AttributeValue> firstItem(Map<String, List<Map<String, AttributeValue>>> response, Class<?> entityClass) {
        List<Map<String, AttributeValue>> items = response.get(Dynamo.getFinalTableName(entityClass));
        // Null when the table was not requested or returned nothing. Otherwise the first item, and
        // any others are ignored.
        return (items == null || items.isEmpty()) ? null : items.get(0);
    }
}
