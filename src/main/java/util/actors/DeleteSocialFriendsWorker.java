/*
 * Deletes a batch of friend records only after the matching add operation for the same account and
 * base id has finished, and otherwise retries every five seconds. The lock record written by
 * PushSocialFriendsWorker is the shared state that puts adds before deletes.
 */
package util.actors;

import akka.actor.Props;
import akka.actor.UntypedActor;

import db.model.OperationLockEntity;
import db.model.SocialFriendsEntity;

import identity.Token;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;

import scala.concurrent.duration.Duration;

public class DeleteSocialFriendsWorker extends UntypedActor {
    @Override
    public void onReceive(Object o) throws Exception {
        if (o instanceof SocialFriendsMessageInput) {
            SocialFriendsMessageInput socialFriendsMessageInput = (SocialFriendsMessageInput) o;
            // Must build the same id as PushSocialFriendsWorker, the base id plus "addFriends".
            // Otherwise the lock is never found and the message keeps being retried.
            String operationThatWeNeedBeforeDelete = socialFriendsMessageInput.getBaseOperationId() + "addFriends";
            String dnaId = socialFriendsMessageInput.getDnaId();
            Token token = socialFriendsMessageInput.getToken();

            OperationLockEntity operationLockEntity =
                    OperationLockEntity.fetchById(dnaId
                            , operationThatWeNeedBeforeDelete
                            , socialFriendsMessageInput.getToken());

            LocalDateTime timeAgo = LocalDateTime.now().minusHours(1);
            // Deletes when the add lock is FINISHED, or when its state has not changed for over an
            // hour so it is treated as stale. A missing lock or a recent unfinished one sends the
            // same message back to the sender after 5 seconds. Example: an unfinished lock changed
            // 20 minutes ago leads to a retry, while one changed 70 minutes ago leads to deletion.
            if (operationLockEntity != null && (operationLockEntity.getState() == OperationLockEntity.State.FINISHED
                    || operationLockEntity.getLastTimeStateWasChanged().isBefore(timeAgo))) {
                List<SocialFriendsEntity> socialFriendsEntities = socialFriendsMessageInput.getSocialFriendsEntities();
                SocialFriendsEntity.deleteItems(socialFriendsEntities, token);
            } else {
                //reapply a message
                this.getContext().system().scheduler()
                        .scheduleOnce(
                                Duration.create(5L, TimeUnit.SECONDS)
                                , getSender(), socialFriendsMessageInput, getContext().system().dispatcher());
            }
        } else {
            unhandled(o);
        }

    }

    public static Props props() {
        return new Props(DeleteSocialFriendsWorker.class);
    }
}
