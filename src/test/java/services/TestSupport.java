package services;

import akka.actor.ActorSystem;

import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import constants.SocialNetworks;

import db.dynamo.manage.Dynamo;
import db.model.DnaUserProfileEntity;

import identity.Token;

import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.RedisClient;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

import util.actors.Actors;

/**
 * What the tests share: the caller's ActorSystem, empty tables and Redis before each test, waiting for futures and
 * for background work, and the walls of the social networks stand-in.
 */
class TestSupport {
    static final String APPLICATION = "dna-ios";
    static final String ALICE_FB = "fb-token-alice";
    static final String BOB_FB = "fb-token-bob";
    static final String ALICE_VK = "vk-token-alice";

    private static final ActorSystem system = ActorSystem.create("tests");

    static {
        // Runs once per JVM, before any test uses the actors.
        Actors.initialize(system);
    }

    static ActorSystem system() {
        return system;
    }

    static void reset() {
        // Every table of the schema is dropped and created anew, so no test sees another's items.
        for (CreateTableRequest eachTable : Dynamo.schema()) {
            Dynamo.client().deleteTable(eachTable.getTableName());
        }
        Dynamo.createMissingTables();
        // Empties the current Redis database of the local server.
        RedisClient.create("localhost", 6379).flushDB();
    }

    static Token device(String deviceId) {
        return new Token(deviceId, APPLICATION);
    }

    static <T> T await(Future<T> future) throws Exception {
        // Rethrows the future's own failure, which lets tests catch service exceptions. A future
        // still pending after 30 seconds fails the test.
        return Await.result(future, Duration.create(30, TimeUnit.SECONDS));
    }

    static DnaUserProfileEntity signIn(String accessToken, SocialNetworks network, Token device) throws Exception {
        // Every sign-in here uses an expiry of "3600" and no third value.
        return await(RegistratorService.addNetwork(accessToken, "3600", null, network, device));
    }

    /**
     * Waits, at most 20 seconds, until the condition holds.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before the first sleep, so a condition that already holds costs
        // no wait. Otherwise it is polled every 100 ms.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition did not hold in time");
            }
            Thread.sleep(100);
        }
    }

    /**
     * The posts on a wall of the social networks stand-in, read with any valid access token of the network.
     */
    static JsonNode wall(SocialNetworks network, String ownerId) throws Exception {
        String url = network == SocialNetworks.Facebook
                ? "http://localhost:8089/facebook/" + ownerId + "/posts?access_token=" + ALICE_FB
                : "http://localhost:8089/vkontakte/wall.get?owner_id=" + ownerId + "&access_token=" + ALICE_VK;
        JsonNode body = new ObjectMapper().readTree(URI.create(url).toURL());
        return network == SocialNetworks.Facebook ? body.path("data") : body.path("response").path("items");
    }
}
