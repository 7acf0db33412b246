/*
 * Tests the account services for one user, whose Facebook sign-in creates DNA account fb-1001 with
 * five social friends. Each test starts from reset storage and then signs in on alice's device.
 * setUp then waits until the friends saved in the background are all stored, so that the paging
 * tests see the full set. Expected names, scores, picture URLs and wall texts depend on the
 * fixtures behind the test tokens from TestSupport.
 */
package services;

import com.fasterxml.jackson.databind.JsonNode;

import constants.LocaleCollection;
import constants.RankCollections;
import constants.SocialNetworks;

import db.model.DnaFriendsEntity;
import db.model.DnaUserProfileEntity;
import db.model.SocialFriendsEntity;
import db.model.StandartEventEntity;

import exceptions.EntityNotFoundException;
import exceptions.RelatedObjectNotExistException;

import identity.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static services.RegistratorServiceTest.waitForSocialFriends;
import static services.TestSupport.*;

public class Level2AccountServiceTest {

    /**
     * A single device token serves every call, so all calls resolve through the same device link
     * to fb-1001.
     */
    private final Token alice = device("alice-phone");

    @Before
    public void setUp() throws Exception {
        // Reset must come before sign-in so that no data from earlier tests remains.
        reset();
        signIn(ALICE_FB, SocialNetworks.Facebook, alice);
        // Friends are stored asynchronously; waiting for exactly five avoids racing the background
        // save.
        waitForSocialFriends("fb-1001", 5);
    }

    /**
     * The Vkontakte sign-in on the same device adds three friends to fb-1001, for a total of
     * eight.
     */
    private void attachVkontakte() throws Exception {
        signIn(ALICE_VK, SocialNetworks.Vkontakte, alice);
        waitForSocialFriends("fb-1001", 8);
    }

    private static List<String> names(List<SocialFriendsEntity> friends) {
        List<String> names = new ArrayList<>();
        for (SocialFriendsEntity eachFriend : friends) {
            names.add(eachFriend.getName());
        }
        return names;
    }

    /**
     * Compares the names in order, so it checks the sorting too; passing no names asserts an empty
     * page.
     */
    private static void assertNames(List<SocialFriendsEntity> friends, String... expected) {
        assertEquals(java.util.Arrays.asList(expected), names(friends));
    }

    @Test
    public void ownDnaProfileAndUnknownDevice() throws Exception {
        // A device with no link fails with EntityNotFoundException that carries that device's
        // account id.
        DnaUserProfileEntity profile = await(Level2AccountService.dnaOwnProfileOrThrowEntityNotFound(alice));
        assertEquals("fb-1001", profile.getAccountId());
        try {
            await(Level2AccountService.dnaOwnProfileOrThrowEntityNotFound(device("unknown-device")));
            fail("unknown device");
        } catch (EntityNotFoundException expected) {
            assertEquals("unknown-device", expected.getAccountId());
        }
    }

    @Test
    public void storedAccessToken() throws Exception {
        // Returns the token stored at sign-in; asking for a network that is not attached fails
        // with not found.
        assertEquals(ALICE_FB, await(Level2AccountService.fetchSocialAccessTokenOrThrowEntityNotFound(SocialNetworks.Facebook, alice)));
        try {
            await(Level2AccountService.fetchSocialAccessTokenOrThrowEntityNotFound(SocialNetworks.Vkontakte, alice));
            fail("Vkontakte is not attached");
        } catch (EntityNotFoundException expected) {
        }
    }

    @Test
    public void switchMainNetworkTakesThatNetworksProfile() throws Exception {
        attachVkontakte();
        // Switching the main network copies that network's picture into the stored DNA profile,
        // which is read back to check it.
        DnaUserProfileEntity profile = await(Level2AccountService.switchMainNetworkOrThrowEntityNotFound(SocialNetworks.Vkontakte, alice));
        assertEquals(SocialNetworks.Vkontakte, profile.getMainSocialNetwork());
        assertEquals("https://pictures.example/vk/2001.jpg", DnaUserProfileEntity.fetchById("fb-1001", alice).getPictureUrl());
    }

    @Test
    public void deactivateNetwork() throws Exception {
        // Deactivation clears only the active flag, keeps the Facebook id 1001, and records
        // NETWORK_DEACTIVATED as the newest event.
        await(Level2AccountService.deactivateSocialNetworkOrThrowEntityNotFound(SocialNetworks.Facebook, alice));
        DnaUserProfileEntity profile = DnaUserProfileEntity.fetchById("fb-1001", alice);
        assertFalse(profile.isFbActive());
        assertEquals("1001", profile.getFbAccountId());
        StandartEventEntity event = StandartEventEntity.findAllEventsSortedByIndexInDescOrder("fb-1001", null, 1, alice).get(0);
        assertEquals("NETWORK_DEACTIVATED", event.getEventCode());
    }

    @Test
    public void deleteNetworkDropsItsFriendsAndScores() throws Exception {
        attachVkontakte();
        // Deleting Vkontakte clears its id and drops its 9 scores, so 23 becomes 14. Its three
        // friends are removed in the background, so the count returns to five. Events show
        // SCORES_CHANGED above NETWORK_DEACTIVATED. A later sign-in with the same Vkontakte token
        // attaches account 2001 again.
        DnaUserProfileEntity profile = await(Level2AccountService.deleteNetworkOrThrowEntityNotFound(SocialNetworks.Vkontakte, alice));
        assertNull(profile.getVkAccountId());
        assertEquals(Long.valueOf(14), profile.getScores());
        waitForSocialFriends("fb-1001", 5);
        List<StandartEventEntity> events = StandartEventEntity.findAllEventsSortedByIndexInDescOrder("fb-1001", null, 2, alice);
        assertEquals("SCORES_CHANGED", events.get(0).getEventCode());
        assertEquals("NETWORK_DEACTIVATED", events.get(1).getEventCode());
        DnaUserProfileEntity signedInAgain = signIn(ALICE_VK, SocialNetworks.Vkontakte, alice);
        assertEquals("2001", signedInAgain.getVkAccountId());
    }

    @Test
    public void updateAccessToken() throws Exception {
        // The new token replaces the stored one and is what later fetches return.
        await(Level2AccountService.updateAccessTokenForSocialNetworkOrThrowEntityNotFound("fb-token-new", "3600", null, SocialNetworks.Facebook, alice));
        assertEquals("fb-token-new", await(Level2AccountService.fetchSocialAccessTokenOrThrowEntityNotFound(SocialNetworks.Facebook, alice)));
    }

    @Test
    public void socialFriendsByNamePageAfterPage() throws Exception {
        // Pages of two names in name order. The first argument is the cursor: null starts at the
        // beginning, and 1003 and 1005 continue, the last page holding one name. An id with no
        // matching friend raises RelatedObjectNotExistException.
        assertNames(await(Level2AccountService.socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException(
                null, SocialNetworks.Facebook, 2, alice)), "Bob Brown", "Carol White");
        assertNames(await(Level2AccountService.socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException(
                "1003", SocialNetworks.Facebook, 2, alice)), "Dave Black", "Eve Green");
        assertNames(await(Level2AccountService.socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException(
                "1005", SocialNetworks.Facebook, 2, alice)), "Frank Stone");
        try {
            await(Level2AccountService.socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException(
                    "9999", SocialNetworks.Facebook, 2, alice));
            fail("unknown friend id");
        } catch (RelatedObjectNotExistException expected) {
        }
    }

    @Test
    public void socialFriendsWhoseNameBeginsWith() throws Exception {
        attachVkontakte();
        // Prefix matching ignores case, since "ev" finds Eve Green, and is limited to the given
        // network, so "A" matches only on Vkontakte.
        assertNames(await(Level2AccountService.socialNetworkFriendsWithNameBeginsWithOrThrowEntityNotFoundOrRelatedObjectNotExistException(
                SocialNetworks.Facebook, 10, "ev", alice)), "Eve Green");
        assertNames(await(Level2AccountService.socialNetworkFriendsWithNameBeginsWithOrThrowEntityNotFoundOrRelatedObjectNotExistException(
                SocialNetworks.Vkontakte, 10, "A", alice)), "Anna Sidorova");
        assertNames(await(Level2AccountService.socialNetworkFriendsWithNameBeginsWithOrThrowEntityNotFoundOrRelatedObjectNotExistException(
                SocialNetworks.Facebook, 10, "A", alice)));
    }

    @Test
    public void socialFriendsOfOneNetworkByNamePageAfterPage() throws Exception {
        attachVkontakte();
        // Only Vkontakte friends are listed, two per page, and the cursor 2002 continues to the
        // remaining name.
        assertNames(await(Level2AccountService.socialNetworkFriendsFromNetworkSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException(
                null, SocialNetworks.Vkontakte, 2, alice)), "Anna Sidorova", "Ivan Petrov");
        assertNames(await(Level2AccountService.socialNetworkFriendsFromNetworkSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException(
                "2002", SocialNetworks.Vkontakte, 2, alice)), "Olga Ivanova");
    }

    @Test
    public void socialFriendsByFriendIdPageAfterPage() throws Exception {
        // Ordered by the prefixed friend id, starting after 1002, which is given without its
        // prefix; the limit of 2 yields fb-1003 and fb-1004.
        List<SocialFriendsEntity> page = await(Level2AccountService.socialNetworkFriendsSortedByFriendIdOrThrowEntityNotFoundOrRelatedObjectNotExistException(
                "1002", SocialNetworks.Facebook, 2, alice));
        assertEquals("fb-1003", page.get(0).getFriendId());
        assertEquals("fb-1004", page.get(1).getFriendId());
        assertEquals(2, page.size());
    }

    @Test
    public void dnaFriendsByScoreHighestFirstPageAfterPage() throws Exception {
        // After Carol and then Bob sign in, Bob's DNA friends come highest score first. fb-1001
        // heads the first page, and using it as the cursor gives fb-1003 as the only remaining
        // friend.
        signIn("fb-token-carol", SocialNetworks.Facebook, device("carol-phone"));
        Token bob = device("bob-phone");
        signIn(BOB_FB, SocialNetworks.Facebook, bob);

        List<DnaFriendsEntity> first = await(Level2AccountService.dnaFriendsSortedByScoreInDescOrderOrThrowEntityNotFoundOrRelatedObjectNotExistException(
                null, null, 1, bob));
        assertEquals("fb-1001", first.get(0).getFriendDnaId());
        List<DnaFriendsEntity> second = await(Level2AccountService.dnaFriendsSortedByScoreInDescOrderOrThrowEntityNotFoundOrRelatedObjectNotExistException(
                null, "fb-1001", 1, bob));
        assertEquals("fb-1003", second.get(0).getFriendDnaId());
        assertEquals(1, second.size());
    }

    @Test
    public void eventListNewestFirstPageAfterPage() throws Exception {
        // Sign-in wrote ACCOUNT_CREATED and then NETWORK_ATTACHED. Newest comes first, and the
        // first event's index is the cursor, so asking for 5 more returns only ACCOUNT_CREATED.
        List<StandartEventEntity> first = await(Level2AccountService.eventListOrThrowEntityNotFoundOrRelatedObjectNotExistException(null, 1, alice));
        assertEquals("NETWORK_ATTACHED", first.get(0).getEventCode());
        List<StandartEventEntity> second = await(Level2AccountService.eventListOrThrowEntityNotFoundOrRelatedObjectNotExistException(
                first.get(0).getIndex(), 5, alice));
        assertEquals(1, second.size());
        assertEquals("ACCOUNT_CREATED", second.get(0).getEventCode());
    }

    @Test
    public void inviteSocialFriendsMarksThemAndPostsOnTheirWalls() throws Exception {
        attachVkontakte();
        // The invitation timestamps the invited friends and leaves 2004 at 0. The wall post is
        // made asynchronously, so waitUntil polls for exactly one new post. Its English text
        // carries rank Active, 23 scores (14 + 9) and the code happyUsing.
        final int postsBefore = wall(SocialNetworks.Vkontakte, "2003").size();
        await(Level2AccountService.inviteSocialFriendOrThrowEntityNotFoundOrRelatedObjectNotExistException(
                "2002,2003", SocialNetworks.Vkontakte, LocaleCollection.en, alice, system()));
        assertTrue(SocialFriendsEntity.fetchById("fb-1001", "vk-2003", alice).getTimeWhenFriendWasInvited() > 0);
        assertEquals(Long.valueOf(0), SocialFriendsEntity.fetchById("fb-1001", "vk-2004", alice).getTimeWhenFriendWasInvited());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return wall(SocialNetworks.Vkontakte, "2003").size() == postsBefore + 1;
            }
        });
        assertEquals("My DNA rank is Active with 23 scores (happyUsing)", wall(SocialNetworks.Vkontakte, "2003").get(0).path("text").asText());
    }

    @Test
    public void shareOnOwnWall() throws Exception {
        Token bob = device("bob-phone");
        // The Russian wall message is built from the rank for Bob's own score, followed by the
        // score and the code newRank.
        DnaUserProfileEntity profile = signIn(BOB_FB, SocialNetworks.Facebook, bob);
        int postsBefore = wall(SocialNetworks.Facebook, "1002").size();
        await(Level2AccountService.shareOnOwnWallOrThrowException(SocialNetworks.Facebook, "newRank", LocaleCollection.ru, bob));
        JsonNode posts = wall(SocialNetworks.Facebook, "1002");
        assertEquals(postsBefore + 1, posts.size());
        assertEquals("Мой ранг в DNA : " + RankCollections.getRankByScore(profile.getScores().doubleValue()).getRank_ru() + ", очков : " + profile.getScores() + " (newRank)", posts.get(0).path("message").asText());
    }

    @Test
    public void logoutDeletesTheDevicesLink() throws Exception {
        // Logout removes only the device's link: the device can no longer reach its profile, but
        // the DNA profile is still readable by id.
        await(Level2AccountService.logoutOrThrowEntityNotFound(alice));
        try {
            await(Level2AccountService.dnaOwnProfileOrThrowEntityNotFound(alice));
            fail("logged out");
        } catch (EntityNotFoundException expected) {
        }
        assertEquals("fb-1001", DnaUserProfileEntity.fetchById("fb-1001", alice).getAccountId());
    }
}
