/*
 * Saves a batch of friend records inside an operation lock keyed by the account id and by the base
 * id plus "addFriends". The delete worker checks this lock before removing friends.
 */
package util.actors;

import akka.actor.Props;
import akka.actor.UntypedActor;

import db.model.OperationLockEntity;
import db.model.SocialFriendsEntity;

import identity.Token;

import java.util.List;

public class PushSocialFriendsWorker extends UntypedActor {
    @Override
    public void onReceive(Object o) throws Exception {
        if (o instanceof SocialFriendsMessageInput) {
            SocialFriendsMessageInput socialFriendsMessageInput = (SocialFriendsMessageInput) o;
            String operationId = socialFriendsMessageInput.getBaseOperationId() + "addFriends";
            String dnaId = socialFriendsMessageInput.getDnaId();
            Token token = socialFriendsMessageInput.getToken();

            // The lock is started before saving and finished after, so a delete for the same base
            // id waits until the save completes. If saveList throws, finishOperation is skipped
            // and deletes wait until the lock is an hour old.
            OperationLockEntity.startOperation(dnaId, operationId, token);
            List<SocialFriendsEntity> socialFriendsEntities = socialFriendsMessageInput.getSocialFriendsEntities();
            SocialFriendsEntity.saveList(socialFriendsEntities, token);
            OperationLockEntity.finishOperation(dnaId, operationId, token);
        } else {
            unhandled(o);
        }

    }

    public static Props props() {
        return new Props(PushSocialFriendsWorker.class);
    }
}
