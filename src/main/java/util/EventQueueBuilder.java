/*
 * Compares an account's old profile and DNA friend list with the new ones and turns each
 * difference into a pair of event type and payload. One counter value per pair comes from a
 * counter keyed by the account, which gives each saved event its index. The events are then saved
 * as one batch.
 */
package util;

import constants.RankCollections;
import constants.SocialNetworks;

import db.model.CounterEntity;
import db.model.DnaFriendsEntity;
import db.model.DnaUserProfileEntity;
import db.model.StandartEventEntity;

import identity.Token;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventQueueBuilder {

    private static final Logger logger = LoggerFactory.getLogger(EventQueueBuilder.class);

    /**
     * These strings become the first element of each change and the event type of the saved event.
     */
    public static final String ACCOUNT_CREATED = "ACCOUNT_CREATED";
    public static final String NETWORK_ATTACHED = "NETWORK_ATTACHED";
    public static final String NETWORK_DEACTIVATED = "NETWORK_DEACTIVATED";
    public static final String SCORES_CHANGED = "SCORES_CHANGED";
    public static final String RANK_CHANGED = "RANK_CHANGED";
    public static final String NEW_DNA_FRIEND = "NEW_DNA_FRIEND";

    /**
     * Saves into the account's event queue one event for each change from the old profile and DNA friends
     * to the new ones (old ones null for a new account, lists null where the friends did not change).
     */
    public static void buildAndSaveEventQueue(DnaUserProfileEntity oldProfile, List<DnaFriendsEntity> oldDnaFriends,
                                                                   DnaUserProfileEntity newProfile, List<DnaFriendsEntity> newDnaFriends, Token token) {
        logger.info("buildAndSaveEventQueue : start : accountId : " + newProfile.getAccountId());
        // Each entry is a two-element array: the event type, then its payload (network name,
        // score, rank name or friend id).
        List<String[]> changes = new ArrayList<>();
        if (oldProfile == null) {
            changes.add(new String[]{ACCOUNT_CREATED, newProfile.getMainSocialNetwork() == null ? null : newProfile.getMainSocialNetwork().name()});
        }
        // A null old profile counts as inactive, so a new account whose Facebook or Vkontakte link
        // is already active also gets NETWORK_ATTACHED after ACCOUNT_CREATED.
        boolean wasFbActive = oldProfile != null && isActive(oldProfile.getFbAccountId(), oldProfile.isFbActive());
        boolean wasVkActive = oldProfile != null && isActive(oldProfile.getVkAccountId(), oldProfile.isVkActive());
        if (wasFbActive != isActive(newProfile.getFbAccountId(), newProfile.isFbActive())) {
            changes.add(new String[]{wasFbActive ? NETWORK_DEACTIVATED : NETWORK_ATTACHED, SocialNetworks.Facebook.name()});
        }
        if (wasVkActive != isActive(newProfile.getVkAccountId(), newProfile.isVkActive())) {
            changes.add(new String[]{wasVkActive ? NETWORK_DEACTIVATED : NETWORK_ATTACHED, SocialNetworks.Vkontakte.name()});
        }
        Long oldScores = oldProfile == null ? null : oldProfile.getScores();
        // Score events need known old scores, so a new account gets none. For example, old 100 and
        // new 150 records SCORES_CHANGED "150", and RANK_CHANGED is added only if the two scores
        // map to different ranks.
        if (oldScores != null && !oldScores.equals(newProfile.getScores())) {
            changes.add(new String[]{SCORES_CHANGED, String.valueOf(newProfile.getScores())});
            RankCollections newRank = RankCollections.getRankByScore(newProfile.getScores() == null ? null : newProfile.getScores().doubleValue());
            if (RankCollections.getRankByScore(oldScores.doubleValue()) != newRank) {
                changes.add(new String[]{RANK_CHANGED, newRank.name()});
            }
        }
        if (newDnaFriends != null) {
            Set<String> oldFriendIds = new HashSet<>();
            if (oldDnaFriends != null) {
                for (DnaFriendsEntity eachFriend : oldDnaFriends) {
                    oldFriendIds.add(eachFriend.getFriendDnaId());
                }
            }
            for (DnaFriendsEntity eachFriend : newDnaFriends) {
                // Set.add returns false for an id already seen, so old friends and repeats are
                // skipped. Old [a] and new [a, b, b] give one event, for b.
                if (oldFriendIds.add(eachFriend.getFriendDnaId())) {
                    changes.add(new String[]{NEW_DNA_FRIEND, eachFriend.getFriendDnaId()});
                }
            }
        }
        List<StandartEventEntity> events = new ArrayList<>();
        for (String[] eachChange : changes) {
            // The counter is drawn once per change in list order, so indexes follow the order in
            // which the changes were added above.
            Long index = CounterEntity.nextGlobalCounter("events-" + newProfile.getAccountId(), token);
            events.add(new StandartEventEntity(newProfile.getAccountId(), index, eachChange[0], eachChange[1], LocalDateTime.now()));
        }
        // Skips the save call when nothing changed.
        if (!events.isEmpty()) {
            StandartEventEntity.saveList(events, token);
        }
        logger.info("buildAndSaveEventQueue : saved " + events.size() + " events");
    }

    /**
     * Active only when an account id is present and the flag is exactly TRUE; a null flag counts
     * as inactive.
     */
    private static boolean isActive(String socialAccountId, Boolean active) {
        return socialAccountId != null && Boolean.TRUE.equals(active);
    }
}
