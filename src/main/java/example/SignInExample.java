package example;

import akka.actor.ActorSystem;

import constants.SocialNetworks;

import db.model.DnaFriendsEntity;
import db.model.DnaUserProfileEntity;
import db.model.SocialFriendsEntity;

import identity.Token;

import java.util.List;
import java.util.concurrent.TimeUnit;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

import services.Level2AccountService;
import services.RegistratorService;

import util.actors.Actors;

/**
 * The caller's part, shown once: the back end's request handlers own the ActorSystem and hand it to
 * Actors.initialize, then call the services with a Token of the device. The tables are created by the
 * schema on the first use of DynamoDB. Needs the local stand-ins running (see README).
 */
public class SignInExample {

    public static void main(String[] args) throws Exception {
        ActorSystem system = ActorSystem.create("back-end");
        Actors.initialize(system);
        Duration timeout = Duration.create(30, TimeUnit.SECONDS);
        Token device = new Token("example-device", "dna-ios");

        DnaUserProfileEntity profile = Await.result(
                RegistratorService.addNetwork("fb-token-alice", "3600", null, SocialNetworks.Facebook, device), timeout);
        System.out.println("DNA profile : " + profile.getAccountId() + " : " + profile.getName() + " : scores " + profile.getScores()
                + " : main network " + profile.getMainSocialNetwork());

        // social friends are saved in the background by the push actor
        List<SocialFriendsEntity> socialFriends = null;
        for (int attempt = 0; attempt < 50 && (socialFriends == null || socialFriends.isEmpty()); attempt++) {
            Thread.sleep(200);
            socialFriends = Await.result(Level2AccountService.socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException(
                    null, SocialNetworks.Facebook, 10, device), timeout);
        }
        System.out.println("Social friends :");
        for (SocialFriendsEntity eachFriend : socialFriends) {
            System.out.println("  " + eachFriend.getFriendId() + " : " + eachFriend.getName() + " : " + eachFriend.getSocialNetworkName());
        }
        List<DnaFriendsEntity> dnaFriends = Await.result(Level2AccountService.dnaFriendsSortedByScoreInDescOrderOrThrowEntityNotFoundOrRelatedObjectNotExistException(
                null, null, 10, device), timeout);
        System.out.println("DNA friends : " + dnaFriends.size());
        for (DnaFriendsEntity eachFriend : dnaFriends) {
            System.out.println("  " + eachFriend.getFriendDnaId() + " : " + eachFriend.getName() + " : scores " + eachFriend.getScores());
        }
        system.shutdown();
        System.exit(0);
    }
}
