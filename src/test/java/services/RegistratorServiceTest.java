/*
 * Tests sign-in through RegistratorService, used through the signIn helper. It covers creating a
 * DNA account, linking further devices, attaching a second network, signing in again, merging two
 * DNA accounts onto one, and rejected sign-ins. A DNA account id is the network prefix plus the
 * account id of its first sign-in, such as fb-1001. Checks cover the stored profile, the device
 * link, the Redis mapping, events, friends and counters.
 */
package services;

import constants.SocialNetworks;

import db.model.CounterEntity;
import db.model.DnaFriendsEntity;
import db.model.DnaUserProfileEntity;
import db.model.Level1AccountEntity;
import db.model.SocialFriendsEntity;
import db.model.StandartEventEntity;
import db.model.vk.VkontakteUserProfileEntity;

import exceptions.NetworkRegisterException;

import identity.Token;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

import redis.RedisCommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static services.TestSupport.*;

public class RegistratorServiceTest {

    @Before
    public void setUp() {
        reset();
    }

    /**
     * Social friends are stored in the background, so this polls until the stored count equals
     * count exactly. The lookup goes by DNA id, so any device token works, and the null arguments
     * read every friend. It is static so that Level2AccountServiceTest can reuse it.
     */
    static void waitForSocialFriends(final String dnaId, final int count) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SocialFriendsEntity.findAllFriendsSortedByFriendId(dnaId, null, null, device("any")).size() == count;
            }
        });
    }

    @Test
    public void newSocialAccountOnNewDeviceCreatesTheDnaAccount() throws Exception {
        Token device = device("device-1");
        DnaUserProfileEntity profile = signIn(ALICE_FB, SocialNetworks.Facebook, device);

        // The new account takes the Facebook fixture's 14 scores, and Redis maps the network key
        // to the DNA id. Events list NETWORK_ATTACHED above ACCOUNT_CREATED.
        assertEquals("fb-1001", profile.getAccountId());
        assertEquals("Alice Smith", profile.getName());
        assertEquals(Long.valueOf(14), profile.getScores());
        assertEquals("fb-1001", Level1AccountEntity.fetchByToken(device).getDnaAccountId());
        assertEquals("fb-1001", RedisCommon.getValue("fb-1001"));
        List<StandartEventEntity> events = StandartEventEntity.findAllEventsSortedByIndexInDescOrder("fb-1001", null, 10, device);
        assertEquals("NETWORK_ATTACHED", events.get(0).getEventCode());
        assertEquals("ACCOUNT_CREATED", events.get(1).getEventCode());
        waitForSocialFriends("fb-1001", 5);
    }

    @Test
    public void friendsAlreadyInDnaBecomeDnaFriends() throws Exception {
        signIn(ALICE_FB, SocialNetworks.Facebook, device("alice-phone"));
        // Alice is already in DNA when Bob signs in, so she becomes his DNA friend. This is
        // recorded as a NEW_DNA_FRIEND event whose data is her id, and Bob keeps one stored social
        // friend, fb-1003.
        signIn(BOB_FB, SocialNetworks.Facebook, device("bob-phone"));

        assertEquals(1, DnaFriendsEntity.findAllFriendsSortedByFriendId("fb-1002", device("bob-phone")).size());
        StandartEventEntity newestEvent = StandartEventEntity.findAllEventsSortedByIndexInDescOrder("fb-1002", null, 1, device("bob-phone")).get(0);
        assertEquals("NEW_DNA_FRIEND", newestEvent.getEventCode());
        assertEquals("fb-1001", newestEvent.getEventData());
        waitForSocialFriends("fb-1002", 1);
        assertEquals("fb-1003", SocialFriendsEntity.findAllFriendsSortedByFriendId("fb-1002", null, null, device("bob-phone")).get(0).getFriendId());
    }

    @Test
    public void existingDnaAccountOnNewDeviceGetsANewLevel1Link() throws Exception {
        signIn(ALICE_FB, SocialNetworks.Facebook, device("device-1"));
        // The same account on a second device returns the existing DNA account and adds a link for
        // that device.
        DnaUserProfileEntity profile = signIn(ALICE_FB, SocialNetworks.Facebook, device("device-2"));

        assertEquals("fb-1001", profile.getAccountId());
        assertEquals("fb-1001", Level1AccountEntity.fetchByToken(device("device-2")).getDnaAccountId());

        // Two devices of client-app sign in with the same account. The counter stays at 1, showing
        // that the second device created no further DNA account.
        Token clientDevice = new Token("client-device-2", "client-app");
        await(RegistratorService.addNetwork(ALICE_FB, "3600", null, SocialNetworks.Facebook, new Token("client-device-1", "client-app")));
        assertEquals("fb-1001", await(RegistratorService.addNetwork(ALICE_FB, "3600", null, SocialNetworks.Facebook, clientDevice)).getAccountId());
        assertEquals("fb-1001", Level1AccountEntity.fetchByToken(clientDevice).getDnaAccountId());
        assertEquals(Long.valueOf(1), CounterEntity.currentGlobalCounter("created-dna-accounts-client-app", clientDevice));
    }

    @Test
    public void secondNetworkIsAttachedWithScoresOfBothAndItsFriends() throws Exception {
        signIn(ALICE_FB, SocialNetworks.Facebook, device("device-1"));
        waitForSocialFriends("fb-1001", 5);
        // Attaching Vkontakte keeps the DNA id fb-1001, marks 2001 active and adds its 9 scores,
        // and three friends later join the five.
        DnaUserProfileEntity profile = signIn(ALICE_VK, SocialNetworks.Vkontakte, device("device-1"));

        assertEquals("fb-1001", profile.getAccountId());
        assertEquals("2001", profile.getVkAccountId());
        assertTrue(profile.isVkActive());
        assertEquals(Long.valueOf(14 + 9), profile.getScores());
        waitForSocialFriends("fb-1001", 8);
    }

    @Test
    public void sameAccountAgainUpdatesTheTokenAndBringsADeactivatedNetworkBack() throws Exception {
        Token device = device("device-1");
        signIn(ALICE_FB, SocialNetworks.Facebook, device);
        // The stored token is first replaced with old-token and the network is deactivated.
        // Signing in again reactivates Facebook and stores the sign-in token once more.
        await(Level2AccountService.updateAccessTokenForSocialNetworkOrThrowEntityNotFound("old-token", "0", null, SocialNetworks.Facebook, device));
        await(Level2AccountService.deactivateSocialNetworkOrThrowEntityNotFound(SocialNetworks.Facebook, device));

        DnaUserProfileEntity profile = signIn(ALICE_FB, SocialNetworks.Facebook, device);

        assertTrue(profile.isFbActive());
        assertTrue(DnaUserProfileEntity.fetchById("fb-1001", device).isFbActive());
        assertEquals(ALICE_FB, await(Level2AccountService.fetchSocialAccessTokenOrThrowEntityNotFound(SocialNetworks.Facebook, device)));
    }

    @Test
    public void twoDifferentDnaAccountsAreMergedOntoTheDevicesOne() throws Exception {
        Token device = device("device-1");
        signIn(ALICE_FB, SocialNetworks.Facebook, device);
        signIn(ALICE_VK, SocialNetworks.Vkontakte, device("device-2"));
        waitForSocialFriends("fb-1001", 5);
        waitForSocialFriends("vk-2001", 3);

        // Vkontakte 2001 already owns DNA account vk-2001 from device-2. Signing it in on
        // device-1, whose account is fb-1001, moves the network over: the profile and Redis now
        // point to fb-1001, which has 23 scores. vk-2001 is kept with no Vkontakte id and 0
        // scores, its three friends move over, and the last event is SCORES_CHANGED with data
        // "23".
        DnaUserProfileEntity profile = signIn(ALICE_VK, SocialNetworks.Vkontakte, device);

        assertEquals("fb-1001", profile.getAccountId());
        assertEquals("2001", profile.getVkAccountId());
        assertEquals(Long.valueOf(14 + 9), profile.getScores());
        assertEquals("fb-1001", VkontakteUserProfileEntity.fetchById("2001", device).getDnaId());
        assertEquals("fb-1001", RedisCommon.getValue("vk-2001"));
        DnaUserProfileEntity oldAccount = DnaUserProfileEntity.fetchById("vk-2001", device);
        assertNull(oldAccount.getVkAccountId());
        assertEquals(Long.valueOf(0), oldAccount.getScores());
        waitForSocialFriends("fb-1001", 8);
        waitForSocialFriends("vk-2001", 0);
        StandartEventEntity lastEvent = StandartEventEntity.findAllEventsSortedByIndexInDescOrder("fb-1001", null, 1, device).get(0);
        assertEquals("SCORES_CHANGED", lastEvent.getEventCode());
        assertEquals("23", lastEvent.getEventData());
    }

    @Test
    public void signInErrors() throws Exception {
        signIn(ALICE_FB, SocialNetworks.Facebook, device("device-1"));
        try {
            // A second Facebook account on a device already bound to fb-1001 raises
            // NetworkRegisterException, and the device does not end up linked to fb-1002.
            signIn(BOB_FB, SocialNetworks.Facebook, device("device-1"));
            fail("another Facebook account on the same DNA account");
        } catch (NetworkRegisterException expected) {
            assertFalse(Level1AccountEntity.fetchByToken(device("device-1")).getDnaAccountId().equals("fb-1002"));
        }
        try {
            // A Vkontakte token the fixtures reject raises IOException before any link is made for
            // device-3.
            signIn("bad-token", SocialNetworks.Vkontakte, device("device-3"));
            fail("a bad access token");
        } catch (IOException expected) {
            assertNull(Level1AccountEntity.fetchByToken(device("device-3")));
        }
    }
}
