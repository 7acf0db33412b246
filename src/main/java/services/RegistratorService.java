/*
 * Registers a Facebook or Vkontakte login, given as a social access token, against DNA accounts
 * stored in DynamoDB, and returns the resulting DnaUserProfileEntity as an Akka future. addNetwork
 * first builds two AccountContainer snapshots in parallel. One comes from the social profile
 * behind the access token, the other from the Level1AccountEntity found for the request token. It
 * then classifies their combination into one of five cases and calls the method for that case:
 * create an account, attach an existing DNA account to the device, attach a new social account to
 * the device's DNA account, refresh the stored token, or merge two DNA accounts. Containers are
 * immutable and carry a source tag, and the code uses that tag to tell them apart after
 * Futures.sequence. Most writing methods collect rows per table and persist them with one
 * DynamoCommon.batchWrite, then update counters, Redis entries and event queues when the token's
 * isItOurApp flag is set.
 */
package services;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;

import calculator.DnaScoreCalculator;
import calculator.NetworksScoreCalculator;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import constants.SocialNetworks;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;
import db.model.CounterEntity;
import db.model.DnaAccountIDBucketEntity;
import db.model.DnaFriendsEntity;
import db.model.DnaUserProfileEntity;
import db.model.DnaUserProfileHistoryEntity;
import db.model.Level1AccountEntity;
import db.model.SocialFriendsEntity;
import db.model.fb.FacebookFormulaArgumentsEntity;
import db.model.fb.FacebookInfluenceEntity;
import db.model.fb.FacebookProfileMetaInfo;
import db.model.fb.FacebookTokenEntity;
import db.model.fb.FacebookUserProfileEntity;
import db.model.vk.VkontakteFormulaArgumentsEntity;
import db.model.vk.VkontakteInfluenceEntity;
import db.model.vk.VkontakteProfileMetaInfo;
import db.model.vk.VkontakteTokenEntity;
import db.model.vk.VkontakteUserProfileEntity;

import entities.interfaces.UserState;

import exceptions.NetworkRegisterException;
import exceptions.internal.RedisException;

import executors.BigBird;

import helpers.SocialGrabber;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.RedisCommon;

import scala.concurrent.Future;

import util.EventQueueBuilder;
import util.FriendsUtil;
import util.actors.Actors;
import util.actors.SocialFriendsMessageInput;

import static constants.SocialNetworks.Facebook;
import static constants.SocialNetworks.Vkontakte;

/**
 * Only static members: the logger and string constants are the whole shared state, and every other
 * value each method needs arrives through its parameters or the futures it chains, so calls for
 * different tokens do not share data inside this class.
 */
public class RegistratorService {

    private static final Logger logger = LoggerFactory.getLogger(RegistratorService.class);

    /**
     * Source tag set by fillContainerUsingUserStateWithDnaFriendsOnly. addNetwork and
     * mergeTwoDifferentDnaAccounts compare each container's source against it with equals, so they
     * can pick the UserState container out of a sequenced result no matter where it sits in the
     * list.
     */
    public static final String USER_STATE_SOURCE = "USER_STATE_SOURCE";

    /**
     * Source tag set by fillContainerUsingLevel1AccountWithDnaFriendsOnly. It is also the key
     * under which mergeTwoDifferentDnaAccounts adds the Level1 container to the map passed to the
     * remap step.
     */
    public static final String LEVEL1_ACCOUNT_SOURCE = "LEVEL1_ACCOUNT_SOURCE";

    public static final String FRIENDS_ONLY_SOURCE = "FRIENDS_ONLY_SOURCE";

    /**
     * Source tag given by justUpdateAccessTokenAndReturnDnaAccount and
     * updateAccessTokenMarkSocialNetworkActiveInDnaAccountAndReturnDnaAccount to their result. It
     * differs from USER_STATE_SOURCE, so the selection loop in mergeTwoDifferentDnaAccounts passes
     * over the token-update result and keeps the fully loaded UserState container instead.
     */
    public static final String USER_STATE_SOURCE_BUT_WITH_UPDATED_TOKEN = "USER_STATE_SOURCE_BUT_WITH_UPDATED_TOKEN";


    /**
     * Key in the untyped decision map for the UserState container. The dispatch step casts the
     * value back to AccountContainer, so only containers may be stored under it.
     */
    private static final String ACCOUNT_CONTAINER_BASED_ON_USER_STATE = "ACCOUNT_CONTAINER_BASED_ON_USER_STATE";

    /**
     * Key in the decision map for the Level1 container. It is stored for every case, even when its
     * level1AccountEntity is null.
     */
    private static final String ACCOUNT_CONTAINER_BASED_ON_LEVEL1_ACCOUNT = "ACCOUNT_CONTAINER_BASED_ON_LEVEL1_ACCOUNT";

    /**
     * Key for the chosen case. Its value is one of the five message strings below. Each string
     * serves as log text and also as the token the dispatch step compares with equals, so editing
     * a message here changes both uses at once and keeps them matched.
     */
    private static final String WHAT_TO_DO = "WHAT_TO_DO";

    /**
     * Case 1: the token has no Level1AccountEntity, and the social account leads to no DNA
     * profile.
     */
    private static final String NEW_SOCIAL_ACCOUNT_ON_NEW_DEVICE =
            "New Social Account on new device";

    /**
     * Case 2: the token has no Level1AccountEntity, but the social account already leads to a DNA
     * profile.
     */
    private static final String ATTACH_EXISTING_DNA_ACCOUNT_TO_NEW_DEVICE =
            "Attach existing DNA Account to new device";


    /**
     * Case 3: the device's DNA profile exists, and the social account leads to no DNA profile yet.
     */
    private static final String ATTACH_NEW_SOCIAL_ACCOUNT_TO_EXISTING_DNA_ACCOUNT =
            "Attach new Social Account to existing DNA Account";


    /**
     * Case 4: both lookups found DNA profiles, and their account ids are equal.
     */
    private static final String JUST_UPDATE_ACCESS_TOKEN_AND_RETURN_EXISTING_DNA_ACCOUNT =
            "There is Level1Account with the same DNA Account, so just update access token for Social Network";

    /**
     * Case 5: both lookups found DNA profiles, but their account ids differ.
     */
    private static final String MERGE_TWO_DIFFERENT_DNA_ACCOUNTS =
            "Merge two different Dna Accounts (one attached to Level1Account and another to UserState)";



    /**
     * numberOfSecondsUntilTokenExpire is a decimal count of seconds, where null or "0" means no
     * expiry, and refreshDate must follow getFormatter's pattern. The returned future fails with
     * NetworkRegisterException when the device's DNA account already holds a conflicting account
     * of the same network, and with IllegalStateException when no case applies. Any failure of the
     * lookups or writes also surfaces here, because every step is chained with flatMap.
     */
    public static Future<DnaUserProfileEntity> addNetwork(
            String socialNetworkAccessToken,
            final String numberOfSecondsUntilTokenExpire,
            final String refreshDate,
            final SocialNetworks socialNetwork,
            final Token token
    )
    {
        logger.info("addNetwork : start");
        // The two lookups start together and neither waits on the other. One needs the access
        // token and the social network to build a UserState, while the other needs only the
        // request token to find the device's Level1AccountEntity.
        Future<AccountContainer> fillContainerUsingUserStateFuture = fillContainerUsingUserStateWithDnaFriendsOnly(
                socialNetworkAccessToken,
                socialNetwork,
                token
        );
        Future<AccountContainer> fillContainerUsingLevel1AccountFuture = fillContainerUsingLevel1AccountWithDnaFriendsOnly(
                token
        );
        // The order in this list does not matter to the code below. The classifier finds each
        // container by its source tag, not by its position in the sequenced result.
        List<Future<AccountContainer>> futureList = Lists.newArrayList(
                fillContainerUsingLevel1AccountFuture,
                fillContainerUsingUserStateFuture
        );
        // Futures.sequence completes when both lookups have completed and fails if either fails. A
        // failed social-profile fetch or Dynamo read therefore ends the whole registration before
        // any case is chosen.
        Future<Iterable<AccountContainer>> iterableFuture = Futures.sequence(
                futureList,
                BigBird.commonExecutionContext()
        );
        // The flatMap callback runs on the AWS execution context. The classification Callable it
        // creates is submitted to the common context, and the dispatch flatMap below also runs
        // there.
        return iterableFuture.flatMap(new Mapper<Iterable<AccountContainer>, Future<DnaUserProfileEntity>>() {
            @Override
            public Future<DnaUserProfileEntity> apply(final Iterable<AccountContainer> accountContainers) {
                // The classification builds a map instead of acting directly. The chosen case and
                // both containers therefore travel together into the dispatch stage, and a
                // NetworkRegisterException thrown here fails the future before anything is
                // written.
                Future<Map<String,Object>> whatToDoFuture = Futures.future(
                        new Callable<Map<String, Object>>() {
                            @Override
                            public Map<String, Object> call() throws Exception {
                                // Both variables start null. The loop fills each one only when a
                                // container carries the matching tag, so a container with any
                                // other tag is ignored.
                                AccountContainer accountContainerBasedOnUserState = null;
                                AccountContainer accountContainerBasedOnLevel1Account = null;
                                for (AccountContainer eachContainer : accountContainers) {
                                    if (eachContainer.source.equals(USER_STATE_SOURCE)) {
                                        accountContainerBasedOnUserState = eachContainer;
                                        continue;
                                    }
                                    if (eachContainer.source.equals(LEVEL1_ACCOUNT_SOURCE)) {
                                        accountContainerBasedOnLevel1Account = eachContainer;
                                        continue;
                                    }
                                }
                                // Both containers are stored before the case checks, so every case
                                // the dispatch stage reads has them available regardless of which
                                // branch returns.
                                Map<String,Object> resultMap = new HashMap<>();
                                resultMap.put(ACCOUNT_CONTAINER_BASED_ON_LEVEL1_ACCOUNT,accountContainerBasedOnLevel1Account);
                                resultMap.put(ACCOUNT_CONTAINER_BASED_ON_USER_STATE,accountContainerBasedOnUserState);
                                // A null level1AccountEntity is how the Level1 lookup reports that
                                // it found no record for the token. If the social account also
                                // leads to no DNA profile, a completely new account is created.
                                if ((accountContainerBasedOnLevel1Account.level1AccountEntity == null)
                                        && (accountContainerBasedOnUserState.dnaUserProfileEntity == null)) {
                                    logger.info("Result of fetching Level1Account and UserState : " + NEW_SOCIAL_ACCOUNT_ON_NEW_DEVICE);
                                    resultMap.put(WHAT_TO_DO,NEW_SOCIAL_ACCOUNT_ON_NEW_DEVICE);
                                    return resultMap;
                                }
                                // The device is unknown, but the social account already has a DNA
                                // account. That account is reused and only bound to this device.
                                if ((accountContainerBasedOnLevel1Account.level1AccountEntity == null)
                                        && (accountContainerBasedOnUserState.dnaUserProfileEntity != null)) {
                                    logger.info("Result of fetching Level1Account and UserState : " + ATTACH_EXISTING_DNA_ACCOUNT_TO_NEW_DEVICE);
                                    resultMap.put(WHAT_TO_DO,ATTACH_EXISTING_DNA_ACCOUNT_TO_NEW_DEVICE);
                                    return resultMap;
                                }
                                // Case 3 tests the Level1 container's DNA profile, not its
                                // level1AccountEntity. Before attaching the social account to that
                                // DNA account, it rejects the request when the DNA account already
                                // holds a different account of the same network.
                                if ((accountContainerBasedOnLevel1Account.dnaUserProfileEntity != null)
                                        && (accountContainerBasedOnUserState.dnaUserProfileEntity == null)) {
                                    UserState userState = accountContainerBasedOnUserState.userState;
                                    // Example: if the incoming Facebook id is 42 and the device's
                                    // DNA account already has a Facebook profile with account id
                                    // 7, a NetworkRegisterException is thrown. If that stored
                                    // profile's id is 42, or there is no stored Facebook profile,
                                    // the check passes. The network is read from the UserState's
                                    // network name through SocialNetworks.valueOf.
                                    if (
                                            (SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Facebook)
                                            && (accountContainerBasedOnLevel1Account.facebookUserProfileEntity != null)
                                            && (!accountContainerBasedOnLevel1Account.facebookUserProfileEntity.getAccountId().equals(
                                                    userState.getMe().getId()
                                            ))) {
                                        throw new NetworkRegisterException("User already registered Facebook account",
                                                token.getAccountId()
                                        );
                                    }
                                    // Same rule for Vkontakte: a stored Vkontakte profile on the
                                    // device's DNA account whose account id differs from the
                                    // incoming social id blocks the attach.
                                    if (
                                            (SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Vkontakte)
                                            && (accountContainerBasedOnLevel1Account.vkontakteUserProfileEntity != null)
                                            && (!accountContainerBasedOnLevel1Account.vkontakteUserProfileEntity.getAccountId().equals(
                                                    userState.getMe().getId()
                                            ))) {
                                        throw new NetworkRegisterException("User already registered Vkontakte account",
                                                token.getAccountId()
                                        );
                                    }
                                    logger.info("Result of fetching Level1Account and UserState : " + ATTACH_NEW_SOCIAL_ACCOUNT_TO_EXISTING_DNA_ACCOUNT);
                                    resultMap.put(WHAT_TO_DO,ATTACH_NEW_SOCIAL_ACCOUNT_TO_EXISTING_DNA_ACCOUNT);
                                    return resultMap;
                                }
                                // Both sides lead to the same DNA account. Nothing needs linking,
                                // so only the token and possibly the network's active flag are
                                // refreshed.
                                if (
                                        (accountContainerBasedOnLevel1Account.dnaUserProfileEntity != null)
                                        && (accountContainerBasedOnUserState.dnaUserProfileEntity != null)
                                        && (accountContainerBasedOnLevel1Account.dnaUserProfileEntity.getAccountId().equals(
                                        accountContainerBasedOnUserState.dnaUserProfileEntity.getAccountId()
                                        )))
                                {
                                    logger.info("Result of fetching Level1Account and UserState : " + JUST_UPDATE_ACCESS_TOKEN_AND_RETURN_EXISTING_DNA_ACCOUNT);
                                    resultMap.put(WHAT_TO_DO,JUST_UPDATE_ACCESS_TOKEN_AND_RETURN_EXISTING_DNA_ACCOUNT);
                                    return resultMap;
                                }
                                // The two DNA accounts differ. Unlike case 3, no id comparison is
                                // made here: if the device's DNA account already has any profile
                                // for the incoming network, the merge is refused outright.
                                if (
                                        (accountContainerBasedOnLevel1Account.dnaUserProfileEntity != null)
                                        && (accountContainerBasedOnUserState.dnaUserProfileEntity != null)
                                        && (!accountContainerBasedOnLevel1Account.dnaUserProfileEntity.getAccountId().equals(
                                                accountContainerBasedOnUserState.dnaUserProfileEntity.getAccountId()
                                        )))
                                {
                                    logger.info("Result of fetching Level1Account and UserState : " + MERGE_TWO_DIFFERENT_DNA_ACCOUNTS);
                                    logger.info("accountContainerBasedOnLevel1Account.dnaUserProfileEntity.getAccountId() : " +
                                            accountContainerBasedOnLevel1Account.dnaUserProfileEntity.getAccountId()
                                    );
                                    logger.info("accountContainerBasedOnUserState.dnaUserProfileEntity.getAccountId() : " +
                                            accountContainerBasedOnUserState.dnaUserProfileEntity.getAccountId()
                                    );
                                    UserState userState = accountContainerBasedOnUserState.userState;
                                    // The network is again taken from the UserState, so the check
                                    // concerns the network whose token was passed in, not any
                                    // network already on the device's account.
                                    if (
                                            (SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Facebook)
                                            && (accountContainerBasedOnLevel1Account.facebookUserProfileEntity != null))
                                    {
                                        // The exception text names both DNA account ids involved,
                                        // and the device account id from the token is passed as
                                        // the exception's second argument.
                                        StringBuilder builder = new StringBuilder("User already registered Facebook account. ");
                                        builder.append("accountContainerBasedOnLevel1Account.dnaUserProfileEntity.getAccountId() : ");
                                        builder.append(accountContainerBasedOnLevel1Account.dnaUserProfileEntity.getAccountId());
                                        builder.append(" accountContainerBasedOnUserState.dnaUserProfileEntity.getAccountId() : ");
                                        builder.append(accountContainerBasedOnUserState.dnaUserProfileEntity.getAccountId());
                                        throw new NetworkRegisterException(builder.toString(),
                                                token.getAccountId()
                                        );
                                    }
                                    if (
                                            (SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Vkontakte)
                                            && (accountContainerBasedOnLevel1Account.vkontakteUserProfileEntity != null))
                                    {
                                        StringBuilder builder = new StringBuilder("User already registered Vkontakte account. ");
                                        builder.append("accountContainerBasedOnLevel1Account.dnaUserProfileEntity.getAccountId() : ");
                                        builder.append(accountContainerBasedOnLevel1Account.dnaUserProfileEntity.getAccountId());
                                        builder.append(" accountContainerBasedOnUserState.dnaUserProfileEntity.getAccountId() : ");
                                        builder.append(accountContainerBasedOnUserState.dnaUserProfileEntity.getAccountId());
                                        throw new NetworkRegisterException(builder.toString(),
                                                token.getAccountId()
                                        );
                                    }
                                    // No conflicting profile was found, so the two accounts are
                                    // merged. Unlike the other cases, this return has no log line
                                    // naming the case.
                                    resultMap.put(WHAT_TO_DO,MERGE_TWO_DIFFERENT_DNA_ACCOUNTS);
                                    return resultMap;
                                }
                                if (
                                        (accountContainerBasedOnLevel1Account.dnaUserProfileEntity != null)
                                        && (accountContainerBasedOnUserState.dnaUserProfileEntity != null)
                                        && (accountContainerBasedOnLevel1Account.dnaUserProfileEntity.getAccountId().equals(
                                                accountContainerBasedOnUserState.dnaUserProfileEntity.getAccountId()
                                        )))
                                {
                                    logger.info("Result of fetching Level1Account and UserState : " + JUST_UPDATE_ACCESS_TOKEN_AND_RETURN_EXISTING_DNA_ACCOUNT);
                                    resultMap.put(WHAT_TO_DO, JUST_UPDATE_ACCESS_TOKEN_AND_RETURN_EXISTING_DNA_ACCOUNT);
                                    return resultMap;
                                }
                                // Reached only when a Level1AccountEntity was found but its DNA
                                // profile is null. Cases 1 and 2 require a missing
                                // Level1AccountEntity, and cases 3 to 5 all require the Level1
                                // side's DNA profile to be non-null.
                                throw new IllegalStateException("Error on first step : There is no logic for current state");
                            }
                        },
                        BigBird.commonExecutionContext()
                );
                // Second stage: reads back the containers and case string stored by the classifier
                // and calls the method for that case. Every branch returns a future, so flatMap
                // flattens the result into one Future<DnaUserProfileEntity> for the caller.
                return whatToDoFuture.flatMap(new Mapper<Map<String, Object>, Future<DnaUserProfileEntity>>() {

                    @Override
                    public Future<DnaUserProfileEntity> apply(final Map<String, Object> whatToDoMap) {
                        // The casts depend on the classifier having stored AccountContainer values
                        // under both keys and a String under WHAT_TO_DO.
                        AccountContainer accountContainerBasedOnUserState = (AccountContainer)whatToDoMap.get(ACCOUNT_CONTAINER_BASED_ON_USER_STATE);
                        AccountContainer accountContainerBasedOnLevel1Account = (AccountContainer)whatToDoMap.get(ACCOUNT_CONTAINER_BASED_ON_LEVEL1_ACCOUNT);
                        String whatToDo = (String) whatToDoMap.get(WHAT_TO_DO);
                        // A new account needs only the UserState, because neither container holds
                        // a DNA profile in this case. The raw token arguments are forwarded
                        // unchanged for the token row.
                        if (whatToDo.equals(NEW_SOCIAL_ACCOUNT_ON_NEW_DEVICE)) {
                            return createNewAccountOnNewDevice(
                                        accountContainerBasedOnUserState.userState,
                                        socialNetworkAccessToken,
                                        numberOfSecondsUntilTokenExpire,
                                        refreshDate,
                                        token
                                );
                        }
                        // The whole UserState container is passed on. The attach step reads its
                        // stored token entity and DNA profile as well as the UserState.
                        if (whatToDo.equals(ATTACH_EXISTING_DNA_ACCOUNT_TO_NEW_DEVICE)) {
                                return attachExistingDnaAccountToNewDevice(
                                                accountContainerBasedOnUserState,
                                                socialNetworkAccessToken,
                                                numberOfSecondsUntilTokenExpire,
                                                refreshDate,
                                                token
                                );
                        }
                        // Attaching needs both containers. The UserState supplies the new
                        // network's profile. The Level1 container supplies the DNA account id, the
                        // old friend list and the stored influence of the other network used for
                        // the combined score.
                        if (whatToDo.equals(ATTACH_NEW_SOCIAL_ACCOUNT_TO_EXISTING_DNA_ACCOUNT)) {
                            return attachNewSocialAccountToExistingDnaAccount(
                                    accountContainerBasedOnUserState,
                                    accountContainerBasedOnLevel1Account,
                                    socialNetworkAccessToken,
                                    numberOfSecondsUntilTokenExpire,
                                    refreshDate,
                                    token
                            );
                        }
                        // Same DNA account on both sides. If the DNA profile marks the incoming
                        // network inactive, the profile is rewritten with that flag set together
                        // with the token. Otherwise only the token row is refreshed. Both paths
                        // finish by unwrapping the returned container to its DNA profile.
                        if (whatToDo.equals(JUST_UPDATE_ACCESS_TOKEN_AND_RETURN_EXISTING_DNA_ACCOUNT)) {
                            SocialNetworks network = SocialNetworks.valueOf(accountContainerBasedOnUserState.getUserState().getMe().getSocialNetworkName());
                            if (
                                    ((network == Facebook) && (!accountContainerBasedOnUserState.getDnaUserProfileEntity().isFbActive()))
                                    || ((socialNetwork == Vkontakte) && (!accountContainerBasedOnUserState.getDnaUserProfileEntity().isVkActive()))
                            ) {
                                // This path writes the DNA profile and the token in one batch. The
                                // container it returns holds the reactivated profile, so the
                                // caller sees the active flag already set.
                                return updateAccessTokenMarkSocialNetworkActiveInDnaAccountAndReturnDnaAccount(
                                        accountContainerBasedOnUserState,
                                        socialNetworkAccessToken,
                                        numberOfSecondsUntilTokenExpire,
                                        refreshDate,
                                        token
                                ).flatMap(new Mapper<AccountContainer, Future<DnaUserProfileEntity>>() {
                                    @Override
                                    public Future<DnaUserProfileEntity> apply(final AccountContainer accountContainer) {
                                        // flatMap needs a Future here, so the already available
                                        // profile is returned through a trivial Callable on the
                                        // common context. This step performs no I/O.
                                        return Futures.future(new Callable<DnaUserProfileEntity>() {
                                            @Override
                                            public DnaUserProfileEntity call() throws Exception {
                                                return accountContainer.dnaUserProfileEntity;
                                            }
                                        },BigBird.commonExecutionContext());
                                    }
                                },BigBird.commonExecutionContext());
                            } else {
                                // Token-only path: the returned container differs from the
                                // UserState container only in its token entity and source tag. The
                                // profile handed back is therefore the one loaded by the UserState
                                // lookup.
                                return justUpdateAccessTokenAndReturnDnaAccount(
                                        accountContainerBasedOnUserState,
                                        socialNetworkAccessToken,
                                        numberOfSecondsUntilTokenExpire,
                                        refreshDate,
                                        token
                                ).flatMap(new Mapper<AccountContainer, Future<DnaUserProfileEntity>>() {
                                    @Override
                                    public Future<DnaUserProfileEntity> apply(final AccountContainer accountContainer) {
                                        return Futures.future(new Callable<DnaUserProfileEntity>() {
                                            @Override
                                            public DnaUserProfileEntity call() throws Exception {
                                                return accountContainer.dnaUserProfileEntity;
                                            }
                                        },BigBird.commonExecutionContext());
                                    }
                                },BigBird.commonExecutionContext());
                            }
                        }
                        // The merge needs both containers, because it fully loads both DNA
                        // accounts before remapping the incoming network from one to the other.
                        if (whatToDo.equals(MERGE_TWO_DIFFERENT_DNA_ACCOUNTS)) {
                            return mergeTwoDifferentDnaAccounts(
                                    accountContainerBasedOnUserState,
                                    accountContainerBasedOnLevel1Account,
                                    socialNetworkAccessToken,
                                    numberOfSecondsUntilTokenExpire,
                                    refreshDate,
                                    token
                            );
                        }
                        // Reached only if the case string matches none of the five constants. The
                        // classifier returns only those five values when it completes normally.
                        throw new IllegalStateException("Error on first step : There is no logic for current state");
                    }
                },BigBird.commonExecutionContext());
            }
        },BigBird.awsExecutionContext());
    }



    /**
     * Refreshes the incoming network's token and fully loads both DNA accounts, all concurrently.
     * It then hands the loaded accounts to
     * DnaAccountService.remapAccountFromBasedOnUserStateToBasedOnLevel1 for that network and
     * returns the DNA profile of the container the remap produces. The boolean passed to
     * fillContainerWithAllInfoBasedOnDnaAccountInIt is true for the UserState side and false for
     * the Level1 side.
     */
    public static Future<DnaUserProfileEntity> mergeTwoDifferentDnaAccounts(
            final AccountContainer containerBasedOnUserState,
            final AccountContainer containerBasedOnLevel1Account,
            final String socialNetworkAccessToken,
            final String numberOfSecondsUntilTokenExpire,
            final String refreshDateAsString,
            final Token token
    ) {
        logger.info("mergeTwoDifferentDnaAccounts : start");
        logger.info("mergeTwoDifferentDnaAccounts : first update access token");
        // The network is fixed here, before any future starts. Every later step, including the
        // friends map and the remap, works on this same network taken from the UserState.
        final SocialNetworks networkToRemap = SocialNetworks.valueOf(containerBasedOnUserState.userState.getSocialNetworkName());
        // The token update runs alongside the full loads. Its container is awaited but never read
        // afterwards, because its source tag is changed to
        // USER_STATE_SOURCE_BUT_WITH_UPDATED_TOKEN and the selection loop skips that tag.
        Future<AccountContainer> updatedContainerBasedOnUserStateFuture = justUpdateAccessTokenAndReturnDnaAccount(
                containerBasedOnUserState,
                socialNetworkAccessToken,
                numberOfSecondsUntilTokenExpire,
                refreshDateAsString,
                token
        );
        // Loads everything reachable from the DNA account found through the social account. The
        // true flag distinguishes this call from the Level1 call below.
        Future<AccountContainer> fullAccountContainerBasedOnUserStateFuture = Futures.future(new Callable<AccountContainer>() {
            @Override
            public AccountContainer call() throws Exception {
                return DnaAccountService.fillContainerWithAllInfoBasedOnDnaAccountInIt(
                        containerBasedOnUserState,
                        true,
                        token
                );
            }
        },BigBird.awsExecutionContext());
        // Loads everything reachable from the device's DNA account, with the flag set to false.
        Future<AccountContainer> fullAccountContainerBasedOnLevel1Future = Futures.future(new Callable<AccountContainer>() {
            @Override
            public AccountContainer call() throws Exception {
                return DnaAccountService.fillContainerWithAllInfoBasedOnDnaAccountInIt(
                        containerBasedOnLevel1Account,
                        false,
                        token
                );
            }
        },BigBird.awsExecutionContext());
        // Including the token update in the sequence makes the remap wait for it, and makes a
        // failed token write fail the merge, even though its container is discarded.
        List<Future<AccountContainer>> futureList = Lists.newArrayList(
                updatedContainerBasedOnUserStateFuture,
                fullAccountContainerBasedOnUserStateFuture,
                fullAccountContainerBasedOnLevel1Future
        );
        // The sequence and the remap stage run on the AWS context. The remap stage is a blocking
        // Callable that performs the remap's storage calls.
        Future<Iterable<AccountContainer>> iterableFuture = Futures.sequence(
                futureList,
                BigBird.awsExecutionContext()
        );
        Future<DnaUserProfileEntity> remapFuture = iterableFuture.flatMap(new Mapper<Iterable<AccountContainer>, Future<DnaUserProfileEntity>>() {
            @Override
            public Future<DnaUserProfileEntity> apply(final Iterable<AccountContainer> containers) {
                return Futures.future(new Callable<DnaUserProfileEntity>() {
                    @Override
                    public DnaUserProfileEntity call() throws Exception {
                        AccountContainer fullAccountContainerBasedOnUserState = null;
                        AccountContainer fullAccountContainerBasedOnLevel1 = null;
                        // Containers are matched by source tag. Any container whose tag equals
                        // neither constant, such as the token-update result, is skipped, and the
                        // last match for each tag wins.
                        for (AccountContainer eachContainer : containers) {
                            if (eachContainer.getSource().equals(USER_STATE_SOURCE)) {
                                fullAccountContainerBasedOnUserState = eachContainer;
                                continue;
                            }
                            if (eachContainer.getSource().equals(LEVEL1_ACCOUNT_SOURCE)) {
                                fullAccountContainerBasedOnLevel1 = eachContainer;
                                continue;
                            }
                        }
                        // The friends map is built from the UserState side for the remapped
                        // network and is then extended in place. The remap therefore receives both
                        // sides in one map keyed by source tag.
                        Map<String, AccountContainer> friendsContainer =
                                DnaAccountService.createContainerWithFriendsOnlyRelatedToSocialNetwork(
                                        fullAccountContainerBasedOnUserState,
                                        networkToRemap,
                                        token
                                );
                        // The Level1 container is added under its own source, so the remap can
                        // look it up with that key.
                        friendsContainer.put(fullAccountContainerBasedOnLevel1.getSource(), fullAccountContainerBasedOnLevel1);

                        // The remap receives the combined map, the network to move and the request
                        // token, and returns a container whose DNA profile becomes the merge
                        // result.
                        AccountContainer containerWithResult = DnaAccountService.remapAccountFromBasedOnUserStateToBasedOnLevel1(
                                friendsContainer,
                                networkToRemap,
                                token
                        );
                        // The caller gets only the DNA profile. The rest of the remapped container
                        // is dropped here.
                        return containerWithResult.dnaUserProfileEntity;
                    }
                },BigBird.awsExecutionContext());
            }
        },BigBird.awsExecutionContext());
        return remapFuture;
    }

    /**
     * Builds a new Joda formatter on each call for refresh date text. The layout is
     * year-month-day, a space, hour:minute:second, a space, then a numeric zone offset such as
     * +0300, with the separators quoted as fixed literals. Callers catch any parse failure, log it
     * and store no refresh date.
     */
    private static DateTimeFormatter getFormatter() {
        return DateTimeFormat.forPattern("yyyy'-'MM'-'dd' 'HH':'mm':'ss' 'Z");
    }

    /**
     * Creates a DNA account from scratch for the social profile in userState and binds it to the
     * device. It first obtains the friend list, and then, in one blocking Callable, saves friend
     * data, builds every row for the network, writes them in one batch and updates counters,
     * Redis, the id bucket and the event queue.
     */
    public static Future<DnaUserProfileEntity> createNewAccountOnNewDevice(
            final UserState userState,
            final String socialNetworkAccessToken,
            final String numberOfSecondsUntilTokenExpire,
            final String refreshDateAsString,
            final Token token
    ) {
        logger.info("createNewAccountOnNewDevice : start");
        // The DNA id is the network's table id prefix followed by the social id, so it depends
        // only on the network and the social id. For a prefix P and social id 42, it is P42.
        String dnaAccountId = SocialNetworks.valueOf(userState.getSocialNetworkName()).getTableIdPrefix() + userState.getMe().getId();
        Future<List<Object>> friendsListFuture = null;
        // Friends are loaded and split only when isItOurApp is true. Other source applications get
        // an already completed empty list, so no social-friend message, DNA friend rows or friend
        // entries in the event queue are produced for them.
        if (token.isItOurApp()) {
            friendsListFuture = FriendsUtil.devideFriends(userState,dnaAccountId,token);

        } else {
            List<Object> emptyList = new ArrayList<>();
            // Futures.successful yields a completed future, so the flatMap below still runs at
            // once through the same path as for our app.
            friendsListFuture = Futures.successful(emptyList);
        }
        // Everything after the friend list is a single blocking Callable on the AWS context. An
        // exception anywhere inside fails the returned future and stops the steps that follow it.
        return friendsListFuture.flatMap(new Mapper<List<Object>, Future<DnaUserProfileEntity>>() {
            @Override
            public Future<DnaUserProfileEntity> apply(final List<Object> mixedFriendList) {
                return Futures.future(new Callable<DnaUserProfileEntity>() {
                    @Override
                    public DnaUserProfileEntity call() throws Exception {
                        // Expiry is counted from now: "3600" gives now plus 3600 seconds, while
                        // null or "0" stores no expiry. Text that is not a plain integer makes
                        // Integer.parseInt throw, which fails the future before anything is saved.
                        LocalDateTime timeWhenTokenWillBeExpired = (numberOfSecondsUntilTokenExpire != null && !numberOfSecondsUntilTokenExpire.equals("0")) ?
                                (LocalDateTime.now().plusSeconds(Integer.parseInt(numberOfSecondsUntilTokenExpire))) : null;
                        LocalDateTime refreshDateTime = null;
                        // The refresh date is optional. A null, empty or unparseable value leaves
                        // refreshDateTime null, and a parse failure is only logged, so a bad
                        // refresh date never blocks account creation.
                        if (refreshDateAsString != null && !refreshDateAsString.isEmpty()) {
                            try {
                                refreshDateTime = LocalDateTime.parse(refreshDateAsString,getFormatter());
                            } catch (Exception ex) {
                                logger.error("createNewAccountOnNewDevice : Error when parse refresh date : " + refreshDateAsString,ex);
                            }
                        }
                        // Maps each final table name to its list of items for the single
                        // batchWrite below. Each put replaces any earlier list for that table, so
                        // each table gets exactly the one item added later.
                        Map<String,List<Map<String,AttributeValue>>> tableKeyMap = new HashMap<>();
                        List<SocialFriendsEntity> socialFriendsEntities = new ArrayList<>();
                        List<DnaFriendsEntity> dnaFriendsEntities = new ArrayList<>();
                        // devideFriends returns a mixed list. SocialFriendsEntity items are
                        // forwarded unchanged, DnaUserProfileEntity items become DnaFriendsEntity
                        // rows, and items of any other type are skipped. An empty list leaves both
                        // collections empty.
                        for (Object eachFriend : mixedFriendList) {
                            if (eachFriend instanceof SocialFriendsEntity) {
                                socialFriendsEntities.add((SocialFriendsEntity)eachFriend);
                                continue;
                            }
                            if (eachFriend instanceof DnaUserProfileEntity) {
                                DnaUserProfileEntity friendProfile = (DnaUserProfileEntity) eachFriend;
                                // Each DNA friend row pairs the new DNA id with the friend's
                                // account id. It copies the friend's scores, name, gender, locale,
                                // email, picture and creation time as they are now, so later
                                // profile changes are not reflected in this row.
                                DnaFriendsEntity dnaFriendsEntity = new DnaFriendsEntity(
                                        dnaAccountId,
                                        friendProfile.getAccountId(),
                                        friendProfile.getScores(),
                                        friendProfile.getName(),
                                        friendProfile.getGender(),
                                        friendProfile.getLocale(),
                                        friendProfile.getEmail(),
                                        friendProfile.getPictureUrl(),
                                        friendProfile.getTimeWhenAccountWasCreated()

                                );
                                dnaFriendsEntities.add(dnaFriendsEntity);
                                continue;
                            }
                        }
                        // The operation id is network name, dash, social id, dash. For network
                        // name Facebook and id 42 it is "Facebook-42-". It is given to the social
                        // friends actor together with the friend list.
                        String baseOperationId = userState.getSocialNetworkName() + "-" + userState.getMe().getId() + "-";
                        // Hand SocialFriendsEntities over to the push actor, if there are any
                        if (!socialFriendsEntities.isEmpty()) {
                            logger.info("createNewAccountOnNewDevice : first save SocialFriendsEntity's");
                            SocialFriendsMessageInput messageInput = new SocialFriendsMessageInput(
                                    dnaAccountId,
                                    baseOperationId,
                                    socialFriendsEntities,
                                    token
                            );
                            // tell with a null sender does not wait for the actor. The social
                            // friends are handled asynchronously, and the actor's outcome does not
                            // affect this future or the rows written below.
                            Actors.pushSocialFriendsActor.tell(messageInput, null);
                        }
                        // Save DnaFriendsEntities, if there are any
                        if (!dnaFriendsEntities.isEmpty()) {
                            logger.info("createNewAccountOnNewDevice : next save DnaFriendsEntity's");
                            // DNA friend rows are saved by their own call before the batch write.
                            // They are already stored even if the later batchWrite fails.
                            DnaFriendsEntity.saveList(dnaFriendsEntities, token);
                        }
                        // The profile stays null if the network is neither Facebook nor Vkontakte.
                        // The flags record which branch ran, so the counters and Redis steps after
                        // the write can follow it.
                        DnaUserProfileEntity dnaUserProfileEntity = null;
                        boolean wasItFb = false;
                        boolean wasItVk = false;
                        // Both branches build the same six rows for their own network: profile
                        // meta info, influence, user profile, token, Level1AccountEntity and DNA
                        // profile. Only the Level1 id rule differs between them.
                        if (SocialNetworks.valueOf(userState.getSocialNetworkName()) == Facebook) {
                            logger.info("createNewAccountOnNewDevice : create all entities based on Facebook profile");
                            String fbAccountId = userState.getMe().getId();
                            // The influence is calculated from the profile meta info mapped from
                            // the UserState and from the formula arguments fetched from storage
                            // for this token. It is the only input to the new DNA score.
                            FacebookFormulaArgumentsEntity facebookFormulaArgumentsEntity = FacebookFormulaArgumentsEntity.fetch(token);
                            FacebookProfileMetaInfo facebookProfileMetaInfo = util.Mapper.mapToFacebookProfileMetaInfo(userState, token);
                            // The influence entity is both stored in its own table and passed to
                            // DnaScoreCalculator below.
                            FacebookInfluenceEntity facebookInfluenceEntity = NetworksScoreCalculator.calculateFbInfluence(
                                    facebookProfileMetaInfo,
                                    facebookFormulaArgumentsEntity,
                                    token
                            );
                            // The Facebook profile row carries the new DNA id.
                            // fillContainerUsingUserStateWithDnaFriendsOnly reads that DNA id back
                            // from this row on later calls.
                            FacebookUserProfileEntity facebookUserProfileEntity = util.Mapper.mapToFacebookUserProfileEntity(
                                    userState,
                                    dnaAccountId,
                                    token
                            );
                            // The token row is keyed by the social id, not by the DNA id. It
                            // records the computed expiry, the refresh date, now as its update
                            // time and the source application.
                            FacebookTokenEntity facebookTokenEntity = new FacebookTokenEntity(
                                    fbAccountId,
                                    socialNetworkAccessToken,
                                    timeWhenTokenWillBeExpired,
                                    refreshDateTime,
                                    LocalDateTime.now(),
                                    token.getSourceApplication()
                            );
                            // Facebook Level1 id: our app uses the device account id from the
                            // token. Other applications get the source application, a dash and the
                            // DNA id, so source application A with DNA id P42 gives A-P42.
                            String level1accountId = null;
                            if (token.isItOurApp()) {
                                level1accountId = token.getAccountId();
                            } else {
                                level1accountId = token.getSourceApplication().concat("-").concat(dnaAccountId);
                            }
                            // This row links the Level1 id to the new DNA id. The Level1 lookup of
                            // later calls starts from this record.
                            Level1AccountEntity level1AccountEntity = new Level1AccountEntity(
                                    level1accountId,
                                    dnaAccountId
                            );
                            //Lets build DnaProfileEntity
                            List listInfluences = new ArrayList<>();
                            // With a single influence in the list, the DNA score is whatever
                            // calculateDnaScores returns for that one entry.
                            listInfluences.add(facebookInfluenceEntity);
                            // The Double result is later cut by longValue, which truncates toward
                            // zero, so 12.9 is stored as 12.
                            Double scores = DnaScoreCalculator.calculateDnaScores(listInfluences);
                            // The new profile receives the DNA id, the UserState, the truncated
                            // score and the Level1 id computed above.
                            dnaUserProfileEntity = util.Mapper.createNewDnaUserProfileEntity(
                                    dnaAccountId,
                                    userState,
                                    scores.longValue(),
                                    level1accountId,
                                    token
                            );
                            // Table names come from Dynamo.getFinalTableName for each entity
                            // class, so the batch keys match the names used by the lookup methods
                            // in this class.
                            String facebookProfileMetaInfoTableName = Dynamo.getFinalTableName(FacebookProfileMetaInfo.class);
                            String facebookInfluenceEntityTableName = Dynamo.getFinalTableName(FacebookInfluenceEntity.class);
                            String facebookUserProfileEntityTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);
                            String facebookTokenEntityTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);
                            String level1AccountEntityTableName = Dynamo.getFinalTableName(Level1AccountEntity.class);
                            String dnaUserProfileEntityTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
                            // Each table gets a one-item list. The batch therefore writes six rows
                            // for Facebook, plus a history row when isItOurApp is set.
                            List<Map<String,AttributeValue>> facebookProfileMetaInfoItems = new ArrayList<>();
                            facebookProfileMetaInfoItems.add(facebookProfileMetaInfo.toAttributeMap());
                            tableKeyMap.put(facebookProfileMetaInfoTableName,facebookProfileMetaInfoItems);
                            List<Map<String,AttributeValue>> facebookInfluenceEntityItems = new ArrayList<>();
                            facebookInfluenceEntityItems.add(facebookInfluenceEntity.toAttributeMap());
                            tableKeyMap.put(facebookInfluenceEntityTableName, facebookInfluenceEntityItems);
                            List<Map<String,AttributeValue>> facebookUserProfileEntityItems = new ArrayList<>();
                            facebookUserProfileEntityItems.add(facebookUserProfileEntity.toAttributeMap());
                            tableKeyMap.put(facebookUserProfileEntityTableName, facebookUserProfileEntityItems);
                            List<Map<String,AttributeValue>> facebookTokenEntityItems = new ArrayList<>();
                            facebookTokenEntityItems.add(facebookTokenEntity.toAttributeMap());
                            tableKeyMap.put(facebookTokenEntityTableName,facebookTokenEntityItems);
                            List<Map<String,AttributeValue>> level1AccountEntityItems = new ArrayList<>();
                            level1AccountEntityItems.add(level1AccountEntity.toAttributeMap());
                            tableKeyMap.put(level1AccountEntityTableName,level1AccountEntityItems);
                            List<Map<String,AttributeValue>> dnaUserProfileEntityItems = new ArrayList<>();
                            dnaUserProfileEntityItems.add(dnaUserProfileEntity.toAttributeMap());
                            tableKeyMap.put(dnaUserProfileEntityTableName, dnaUserProfileEntityItems);
                            wasItFb = true;
                        } else if (SocialNetworks.valueOf(userState.getSocialNetworkName()) == Vkontakte) {
                            // Vkontakte branch: builds the same six rows as the Facebook branch,
                            // but from Vkontakte meta info, formula arguments and tables.
                            logger.info("createNewAccountOnNewDevice : create all entities based on Vkontakte profile");
                            String vkAccountId = userState.getMe().getId();
                            VkontakteFormulaArgumentsEntity vkontakteFormulaArgumentsEntity = VkontakteFormulaArgumentsEntity.fetch(token);
                            VkontakteProfileMetaInfo vkontakteProfileMetaInfo = util.Mapper.mapToVkontakteProfileMetaInfo(userState,token);
                            VkontakteInfluenceEntity vkontakteInfluenceEntity = NetworksScoreCalculator.calculateVkInfluence(
                                    vkontakteProfileMetaInfo,
                                    vkontakteFormulaArgumentsEntity,
                                    token
                            );
                            VkontakteUserProfileEntity vkontakteUserProfileEntity = util.Mapper.mapToVkontakteUserProfileEntity(
                                    userState,
                                    dnaAccountId,
                                    token
                            );
                            VkontakteTokenEntity vkontakteTokenEntity = new VkontakteTokenEntity(
                                    vkAccountId,
                                    socialNetworkAccessToken,
                                    timeWhenTokenWillBeExpired,
                                    refreshDateTime,
                                    LocalDateTime.now(),
                                    token.getSourceApplication()
                            );
                            // The Vkontakte branch takes the Level1 id from the token for every
                            // source application, with no prefixed form.
                            String level1accountId = token.getAccountId();
                            Level1AccountEntity level1AccountEntity = new Level1AccountEntity(
                                    level1accountId,
                                    dnaAccountId
                            );
                            //Lets build DnaProfileEntity
                            List listInfluences = new ArrayList<>();
                            listInfluences.add(vkontakteInfluenceEntity);
                            Double scores = DnaScoreCalculator.calculateDnaScores(listInfluences);
                            dnaUserProfileEntity = util.Mapper.createNewDnaUserProfileEntity(
                                    dnaAccountId,
                                    userState,
                                    scores.longValue(),
                                    level1accountId,
                                    token
                            );
                            String vkontakteProfileMetaInfoTableName = Dynamo.getFinalTableName(VkontakteProfileMetaInfo.class);
                            String vkontakteInfluenceEntityTableName = Dynamo.getFinalTableName(VkontakteInfluenceEntity.class);
                            String vkontakteUserProfileEntityTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);
                            String vkontakteTokenEntityTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);
                            String level1AccountEntityTableName = Dynamo.getFinalTableName(Level1AccountEntity.class);
                            String dnaUserProfileEntityTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
                            List<Map<String,AttributeValue>> vkontakteProfileMetaInfoItems = new ArrayList<>();
                            vkontakteProfileMetaInfoItems.add(vkontakteProfileMetaInfo.toAttributeMap());
                            tableKeyMap.put(vkontakteProfileMetaInfoTableName,vkontakteProfileMetaInfoItems);
                            List<Map<String,AttributeValue>> vkontakteInfluenceEntityItems = new ArrayList<>();
                            vkontakteInfluenceEntityItems.add(vkontakteInfluenceEntity.toAttributeMap());
                            tableKeyMap.put(vkontakteInfluenceEntityTableName, vkontakteInfluenceEntityItems);
                            List<Map<String,AttributeValue>> vkontakteUserProfileEntityItems = new ArrayList<>();
                            vkontakteUserProfileEntityItems.add(vkontakteUserProfileEntity.toAttributeMap());
                            tableKeyMap.put(vkontakteUserProfileEntityTableName, vkontakteUserProfileEntityItems);
                            List<Map<String,AttributeValue>> vkontakteTokenEntityItems = new ArrayList<>();
                            vkontakteTokenEntityItems.add(vkontakteTokenEntity.toAttributeMap());
                            tableKeyMap.put(vkontakteTokenEntityTableName,vkontakteTokenEntityItems);
                            List<Map<String,AttributeValue>> level1AccountEntityItems = new ArrayList<>();
                            level1AccountEntityItems.add(level1AccountEntity.toAttributeMap());
                            tableKeyMap.put(level1AccountEntityTableName,level1AccountEntityItems);
                            List<Map<String,AttributeValue>> dnaUserProfileEntityItems = new ArrayList<>();
                            dnaUserProfileEntityItems.add(dnaUserProfileEntity.toAttributeMap());
                            tableKeyMap.put(dnaUserProfileEntityTableName, dnaUserProfileEntityItems);
                            // The flag selects the Vkontakte counters and Redis entries after the
                            // batch write.
                            wasItVk = true;
                        }
                        // When isItOurApp is set, a history row made from the new profile is added
                        // to the same batch, so it is written together with the account rows.
                        if (token.isItOurApp()) {
                            String dnaUserProfileHistoryEntityTableName = Dynamo.getFinalTableName(DnaUserProfileHistoryEntity.class);
                            DnaUserProfileHistoryEntity dnaUserProfileHistoryEntity = new DnaUserProfileHistoryEntity(dnaUserProfileEntity);
                            List<Map<String,AttributeValue>> dnaUserProfileHistoryEntityItems = new ArrayList<>();
                            dnaUserProfileHistoryEntityItems.add(dnaUserProfileHistoryEntity.toAttributeMap());
                            tableKeyMap.put(dnaUserProfileHistoryEntityTableName,dnaUserProfileHistoryEntityItems);
                        }
                        logger.info("createNewAccountOnNewDevice : make batchWrite request");
                        // All account rows go in one batchWrite. Counters, Redis entries, bucket
                        // membership and the event queue below are touched only after this call
                        // returns without throwing.
                        DynamoCommon.batchWrite(tableKeyMap,token);
                        // Created DNA accounts are counted once globally and once per source
                        // application. For application A, that is created-dna-accounts and
                        // created-dna-accounts-A.
                        CounterEntity.nextGlobalCounter("created-dna-accounts",token);
                        CounterEntity.nextGlobalCounter("created-dna-accounts".concat("-").concat(token.getSourceApplication()),token);
                        // Network counters follow the same global-plus-application naming, chosen
                        // by the branch flag set above.
                        if (wasItFb) {
                            CounterEntity.nextGlobalCounter("created-fb-accounts",token);
                            CounterEntity.nextGlobalCounter("created-fb-accounts".concat("-").concat(token.getSourceApplication()),token);
                            // For our app, Redis records the social id in the network's set and
                            // maps prefix plus social id to the DNA id. A RedisException is logged
                            // and does not fail the account creation.
                            if (token.isItOurApp()) {
                                try {
                                    RedisCommon.addValuesToSet("fb-accounts-inside-redis", new String[]{userState.getMe().getId()});
                                    RedisCommon.putValue(SocialNetworks.Facebook.getTableIdPrefix() + userState.getMe().getId(), dnaUserProfileEntity.getAccountId());
                                } catch (RedisException e) {
                                    logger.error("Redis Exception when try to put account into FB set",e);
                                }
                            }
                        } else if (wasItVk) {
                            CounterEntity.nextGlobalCounter("created-vk-accounts",token);
                            CounterEntity.nextGlobalCounter("created-vk-accounts".concat("-").concat(token.getSourceApplication()),token);
                            if (token.isItOurApp()) {
                                try {
                                    RedisCommon.addValuesToSet("vk-accounts-inside-redis", new String[]{userState.getMe().getId()});
                                    RedisCommon.putValue(SocialNetworks.Vkontakte.getTableIdPrefix() + userState.getMe().getId(), dnaUserProfileEntity.getAccountId());
                                } catch (RedisException e) {
                                    logger.error("Redis Exception when try to put account into VK set",e);
                                }
                            }
                        }
                        // The DNA id is added to DnaAccountIDBucketEntity for every source
                        // application, after the counters.
                        DnaAccountIDBucketEntity.addToBucket(dnaUserProfileEntity.getAccountId(),token);
                        //build event queue
                        if (token.isItOurApp()) {
                            // The event queue is built only when isItOurApp is set, from the DNA
                            // friend rows created above.
                            logger.info("createNewAccountOnNewDevice : build event queue");
                            // A new account has no previous profile or friend list, so both are
                            // passed as null, followed by the new profile and the new DNA friend
                            // rows.
                            EventQueueBuilder.buildAndSaveEventQueue(
                                    null,
                                    null,
                                    dnaUserProfileEntity,
                                    dnaFriendsEntities,
                                    token
                            );
                        }
                        // The profile returned is the one written in the batch, with the id, score
                        // and Level1 id set above.
                        return dnaUserProfileEntity;
                    }
                },BigBird.awsExecutionContext());
            }
        },BigBird.awsExecutionContext());
    }



    /**
     * Binds the device to the DNA account found through the social account. It refreshes the
     * stored token of the incoming network, rewrites the DNA profile unchanged and creates a
     * Level1AccountEntity from the token's account id to that DNA id, all in one batchWrite.
     * Friends, influences, counters and Redis are left untouched.
     */
    public static Future<DnaUserProfileEntity> attachExistingDnaAccountToNewDevice(
            final AccountContainer containerBasedOnUserState,
            final String socialNetworkAccessToken,
            final String numberOfSecondsUntilTokenExpire,
            final String refreshDateAsString,
            final Token token
    ) {
        logger.info("attachExistingDnaAccountToNewDevice : start");
        // All work runs in one blocking Callable on the AWS context. Nothing is written until the
        // final batchWrite.
        return Futures.future(new Callable<DnaUserProfileEntity>() {
            @Override
            public DnaUserProfileEntity call() throws Exception {
                Map<String,List<Map<String,AttributeValue>>> tableKeyMap = new HashMap<>();
                // Same expiry and refresh date rules as in createNewAccountOnNewDevice: null or
                // "0" means no expiry, and a bad refresh date is logged and stored as null.
                LocalDateTime timeWhenTokenWillBeExpired = (numberOfSecondsUntilTokenExpire != null && !numberOfSecondsUntilTokenExpire.equals("0")) ?
                        (LocalDateTime.now().plusSeconds(Integer.parseInt(numberOfSecondsUntilTokenExpire))) : null;
                LocalDateTime refreshDateTime = null;
                if (refreshDateAsString != null && !refreshDateAsString.isEmpty()) {
                    try {
                        refreshDateTime = LocalDateTime.parse(refreshDateAsString,getFormatter());
                    } catch (Exception ex) {
                        logger.error("attachExistingDnaAccountToNewDevice: Error when parse refresh date : " + refreshDateAsString,ex);
                    }
                }
                // The DNA profile was loaded by the UserState lookup through the DNA id on the
                // social profile row.
                UserState userState = containerBasedOnUserState.userState;
                DnaUserProfileEntity oldDnaUserProfileEntity = containerBasedOnUserState.dnaUserProfileEntity;
                // Only the incoming network's token row is rebuilt. A network other than Facebook
                // or Vkontakte adds no token row, but the profile and Level1 rows are still
                // written.
                if (SocialNetworks.valueOf(userState.getSocialNetworkName()) == Facebook) {
                    logger.info("attachExistingDnaAccountToNewDevice : lets update access token for Facebook account");
                    // Needs the FacebookTokenEntity loaded by the UserState lookup. Its account id
                    // is kept, while the token text, expiry, refresh date, update time and source
                    // application are replaced. A missing stored token raises NullPointerException
                    // and fails the future.
                    FacebookTokenEntity facebookTokenEntity = containerBasedOnUserState.facebookTokenEntity;
                    FacebookTokenEntity updatedFacebookTokenEntity = new FacebookTokenEntity(
                            facebookTokenEntity.getAccountId(),
                            socialNetworkAccessToken,
                            timeWhenTokenWillBeExpired,
                            refreshDateTime,
                            LocalDateTime.now(),
                            token.getSourceApplication()
                    );
                    // Lists.newArrayList wraps the single item, in the same one-item-per-table
                    // form the batchWrite expects elsewhere in this class.
                    String tableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);
                    Map<String,AttributeValue> item = updatedFacebookTokenEntity.toAttributeMap();
                    tableKeyMap.put(tableName,Lists.newArrayList(item));
                } else if (SocialNetworks.valueOf(userState.getSocialNetworkName()) == Vkontakte) {
                    logger.info("attachExistingDnaAccountToNewDevice : lets update access token for Vkontakte account");
                    // The Vkontakte variant likewise needs the stored VkontakteTokenEntity and
                    // keeps its account id.
                    VkontakteTokenEntity vkontakteTokenEntity = containerBasedOnUserState.vkontakteTokenEntity;
                    VkontakteTokenEntity updatedVkontakteTokenEntity = new VkontakteTokenEntity(
                            vkontakteTokenEntity.getAccountId(),
                            socialNetworkAccessToken,
                            timeWhenTokenWillBeExpired,
                            refreshDateTime,
                            LocalDateTime.now(),
                            token.getSourceApplication()
                    );
                    String tableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);
                    Map<String,AttributeValue> item = updatedVkontakteTokenEntity.toAttributeMap();
                    tableKeyMap.put(tableName,Lists.newArrayList(item));
                }
                logger.info("attachExistingDnaAccountToNewDevice : link new Level1AccountEntity with DnaUserProfileEntity");
                // The profile is copied field by field with no changes, so the batch rewrites the
                // existing DNA row with the values just loaded.
                DnaUserProfileEntity newDnaUserProfile = new DnaUserProfileEntity(
                        oldDnaUserProfileEntity.getAccountId(),
                        oldDnaUserProfileEntity.getName(),
                        oldDnaUserProfileEntity.getGender(),
                        oldDnaUserProfileEntity.getLocale(),
                        oldDnaUserProfileEntity.getEmail(),
                        oldDnaUserProfileEntity.getPictureUrl(),
                        oldDnaUserProfileEntity.getScores(),
                        oldDnaUserProfileEntity.getFbAccountId(),
                        oldDnaUserProfileEntity.getTimeWhenFbWasAttached(),
                        oldDnaUserProfileEntity.isFbActive(),
                        oldDnaUserProfileEntity.getVkAccountId(),
                        oldDnaUserProfileEntity.getTimeWhenVkWasAttached(),
                        oldDnaUserProfileEntity.isVkActive(),
                        oldDnaUserProfileEntity.getTimeWhenAccountWasCreated(),
                        oldDnaUserProfileEntity.getMainSocialNetwork(),
                        oldDnaUserProfileEntity.getApplication()
                );
                // tableName and item are reused for the three tables, and each put registers a new
                // one-item list.
                String tableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
                Map<String,AttributeValue> item = newDnaUserProfile.toAttributeMap();
                tableKeyMap.put(tableName,Lists.newArrayList(item));
                logger.info("attachExistingDnaAccountToNewDevice : create new Level1AccountEntity");
                // Links token.getAccountId() to the existing DNA id. Unlike
                // createNewAccountOnNewDevice, the id is the same for every source application.
                Level1AccountEntity newLevel1AccountEntity = new Level1AccountEntity(
                        token.getAccountId(),
                        newDnaUserProfile.getAccountId()
                );
                tableName = Dynamo.getFinalTableName(Level1AccountEntity.class);
                item = newLevel1AccountEntity.toAttributeMap();
                tableKeyMap.put(tableName,Lists.newArrayList(item));
                logger.info("attachExistingDnaAccountToNewDevice : make batchWrite to save new Level1AccountEntity and updated TokenEntity");
                // Token, DNA profile and Level1 rows are written together in this one call.
                DynamoCommon.batchWrite(tableKeyMap,token);
                // Returns the copied profile, which holds the same values as the one loaded by the
                // UserState lookup.
                return newDnaUserProfile;
            }
        },BigBird.awsExecutionContext());
    }



    /**
     * Refreshes only the incoming network's token row through the entity's updateToken. It returns
     * the container with the new token entity and the USER_STATE_SOURCE_BUT_WITH_UPDATED_TOKEN
     * tag. The DNA profile and the other entities stay as loaded, and a network other than
     * Facebook or Vkontakte writes nothing but still gets the new tag.
     */
    public static Future<AccountContainer> justUpdateAccessTokenAndReturnDnaAccount(
            final AccountContainer containerBasedOnUserState,
            final String socialNetworkAccessToken,
            final String numberOfSecondsUntilTokenExpire,
            final String refreshDateAsString,
            final Token token
    ) {
        logger.info("justUpdateAccessTokenAndReturnDnaAccount : start");
        return Futures.future(new Callable<AccountContainer>() {
            @Override
            public AccountContainer call() throws Exception {
                // The container is immutable, so each with call below produces a new value that is
                // reassigned to result.
                AccountContainer result = containerBasedOnUserState;
                UserState userState = containerBasedOnUserState.userState;
                // Same expiry and refresh date rules as the other writing methods, so "0" or null
                // clears the expiry in the updated row.
                LocalDateTime timeWhenTokenWillBeExpired = (numberOfSecondsUntilTokenExpire != null && !numberOfSecondsUntilTokenExpire.equals("0")) ?
                        (LocalDateTime.now().plusSeconds(Integer.parseInt(numberOfSecondsUntilTokenExpire))) : null;
                LocalDateTime refreshDateTime = null;
                if (refreshDateAsString != null && !refreshDateAsString.isEmpty()) {
                    try {
                        refreshDateTime = LocalDateTime.parse(refreshDateAsString,getFormatter());
                    } catch (Exception ex) {
                        logger.error("justUpdateAccessTokenAndReturnDnaAccount: Error when parse refresh date : " + refreshDateAsString,ex);
                    }
                }
                if (SocialNetworks.valueOf(userState.getSocialNetworkName()) == Facebook) {
                    logger.info("justUpdateAccessTokenAndReturnDnaAccount : update FacebookTokenEntity");
                    // updateToken receives the social id from the UserState, so the row updated
                    // belongs to the account behind the access token, not to any account the DNA
                    // profile lists.
                    FacebookTokenEntity newFacebookTokenEntity = FacebookTokenEntity.updateToken(
                            userState.getMe().getId(),
                            socialNetworkAccessToken,
                            timeWhenTokenWillBeExpired,
                            refreshDateTime,
                            token
                    );
                    // The container keeps the entity that updateToken returns, so callers see the
                    // stored values and not ones rebuilt here.
                    result = result.withFacebookTokenEntity(newFacebookTokenEntity);
                } else if (SocialNetworks.valueOf(userState.getSocialNetworkName()) == Vkontakte) {
                    logger.info("justUpdateAccessTokenAndReturnDnaAccount : update VkontakteTokenEntity");
                    VkontakteTokenEntity newVkontakteTokenEntity = VkontakteTokenEntity.updateToken(
                            userState.getMe().getId(),
                            socialNetworkAccessToken,
                            timeWhenTokenWillBeExpired,
                            refreshDateTime,
                            token
                    );
                    result = result.withVkontakteTokenEntity(newVkontakteTokenEntity);
                }
                logger.info("justUpdateAccessTokenAndReturnDnaAccount : return  AccountContainer with new token in it");
                // The tag is changed last, on whichever container the branch produced.
                return result.withSource(USER_STATE_SOURCE_BUT_WITH_UPDATED_TOKEN);
            }
        },BigBird.awsExecutionContext());
    }


    /**
     * Works like justUpdateAccessTokenAndReturnDnaAccount, but also writes a copy of the DNA
     * profile with the incoming network's active flag set to true. The profile and the token go in
     * one batchWrite. It returns the container with both replaced and the updated-token tag, and
     * networks other than Facebook and Vkontakte raise IllegalArgumentException before anything is
     * written.
     */
    public static Future<AccountContainer> updateAccessTokenMarkSocialNetworkActiveInDnaAccountAndReturnDnaAccount(
            final AccountContainer containerBasedOnUserState,
            final String socialNetworkAccessToken,
            final String numberOfSecondsUntilTokenExpire,
            final String refreshDateAsString,
            final Token token
    ) {
        logger.info("updateAccessTokenMarkSocialNetworkActiveInDnaAccountAndReturnDnaAccount : start");
        return Futures.future(new Callable<AccountContainer>() {
            @Override
            public AccountContainer call() throws Exception {
                AccountContainer result = containerBasedOnUserState;
                UserState userState = containerBasedOnUserState.userState;
                LocalDateTime timeWhenTokenWillBeExpired = (numberOfSecondsUntilTokenExpire != null && !numberOfSecondsUntilTokenExpire.equals("0")) ?
                        (LocalDateTime.now().plusSeconds(Integer.parseInt(numberOfSecondsUntilTokenExpire))) : null;
                LocalDateTime refreshDateTime = null;
                if (refreshDateAsString != null && !refreshDateAsString.isEmpty()) {
                    try {
                        refreshDateTime = LocalDateTime.parse(refreshDateAsString,getFormatter());
                    } catch (Exception ex) {
                        logger.error("updateAccessTokenMarkSocialNetworkActiveInDnaAccountAndReturnDnaAccount: Error when parse refresh date : " + refreshDateAsString,ex);
                    }
                }
                // The network is resolved once from the UserState and drives the branch below.
                SocialNetworks network = SocialNetworks.valueOf(userState.getSocialNetworkName());
                // All three table names are resolved up front. Only the profile table and the
                // incoming network's token table receive items.
                Map<String,List<Map<String,AttributeValue>>> tableItems = new HashMap<>();
                String dnaUserProfileTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
                String facebookTokenTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);
                String vkontakteTokenTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);
                // The profile comes from the container passed in, which addNetwork takes from the
                // UserState lookup.
                DnaUserProfileEntity oldDnaUserProfileEntity = result.getDnaUserProfileEntity();
                // The profile list is registered in the batch map first and filled inside the
                // branch. It holds exactly one item on either successful path.
                List<Map<String,AttributeValue>> newDnaUserProfileList = new ArrayList<>();
                tableItems.put(dnaUserProfileTableName,newDnaUserProfileList);
                if (network == Facebook) {
                    logger.info("updateAccessTokenMarkSocialNetworkActiveInDnaAccountAndReturnDnaAccount : update FacebookTokenEntity and activate Facebook in DnaUserProfileEntity");
                    // Copy of the old profile in which only the Facebook active flag changes to
                    // true. The Facebook id and its attach time stay as stored, and the score is
                    // not recalculated.
                    DnaUserProfileEntity newDnaUserProfileEntity = new DnaUserProfileEntity(
                            oldDnaUserProfileEntity.getAccountId(),
                            oldDnaUserProfileEntity.getName(),
                            oldDnaUserProfileEntity.getGender(),
                            oldDnaUserProfileEntity.getLocale(),
                            oldDnaUserProfileEntity.getEmail(),
                            oldDnaUserProfileEntity.getPictureUrl(),
                            oldDnaUserProfileEntity.getScores(),
                            oldDnaUserProfileEntity.getFbAccountId(),
                            oldDnaUserProfileEntity.getTimeWhenFbWasAttached(),
                            true,
                            oldDnaUserProfileEntity.getVkAccountId(),
                            oldDnaUserProfileEntity.getTimeWhenVkWasAttached(),
                            oldDnaUserProfileEntity.isVkActive(),
                            oldDnaUserProfileEntity.getTimeWhenAccountWasCreated(),
                            oldDnaUserProfileEntity.getMainSocialNetwork(),
                            oldDnaUserProfileEntity.getApplication()
                    );
                    newDnaUserProfileList.add(newDnaUserProfileEntity.toAttributeMap());
                    // The token row is rebuilt with a constructor rather than through updateToken,
                    // using the social id, the new token, now as its update time and the source
                    // application.
                    FacebookTokenEntity newFacebookTokenEntity = new FacebookTokenEntity(
                            userState.getMe().getId(),
                            socialNetworkAccessToken,
                            timeWhenTokenWillBeExpired,
                            refreshDateTime,
                            LocalDateTime.now(),
                            token.getSourceApplication()
                    );
                    List<Map<String,AttributeValue>> newFacebookTokenList = new ArrayList<>();
                    newFacebookTokenList.add(newFacebookTokenEntity.toAttributeMap());
                    tableItems.put(facebookTokenTableName, newFacebookTokenList);
                    // Both replacements go into the returned container, so its profile and token
                    // match what the batch writes.
                    result = result.withDnaUserProfileEntity(newDnaUserProfileEntity);
                    result = result.withFacebookTokenEntity(newFacebookTokenEntity);
                } else if (network == Vkontakte) {
                    logger.info("updateAccessTokenMarkSocialNetworkActiveInDnaAccountAndReturnDnaAccount : update VkontakteTokenEntity and activate Facebook in DnaUserProfileEntity");
                    // Vkontakte copy: only the Vkontakte active flag changes to true, and all
                    // other fields, including the Facebook ones, are carried over.
                    DnaUserProfileEntity newDnaUserProfileEntity = new DnaUserProfileEntity(
                            oldDnaUserProfileEntity.getAccountId(),
                            oldDnaUserProfileEntity.getName(),
                            oldDnaUserProfileEntity.getGender(),
                            oldDnaUserProfileEntity.getLocale(),
                            oldDnaUserProfileEntity.getEmail(),
                            oldDnaUserProfileEntity.getPictureUrl(),
                            oldDnaUserProfileEntity.getScores(),
                            oldDnaUserProfileEntity.getFbAccountId(),
                            oldDnaUserProfileEntity.getTimeWhenFbWasAttached(),
                            oldDnaUserProfileEntity.isFbActive(),
                            oldDnaUserProfileEntity.getVkAccountId(),
                            oldDnaUserProfileEntity.getTimeWhenVkWasAttached(),
                            true,
                            oldDnaUserProfileEntity.getTimeWhenAccountWasCreated(),
                            oldDnaUserProfileEntity.getMainSocialNetwork(),
                            oldDnaUserProfileEntity.getApplication()
                    );
                    newDnaUserProfileList.add(newDnaUserProfileEntity.toAttributeMap());
                    VkontakteTokenEntity newVkontakteTokenEntity = new VkontakteTokenEntity(
                            userState.getMe().getId(),
                            socialNetworkAccessToken,
                            timeWhenTokenWillBeExpired,
                            refreshDateTime,
                            LocalDateTime.now(),
                            token.getSourceApplication()
                    );
                    List<Map<String,AttributeValue>> newVkontakteTokenList = new ArrayList<>();
                    newVkontakteTokenList.add(newVkontakteTokenEntity.toAttributeMap());
                    // Only the incoming network's token table gets an item. The other network's
                    // token row is not touched.
                    tableItems.put(vkontakteTokenTableName, newVkontakteTokenList);
                    result = result.withDnaUserProfileEntity(newDnaUserProfileEntity);
                    result = result.withVkontakteTokenEntity(newVkontakteTokenEntity);
                } else {
                    // Any other network stops the method here, before batchWrite, so nothing is
                    // written.
                    throw new IllegalArgumentException("There is no network with name " + network.name());
                }
                logger.info("updateAccessTokenMarkSocialNetworkActiveInDnaAccountAndReturnDnaAccount : make batchWrite to update token and activate network");
                // The profile and token rows are written in one request, after both have been
                // built.
                DynamoCommon.batchWrite(tableItems,token);
                logger.info("updateAccessTokenMarkSocialNetworkActiveInDnaAccountAndReturnDnaAccount : return  AccountContainer with new token in it");
                // The updated-token tag is applied after the write has returned without throwing.
                return result.withSource(USER_STATE_SOURCE_BUT_WITH_UPDATED_TOKEN);
            }
        },BigBird.awsExecutionContext());
    }


    /**
     * Adds the incoming social account to the device's existing DNA account. It saves friends as
     * in createNewAccountOnNewDevice and computes a new DNA score from the new network's influence
     * plus the other network's stored influence. The social rows, a Level1AccountEntity, the
     * updated DNA profile and, for our app, a history row are written in one batchWrite, followed
     * by the event queue, counters and Redis.
     */
    public static Future<DnaUserProfileEntity> attachNewSocialAccountToExistingDnaAccount(
            final AccountContainer containerBasedOnUserState,
            final AccountContainer containerBasedOnLevel1Account,
            final String socialNetworkAccessToken,
            final String numberOfSecondsUntilTokenExpire,
            final String refreshDateAsString,
            final Token token
    ) {
        logger.info("attachNewSocialAccountToExistingDnaAccount : start");
        // The UserState describes the social account being attached.
        final UserState userState = containerBasedOnUserState.userState;
        // The DNA id comes from the Level1 side, because the social account has no DNA profile
        // yet. All new rows and friend entries point at this id.
        final String dnaAccountId = containerBasedOnLevel1Account.dnaUserProfileEntity.getAccountId();
        Future<List<Object>> friendsListFuture = null;
        // Friends are loaded only when isItOurApp is set; other sources get an empty completed
        // list, exactly as in createNewAccountOnNewDevice.
        if (token.isItOurApp()) {
            friendsListFuture = FriendsUtil.devideFriends(userState,dnaAccountId,token);

        } else {
            List<Object> emptyList = new ArrayList<>();
            friendsListFuture = Futures.successful(emptyList);
        }
        // The remaining steps form one blocking Callable on the AWS context, so they run in order
        // and stop at the first exception.
        return friendsListFuture.flatMap(new Mapper<List<Object>, Future<DnaUserProfileEntity>>() {
            @Override
            public Future<DnaUserProfileEntity> apply(final List<Object> mixedFriendList) {
                return Futures.future(new Callable<DnaUserProfileEntity>() {
                    @Override
                    public DnaUserProfileEntity call() throws Exception {
                        // Same expiry and refresh date rules as the other writing methods.
                        LocalDateTime timeWhenTokenWillBeExpired = (numberOfSecondsUntilTokenExpire != null && !numberOfSecondsUntilTokenExpire.equals("0")) ?
                                (LocalDateTime.now().plusSeconds(Integer.parseInt(numberOfSecondsUntilTokenExpire))) : null;
                        LocalDateTime refreshDateTime = null;
                        if (refreshDateAsString != null && !refreshDateAsString.isEmpty()) {
                            try {
                                refreshDateTime = LocalDateTime.parse(refreshDateAsString,getFormatter());
                            } catch (Exception ex) {
                                logger.error("attachNewSocialAccountToExistingDnaAccount: Error when parse refresh date : " + refreshDateAsString,ex);
                            }
                        }
                        // One-item lists per table are collected here for the single batchWrite
                        // below.
                        Map<String,List<Map<String,AttributeValue>>> tableKeyMap = new HashMap<>();
                        List<SocialFriendsEntity> socialFriendsEntities = new ArrayList<>();
                        List<DnaFriendsEntity> dnaFriendsEntities = new ArrayList<>();
                        for (Object eachFriend : mixedFriendList) {
                            if (eachFriend instanceof SocialFriendsEntity) {
                                socialFriendsEntities.add((SocialFriendsEntity)eachFriend);
                                continue;
                            }
                            if (eachFriend instanceof DnaUserProfileEntity) {
                                DnaUserProfileEntity friendProfile = (DnaUserProfileEntity) eachFriend;
                                DnaFriendsEntity dnaFriendsEntity = new DnaFriendsEntity(
                                        dnaAccountId,
                                        friendProfile.getAccountId(),
                                        friendProfile.getScores(),
                                        friendProfile.getName(),
                                        friendProfile.getGender(),
                                        friendProfile.getLocale(),
                                        friendProfile.getEmail(),
                                        friendProfile.getPictureUrl(),
                                        friendProfile.getTimeWhenAccountWasCreated()

                                );
                                dnaFriendsEntities.add(dnaFriendsEntity);
                                continue;
                            }
                        }
                        // Same operation id form as in createNewAccountOnNewDevice, for example
                        // "Vkontakte-42-" for network name Vkontakte and id 42.
                        String baseOperationId = userState.getSocialNetworkName() + "-" + userState.getMe().getId() + "-";
                        // Hand SocialFriendsEntities over to the push actor, if there are any
                        if (!socialFriendsEntities.isEmpty()) {
                            logger.info("attachNewSocialAccountToExistingDnaAccount : first save SocialFriendsEntity's");
                            SocialFriendsMessageInput messageInput = new SocialFriendsMessageInput(
                                    dnaAccountId,
                                    baseOperationId,
                                    socialFriendsEntities,
                                    token
                            );
                            // Fire-and-forget, as in createNewAccountOnNewDevice: the actor's
                            // outcome does not affect this future.
                            Actors.pushSocialFriendsActor.tell(messageInput, null);
                        }
                        // Save DnaFriendsEntities, if there are any
                        if (!dnaFriendsEntities.isEmpty()) {
                            logger.info("attachNewSocialAccountToExistingDnaAccount : next save DnaFriendsEntity's");
                            // DNA friend rows for the existing DNA id are saved before the batch
                            // and are stored even if the batch fails.
                            DnaFriendsEntity.saveList(dnaFriendsEntities, token);
                        }
                        // The old profile supplies the unchanged identity fields of the new
                        // profile and is also given to the event queue builder.
                        DnaUserProfileEntity oldDnaUserProfileEntity = containerBasedOnLevel1Account.dnaUserProfileEntity;
                        // The old friend list loaded by the Level1 lookup is handed to the event
                        // queue builder together with the new friend rows.
                        List<DnaFriendsEntity> oldDnaFriendList = containerBasedOnLevel1Account.dnaFriendsEntityList;
                        // Raw list, because it holds influence entities of both networks.
                        List listInfluences = new ArrayList<>();

                        // Stays null if the network is neither Facebook nor Vkontakte. The flags
                        // record which branch ran, for the counters and Redis steps.
                        DnaUserProfileEntity finalDnaUserProfileEntity = null;
                        boolean wasItFb = false;
                        boolean wasItVk = false;

                        // The Facebook branch builds the meta info, influence, user profile and
                        // token rows just as createNewAccountOnNewDevice does, but against the
                        // existing DNA id.
                        if (SocialNetworks.valueOf(userState.getSocialNetworkName()) == Facebook) {
                            logger.info("attachNewSocialAccountToExistingDnaAccount : create all entities based on Facebook profile");
                            String fbAccountId = userState.getMe().getId();
                            FacebookFormulaArgumentsEntity facebookFormulaArgumentsEntity = FacebookFormulaArgumentsEntity.fetch(token);
                            FacebookProfileMetaInfo facebookProfileMetaInfo = util.Mapper.mapToFacebookProfileMetaInfo(userState, token);
                            FacebookInfluenceEntity facebookInfluenceEntity = NetworksScoreCalculator.calculateFbInfluence(
                                    facebookProfileMetaInfo,
                                    facebookFormulaArgumentsEntity,
                                    token
                            );
                            FacebookUserProfileEntity facebookUserProfileEntity = util.Mapper.mapToFacebookUserProfileEntity(
                                    userState,
                                    dnaAccountId,
                                    token
                            );
                            // The token row is keyed by the social id and stamped with now and the
                            // source application.
                            FacebookTokenEntity facebookTokenEntity = new FacebookTokenEntity(
                                    fbAccountId,
                                    socialNetworkAccessToken,
                                    timeWhenTokenWillBeExpired,
                                    refreshDateTime,
                                    LocalDateTime.now(),
                                    token.getSourceApplication()
                            );
                            // The Level1 id is the token's account id in both branches, and the
                            // row points it at the existing DNA id.
                            String level1accountId = token.getAccountId();
                            Level1AccountEntity level1AccountEntity = new Level1AccountEntity(
                                    level1accountId,
                                    dnaAccountId
                            );
                            //Lets build DnaProfileEntity
                            VkontakteInfluenceEntity vkontakteInfluenceEntity = containerBasedOnLevel1Account.vkontakteInfluenceEntity;
                            listInfluences.add(vkontakteInfluenceEntity);
                            listInfluences.add(facebookInfluenceEntity);
                            // The Double result is truncated by longValue, so 30.7 becomes 30 in
                            // the profile.
                            Double scores = DnaScoreCalculator.calculateDnaScores(listInfluences);
                            // The new profile keeps the old identity, creation time, main network,
                            // application and Vkontakte fields. It takes the new score, sets the
                            // Facebook id, sets its attach time to now and marks Facebook active.
                            finalDnaUserProfileEntity = new DnaUserProfileEntity(
                                    oldDnaUserProfileEntity.getAccountId(),
                                    oldDnaUserProfileEntity.getName(),
                                    oldDnaUserProfileEntity.getGender(),
                                    oldDnaUserProfileEntity.getLocale(),
                                    oldDnaUserProfileEntity.getEmail(),
                                    oldDnaUserProfileEntity.getPictureUrl(),
                                    scores.longValue(),
                                    fbAccountId,
                                    LocalDateTime.now(),
                                    true,
                                    oldDnaUserProfileEntity.getVkAccountId(),
                                    oldDnaUserProfileEntity.getTimeWhenVkWasAttached(),
                                    oldDnaUserProfileEntity.isVkActive(),
                                    oldDnaUserProfileEntity.getTimeWhenAccountWasCreated(),
                                    oldDnaUserProfileEntity.getMainSocialNetwork(),
                                    oldDnaUserProfileEntity.getApplication()
                            );
                            // The same six tables as in createNewAccountOnNewDevice each receive
                            // one item; the DNA profile item is the rebuilt profile.
                            String facebookProfileMetaInfoTableName = Dynamo.getFinalTableName(FacebookProfileMetaInfo.class);
                            String facebookInfluenceEntityTableName = Dynamo.getFinalTableName(FacebookInfluenceEntity.class);
                            String facebookUserProfileEntityTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);
                            String facebookTokenEntityTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);
                            String level1AccountEntityTableName = Dynamo.getFinalTableName(Level1AccountEntity.class);
                            String dnaUserProfileEntityTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
                            List<Map<String,AttributeValue>> facebookProfileMetaInfoItems = new ArrayList<>();
                            facebookProfileMetaInfoItems.add(facebookProfileMetaInfo.toAttributeMap());
                            tableKeyMap.put(facebookProfileMetaInfoTableName,facebookProfileMetaInfoItems);
                            List<Map<String,AttributeValue>> facebookInfluenceEntityItems = new ArrayList<>();
                            facebookInfluenceEntityItems.add(facebookInfluenceEntity.toAttributeMap());
                            tableKeyMap.put(facebookInfluenceEntityTableName, facebookInfluenceEntityItems);
                            List<Map<String,AttributeValue>> facebookUserProfileEntityItems = new ArrayList<>();
                            facebookUserProfileEntityItems.add(facebookUserProfileEntity.toAttributeMap());
                            tableKeyMap.put(facebookUserProfileEntityTableName, facebookUserProfileEntityItems);
                            List<Map<String,AttributeValue>> facebookTokenEntityItems = new ArrayList<>();
                            facebookTokenEntityItems.add(facebookTokenEntity.toAttributeMap());
                            tableKeyMap.put(facebookTokenEntityTableName,facebookTokenEntityItems);
                            List<Map<String,AttributeValue>> level1AccountEntityItems = new ArrayList<>();
                            level1AccountEntityItems.add(level1AccountEntity.toAttributeMap());
                            tableKeyMap.put(level1AccountEntityTableName,level1AccountEntityItems);
                            List<Map<String,AttributeValue>> dnaUserProfileEntityItems = new ArrayList<>();
                            dnaUserProfileEntityItems.add(finalDnaUserProfileEntity.toAttributeMap());
                            tableKeyMap.put(dnaUserProfileEntityTableName, dnaUserProfileEntityItems);
                            // The flag selects the Facebook counters and Redis entries after the
                            // batch.
                            wasItFb = true;
                        } else if (SocialNetworks.valueOf(userState.getSocialNetworkName()) == Vkontakte) {
                            // The Vkontakte branch mirrors the Facebook one: new Vkontakte rows,
                            // with the stored Facebook influence used for the score.
                            logger.info("attachNewSocialAccountToExistingDnaAccount : create all entities based on Vkontakte profile");
                            String vkAccountId = userState.getMe().getId();
                            VkontakteFormulaArgumentsEntity vkontakteFormulaArgumentsEntity = VkontakteFormulaArgumentsEntity.fetch(token);
                            VkontakteProfileMetaInfo vkontakteProfileMetaInfo = util.Mapper.mapToVkontakteProfileMetaInfo(userState,token);
                            VkontakteInfluenceEntity vkontakteInfluenceEntity = NetworksScoreCalculator.calculateVkInfluence(
                                    vkontakteProfileMetaInfo,
                                    vkontakteFormulaArgumentsEntity,
                                    token
                            );
                            VkontakteUserProfileEntity vkontakteUserProfileEntity = util.Mapper.mapToVkontakteUserProfileEntity(
                                    userState,
                                    dnaAccountId,
                                    token
                            );
                            VkontakteTokenEntity vkontakteTokenEntity = new VkontakteTokenEntity(
                                    vkAccountId,
                                    socialNetworkAccessToken,
                                    timeWhenTokenWillBeExpired,
                                    refreshDateTime,
                                    LocalDateTime.now(),
                                    token.getSourceApplication()
                            );
                            // Level1 id from the token, as in the Facebook branch.
                            String level1accountId = token.getAccountId();
                            Level1AccountEntity level1AccountEntity = new Level1AccountEntity(
                                    level1accountId,
                                    dnaAccountId
                            );
                            //Lets build DnaProfileEntity
                            FacebookInfluenceEntity facebookInfluenceEntity = containerBasedOnLevel1Account.facebookInfluenceEntity;
                            listInfluences.add(vkontakteInfluenceEntity);
                            listInfluences.add(facebookInfluenceEntity);
                            Double scores = DnaScoreCalculator.calculateDnaScores(listInfluences);
                            // The Facebook fields are carried over, while the Vkontakte id, its
                            // attach time set to now and its active flag set to true are filled
                            // in.
                            finalDnaUserProfileEntity = new DnaUserProfileEntity(
                                    oldDnaUserProfileEntity.getAccountId(),
                                    oldDnaUserProfileEntity.getName(),
                                    oldDnaUserProfileEntity.getGender(),
                                    oldDnaUserProfileEntity.getLocale(),
                                    oldDnaUserProfileEntity.getEmail(),
                                    oldDnaUserProfileEntity.getPictureUrl(),
                                    scores.longValue(),
                                    oldDnaUserProfileEntity.getFbAccountId(),
                                    oldDnaUserProfileEntity.getTimeWhenFbWasAttached(),
                                    oldDnaUserProfileEntity.isFbActive(),
                                    vkAccountId,
                                    LocalDateTime.now(),
                                    true,
                                    oldDnaUserProfileEntity.getTimeWhenAccountWasCreated(),
                                    oldDnaUserProfileEntity.getMainSocialNetwork(),
                                    oldDnaUserProfileEntity.getApplication()
                            );
                            // Vkontakte tables from getFinalTableName, each with one item.
                            String vkontakteProfileMetaInfoTableName = Dynamo.getFinalTableName(VkontakteProfileMetaInfo.class);
                            String vkontakteInfluenceEntityTableName = Dynamo.getFinalTableName(VkontakteInfluenceEntity.class);
                            String vkontakteUserProfileEntityTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);
                            String vkontakteTokenEntityTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);
                            String level1AccountEntityTableName = Dynamo.getFinalTableName(Level1AccountEntity.class);
                            String dnaUserProfileEntityTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
                            List<Map<String,AttributeValue>> vkontakteProfileMetaInfoItems = new ArrayList<>();
                            vkontakteProfileMetaInfoItems.add(vkontakteProfileMetaInfo.toAttributeMap());
                            tableKeyMap.put(vkontakteProfileMetaInfoTableName,vkontakteProfileMetaInfoItems);
                            List<Map<String,AttributeValue>> vkontakteInfluenceEntityItems = new ArrayList<>();
                            vkontakteInfluenceEntityItems.add(vkontakteInfluenceEntity.toAttributeMap());
                            tableKeyMap.put(vkontakteInfluenceEntityTableName, vkontakteInfluenceEntityItems);
                            List<Map<String,AttributeValue>> vkontakteUserProfileEntityItems = new ArrayList<>();
                            vkontakteUserProfileEntityItems.add(vkontakteUserProfileEntity.toAttributeMap());
                            tableKeyMap.put(vkontakteUserProfileEntityTableName, vkontakteUserProfileEntityItems);
                            List<Map<String,AttributeValue>> vkontakteTokenEntityItems = new ArrayList<>();
                            vkontakteTokenEntityItems.add(vkontakteTokenEntity.toAttributeMap());
                            tableKeyMap.put(vkontakteTokenEntityTableName,vkontakteTokenEntityItems);
                            List<Map<String,AttributeValue>> level1AccountEntityItems = new ArrayList<>();
                            level1AccountEntityItems.add(level1AccountEntity.toAttributeMap());
                            tableKeyMap.put(level1AccountEntityTableName,level1AccountEntityItems);
                            List<Map<String,AttributeValue>> dnaUserProfileEntityItems = new ArrayList<>();
                            dnaUserProfileEntityItems.add(finalDnaUserProfileEntity.toAttributeMap());
                            tableKeyMap.put(dnaUserProfileEntityTableName, dnaUserProfileEntityItems);
                            wasItVk = true;
                        }
                        logger.info("attachNewSocialAccountToExistingDnaAccount : make batchWrite request");
                        // The history row holds the rebuilt profile and joins the same batch when
                        // isItOurApp is set.
                        if (token.isItOurApp()) {
                            String dnaUserProfileHistoryEntityTableName = Dynamo.getFinalTableName(DnaUserProfileHistoryEntity.class);
                            DnaUserProfileHistoryEntity dnaUserProfileHistoryEntity = new DnaUserProfileHistoryEntity(finalDnaUserProfileEntity);
                            List<Map<String,AttributeValue>> dnaUserProfileHistoryEntityItems = new ArrayList<>();
                            dnaUserProfileHistoryEntityItems.add(dnaUserProfileHistoryEntity.toAttributeMap());
                            tableKeyMap.put(dnaUserProfileHistoryEntityTableName,dnaUserProfileHistoryEntityItems);
                        }
                        // The batch writes all rows for the attached network, the Level1 row, the
                        // DNA profile and possibly history. The event queue and counters run only
                        // after it returns.
                        DynamoCommon.batchWrite(tableKeyMap,token);
                        //build event queue
                        if (token.isItOurApp()) {
                            logger.info("attachNewSocialAccountToExistingDnaAccount : build events queue");
                            // The event queue receives the old profile and old friends from the
                            // Level1 lookup, followed by the new profile and the new DNA friend
                            // rows.
                            EventQueueBuilder.buildAndSaveEventQueue(
                                    oldDnaUserProfileEntity,
                                    oldDnaFriendList,
                                    finalDnaUserProfileEntity,
                                    dnaFriendsEntities,
                                    token
                            );
                        }
                        // Only network counters move here. Unlike createNewAccountOnNewDevice, no
                        // created-dna-accounts counter is incremented, and the DNA id is not added
                        // to the bucket.
                        if (wasItFb) {
                            CounterEntity.nextGlobalCounter("created-fb-accounts",token);
                            CounterEntity.nextGlobalCounter("created-fb-accounts".concat("-").concat(token.getSourceApplication()),token);
                            // As in createNewAccountOnNewDevice, Redis stores the social id in the
                            // network set and maps prefix plus social id to the DNA id; a failure
                            // is only logged.
                            if (token.isItOurApp()) {
                                try {
                                    RedisCommon.addValuesToSet("fb-accounts-inside-redis",new String[]{userState.getMe().getId()});
                                    RedisCommon.putValue(SocialNetworks.Facebook.getTableIdPrefix() + userState.getMe().getId(), finalDnaUserProfileEntity.getAccountId());
                                } catch (RedisException e) {
                                    logger.error("Redis Exception when try to put account into FB set",e);
                                }
                            }
                        } else if (wasItVk) {
                            CounterEntity.nextGlobalCounter("created-vk-accounts",token);
                            CounterEntity.nextGlobalCounter("created-vk-accounts".concat("-").concat(token.getSourceApplication()),token);
                            if (token.isItOurApp()) {
                                try {
                                    RedisCommon.addValuesToSet("vk-accounts-inside-redis", new String[]{userState.getMe().getId()});
                                    RedisCommon.putValue(SocialNetworks.Vkontakte.getTableIdPrefix() + userState.getMe().getId(), finalDnaUserProfileEntity.getAccountId());
                                } catch (RedisException e) {
                                    logger.error("Redis Exception when try to put account into VK set",e);
                                }
                            }
                        }
                        // Returns the rebuilt profile with the combined score and the newly
                        // attached network.
                        return finalDnaUserProfileEntity;
                    }
                },BigBird.awsExecutionContext());
            }
        },BigBird.awsExecutionContext());


    }

    /**
     * Builds the USER_STATE_SOURCE container in two chained stages. The first loads the UserState
     * from the social network plus that network's stored influence, meta info, token and profile
     * rows. The second runs if the profile row names a DNA id, and adds the DNA profile and, for
     * our app, its friends.
     */
    public static Future<AccountContainer> fillContainerUsingUserStateWithDnaFriendsOnly(
            String socialNetworkAccessToken,
            SocialNetworks socialNetwork,
            final Token token
    ) {
        logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : fill container based on UserState");
        // Fetches the profile behind the access token. If this fails, both later stages and
        // addNetwork fail with it.
        Future<UserState> userStateFuture = SocialGrabber.constructUserStateFromSocialNetworkWithAccessToken(
                socialNetworkAccessToken,
                socialNetwork,
                token
        );
        // Stage one: a blocking batchGet on the AWS context, keyed by the social id taken from the
        // UserState.
        Future<AccountContainer> accountContainerWithoutDnaProfileFuture = userStateFuture.flatMap(new Mapper<UserState, Future<AccountContainer>>() {
            @Override
            public Future<AccountContainer> apply(final UserState userState) {
                return Futures.future(new Callable<AccountContainer>() {
                    @Override
                    public AccountContainer call() throws Exception {
                        logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : userState was constructed : accountId : " + userState.getMe().getId() + " social network : " + userState.getSocialNetworkName());
                        logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : construct batch request to DynamoDB based on user state");
                        // A fresh container tagged USER_STATE_SOURCE. Each with call returns a new
                        // container, so the variable is reassigned every time.
                        AccountContainer accountContainer = AccountContainer.cleanAccountContainer(USER_STATE_SOURCE);
                        accountContainer = accountContainer.withUserState(userState);
                        // The social id, not a DNA id, is the key for every table read here.
                        String accountId = userState.getMe().getId();
                        Map<String,List<Map<String,AttributeValue>>> tableKeys = new HashMap<>();
                        String facebookInfluenceEntityTableName = Dynamo.getFinalTableName(FacebookInfluenceEntity.class);
                        String facebookProfileMetaInfoTableName = Dynamo.getFinalTableName(FacebookProfileMetaInfo.class);
                        String facebookTokenEntityTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);
                        String facebookUserProfileEntityTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);
                        String vkontakteInfluenceEntityTableName = Dynamo.getFinalTableName(VkontakteInfluenceEntity.class);
                        String vkontakteProfileMetaInfoTableName = Dynamo.getFinalTableName(VkontakteProfileMetaInfo.class);
                        String vkontakteTokenEntityTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);
                        String vkontakteUserProfileEntityTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);
                        // One key map, with ID set to the social id and APPLICATION set to the
                        // token's source application, is shared by all four tables of the incoming
                        // network. It is placed in the first table's entry before its fields are
                        // set; this works because the same object is referenced.
                        if (SocialNetworks.valueOf(userState.getSocialNetworkName()) == Facebook) {
                            List<Map<String,AttributeValue>> keyList = new ArrayList<>();
                            Map<String,AttributeValue> key = new HashMap<>();
                            keyList.add(key);
                            tableKeys.put(facebookInfluenceEntityTableName,keyList);
                            key.put("ID",new AttributeValue().withS(accountId));
                            key.put("APPLICATION",new AttributeValue().withS(token.getSourceApplication()));
                            tableKeys.put(facebookProfileMetaInfoTableName,keyList);
                            tableKeys.put(facebookTokenEntityTableName,keyList);
                            tableKeys.put(facebookUserProfileEntityTableName,keyList);
                        } else if (SocialNetworks.valueOf(userState.getSocialNetworkName()) == Vkontakte) {
                            // The Vkontakte key map is built the same way. Only the incoming
                            // network's four tables are requested.
                            List<Map<String,AttributeValue>> keyList = new ArrayList<>();
                            Map<String,AttributeValue> key = new HashMap<>();
                            keyList.add(key);
                            tableKeys.put(vkontakteInfluenceEntityTableName,keyList);
                            key.put("ID",new AttributeValue().withS(accountId));
                            key.put("APPLICATION",new AttributeValue().withS(token.getSourceApplication()));
                            tableKeys.put(vkontakteProfileMetaInfoTableName,keyList);
                            tableKeys.put(vkontakteTokenEntityTableName,keyList);
                            tableKeys.put(vkontakteUserProfileEntityTableName,keyList);
                        }
                        logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : make batchRequest");
                        // The other network's tables were not requested, so their lookups below
                        // return null and are skipped.
                        Map<String,List<Map<String,AttributeValue>>> response = DynamoCommon.batchGet(tableKeys, token);
                        logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : there are " + response.keySet().size() + " tables in response");
                        // Each table is looked up by its final table name, which must match the
                        // names used in the request map.
                        List<Map<String,AttributeValue>> facebookInfluenceEntityList = response.get(facebookInfluenceEntityTableName);
                        List<Map<String,AttributeValue>> facebookProfileMetaInfoList = response.get(facebookProfileMetaInfoTableName);
                        List<Map<String,AttributeValue>> facebookTokenEntityList = response.get(facebookTokenEntityTableName);
                        List<Map<String,AttributeValue>> facebookUserProfileEntityList = response.get(facebookUserProfileEntityTableName);
                        List<Map<String,AttributeValue>> vkontakteInfluenceEntityList = response.get(vkontakteInfluenceEntityTableName);
                        List<Map<String,AttributeValue>> vkontakteProfileMetaInfoList = response.get(vkontakteProfileMetaInfoTableName);
                        List<Map<String,AttributeValue>> vkontakteTokenEntityList = response.get(vkontakteTokenEntityTableName);
                        List<Map<String,AttributeValue>> vkontakteUserProfileEntityList = response.get(vkontakteUserProfileEntityTableName);
                        // With one key per table, each list holds at most one item. The first is
                        // decoded, and a missing or empty list leaves the field null.
                        if ((facebookInfluenceEntityList != null) && (!facebookInfluenceEntityList.isEmpty())) {
                            logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : there is FacebookInfluenceEntity in response : put it into AccountContainer");
                            Map<String,AttributeValue> item = facebookInfluenceEntityList.get(0);
                            accountContainer = accountContainer.withFacebookInfluenceEntity(FacebookInfluenceEntity.fromAttributeMap(item));
                        }
                        if ((facebookProfileMetaInfoList != null) && (!facebookProfileMetaInfoList.isEmpty())) {
                            logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : there is FacebookProfileMetaInfo in response : put it into AccountContainer");
                            Map<String,AttributeValue> item = facebookProfileMetaInfoList.get(0);
                            accountContainer = accountContainer.withFacebookProfileMetaInfo(FacebookProfileMetaInfo.fromAttributeMap(item));
                        }
                        if ((facebookTokenEntityList != null) && (!facebookTokenEntityList.isEmpty())) {
                            logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : there is FacebookTokenEntity in response : put it into AccountContainer");
                            Map<String,AttributeValue> item = facebookTokenEntityList.get(0);
                            accountContainer = accountContainer.withFacebookTokenEntity(FacebookTokenEntity.fromAttributeMap(item));
                        }
                        if ((facebookUserProfileEntityList != null) && (!facebookUserProfileEntityList.isEmpty())) {
                            logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : there is FacebookUserProfileEntity in response : put it into AccountContainer");
                            Map<String,AttributeValue> item = facebookUserProfileEntityList.get(0);
                            accountContainer = accountContainer.withFacebookUserProfileEntity(FacebookUserProfileEntity.fromAttributeMap(item));
                        }
                        if ((vkontakteInfluenceEntityList != null) && (!vkontakteInfluenceEntityList.isEmpty())) {
                            logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : there is VkontakteInfluenceEntity in response : put it into AccountContainer");
                            Map<String,AttributeValue> item = vkontakteInfluenceEntityList.get(0);
                            accountContainer = accountContainer.withVkontakteInfluenceEntity(VkontakteInfluenceEntity.fromAttributeMap(item));
                        }
                        if ((vkontakteProfileMetaInfoList != null) && (!vkontakteProfileMetaInfoList.isEmpty())) {
                            logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : there is VkontakteProfileMetaInfo in response : put it into AccountContainer");
                            Map<String,AttributeValue> item = vkontakteProfileMetaInfoList.get(0);
                            accountContainer = accountContainer.withVkontakteProfileMetaInfo(VkontakteProfileMetaInfo.fromAttributeMap(item));
                        }
                        if ((vkontakteTokenEntityList != null) && (!vkontakteTokenEntityList.isEmpty())) {
                            logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : there is VkontakteTokenEntity in response : put it into AccountContainer");
                            Map<String,AttributeValue> item = vkontakteTokenEntityList.get(0);
                            accountContainer = accountContainer.withVkontakteTokenEntity(VkontakteTokenEntity.fromAttributeMap(item));
                        }
                        if ((vkontakteUserProfileEntityList != null) && (!vkontakteUserProfileEntityList.isEmpty())) {
                            logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : there is VkontakteUserProfileEntity in response : put it into AccountContainer");
                            Map<String,AttributeValue> item = vkontakteUserProfileEntityList.get(0);
                            accountContainer = accountContainer.withVkontakteUserProfileEntity(VkontakteUserProfileEntity.fromAttributeMap(item));
                        }
                        return accountContainer;
                    }
                },BigBird.awsExecutionContext());
            }
        },BigBird.awsExecutionContext());
        // Stage two: uses the DNA id from the stored social profile row to load the DNA profile
        // and its friends.
        Future<AccountContainer> accountContainerWithDnaProfileFuture = accountContainerWithoutDnaProfileFuture.flatMap(new Mapper<AccountContainer, Future<AccountContainer>>() {
            @Override
            public Future<AccountContainer> apply(final AccountContainer accountContainer) {
                return Futures.future(new Callable<AccountContainer>() {
                    @Override
                    public AccountContainer call() throws Exception {
                        // dnaId stays null when the profile row is missing or when the network is
                        // neither Facebook nor Vkontakte.
                        String dnaId = null;
                        AccountContainer resultAccountContainer = accountContainer;
                        // Only the profile row of the incoming network is consulted; a DNA id
                        // stored elsewhere is not used.
                        if (SocialNetworks.valueOf(accountContainer.userState.getSocialNetworkName()) == SocialNetworks.Facebook) {
                            if (accountContainer.facebookUserProfileEntity != null) {
                                dnaId = accountContainer.facebookUserProfileEntity.getDnaId();
                                logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : found dnaAccountId : " + dnaId + " lets fetch them");
                            }
                        } else if (SocialNetworks.valueOf(accountContainer.userState.getSocialNetworkName()) == SocialNetworks.Vkontakte) {
                            if (accountContainer.vkontakteUserProfileEntity != null) {
                                dnaId = accountContainer.vkontakteUserProfileEntity.getDnaId();
                                logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : found dnaAccountId : " + dnaId + " lets fetch them");
                            }
                        }
                        // With no DNA id, the container goes back without a DNA profile, which
                        // addNetwork reads as a social account with no DNA account.
                        if (dnaId == null) {
                            logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : there is no DnaUserProfileEntity in the system");
                            return accountContainer;
                        }
                        // A DNA id whose profile cannot be found also yields a container without a
                        // DNA profile, through the else branch below.
                        DnaUserProfileEntity dnaUserProfileEntity = DnaUserProfileEntity.fetchById(dnaId,token);
                        if (dnaUserProfileEntity != null) {
                            logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : DnaUserProfileEntity was fetched : dnaUserProfileEntity.getFbAccountId() : " + dnaUserProfileEntity.getFbAccountId());
                            logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : DnaUserProfileEntity was fetched : dnaUserProfileEntity.getVkAccountId() : " + dnaUserProfileEntity.getVkAccountId());
                            // Logs both network ids of the loaded profile, then stores it in the
                            // container.
                            resultAccountContainer = resultAccountContainer.withDnaUserProfileEntity(dnaUserProfileEntity);
                            List<DnaFriendsEntity> dnaFriends = new ArrayList<>();
                            // Friends are fetched, sorted by friend id, only for our app.
                            // Otherwise the container gets an empty list rather than null.
                            if (token.isItOurApp()) {
                                logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : fetch DNA friends and put them into account container");
                                dnaFriends = DnaFriendsEntity.findAllFriendsSortedByFriendId(dnaId,token);
                                logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there are : " + dnaFriends.size()  + " DNA friends");
                            }
                            resultAccountContainer = resultAccountContainer.withDnaFriendsEntity(dnaFriends);

                            return resultAccountContainer;
                        } else {
                            logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : DnaUserProfileEntity is null");
                            return resultAccountContainer;
                        }
                    }
                },BigBird.awsExecutionContext());
            }
        },BigBird.awsExecutionContext());
        return accountContainerWithDnaProfileFuture;
    }


    /**
     *
     * This method fetches Level1AccountEntity based on the request token and fills AccountContainer with
     * DnaUserProfileEntity, DNA friends (for our app only) and all social info.
     *
     * @param token request token
     * @return  AccountContainer
     */


    public static Future<AccountContainer> fillContainerUsingLevel1AccountWithDnaFriendsOnly(
            final Token token
    ) {
        // Builds the LEVEL1_ACCOUNT_SOURCE container in two stages: it fetches the
        // Level1AccountEntity for the token, then loads the DNA profile, friends and the stored
        // rows of every network named on that profile.
        logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : fill container based on level1account");
        // The first stage is a single blocking fetch on the AWS context, and its result may be
        // null.
        Future<Level1AccountEntity> fetchLevel1AccountFuture = Futures.future(new Callable<Level1AccountEntity>() {
            @Override
            public Level1AccountEntity call() throws Exception {
                logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : fetch Level1AccountEntity");
                // Level1AccountEntity.fetchByToken decides which record belongs to this token; a
                // null result means the device is not registered.
                Level1AccountEntity level1AccountEntity = Level1AccountEntity.fetchByToken(token);
                return level1AccountEntity;
            }
        },BigBird.awsExecutionContext());
        // The second stage receives the possibly null record and always produces a container
        // tagged LEVEL1_ACCOUNT_SOURCE.
        Future<AccountContainer> accountContainerFuture = fetchLevel1AccountFuture.flatMap(new Mapper<Level1AccountEntity, Future<AccountContainer>>() {
            @Override
            public Future<AccountContainer> apply(final Level1AccountEntity fetchedLevel1Account) {
                return Futures.future(new Callable<AccountContainer>() {
                    @Override
                    public AccountContainer call() throws Exception {
                        AccountContainer accountContainer = AccountContainer.cleanAccountContainer(LEVEL1_ACCOUNT_SOURCE);
                        // The clean container leaves level1AccountEntity null. addNetwork uses
                        // that to choose case 1 or case 2.
                        if (fetchedLevel1Account == null) {
                            logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there is no Level1AccountEntity : it's new device");
                            return accountContainer;
                        }
                        // The record is stored before any further lookup, so it is present even if
                        // the DNA profile turns out empty.
                        accountContainer = accountContainer.withLevel1AccountEntity(fetchedLevel1Account);
                        logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : found Level1AccountEntity for this device : construct batch request to DynamoDB");
                        Map<String,List<Map<String,AttributeValue>>> tableKeys = new HashMap<>();
                        String facebookInfluenceEntityTableName = Dynamo.getFinalTableName(FacebookInfluenceEntity.class);
                        String facebookProfileMetaInfoTableName = Dynamo.getFinalTableName(FacebookProfileMetaInfo.class);
                        String facebookTokenEntityTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);
                        String facebookUserProfileEntityTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);
                        String vkontakteInfluenceEntityTableName = Dynamo.getFinalTableName(VkontakteInfluenceEntity.class);
                        String vkontakteProfileMetaInfoTableName = Dynamo.getFinalTableName(VkontakteProfileMetaInfo.class);
                        String vkontakteTokenEntityTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);
                        String vkontakteUserProfileEntityTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);
                        logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : fetch DnaUserAccount first with dnaId : " + fetchedLevel1Account.getDnaAccountId());
                        // The DNA profile is loaded by the id stored on the Level1 record. The
                        // code below reads its network ids, so a null profile raises
                        // NullPointerException and fails the future.
                        DnaUserProfileEntity dnaUserProfileEntity = DnaUserProfileEntity.fetchById(fetchedLevel1Account.getDnaAccountId(),token);
                        accountContainer = accountContainer.withDnaUserProfileEntity(dnaUserProfileEntity);
                        // Friends are loaded only when isItOurApp is set; otherwise an empty list
                        // is stored.
                        List<DnaFriendsEntity> dnaFriends = new ArrayList<>();
                        if (token.isItOurApp()) {
                            logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : fetch DNA friends and put them into account container");
                            dnaFriends = DnaFriendsEntity.findAllFriendsSortedByFriendId(fetchedLevel1Account.getDnaAccountId(), token);
                            logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there are : " + dnaFriends.size() + " DNA friends");
                        }
                        accountContainer = accountContainer.withDnaFriendsEntity(dnaFriends);
                        // Facebook tables are queried only when the DNA profile names a non-empty
                        // Facebook id, keyed by that id and the source application. Both networks
                        // may be requested in the same batch.
                        if ((dnaUserProfileEntity.getFbAccountId() != null) && (!dnaUserProfileEntity.getFbAccountId().isEmpty())) {
                            logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there is FacebookAccount attached to this Level1AccountEntity : add all Facebook's info info request : dnaUserProfileEntity.getFbAccountId() : " + dnaUserProfileEntity.getFbAccountId());
                            String accountId = dnaUserProfileEntity.getFbAccountId();
                            List<Map<String,AttributeValue>> keyList = new ArrayList<>();
                            Map<String,AttributeValue> key = new HashMap<>();
                            keyList.add(key);
                            tableKeys.put(facebookInfluenceEntityTableName,keyList);
                            key.put("ID",new AttributeValue().withS(accountId));
                            key.put("APPLICATION",new AttributeValue().withS(token.getSourceApplication()));
                            tableKeys.put(facebookProfileMetaInfoTableName,keyList);
                            tableKeys.put(facebookTokenEntityTableName,keyList);
                            tableKeys.put(facebookUserProfileEntityTableName,keyList);
                        }
                        // Vkontakte tables are added under the same rule with their own key map,
                        // so a profile with both ids requests eight tables.
                        if ((dnaUserProfileEntity.getVkAccountId() != null) && (!dnaUserProfileEntity.getVkAccountId().isEmpty())) {
                            logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there is VkontakteAccount attached to this Level1AccountEntity : add all Vkontakte's info info request : dnaUserProfileEntity.getVkAccountId() : " + dnaUserProfileEntity.getVkAccountId());
                            String accountId = dnaUserProfileEntity.getVkAccountId();
                            List<Map<String,AttributeValue>> keyList = new ArrayList<>();
                            Map<String,AttributeValue> key = new HashMap<>();
                            keyList.add(key);
                            tableKeys.put(vkontakteInfluenceEntityTableName,keyList);
                            key.put("ID",new AttributeValue().withS(accountId));
                            key.put("APPLICATION",new AttributeValue().withS(token.getSourceApplication()));
                            tableKeys.put(vkontakteProfileMetaInfoTableName,keyList);
                            tableKeys.put(vkontakteTokenEntityTableName,keyList);
                            tableKeys.put(vkontakteUserProfileEntityTableName,keyList);
                        }
                        // With no social account attached, the batch request is skipped. The
                        // container then holds only the Level1 record, the DNA profile and the
                        // friends.
                        if (tableKeys.isEmpty()) {
                            logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : we do not have any social account, so return container with Level1 and DnaUserProfile only");
                            return accountContainer;
                        }
                        logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : make batchRequest");
                        // One batchGet covers every network attached to the DNA profile.
                        Map<String,List<Map<String,AttributeValue>>> response = DynamoCommon.batchGet(tableKeys, token);
                        logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there are " + response.keySet().size() + " tables in response");
                        List<Map<String,AttributeValue>> facebookInfluenceEntityList = response.get(facebookInfluenceEntityTableName);
                        List<Map<String,AttributeValue>> facebookProfileMetaInfoList = response.get(facebookProfileMetaInfoTableName);
                        List<Map<String,AttributeValue>> facebookTokenEntityList = response.get(facebookTokenEntityTableName);
                        List<Map<String,AttributeValue>> facebookUserProfileEntityList = response.get(facebookUserProfileEntityTableName);
                        List<Map<String,AttributeValue>> vkontakteInfluenceEntityList = response.get(vkontakteInfluenceEntityTableName);
                        List<Map<String,AttributeValue>> vkontakteProfileMetaInfoList = response.get(vkontakteProfileMetaInfoTableName);
                        List<Map<String,AttributeValue>> vkontakteTokenEntityList = response.get(vkontakteTokenEntityTableName);
                        List<Map<String,AttributeValue>> vkontakteUserProfileEntityList = response.get(vkontakteUserProfileEntityTableName);
                        // As on the UserState side, only the first item of each table is decoded,
                        // and absent tables leave their field null.
                        if ((facebookInfluenceEntityList != null) && (!facebookInfluenceEntityList.isEmpty())) {
                            logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there is FacebookInfluenceEntity in response : put it into AccountContainer");
                            Map<String,AttributeValue> item = facebookInfluenceEntityList.get(0);
                            accountContainer = accountContainer.withFacebookInfluenceEntity(FacebookInfluenceEntity.fromAttributeMap(item));
                        }
                        if ((facebookProfileMetaInfoList != null) && (!facebookProfileMetaInfoList.isEmpty())) {
                            logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there is FacebookProfileMetaInfo in response : put it into AccountContainer");
                            Map<String,AttributeValue> item = facebookProfileMetaInfoList.get(0);
                            accountContainer = accountContainer.withFacebookProfileMetaInfo(FacebookProfileMetaInfo.fromAttributeMap(item));
                        }
                        if ((facebookTokenEntityList != null) && (!facebookTokenEntityList.isEmpty())) {
                            logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there is FacebookTokenEntity in response : put it into AccountContainer");
                            Map<String,AttributeValue> item = facebookTokenEntityList.get(0);
                            accountContainer = accountContainer.withFacebookTokenEntity(FacebookTokenEntity.fromAttributeMap(item));
                        }
                        if ((facebookUserProfileEntityList != null) && (!facebookUserProfileEntityList.isEmpty())) {
                            logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there is FacebookUserProfileEntity in response : put it into AccountContainer");
                            Map<String,AttributeValue> item = facebookUserProfileEntityList.get(0);
                            accountContainer = accountContainer.withFacebookUserProfileEntity(FacebookUserProfileEntity.fromAttributeMap(item));
                        }
                        if ((vkontakteInfluenceEntityList != null) && (!vkontakteInfluenceEntityList.isEmpty())) {
                            logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there is VkontakteInfluenceEntity in response : put it into AccountContainer");
                            Map<String,AttributeValue> item = vkontakteInfluenceEntityList.get(0);
                            accountContainer = accountContainer.withVkontakteInfluenceEntity(VkontakteInfluenceEntity.fromAttributeMap(item));
                        }
                        if ((vkontakteProfileMetaInfoList != null) && (!vkontakteProfileMetaInfoList.isEmpty())) {
                            logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there is VkontakteProfileMetaInfo in response : put it into AccountContainer");
                            Map<String,AttributeValue> item = vkontakteProfileMetaInfoList.get(0);
                            accountContainer = accountContainer.withVkontakteProfileMetaInfo(VkontakteProfileMetaInfo.fromAttributeMap(item));
                        }
                        if ((vkontakteTokenEntityList != null) && (!vkontakteTokenEntityList.isEmpty())) {
                            logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there is VkontakteTokenEntity in response : put it into AccountContainer");
                            Map<String,AttributeValue> item = vkontakteTokenEntityList.get(0);
                            accountContainer = accountContainer.withVkontakteTokenEntity(VkontakteTokenEntity.fromAttributeMap(item));
                        }
                        if ((vkontakteUserProfileEntityList != null) && (!vkontakteUserProfileEntityList.isEmpty())) {
                            logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there is VkontakteUserProfileEntity in response : put it into AccountContainer");
                            Map<String,AttributeValue> item = vkontakteUserProfileEntityList.get(0);
                            accountContainer = accountContainer.withVkontakteUserProfileEntity(VkontakteUserProfileEntity.fromAttributeMap(item));
                        }
                        // The container now holds the Level1 record, DNA profile, friends and
                        // whichever social rows were found.
                        return accountContainer;
                    }
                },BigBird.awsExecutionContext());
            }
        },BigBird.awsExecutionContext());
        return accountContainerFuture;
    }

    /**
     * Two instances meet in addNetwork. One is tagged USER_STATE_SOURCE with userState set; the
     * other is tagged LEVEL1_ACCOUNT_SOURCE with level1AccountEntity set when the device is known.
     * Any entity field may be null, meaning that lookup found nothing.
     */
    public static class AccountContainer {

        // Immutable holder of account data gathered either from a UserState or from a Level1AccountEntity;
        // every "with" method returns a new copy with one field replaced

        private final String source;
        /**
         * Set only by the access-token lookup. The Level1 lookup leaves it null.
         */
        private final UserState userState;
        /**
         * Non-null only on the Level1 side, and only when fetchByToken found a record.
         */
        private final Level1AccountEntity level1AccountEntity;
        private final ImmutableList<SocialFriendsEntity> socialFriendsEntityList;
        /**
         * Stored as an ImmutableList copy, or null when no list was given. Both lookups set an
         * empty list for applications other than our app once a DNA profile has been found.
         */
        private final ImmutableList<DnaFriendsEntity> dnaFriendsEntityList;
        /**
         * The classifier compares this field and its account id across the two containers to
         * choose the case.
         */
        private final DnaUserProfileEntity dnaUserProfileEntity;

        /**
         * Stored Facebook token row. The token update methods replace it with the refreshed
         * entity.
         */
        private final FacebookTokenEntity facebookTokenEntity;
        /**
         * The UserState side reads getDnaId from this row to find the DNA account, and the
         * classifier compares its account id with the incoming social id.
         */
        private final FacebookUserProfileEntity facebookUserProfileEntity;
        private final FacebookProfileMetaInfo facebookProfileMetaInfo;
        /**
         * attachNewSocialAccountToExistingDnaAccount reads this value from the Level1 container
         * when Vkontakte is the network being attached.
         */
        private final FacebookInfluenceEntity facebookInfluenceEntity;

        /**
         * Needed by attachExistingDnaAccountToNewDevice when the incoming network is Vkontakte,
         * because its account id is reused.
         */
        private final VkontakteTokenEntity vkontakteTokenEntity;
        private final VkontakteUserProfileEntity vkontakteUserProfileEntity;
        private final VkontakteProfileMetaInfo vkontakteProfileMetaInfo;
        /**
         * Read from the Level1 container to combine scores when Facebook is the network being
         * attached.
         */
        private final VkontakteInfluenceEntity vkontakteInfluenceEntity;


        /**
         * The constructor is private, so containers come only from cleanAccountContainer and the
         * with methods.
         */
        private AccountContainer(
                final String source,
                final UserState userState,
                final Level1AccountEntity level1AccountEntity,
                final List<SocialFriendsEntity> socialFriendsEntityList,
                final List<DnaFriendsEntity> dnaFriendsEntityList,
                final DnaUserProfileEntity dnaUserProfileEntity,
                final FacebookTokenEntity facebookTokenEntity,
                final FacebookUserProfileEntity facebookUserProfileEntity,
                final FacebookProfileMetaInfo facebookProfileMetaInfo,
                final FacebookInfluenceEntity facebookInfluenceEntity,
                final VkontakteTokenEntity vkontakteTokenEntity,
                final VkontakteUserProfileEntity vkontakteUserProfileEntity,
                final VkontakteProfileMetaInfo vkontakteProfileMetaInfo,
                final VkontakteInfluenceEntity vkontakteInfluenceEntity
        )
        {
            this.source = source;
            this.userState = userState;
            this.level1AccountEntity = level1AccountEntity;
            // ImmutableList.copyOf copies the list, so later changes to the caller's list are not
            // seen. It throws NullPointerException if the list holds a null element.
            if (socialFriendsEntityList != null)
            {
                this.socialFriendsEntityList = ImmutableList.copyOf(socialFriendsEntityList);
            } else
            {
                this.socialFriendsEntityList = null;
            }
            // A null list stays null and is not turned into an empty list, so getters may return
            // null.
            if (dnaFriendsEntityList != null)
            {
                this.dnaFriendsEntityList = ImmutableList.copyOf(dnaFriendsEntityList);
            } else
            {
                this.dnaFriendsEntityList = null;
            }
            this.dnaUserProfileEntity = dnaUserProfileEntity;
            this.facebookTokenEntity = facebookTokenEntity;
            this.facebookUserProfileEntity = facebookUserProfileEntity;
            this.facebookProfileMetaInfo = facebookProfileMetaInfo;
            this.facebookInfluenceEntity = facebookInfluenceEntity;
            this.vkontakteTokenEntity = vkontakteTokenEntity;
            this.vkontakteUserProfileEntity = vkontakteUserProfileEntity;
            this.vkontakteProfileMetaInfo = vkontakteProfileMetaInfo;
            this.vkontakteInfluenceEntity = vkontakteInfluenceEntity;
        }


        /**
         * Starting point for both lookups: only the source tag is set, and every other field is
         * null.
         */
        public static AccountContainer cleanAccountContainer(
                final String source
        )
        {
            return new AccountContainer(
                    source,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            );
        }

        /**
         * Retagging is how the token update methods mark their results. All other fields carry
         * over unchanged.
         */
        public AccountContainer withSource(final String source) {
            return new AccountContainer(
                    source,
                    this.userState,
                    this.level1AccountEntity,
                    this.socialFriendsEntityList,
                    this.dnaFriendsEntityList,
                    this.dnaUserProfileEntity,
                    this.facebookTokenEntity,
                    this.facebookUserProfileEntity,
                    this.facebookProfileMetaInfo,
                    this.facebookInfluenceEntity,
                    this.vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity,
                    this.vkontakteProfileMetaInfo,
                    this.vkontakteInfluenceEntity
            );
        }
        /**
         * Used once by the access-token lookup, immediately after the clean container is made.
         */
        public AccountContainer withUserState(final UserState userState) {
            return new AccountContainer(
                    this.source,
                    userState,
                    this.level1AccountEntity,
                    this.socialFriendsEntityList,
                    this.dnaFriendsEntityList,
                    this.dnaUserProfileEntity,
                    this.facebookTokenEntity,
                    this.facebookUserProfileEntity,
                    this.facebookProfileMetaInfo,
                    this.facebookInfluenceEntity,
                    this.vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity,
                    this.vkontakteProfileMetaInfo,
                    this.vkontakteInfluenceEntity
            );
        }
        /**
         * Used by the Level1 lookup as soon as a record is found.
         */
        public AccountContainer withLevel1AccountEntity(final Level1AccountEntity level1AccountEntity) {
            return new AccountContainer(
                    this.source,
                    this.userState,
                    level1AccountEntity,
                    this.socialFriendsEntityList,
                    this.dnaFriendsEntityList,
                    this.dnaUserProfileEntity,
                    this.facebookTokenEntity,
                    this.facebookUserProfileEntity,
                    this.facebookProfileMetaInfo,
                    this.facebookInfluenceEntity,
                    this.vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity,
                    this.vkontakteProfileMetaInfo,
                    this.vkontakteInfluenceEntity
            );
        }
        /**
         * Copies the given list through the constructor, or stores null if null is passed.
         */
        public AccountContainer withSocialFriendsEntity(final List<SocialFriendsEntity> socialFriendsEntity) {
            return new AccountContainer(
                    this.source,
                    this.userState,
                    this.level1AccountEntity,
                    socialFriendsEntity,
                    this.dnaFriendsEntityList,
                    this.dnaUserProfileEntity,
                    this.facebookTokenEntity,
                    this.facebookUserProfileEntity,
                    this.facebookProfileMetaInfo,
                    this.facebookInfluenceEntity,
                    this.vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity,
                    this.vkontakteProfileMetaInfo,
                    this.vkontakteInfluenceEntity
            );
        }
        /**
         * Passing a list copies it, and passing null sets the friend list to null rather than
         * empty.
         */
        public AccountContainer withDnaFriendsEntity(final List<DnaFriendsEntity> dnaFriendsEntity) {
            return new AccountContainer(
                    this.source,
                    this.userState,
                    this.level1AccountEntity,
                    this.socialFriendsEntityList,
                    dnaFriendsEntity,
                    this.dnaUserProfileEntity,
                    this.facebookTokenEntity,
                    this.facebookUserProfileEntity,
                    this.facebookProfileMetaInfo,
                    this.facebookInfluenceEntity,
                    this.vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity,
                    this.vkontakteProfileMetaInfo,
                    this.vkontakteInfluenceEntity
            );
        }
        /**
         * Used by both lookups to store the loaded DNA profile, and by the reactivation method to
         * swap in the profile with the flag set.
         */
        public AccountContainer withDnaUserProfileEntity(final DnaUserProfileEntity dnaUserProfileEntity) {
            return new AccountContainer(
                    this.source,
                    this.userState,
                    this.level1AccountEntity,
                    this.socialFriendsEntityList,
                    this.dnaFriendsEntityList,
                    dnaUserProfileEntity,
                    this.facebookTokenEntity,
                    this.facebookUserProfileEntity,
                    this.facebookProfileMetaInfo,
                    this.facebookInfluenceEntity,
                    this.vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity,
                    this.vkontakteProfileMetaInfo,
                    this.vkontakteInfluenceEntity
            );
        }
        /**
         * Used by both lookups and by both token update methods to place the refreshed Facebook
         * token.
         */
        public AccountContainer withFacebookTokenEntity(final FacebookTokenEntity facebookTokenEntity) {
            return new AccountContainer(
                    this.source,
                    this.userState,
                    this.level1AccountEntity,
                    this.socialFriendsEntityList,
                    this.dnaFriendsEntityList,
                    this.dnaUserProfileEntity,
                    facebookTokenEntity,
                    this.facebookUserProfileEntity,
                    this.facebookProfileMetaInfo,
                    this.facebookInfluenceEntity,
                    this.vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity,
                    this.vkontakteProfileMetaInfo,
                    this.vkontakteInfluenceEntity
            );
        }
        /**
         * Used by both lookups; the entity stored here provides the DNA id read on the UserState
         * side.
         */
        public AccountContainer withFacebookUserProfileEntity(final FacebookUserProfileEntity facebookUserProfileEntity) {
            return new AccountContainer(
                    this.source,
                    this.userState,
                    this.level1AccountEntity,
                    this.socialFriendsEntityList,
                    this.dnaFriendsEntityList,
                    this.dnaUserProfileEntity,
                    this.facebookTokenEntity,
                    facebookUserProfileEntity,
                    this.facebookProfileMetaInfo,
                    this.facebookInfluenceEntity,
                    this.vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity,
                    this.vkontakteProfileMetaInfo,
                    this.vkontakteInfluenceEntity
            );
        }
        public AccountContainer withFacebookProfileMetaInfo(final FacebookProfileMetaInfo facebookProfileMetaInfo) {
            return new AccountContainer(
                    this.source,
                    this.userState,
                    this.level1AccountEntity,
                    this.socialFriendsEntityList,
                    this.dnaFriendsEntityList,
                    this.dnaUserProfileEntity,
                    this.facebookTokenEntity,
                    this.facebookUserProfileEntity,
                    facebookProfileMetaInfo,
                    this.facebookInfluenceEntity,
                    this.vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity,
                    this.vkontakteProfileMetaInfo,
                    this.vkontakteInfluenceEntity
            );
        }
        public AccountContainer withFacebookInfluenceEntity(final FacebookInfluenceEntity facebookInfluenceEntity) {
            return new AccountContainer(
                    this.source,
                    this.userState,
                    this.level1AccountEntity,
                    this.socialFriendsEntityList,
                    this.dnaFriendsEntityList,
                    this.dnaUserProfileEntity,
                    this.facebookTokenEntity,
                    this.facebookUserProfileEntity,
                    this.facebookProfileMetaInfo,
                    facebookInfluenceEntity,
                    this.vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity,
                    this.vkontakteProfileMetaInfo,
                    this.vkontakteInfluenceEntity
            );
        }

        /**
         * Used by both lookups and by both token update methods for the Vkontakte token.
         */
        public AccountContainer withVkontakteTokenEntity(final VkontakteTokenEntity vkontakteTokenEntity) {
            return new AccountContainer(
                    this.source,
                    this.userState,
                    this.level1AccountEntity,
                    this.socialFriendsEntityList,
                    this.dnaFriendsEntityList,
                    this.dnaUserProfileEntity,
                    this.facebookTokenEntity,
                    this.facebookUserProfileEntity,
                    this.facebookProfileMetaInfo,
                    this.facebookInfluenceEntity,
                    vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity,
                    this.vkontakteProfileMetaInfo,
                    this.vkontakteInfluenceEntity
            );
        }

        /**
         * Used by both lookups; on the UserState side its getDnaId leads to the DNA account.
         */
        public AccountContainer withVkontakteUserProfileEntity(final VkontakteUserProfileEntity vkontakteUserProfileEntity) {
            return new AccountContainer(
                    this.source,
                    this.userState,
                    this.level1AccountEntity,
                    this.socialFriendsEntityList,
                    this.dnaFriendsEntityList,
                    this.dnaUserProfileEntity,
                    this.facebookTokenEntity,
                    this.facebookUserProfileEntity,
                    this.facebookProfileMetaInfo,
                    this.facebookInfluenceEntity,
                    this.vkontakteTokenEntity,
                    vkontakteUserProfileEntity,
                    this.vkontakteProfileMetaInfo,
                    this.vkontakteInfluenceEntity
            );
        }
        public AccountContainer withVkontakteProfileMetaInfo(final VkontakteProfileMetaInfo vkontakteProfileMetaInfo) {
            return new AccountContainer(
                    this.source,
                    this.userState,
                    this.level1AccountEntity,
                    this.socialFriendsEntityList,
                    this.dnaFriendsEntityList,
                    this.dnaUserProfileEntity,
                    this.facebookTokenEntity,
                    this.facebookUserProfileEntity,
                    this.facebookProfileMetaInfo,
                    this.facebookInfluenceEntity,
                    this.vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity,
                    vkontakteProfileMetaInfo,
                    this.vkontakteInfluenceEntity
            );
        }
        public AccountContainer withVkontakteInfluenceEntity(final VkontakteInfluenceEntity vkontakteInfluenceEntity) {
            return new AccountContainer(
                    this.source,
                    this.userState,
                    this.level1AccountEntity,
                    this.socialFriendsEntityList,
                    this.dnaFriendsEntityList,
                    this.dnaUserProfileEntity,
                    this.facebookTokenEntity,
                    this.facebookUserProfileEntity,
                    this.facebookProfileMetaInfo,
                    this.facebookInfluenceEntity,
                    this.vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity,
                    this.vkontakteProfileMetaInfo,
                    vkontakteInfluenceEntity
            );
        }




        /**
         * Callers compare this value with the source constants to pick containers out of sequenced
         * results.
         */
        public String getSource()
        {
            return source;
        }

        /**
         * Null on containers built from the Level1 record.
         */
        public UserState getUserState()
        {
            return userState;
        }

        /**
         * Null on containers built from the access token, and on the Level1 side when no record
         * exists.
         */
        public Level1AccountEntity getLevel1AccountEntity()
        {
            return level1AccountEntity;
        }

        /**
         * Returns the stored ImmutableList or null. The list's mutators throw
         * UnsupportedOperationException.
         */
        public List<SocialFriendsEntity> getSocialFriendsEntityList()
        {
            return socialFriendsEntityList;
        }

        /**
         * Returns the stored immutable friend list, or null if none was set. An empty list means
         * our app was not the source.
         */
        public List<DnaFriendsEntity> getDnaFriendsEntityList()
        {
            return dnaFriendsEntityList;
        }

        /**
         * Null when the lookup found no DNA account, which is the main signal the classifier in
         * addNetwork reads.
         */
        public DnaUserProfileEntity getDnaUserProfileEntity()
        {
            return dnaUserProfileEntity;
        }

        /**
         * Returns the stored Facebook token row, which may be null if none was found.
         */
        public FacebookTokenEntity getFacebookTokenEntity()
        {
            return facebookTokenEntity;
        }

        public FacebookUserProfileEntity getFacebookUserProfileEntity()
        {
            return facebookUserProfileEntity;
        }

        public FacebookProfileMetaInfo getFacebookProfileMetaInfo()
        {
            return facebookProfileMetaInfo;
        }

        public FacebookInfluenceEntity getFacebookInfluenceEntity()
        {
            return facebookInfluenceEntity;
        }

        /**
         * Returns the stored Vkontakte token row, which may be null if none was found.
         */
        public VkontakteTokenEntity getVkontakteTokenEntity() {
            return vkontakteTokenEntity;
        }

        public VkontakteUserProfileEntity getVkontakteUserProfileEntity() {
            return vkontakteUserProfileEntity;
        }

        public VkontakteProfileMetaInfo getVkontakteProfileMetaInfo() {
            return vkontakteProfileMetaInfo;
        }

        public VkontakteInfluenceEntity getVkontakteInfluenceEntity() {
            return vkontakteInfluenceEntity;
        }
    }
}
