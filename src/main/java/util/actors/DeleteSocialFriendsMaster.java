/*
 * Supervising entry actor for friend deletion. It creates a round-robin pool of five
 * DeleteSocialFriendsWorker children and hands each SocialFriendsMessageInput to the next worker
 * in turn, while other message types are marked unhandled. Workers that throw are restarted.
 */
package util.actors;

import akka.actor.ActorRef;
import akka.actor.OneForOneStrategy;
import akka.actor.Props;
import akka.actor.SupervisorStrategy;
import akka.actor.UntypedActor;
import akka.japi.Function;
import akka.routing.RoundRobinRouter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.duration.Duration;

public class DeleteSocialFriendsMaster extends UntypedActor {
    public static final String NAME = DeleteSocialFriendsMaster.class.getSimpleName();
    private static final Logger logger = LoggerFactory.getLogger(DeleteSocialFriendsMaster.class);
    /**
     * A negative retry count combined with the infinite window below means Akka restarts a failing
     * worker any number of times, and the directive returns restart for every Throwable.
     */
    private static final int MAX_NUMBER_OF_RESTART_WORKER = -1;
    private static final int NR_OF_WORKER = 5;
    private static final String WORKER_ROUTER_NAME = "WORKER_ROUTER_NAME";

    /**
     * Created during construction, so the router exists before the first message arrives. A child
     * name only has to be unique among its parent's children.
     */
    private final ActorRef workerRouter =
            this.getContext().actorOf(DeleteSocialFriendsWorker.props()
                    .withRouter(new RoundRobinRouter(NR_OF_WORKER)), WORKER_ROUTER_NAME);

    public static Props props() {
        return new Props(DeleteSocialFriendsMaster.class);
    }

    private static SupervisorStrategy strategy = new OneForOneStrategy(
            MAX_NUMBER_OF_RESTART_WORKER,
            Duration.Inf(),
            new Function<Throwable, SupervisorStrategy.Directive>() {
                @Override
                public SupervisorStrategy.Directive apply(Throwable t) {
                    return SupervisorStrategy.restart();
                }
            }
    );

    @Override
    public SupervisorStrategy supervisorStrategy() {
        return strategy;
    }

    @Override
    public void postStop() {
        logger.info("postStop");
    }

    @Override
    public void onReceive(Object o) throws Exception {
        if (o instanceof SocialFriendsMessageInput) {
            // Sends with the master as sender, so a worker that reschedules a message delivers it
            // back here to be routed again, possibly to a different worker.
            this.workerRouter.tell(o, getSelf());
        } else {
            unhandled(o);
        }
    }
}
