/*
 * Holds process-wide references to the two social-friends master actors. initialize must run once
 * with the actor system before either field is used; until then both are null.
 */
package util.actors;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;

public class Actors {
    public static ActorRef pushSocialFriendsActor;
    public static ActorRef deleteSocialFriendsActor;

    public static void initialize(ActorSystem system) {
        pushSocialFriendsActor = system.actorOf(PushSocialFriendsMaster.props(), PushSocialFriendsMaster.NAME);
        deleteSocialFriendsActor = system.actorOf(DeleteSocialFriendsMaster.props(), DeleteSocialFriendsMaster.NAME);
    }
}
