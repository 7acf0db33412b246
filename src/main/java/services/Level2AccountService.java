/*
 * Exposes account operations for a caller identified by a Token, as static methods that each
 * return a Scala Future built with Akka's future helpers. Every operation first loads the caller's
 * Level1 account into an immutable AccountContainer. It then chains further steps with flatMap,
 * and some of those steps add the DNA user profile and a Facebook or Vkontakte token entity that
 * later steps read. A missing record throws EntityNotFoundException or
 * RelatedObjectNotExistException inside a future, which fails the returned Future and skips every
 * later step. Storage work runs on BigBird's AWS execution context, while social posting runs on
 * its social network context, and friend invitations also schedule delayed wall posts in batches
 * through the Akka scheduler.
 */
package services;

import akka.actor.ActorSystem;
import akka.dispatch.Futures;
import akka.dispatch.Mapper;

import com.google.common.collect.Lists;

import constants.LocaleCollection;
import constants.RankCollections;
import constants.SocialNetworks;

import db.model.DnaFriendsEntity;
import db.model.DnaUserProfileEntity;
import db.model.Level1AccountEntity;
import db.model.SocialFriendsEntity;
import db.model.StandartEventEntity;
import db.model.fb.FacebookTokenEntity;
import db.model.fb.FacebookUserProfileEntity;
import db.model.vk.VkontakteTokenEntity;
import db.model.vk.VkontakteUserProfileEntity;

import exceptions.EntityNotFoundException;
import exceptions.RelatedObjectNotExistException;

import executors.BigBird;

import helpers.SocialGrabber;

import identity.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

import util.EventQueueBuilder;

/**
 * Holds only static members; callers use the methods directly and combine or await the returned
 * futures themselves.
 */
public class Level2AccountService {

    private static final Logger logger = LoggerFactory.getLogger(Level2AccountService.class);

    /**
     * Gap in seconds between consecutive scheduled batches of friend wall posts; the invite method
     * adds it to the scheduling delay after each full batch of five.
     */
    private static final long TIMEOUT_BEFORE_SEND_AGAIN = 90;

    /**
     * Extends the Level1 lookup with the DNA user profile whose id the Level1 account stores. The
     * resulting container holds both entities and no social token; a missing profile fails the
     * future with EntityNotFoundException carrying the token's account id.
     */
    public static Future<AccountContainer> fillWithLevel1ANDDnaAccountByTokenOrThrowEntityNotFound(final Token token) {
        // flatMap runs the mapper only after the Level1 lookup succeeds; if that lookup failed,
        // its exception becomes the result and no DNA fetch happens.
        return fillWithLevel1AccountByTokenOrThrowEntityNotFound(token).flatMap(new Mapper<AccountContainer, Future<AccountContainer>>() {
            @Override
            public Future<AccountContainer> apply(final AccountContainer accountContainer) {
                // The DNA fetch is wrapped in its own future so the blocking lookup runs as a task
                // on the AWS context rather than inside the flatMap callback.
                return Futures.future(new Callable<AccountContainer>() {
                    @Override
                    public AccountContainer call() throws Exception {
                        logger.info("fillWithLevel1ANDDnaAccountByTokenOrThrowEntityNotFound");
                        // AccountContainer is immutable, so each with call returns a new instance
                        // that has to be reassigned to this local.
                        AccountContainer resultContainer = accountContainer;
                        DnaUserProfileEntity dnaUserProfileEntity = DnaUserProfileEntity.fetchById(resultContainer.getLevel1AccountEntity().getDnaAccountId(), token);
                        if (null == dnaUserProfileEntity) {
                            throw new EntityNotFoundException("Error : fillWithLevel1ANDDnaAccountByTokenOrThrowEntityNotFound : DnaUserProfileEntity does not exist", token.getAccountId());
                        }
                        resultContainer = resultContainer.withDnaUserProfileEntity(dnaUserProfileEntity);
                        return resultContainer;
                    }
                }, BigBird.awsExecutionContext());
            }
        }, BigBird.awsExecutionContext());
    }

    /**
     * Builds a container with the Level1 account, the DNA profile and the token entity of the
     * requested network. Only Facebook and Vkontakte are accepted; for Facebook the Vkontakte
     * token slot stays null and vice versa, so callers must read only the getter for the network
     * they passed.
     */
    public static Future<AccountContainer> fillWithLevel1ANDSocialTokenEntityANDDnaAccountOrThrowEntityNotFound(final SocialNetworks network, final Token token) {
        return fillWithLevel1AccountByTokenOrThrowEntityNotFound(token).flatMap(new Mapper<AccountContainer, Future<AccountContainer>>() {
            @Override
            public Future<AccountContainer> apply(final AccountContainer accountContainer) {
                return Futures.future(new Callable<AccountContainer>() {
                    @Override
                    public AccountContainer call() throws Exception {
                        logger.info("fillWithLevel1ANDSocialTokenEntityANDDnaAccountOrThrowEntityNotFound : social network : " + network.name());
                        AccountContainer resultContainer = accountContainer;
                        DnaUserProfileEntity dnaUserProfileEntity = DnaUserProfileEntity.fetchById(resultContainer.getLevel1AccountEntity().getDnaAccountId(), token);
                        if (null == dnaUserProfileEntity) {
                            throw new EntityNotFoundException("Error : fillWithLevel1ANDSocialTokenEntityANDDnaAccountOrThrowEntityNotFound : DnaUserProfileEntity does not exist", token.getAccountId());
                        }
                        resultContainer = resultContainer.withDnaUserProfileEntity(dnaUserProfileEntity);
                        // The social account id stored on the DNA profile is checked for null
                        // before fetching, so an unlinked network fails with
                        // EntityNotFoundException without a lookup; a linked id whose token row is
                        // gone fails the same way after the fetch.
                        if (network == SocialNetworks.Facebook) {
                            if (null == dnaUserProfileEntity.getFbAccountId()) {
                                throw new EntityNotFoundException("Error : fillWithLevel1ANDSocialTokenEntityANDDnaAccountOrThrowEntityNotFound : FacebookTokenEntity does not exist", token.getAccountId());
                            }
                            FacebookTokenEntity tokenEntity = FacebookTokenEntity.fetchById(dnaUserProfileEntity.getFbAccountId(), token);
                            if (null == tokenEntity) {
                                throw new EntityNotFoundException("Error : fillWithLevel1ANDSocialTokenEntityANDDnaAccountOrThrowEntityNotFound : FacebookTokenEntity does not exist", token.getAccountId());
                            }
                            resultContainer = resultContainer.withFacebookTokenEntity(tokenEntity);
                        } else if (network == SocialNetworks.Vkontakte) {
                            if (null == dnaUserProfileEntity.getVkAccountId()) {
                                throw new EntityNotFoundException("Error : fillWithLevel1ANDSocialTokenEntityANDDnaAccountOrThrowEntityNotFound : VkontakteTokenEntity does not exist", token.getAccountId());
                            }
                            VkontakteTokenEntity tokenEntity = VkontakteTokenEntity.fetchById(dnaUserProfileEntity.getVkAccountId(), token);
                            if (null == tokenEntity) {
                                throw new EntityNotFoundException("Error : fillWithLevel1ANDSocialTokenEntityANDDnaAccountOrThrowEntityNotFound : VkontakteTokenEntity does not exist", token.getAccountId());
                            }
                            resultContainer = resultContainer.withVkontakteTokenEntity(tokenEntity);
                        } else {
                            // Any other network fails the future here, after the DNA profile has
                            // already been fetched.
                            throw new IllegalArgumentException("Error : fillWithLevel1ANDSocialTokenEntityANDDnaAccountOrThrowEntityNotFound : There is no such network : " + network.name());
                        }
                        return resultContainer;
                    }
                }, BigBird.awsExecutionContext());
            }
        }, BigBird.awsExecutionContext());
    }

    /**
     * Root of every chain in this class: looks up the Level1 account for the token and wraps it in
     * a fresh container whose other three slots are null. A null lookup result fails the future
     * with EntityNotFoundException, which then propagates through every dependent flatMap.
     */
    public static Future<AccountContainer> fillWithLevel1AccountByTokenOrThrowEntityNotFound(final Token token) {
        return Futures.future(new Callable<AccountContainer>() {
            @Override
            public AccountContainer call() throws Exception {
                logger.info("fillWithLevel1AccountByTokenOrThrowEntityNotFound : start");
                // In this class token.getAccountId() appears only as the account id handed to
                // exceptions; the lookup itself takes the whole token.
                Level1AccountEntity level1AccountEntity = Level1AccountEntity.fetchByToken(token);
                if (null == level1AccountEntity) {
                    throw new EntityNotFoundException("Error : fillWithLevel1AccountByTokenOrThrowEntityNotFound : Level1AccountEntity does not exist", token.getAccountId());
                }
                AccountContainer accountContainer = AccountContainer.defaultAccountContainer();
                accountContainer = accountContainer.withlevel1AccountEntity(level1AccountEntity);
                return accountContainer;
            }
        }, BigBird.awsExecutionContext());
    }

    /**
     * Turns off the given network on the caller's DNA profile and records the change through the
     * event queue builder. Completes with null on success.
     */
    public static Future<Void> deactivateSocialNetworkOrThrowEntityNotFound(final SocialNetworks network, final Token token) {
        return fillWithLevel1AccountByTokenOrThrowEntityNotFound(token).flatMap(new Mapper<AccountContainer, Future<Void>>() {
            @Override
            public Future<Void> apply(final AccountContainer accountContainer) {
                return Futures.future(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        logger.info("deactivateSocialNetworkOrThrowEntityNotFound : start");
                        Level1AccountEntity level1AccountEntity = accountContainer.getLevel1AccountEntity();
                        String dnaId = level1AccountEntity.getDnaAccountId();
                        // The profile is read before deactivateSocialNetwork runs so that the
                        // event builder receives both the state before the change and the state
                        // after it.
                        DnaUserProfileEntity oldDnaUserProfile = DnaUserProfileEntity.fetchById(dnaId, token);
                        DnaUserProfileEntity newDnaUserProfile = DnaUserProfileEntity.deactivateSocialNetwork(dnaId, network, token);
                        EventQueueBuilder.buildAndSaveEventQueue(oldDnaUserProfile, null, newDnaUserProfile, null, token);
                        return null;
                    }
                }, BigBird.awsExecutionContext());
            }
        }, BigBird.awsExecutionContext());
    }

    /**
     * Returns the stored access token string for Facebook or Vkontakte. The social fill step has
     * already thrown if the network is unlinked or its token entity is missing, so the getters
     * here see a non-null token entity for the chosen network.
     */
    public static Future<String> fetchSocialAccessTokenOrThrowEntityNotFound(final SocialNetworks network, final Token token) {
        return fillWithLevel1ANDSocialTokenEntityANDDnaAccountOrThrowEntityNotFound(network, token).flatMap(new Mapper<AccountContainer, Future<String>>() {
            @Override
            public Future<String> apply(final AccountContainer accountContainer) {
                return Futures.future(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        logger.info("fetchSocialAccessTokenOrThrowEntityNotFound : start");
                        // The switch mirrors the network check in the fill step, which decides
                        // which of the two token slots is set.
                        switch (network) {
                            case Facebook: {
                                return accountContainer.getFacebookTokenEntity().getAccessToken();
                            }
                            case Vkontakte: {
                                return accountContainer.getVkontakteTokenEntity().getAccessToken();
                            }
                            default: {
                                throw new IllegalArgumentException("Error : fetchSocialAccessTokenOrThrowEntityNotFound : There is no such network : " + network.name());
                            }
                        }
                    }
                }, BigBird.awsExecutionContext());
            }
        }, BigBird.awsExecutionContext());
    }

    /**
     * Makes the given network the source of the DNA profile's user info. It copies name, gender,
     * locale, email and picture URL from that network's stored user profile into the DNA profile
     * and passes the network along; the future holds the profile returned by
     * updateProfileUserInfo.
     */
    public static Future<DnaUserProfileEntity> switchMainNetworkOrThrowEntityNotFound(final SocialNetworks network, final Token token) {
        return fillWithLevel1ANDDnaAccountByTokenOrThrowEntityNotFound(token).flatMap(new Mapper<AccountContainer, Future<DnaUserProfileEntity>>() {
            @Override
            public Future<DnaUserProfileEntity> apply(final AccountContainer accountContainer) {
                return Futures.future(new Callable<DnaUserProfileEntity>() {
                    @Override
                    public DnaUserProfileEntity call() throws Exception {
                        logger.info("switchMainNetworkOrThrowEntityNotFound : start");
                        DnaUserProfileEntity oldDnaUserProfileEntity = accountContainer.getDnaUserProfileEntity();
                        switch (network) {
                            case Facebook: {
                                // An unset Facebook account id and a missing Facebook user profile
                                // row raise the same EntityNotFoundException, so callers cannot
                                // tell the two apart by exception type.
                                if (null == oldDnaUserProfileEntity.getFbAccountId()) {
                                    throw new EntityNotFoundException("Error : switchMainNetworkOrThrowEntityNotFound : Facebook does not connected", token.getAccountId());
                                }
                                FacebookUserProfileEntity userProfileEntity = FacebookUserProfileEntity.fetchById(oldDnaUserProfileEntity.getFbAccountId(), token);
                                if (null == userProfileEntity) {
                                    throw new EntityNotFoundException("Error : switchMainNetworkOrThrowEntityNotFound : Facebook does not connected", token.getAccountId());
                                }
                                // The DNA profile's own account id is the update key, and the
                                // network constant is passed as the source of the copied info.
                                return DnaUserProfileEntity.updateProfileUserInfo(oldDnaUserProfileEntity.getAccountId(), userProfileEntity.getName(), userProfileEntity.getGender(),
                                        userProfileEntity.getLocale(), userProfileEntity.getEmail(), userProfileEntity.getPictureUrl(), SocialNetworks.Facebook, token);
                            }
                            case Vkontakte: {
                                if (null == oldDnaUserProfileEntity.getVkAccountId()) {
                                    throw new EntityNotFoundException("Error : switchMainNetworkOrThrowEntityNotFound : Vkontakte does not connected", token.getAccountId());
                                }
                                VkontakteUserProfileEntity userProfileEntity = VkontakteUserProfileEntity.fetchById(oldDnaUserProfileEntity.getVkAccountId(), token);
                                if (null == userProfileEntity) {
                                    throw new EntityNotFoundException("Error : switchMainNetworkOrThrowEntityNotFound : Vkontakte does not connected", token.getAccountId());
                                }
                                return DnaUserProfileEntity.updateProfileUserInfo(oldDnaUserProfileEntity.getAccountId(), userProfileEntity.getName(), userProfileEntity.getGender(),
                                        userProfileEntity.getLocale(), userProfileEntity.getEmail(), userProfileEntity.getPictureUrl(), SocialNetworks.Vkontakte, token);
                            }
                            default: {
                                throw new IllegalArgumentException("Error : switchMainNetworkOrThrowEntityNotFound : There is no such network : " + network.name());
                            }
                        }
                    }
                }, BigBird.awsExecutionContext());
            }
        }, BigBird.awsExecutionContext());
    }

    /**
     * Returns the DNA profile already loaded by the fill step; the extra future adds no lookup, so
     * a missing Level1 account or profile fails exactly as in that step.
     */
    public static Future<DnaUserProfileEntity> dnaOwnProfileOrThrowEntityNotFound(final Token token) {
        return fillWithLevel1ANDDnaAccountByTokenOrThrowEntityNotFound(token).flatMap(new Mapper<AccountContainer, Future<DnaUserProfileEntity>>() {
            @Override
            public Future<DnaUserProfileEntity> apply(final AccountContainer accountContainer) {
                return Futures.future(new Callable<DnaUserProfileEntity>() {
                    @Override
                    public DnaUserProfileEntity call() throws Exception {
                        logger.info("dnaOwnProfileOrThrowEntityNotFound : return DnaUserProfileEntity from container");
                        return accountContainer.getDnaUserProfileEntity();
                    }
                }, BigBird.awsExecutionContext());
            }
        }, BigBird.awsExecutionContext());
    }

    /**
     * Pages through the caller's social friends ordered by name, passing count to the query. A
     * null startFromSocialFriendId gives the first page; otherwise the id names the friend to
     * continue from.
     */
    public static Future<List<SocialFriendsEntity>> socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException(final String startFromSocialFriendId, final SocialNetworks network, final int count, final Token token) {
        return fillWithLevel1AccountByTokenOrThrowEntityNotFound(token).flatMap(new Mapper<AccountContainer, Future<List<SocialFriendsEntity>>>() {
            @Override
            public Future<List<SocialFriendsEntity>> apply(final AccountContainer accountContainer) {
                return Futures.future(new Callable<List<SocialFriendsEntity>>() {
                    @Override
                    public List<SocialFriendsEntity> call() throws Exception {
                        logger.info("socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException : start");
                        Level1AccountEntity level1AccountEntity = accountContainer.getLevel1AccountEntity();
                        // Unlike the DNA fill step, this checks only that the Level1 account
                        // carries a DNA id; the DNA profile itself is never loaded.
                        if (null == level1AccountEntity.getDnaAccountId()) {
                            throw new EntityNotFoundException("Error : socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException : there is no dnaAccountId", token.getAccountId());
                        }
                        final String dnaId = level1AccountEntity.getDnaAccountId();
                        // Without a cursor, the query gets null for both the start id and the
                        // start name.
                        if (null == startFromSocialFriendId) {
                            logger.info("socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException : fetch social friends from start : count : " + count);
                            final List<SocialFriendsEntity> resultList = SocialFriendsEntity.findAllFriendsSortedByFriendName(dnaId, null, null, count, token);
                            logger.info("socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException : return friends.size() = " + resultList.size());
                            return resultList;
                        } else {
                            logger.info("socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException : first fetch social friend by id");
                            // The raw network id becomes the stored key by prepending the
                            // network's table prefix, e.g. prefix P and id 123 give P123. The
                            // network is used only for this key; the name-sorted query below takes
                            // no network argument.
                            String socialFriendIdWithTablePrefix = network.getTableIdPrefix().concat(startFromSocialFriendId);
                            // The cursor friend is loaded to learn its name, because the query
                            // continues from a name and id pair rather than from the id alone; an
                            // id that matches no stored friend fails with
                            // RelatedObjectNotExistException.
                            final SocialFriendsEntity socialFriendsEntity = SocialFriendsEntity.fetchById(dnaId, socialFriendIdWithTablePrefix, token);
                            if (null == socialFriendsEntity) {
                                throw new RelatedObjectNotExistException("Error : socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException : there is no social friend with this id : " + socialFriendIdWithTablePrefix, token.getAccountId());
                            } else {
                                String startFromName = socialFriendsEntity.getName();
                                // Both the prefixed id and the cursor friend's name are passed as
                                // the start key.
                                final List<SocialFriendsEntity> resultList = SocialFriendsEntity.findAllFriendsSortedByFriendName(dnaId, socialFriendIdWithTablePrefix, startFromName, count, token);
                                logger.info("socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException : return friends.size() = " + resultList.size());
                                return resultList;
                            }
                        }
                    }
                }, BigBird.awsExecutionContext());
            }
        }, BigBird.awsExecutionContext());
    }

    /**
     * Finds the caller's friends on the given network whose names begin with nameStartWith,
     * passing count through to the query. Unlike the name-sorted and id-sorted listings, it takes
     * no paging cursor.
     */
    public static Future<List<SocialFriendsEntity>> socialNetworkFriendsWithNameBeginsWithOrThrowEntityNotFoundOrRelatedObjectNotExistException(final SocialNetworks network, final int count, final String nameStartWith, final Token token) {
        return fillWithLevel1AccountByTokenOrThrowEntityNotFound(token).flatMap(new Mapper<AccountContainer, Future<List<SocialFriendsEntity>>>() {
            @Override
            public Future<List<SocialFriendsEntity>> apply(final AccountContainer accountContainer) {
                return Futures.future(new Callable<List<SocialFriendsEntity>>() {
                    @Override
                    public List<SocialFriendsEntity> call() throws Exception {
                        logger.info("socialNetworkFriendsStartedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException : start");
                        final Level1AccountEntity level1AccountEntity = accountContainer.getLevel1AccountEntity();
                        if (null == level1AccountEntity.getDnaAccountId()) {
                            throw new EntityNotFoundException("Error : socialNetworkFriendsStartedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException : there is no dnaAccountId", token.getAccountId());
                        }
                        final String dnaId = level1AccountEntity.getDnaAccountId();

                        logger.info("socialNetworkFriendsStartedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException : first fetch social friend by id");
                        final List<SocialFriendsEntity> resultList = SocialFriendsEntity.findFriendsFromSocialNetworksWithNameBeginsWith(dnaId, network, nameStartWith, count, token);
                        logger.info("socialNetworkFriendsStartedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException : return friends.size() = " + resultList.size());
                        return resultList;

                    }
                }, BigBird.awsExecutionContext());
            }
        }, BigBird.awsExecutionContext());
    }

    /**
     * Uses the same cursor scheme as the name-sorted listing, but the network is passed to the
     * query as well as being used for the key prefix.
     */
    public static Future<List<SocialFriendsEntity>> socialNetworkFriendsFromNetworkSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException(final String startFromSocialFriendId, final SocialNetworks network, final int count, final Token token) {
        return fillWithLevel1AccountByTokenOrThrowEntityNotFound(token).flatMap(new Mapper<AccountContainer, Future<List<SocialFriendsEntity>>>() {
            @Override
            public Future<List<SocialFriendsEntity>> apply(final AccountContainer accountContainer) {
                return Futures.future(new Callable<List<SocialFriendsEntity>>() {
                    @Override
                    public List<SocialFriendsEntity> call() throws Exception {
                        logger.info("socialNetworkFriendsSortedByFriendIdFromNetworkOrThrowEntityNotFoundOrRelatedObjectNotExistException : start");
                        Level1AccountEntity level1AccountEntity = accountContainer.getLevel1AccountEntity();
                        if (null == level1AccountEntity.getDnaAccountId()) {
                            throw new EntityNotFoundException("Error : socialNetworkFriendsSortedByFriendIdFromNetworkOrThrowEntityNotFoundOrRelatedObjectNotExistException : there is no dnaAccountId", token.getAccountId());
                        }
                        final String dnaId = level1AccountEntity.getDnaAccountId();
                        if (null == startFromSocialFriendId) {
                            logger.info("socialNetworkFriendsSortedByFriendIdFromNetworkOrThrowEntityNotFoundOrRelatedObjectNotExistException : fetch social friends from start : count : " + count);
                            final List<SocialFriendsEntity> resultList = SocialFriendsEntity.findAllFriendsForSocialNetworkSortedByName(dnaId, network, null, null, count, token);
                            logger.info("socialNetworkFriendsSortedByFriendIdFromNetworkOrThrowEntityNotFoundOrRelatedObjectNotExistException : return friends.size() = " + resultList.size());
                            return resultList;
                        } else {
                            logger.info("socialNetworkFriendsSortedByFriendIdFromNetworkOrThrowEntityNotFoundOrRelatedObjectNotExistException : first fetch social friend by id");
                            String socialFriendIdWithTablePrefix = network.getTableIdPrefix().concat(startFromSocialFriendId);
                            // The cursor is looked up among the caller's stored friends by its
                            // prefixed key; the friend's name then becomes the start name for the
                            // network-specific query.
                            final SocialFriendsEntity socialFriendsEntity = SocialFriendsEntity.fetchById(dnaId, socialFriendIdWithTablePrefix, token);
                            if (null == socialFriendsEntity) {
                                throw new RelatedObjectNotExistException("Error : socialNetworkFriendsSortedByFriendIdFromNetworkOrThrowEntityNotFoundOrRelatedObjectNotExistException : there is no social friend with this id : " + socialFriendIdWithTablePrefix, token.getAccountId());
                            } else {
                                final List<SocialFriendsEntity> resultList = SocialFriendsEntity.findAllFriendsForSocialNetworkSortedByName(dnaId, network, socialFriendIdWithTablePrefix, socialFriendsEntity.getName(), count, token);
                                logger.info("socialNetworkFriendsSortedByFriendIdFromNetworkOrThrowEntityNotFoundOrRelatedObjectNotExistException : return friends.size() = " + resultList.size());
                                return resultList;
                            }
                        }
                    }
                }, BigBird.awsExecutionContext());
            }
        }, BigBird.awsExecutionContext());
    }

    /**
     * Pages through the caller's DNA friends by score, highest first. startFromScore is passed
     * unchanged to every query, while lastFriendId, when present, is the last friend of the
     * previous page.
     */
    public static Future<List<DnaFriendsEntity>> dnaFriendsSortedByScoreInDescOrderOrThrowEntityNotFoundOrRelatedObjectNotExistException(final Long startFromScore, final String lastFriendId, final Integer count, final Token token) {
        return fillWithLevel1AccountByTokenOrThrowEntityNotFound(token).flatMap(new Mapper<AccountContainer, Future<List<DnaFriendsEntity>>>() {
            @Override
            public Future<List<DnaFriendsEntity>> apply(final AccountContainer accountContainer) {
                return Futures.future(new Callable<List<DnaFriendsEntity>>() {
                    @Override
                    public List<DnaFriendsEntity> call() throws Exception {
                        logger.info("dnaFriendsSortedByScoreInDescOrderOrThrowEntityNotFoundOrRelatedObjectNotExistException : start");
                        Level1AccountEntity level1AccountEntity = accountContainer.getLevel1AccountEntity();
                        if (null == level1AccountEntity.getDnaAccountId()) {
                            throw new EntityNotFoundException("Error : dnaFriendsSortedByScoreInDescOrderOrThrowEntityNotFoundOrRelatedObjectNotExistException : there is no dnaAccountId", token.getAccountId());
                        }
                        final String dnaId = level1AccountEntity.getDnaAccountId();
                        // Without a last friend, the query starts from startFromScore alone, with
                        // null given for the start id and the start score.
                        if (null == lastFriendId) {
                            logger.info("dnaFriendsSortedByScoreInDescOrderOrThrowEntityNotFoundOrRelatedObjectNotExistException : fetch dna friends from start : count : " + count);
                            final List<DnaFriendsEntity> resultList = DnaFriendsEntity.findAllFriendsSortedByFriendScoresInDescOrder(dnaId, startFromScore, null, null, count, token);
                            logger.info("dnaFriendsSortedByScoreInDescOrderOrThrowEntityNotFoundOrRelatedObjectNotExistException : return friends.size() = " + resultList.size());
                            return resultList;
                        } else {
                            logger.info("dnaFriendsSortedByScoreInDescOrderOrThrowEntityNotFoundOrRelatedObjectNotExistException : first fetch dna friend by id");
                            // DNA friend ids are used as given, with no network prefix. That
                            // friend's stored score becomes the resume point together with its id;
                            // for example, a last friend with score 450 makes the query receive
                            // 450 and that id as the start key.
                            final DnaFriendsEntity dnaFriendsEntity = DnaFriendsEntity.fetchById(dnaId, lastFriendId, token);
                            if (null == dnaFriendsEntity) {
                                throw new RelatedObjectNotExistException("Error : dnaFriendsSortedByScoreInDescOrderOrThrowEntityNotFoundOrRelatedObjectNotExistException : there is no social friend with this id : " + lastFriendId, token.getAccountId());
                            } else {
                                final Long lastFriendScore = dnaFriendsEntity.getScores();
                                final List<DnaFriendsEntity> resultList = DnaFriendsEntity.findAllFriendsSortedByFriendScoresInDescOrder(dnaId, startFromScore, lastFriendId, lastFriendScore, count, token);
                                logger.info("dnaFriendsSortedByScoreInDescOrderOrThrowEntityNotFoundOrRelatedObjectNotExistException : return friends.size() = " + resultList.size());
                                return resultList;
                            }
                        }
                    }
                }, BigBird.awsExecutionContext());
            }
        }, BigBird.awsExecutionContext());
    }

    /**
     * Pages through the caller's social friends ordered by stored friend id. No friend name is
     * needed, so unlike the name-sorted listing the fetched cursor entity only confirms that the
     * cursor exists.
     */
    public static Future<List<SocialFriendsEntity>> socialNetworkFriendsSortedByFriendIdOrThrowEntityNotFoundOrRelatedObjectNotExistException(final String startFromSocialFriendId, final SocialNetworks network, final int count, final Token token) {
        return fillWithLevel1AccountByTokenOrThrowEntityNotFound(token).flatMap(new Mapper<AccountContainer, Future<List<SocialFriendsEntity>>>() {
            @Override
            public Future<List<SocialFriendsEntity>> apply(final AccountContainer accountContainer) {
                return Futures.future(new Callable<List<SocialFriendsEntity>>() {
                    @Override
                    public List<SocialFriendsEntity> call() throws Exception {
                        logger.info("socialNetworkFriendsSortedByFriendIdOrThrowEntityNotFoundOrRelatedObjectNotExistException : start");
                        Level1AccountEntity level1AccountEntity = accountContainer.getLevel1AccountEntity();
                        if (null == level1AccountEntity.getDnaAccountId()) {
                            throw new EntityNotFoundException("Error : socialNetworkFriendsSortedByFriendIdOrThrowEntityNotFoundOrRelatedObjectNotExistException : there is no dnaAccountId", token.getAccountId());
                        }
                        final String dnaId = level1AccountEntity.getDnaAccountId();
                        if (null == startFromSocialFriendId) {
                            logger.info("socialNetworkFriendsSortedByFriendIdOrThrowEntityNotFoundOrRelatedObjectNotExistException : fetch social friends from start : count : " + count);
                            final List<SocialFriendsEntity> resultList = SocialFriendsEntity.findAllFriendsSortedByFriendId(dnaId, null, count, token);
                            logger.info("socialNetworkFriendsSortedByFriendIdOrThrowEntityNotFoundOrRelatedObjectNotExistException : return friends.size() = " + resultList.size());
                            return resultList;
                        } else {
                            logger.info("socialNetworkFriendsSortedByFriendIdOrThrowEntityNotFoundOrRelatedObjectNotExistException : first fetch social friend by id");
                            String socialFriendIdWithTablePrefix = network.getTableIdPrefix().concat(startFromSocialFriendId);
                            final SocialFriendsEntity socialFriendsEntity = SocialFriendsEntity.fetchById(dnaId, socialFriendIdWithTablePrefix, token);
                            if (null == socialFriendsEntity) {
                                throw new RelatedObjectNotExistException("Error : socialNetworkFriendsSortedByFriendIdOrThrowEntityNotFoundOrRelatedObjectNotExistException : there is no social friend with this id : " + socialFriendIdWithTablePrefix, token.getAccountId());
                            } else {
                                // The prefixed key alone is the start key for the id-sorted query.
                                final List<SocialFriendsEntity> resultList = SocialFriendsEntity.findAllFriendsSortedByFriendId(dnaId, socialFriendIdWithTablePrefix, count, token);
                                logger.info("socialNetworkFriendsSortedByFriendIdOrThrowEntityNotFoundOrRelatedObjectNotExistException : return friends.size() = " + resultList.size());
                                return resultList;
                            }
                        }
                    }
                }, BigBird.awsExecutionContext());
            }
        }, BigBird.awsExecutionContext());
    }

    /**
     * Lists the caller's events sorted by index in descending order; startFromId and count go
     * straight to the query.
     */
    public static Future<List<StandartEventEntity>> eventListOrThrowEntityNotFoundOrRelatedObjectNotExistException(final Long startFromId, final int count, final Token token) {
        return fillWithLevel1AccountByTokenOrThrowEntityNotFound(token).flatMap(new Mapper<AccountContainer, Future<List<StandartEventEntity>>>() {
            @Override
            public Future<List<StandartEventEntity>> apply(final AccountContainer accountContainer) {
                return Futures.future(new Callable<List<StandartEventEntity>>() {
                    @Override
                    public List<StandartEventEntity> call() throws Exception {
                        logger.info("eventListOrThrowEntityNotFoundOrRelatedObjectNotExistException : start");
                        Level1AccountEntity level1AccountEntity = accountContainer.getLevel1AccountEntity();
                        final String dnaId = level1AccountEntity.getDnaAccountId();
                        final List<StandartEventEntity> result = StandartEventEntity.findAllEventsSortedByIndexInDescOrder(dnaId, startFromId, count, token);
                        return result;
                    }
                }, BigBird.awsExecutionContext());
            }
        }, BigBird.awsExecutionContext());
    }

    /**
     * Records invitations for a comma-separated list of social friend ids, then schedules posts on
     * those friends' walls. The first stage checks and invites each friend; the second stage runs
     * only if all of them exist, works out the caller's rank and schedules the posts in timed
     * batches. The returned future completes once the posts are scheduled, not when they are sent.
     */
    public static Future<Void> inviteSocialFriendOrThrowEntityNotFoundOrRelatedObjectNotExistException(final String friendIds, final SocialNetworks network, final LocaleCollection locale, final Token token, final ActorSystem system) {
        return fillWithLevel1ANDSocialTokenEntityANDDnaAccountOrThrowEntityNotFound(network, token).flatMap(new Mapper<AccountContainer, Future<Void>>() {
            @Override
            public Future<Void> apply(final AccountContainer accountContainer) {
                return Futures.future(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // The raw list is split on commas with no trimming: "11,22" yields 11 and
                        // 22, while "11, 22" yields 11 and " 22". Each id is prefixed with the
                        // network's table prefix before lookup.
                        String[] friendIdArr = friendIds.split(",");
                        for (String friendId : friendIdArr) {
                            logger.info("inviteSocialFriend : " + friendId + " social network : " + network.name());
                            // The DNA id is taken from the loaded profile here, whereas the friend
                            // listing methods take it from the Level1 account.
                            String dnaId = accountContainer.getDnaUserProfileEntity().getAccountId();
                            String finalFriendId = network.getTableIdPrefix().concat(friendId);
                            SocialFriendsEntity socialFriend = SocialFriendsEntity.fetchById(dnaId, finalFriendId, token);
                            // A missing friend stops the loop with RelatedObjectNotExistException;
                            // friends earlier in the list have already been invited by then, and
                            // the posting stage never runs.
                            if (null == socialFriend) {
                                throw new RelatedObjectNotExistException("Error : inviteSocialFriendOrThrowEntityNotFoundOrRelatedObjectNotExistException : Social friend with this id does not exist friendId : " + friendId, token.getAccountId());
                            }
                            SocialFriendsEntity.inviteFriend(dnaId, finalFriendId, token);
                        }
                        return null;
                    }
                }, BigBird.awsExecutionContext()).flatMap(new Mapper<Void, Future<Void>>() {
                    @Override
                    public Future<Void> apply(final Void parameter) {
                        return Futures.future(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                if (network == SocialNetworks.Facebook) {
                                    //todo : implement it
                                    return null;
                                }

                                logger.info("inviteSocialFriendOrThrowEntityNotFoundOrRelatedObjectNotExistException : start");
                                String socialAccessToken = null;
                                if (network == SocialNetworks.Facebook) {
                                    socialAccessToken = accountContainer.getFacebookTokenEntity().getAccessToken();
                                } else if (network == SocialNetworks.Vkontakte) {
                                    socialAccessToken = accountContainer.getVkontakteTokenEntity().getAccessToken();
                                } else {
                                    throw new IllegalArgumentException("Error : shareOnOwnWallOrThrowException : There is no such network : " + network.name());
                                }
                                // Scores are narrowed to int and converted to Double to pick a
                                // rank; the locale selects the English or Russian rank text, and
                                // any other locale fails before anything is scheduled.
                                int scores = accountContainer.getDnaUserProfileEntity().getScores().intValue();
                                String rank = null;
                                if (locale == LocaleCollection.en) {
                                    rank = RankCollections.getRankByScore(new Double(scores)).getRank_en();
                                } else if (locale == LocaleCollection.ru) {
                                    rank = RankCollections.getRankByScore(new Double(scores)).getRank_ru();
                                } else {
                                    throw new IllegalArgumentException("Error : shareOnOwnWallOrThrowException : There is no such locale : " + locale.name());
                                }

                                // The unprefixed ids from the original string are used here. Only
                                // the first 20 receive a post; any further ids were invited but
                                // are not posted to.
                                String[] userIds = friendIds.split(",");
                                int currlength = userIds.length;
                                if (currlength > 20) {
                                    currlength = 20;
                                }
                                logger.info("Final current length of userIds = " + currlength);
                                List<String> tempUserIds = new ArrayList<String>();
                                long period = 1;
                                // Ids are grouped in batches of five, each scheduled once: the
                                // first at 1 second, each later one 90 seconds after the previous.
                                // For 12 ids that gives 5 at 1 s, 5 at 91 s and 2 at 181 s; for 23
                                // ids the cap gives four batches, at 1, 91, 181 and 271 s.
                                for (int i = 0; i < currlength; i++) {
                                    tempUserIds.add(userIds[i]);
                                    if (tempUserIds.size() == 5) {
                                        logger.info("Schedule one with period : " + period);
                                        // scheduleOnce returns at once; the runnable executes
                                        // later on the social network context after the given
                                        // delay.
                                        system.scheduler().scheduleOnce(Duration.create(period, TimeUnit.SECONDS),
                                                new MakePostRunnable(network, locale, socialAccessToken, rank, scores, tempUserIds, token), BigBird.socialNetworkExecutionContext());
                                        period += TIMEOUT_BEFORE_SEND_AGAIN;
                                        // MakePostRunnable copies the list into an array in its
                                        // constructor, so clearing the list here does not alter a
                                        // batch already scheduled.
                                        tempUserIds.clear();
                                    }
                                }
                                // Schedules the final partial batch at the delay reached after the
                                // last full batch; it is skipped when the number of ids is a
                                // multiple of five.
                                if (!tempUserIds.isEmpty()) {
                                    logger.info("Schedule one with period : " + period);
                                    system.scheduler().scheduleOnce(Duration.create(period, TimeUnit.SECONDS),
                                            new MakePostRunnable(network, locale, socialAccessToken, rank, scores, tempUserIds, token), BigBird.socialNetworkExecutionContext());
                                }
                                return null;
                            }
                        }, BigBird.socialNetworkExecutionContext());
                    }
                }, BigBird.socialNetworkExecutionContext());
            }
        }, BigBird.awsExecutionContext());
    }

    /**
     * Posts the given event code to the caller's own wall on Facebook or Vkontakte, with the
     * caller's rank in the chosen locale and the integer score. The returned future is the one
     * from SocialGrabber, so it completes when that call does.
     */
    public static Future<Void> shareOnOwnWallOrThrowException(final SocialNetworks network, final String eventCode, final LocaleCollection locale, final Token token) {
        return fillWithLevel1ANDSocialTokenEntityANDDnaAccountOrThrowEntityNotFound(network, token).flatMap(new Mapper<AccountContainer, Future<Void>>() {
            @Override
            public Future<Void> apply(final AccountContainer accountContainer) {
                // This mapper runs directly on the social network context with no inner future; an
                // exception thrown here still fails the returned future, because flatMap turns
                // exceptions from the mapper into a failed result.
                logger.info("shareOnOwnWallOrThrowException : start");
                String socialAccessToken = null;
                if (network == SocialNetworks.Facebook) {
                    socialAccessToken = accountContainer.getFacebookTokenEntity().getAccessToken();
                } else if (network == SocialNetworks.Vkontakte) {
                    socialAccessToken = accountContainer.getVkontakteTokenEntity().getAccessToken();
                } else {
                    throw new IllegalArgumentException("Error : shareOnOwnWallOrThrowException : There is no such network : " + network.name());
                }
                int scores = accountContainer.getDnaUserProfileEntity().getScores().intValue();
                String rank = null;
                if (locale == LocaleCollection.en) {
                    rank = RankCollections.getRankByScore(new Double(scores)).getRank_en();
                } else if (locale == LocaleCollection.ru) {
                    rank = RankCollections.getRankByScore(new Double(scores)).getRank_ru();
                } else {
                    throw new IllegalArgumentException("Error : shareOnOwnWallOrThrowException : There is no such locale : " + locale.name());
                }
                // locale.name() gives the enum constant name, en or ru, as the language argument.
                return SocialGrabber.shareOnOwnWall(network, eventCode, locale.name(), socialAccessToken, rank, scores, token);
            }
        }, BigBird.socialNetworkExecutionContext());
    }

    /**
     * Stores a new access token for the caller's Facebook or Vkontakte token entity, with an
     * optional expiry and refresh date. The social fill step must find an existing token entity
     * first, so this updates an already linked network and cannot create one.
     */
    public static Future<Void> updateAccessTokenForSocialNetworkOrThrowEntityNotFound(final String socialAccessToken, final String numberOfSecondsUntilTokenExpire, final String refreshDateAsString, final SocialNetworks socialNetwork, final Token token) {
        return fillWithLevel1ANDSocialTokenEntityANDDnaAccountOrThrowEntityNotFound(socialNetwork, token).flatMap(new Mapper<AccountContainer, Future<Void>>() {
            @Override
            public Future<Void> apply(final AccountContainer accountContainer) {
                return Futures.future(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        logger.info("updateAccessTokenForSocialNetworkOrThrowEntityNotFound : network : " + socialNetwork.name());
                        // The expiry is null when no seconds were given or the value is "0";
                        // otherwise it is now plus that many seconds, so "3600" gives one hour
                        // from now. A non-numeric value makes Integer.parseInt throw
                        // NumberFormatException, which fails the future before any update.
                        final LocalDateTime timeWhenTokenWillBeExpired = numberOfSecondsUntilTokenExpire == null || numberOfSecondsUntilTokenExpire.equals("0") ? null : LocalDateTime.now().plusSeconds(Integer.parseInt(numberOfSecondsUntilTokenExpire));
                        LocalDateTime refreshDateTime = null;
                        if (refreshDateAsString != null && !refreshDateAsString.isEmpty()) {
                            // An unparsable refresh date is only logged; refreshDateTime stays
                            // null and the token is still updated. Joda's LocalDateTime.parse
                            // expects ISO format, a date optionally followed by T and a time.
                            try {
                                refreshDateTime = LocalDateTime.parse(refreshDateAsString);
                            } catch (Exception ex) {
                                logger.error("updateAccessTokenForSocialNetworkOrThrowEntityNotFound : Error when parse refresh date : " + refreshDateAsString, ex);
                            }
                        }
                        if (socialNetwork == SocialNetworks.Facebook) {
                            FacebookTokenEntity facebookTokenEntity = accountContainer.getFacebookTokenEntity();
                            // The update is keyed by the account id of the token entity loaded in
                            // the fill step.
                            FacebookTokenEntity.updateToken(facebookTokenEntity.getAccountId(), socialAccessToken, timeWhenTokenWillBeExpired, refreshDateTime, token);
                        } else if (socialNetwork == SocialNetworks.Vkontakte) {
                            VkontakteTokenEntity vkontakteTokenEntity = accountContainer.getVkontakteTokenEntity();
                            VkontakteTokenEntity.updateToken(vkontakteTokenEntity.getAccountId(), socialAccessToken, timeWhenTokenWillBeExpired, refreshDateTime, token);
                        } else {
                            throw new IllegalArgumentException("Error : updateAccessTokenForSocialNetworkOrThrowEntityNotFound : There is no such network : " + socialNetwork.name());
                        }
                        return null;
                    }
                }, BigBird.awsExecutionContext());
            }
        }, BigBird.awsExecutionContext());
    }

    /**
     * Disables the network on the caller's DNA account through DnaAccountService and returns the
     * profile it gives back. Only a missing Level1 account or a missing DNA id is checked here.
     */
    public static Future<DnaUserProfileEntity> deleteNetworkOrThrowEntityNotFound(final SocialNetworks network, final Token token) {
        return fillWithLevel1AccountByTokenOrThrowEntityNotFound(token).flatMap(new Mapper<AccountContainer, Future<DnaUserProfileEntity>>() {
            @Override
            public Future<DnaUserProfileEntity> apply(final AccountContainer accountContainerWithLevel1) {
                return Futures.future(new Callable<DnaUserProfileEntity>() {
                    @Override
                    public DnaUserProfileEntity call() throws Exception {
                        if (null == accountContainerWithLevel1.getLevel1AccountEntity().getDnaAccountId()) {
                            throw new EntityNotFoundException("Error : deleteNetworkOrThrowEntityNotFound : There is no dnaAccountId", token.getAccountId());
                        }
                        return DnaAccountService.disableNetwork(accountContainerWithLevel1.getLevel1AccountEntity().getDnaAccountId(), network, token);
                    }
                }, BigBird.awsExecutionContext());
            }
        }, BigBird.awsExecutionContext());
    }

    /**
     * Deletes the caller's Level1 account record and completes with null. The DNA fill step runs
     * first, so logout fails with EntityNotFoundException when the DNA profile is missing, even
     * though only the Level1 record is removed.
     */
    public static Future<Void> logoutOrThrowEntityNotFound(final Token token) {
        return fillWithLevel1ANDDnaAccountByTokenOrThrowEntityNotFound(token).flatMap(new Mapper<AccountContainer, Future<Void>>() {
            @Override
            public Future<Void> apply(final AccountContainer accountContainer) {
                return Futures.future(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        logger.info("logoutOrThrowEntityNotFound : start");
                        final Level1AccountEntity level1AccountEntity = accountContainer.getLevel1AccountEntity();
                        logger.info("logoutOrThrowEntityNotFound : delete level1account");
                        // deleteItems takes a list, so the single entity is wrapped with Guava's
                        // Lists.newArrayList.
                        Level1AccountEntity.deleteItems(Lists.newArrayList(level1AccountEntity), token);
                        logger.info("logoutOrThrowEntityNotFound : logout from DnaUserProfile");
                        return null;
                    }
                }, BigBird.awsExecutionContext());
            }
        }, BigBird.awsExecutionContext());
    }

    /**
     * One scheduled batch of friend wall posts, built by the invite method and run by the Akka
     * scheduler. It holds everything needed to post, so it does not depend on the account
     * container once built.
     */
    public static class MakePostRunnable implements Runnable {
        private final SocialNetworks network;
        private final LocaleCollection locale;
        private final String socialAccessToken;
        private final String rank;
        private final int scores;
        private final String[] userIds;
        private final Token token;
        /**
         * Bracketed, comma-joined form of the ids, used only in log lines.
         */
        private final String userIdsAsString;

        public MakePostRunnable(SocialNetworks network, LocaleCollection locale, String socialAccessToken, String rank, int scores, List<String> userIdList, Token token) {
            this.network = network;
            this.locale = locale;
            this.socialAccessToken = socialAccessToken;
            this.rank = rank;
            this.scores = scores;
            this.userIds = userIdList.toArray(new String[0]);
            this.token = token;
            // Each id is followed by a comma, so ids a and b give "[a,b,]".
            StringBuilder stringBuilder = new StringBuilder("[");
            for (String eachString : userIdList) {
                stringBuilder.append(eachString).append(",");
            }
            stringBuilder.append("]");
            userIdsAsString = stringBuilder.toString();
        }

        /**
         * Posts the fixed event code happyUsing to every id of the batch in one SocialGrabber call
         * and blocks up to 10 seconds for it. A timeout or any other failure is logged and
         * swallowed, so the batch is not retried and the scheduler sees no error.
         */
        public void run() {
            try {
                logger.info("MakePostRunnable : try to posts for " + userIdsAsString);
                Await.result(SocialGrabber.shareOnFriendsWall(network, "happyUsing", locale.name(), socialAccessToken, rank, scores, userIds, token), Duration.create(10, TimeUnit.SECONDS));
                logger.info("MakePostRunnable : DID posts for " + userIdsAsString);
            } catch (Exception ex) {
                logger.error("MakePostRunnable : could not post for " + userIdsAsString, ex);
            }
        }
    }

    /**
     * Immutable holder for the entities loaded along a chain; each with method returns a copy with
     * one slot replaced. Slots not filled by the chain that built the container are null; after
     * the Level1 lookup alone, only getLevel1AccountEntity returns a value.
     */
    public static class AccountContainer {

        /**
         * Fields are package-private and final, so code in the package can read them directly but
         * nothing can reassign them after construction.
         */
        final Level1AccountEntity level1AccountEntity;
        final DnaUserProfileEntity dnaUserProfileEntity;
        final FacebookTokenEntity facebookTokenEntity;
        final VkontakteTokenEntity vkontakteTokenEntity;

        private AccountContainer(final Level1AccountEntity level1AccountEntity, final DnaUserProfileEntity dnaUserProfileEntity, final FacebookTokenEntity facebookTokenEntity, final VkontakteTokenEntity vkontakteTokenEntity) {
            this.level1AccountEntity = level1AccountEntity;
            this.dnaUserProfileEntity = dnaUserProfileEntity;
            this.facebookTokenEntity = facebookTokenEntity;
            this.vkontakteTokenEntity = vkontakteTokenEntity;
        }

        public DnaUserProfileEntity getDnaUserProfileEntity() {
            return dnaUserProfileEntity;
        }

        public FacebookTokenEntity getFacebookTokenEntity() {
            return facebookTokenEntity;
        }

        public VkontakteTokenEntity getVkontakteTokenEntity() {
            return vkontakteTokenEntity;
        }

        public Level1AccountEntity getLevel1AccountEntity() {
            return level1AccountEntity;
        }

        /**
         * Starting point with all four slots null; the Level1 lookup fills the first slot.
         */
        public static AccountContainer defaultAccountContainer() {
            return new AccountContainer(null, null, null, null);
        }

        public AccountContainer withlevel1AccountEntity(final Level1AccountEntity level1AccountEntity) {
            return new AccountContainer(level1AccountEntity, this.dnaUserProfileEntity, this.facebookTokenEntity, this.vkontakteTokenEntity);
        }

        public AccountContainer withDnaUserProfileEntity(final DnaUserProfileEntity dnaUserProfileEntity) {
            return new AccountContainer(this.level1AccountEntity, dnaUserProfileEntity, this.facebookTokenEntity, this.vkontakteTokenEntity);
        }

        /**
         * The social fill step sets only the slot for the requested network, so a container built
         * by that step never carries both tokens.
         */
        public AccountContainer withFacebookTokenEntity(final FacebookTokenEntity facebookTokenEntity) {
            return new AccountContainer(this.level1AccountEntity, this.dnaUserProfileEntity, facebookTokenEntity, this.vkontakteTokenEntity);
        }

        public AccountContainer withVkontakteTokenEntity(final VkontakteTokenEntity vkontakteTokenEntity) {
            return new AccountContainer(this.level1AccountEntity, this.dnaUserProfileEntity, this.facebookTokenEntity, vkontakteTokenEntity);
        }
    }

}
