/*
 * Each public method wraps blocking HTTP work in a Future run on the execution context handed to
 * initialize, so initialize must run before the first call. Reading a state issues several GETs in
 * sequence, parses each body into a JsonNode and maps profiles, posts and comments into
 * SocialUserState and its parts. Wall posts go out as form-encoded POSTs. Every request passes
 * through send, which throws an IOException on HTTP 400 or above. VK replies also pass through
 * vkontakteResponse, which turns an embedded error into an IOException. Any exception thrown
 * inside a callable fails the returned Future.
 */
package helpers;

import akka.dispatch.Futures;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import constants.SocialNetworks;

import entities.SocialComment;
import entities.SocialPost;
import entities.SocialUserProfile;
import entities.SocialUserState;
import entities.interfaces.Comment;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;
import entities.interfaces.UserState;

import executors.BigBird;

import identity.Token;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * Reads a user's state from Facebook's Graph API or the VK API and posts on walls there, over plain HTTP
 * to the API base URLs of the settings.
 */
public class SocialGrabber {

    private static final Logger logger = LoggerFactory.getLogger(SocialGrabber.class);

    /**
     * Graph API fields requested for the user and for each friend and subscriber; facebookProfile
     * reads them back.
     */
    private static final String FACEBOOK_PROFILE_FIELDS = "id,name,gender,locale,email,picture,birthday,relationship_status";

    /**
     * Extra VK user fields for users.get, friends.get and users.getFollowers. vkontakteProfile
     * also reads id, first_name and last_name, which are not in this list.
     */
    private static final String VKONTAKTE_PROFILE_FIELDS = "sex,bdate,photo_100,relation";

    /**
     * Sent as the v parameter on every VK call, including wall.post.
     */
    private static final String VKONTAKTE_API_VERSION = "5.131";

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * One client and one mapper serve every request, from whichever threads the execution context
     * runs.
     */
    private static final HttpClient httpClient = HttpClient.newHttpClient();

    private static final String facebookApiUrl;

    private static final String vkontakteApiUrl;

    /**
     * Null until initialize stores it, and each Future below is scheduled on it.
     */
    private static ExecutionContext executionContext;

    static {
        // Both base URLs come from the dna block of the application config. A missing key fails
        // class initialization.
        Config config = ConfigFactory.load().getConfig("dna");
        facebookApiUrl = config.getString("facebook.apiUrl");
        vkontakteApiUrl = config.getString("vkontakte.apiUrl");
        // BigBird hands its social network execution context over through initialize
        BigBird.socialNetworkExecutionContext();
    }

    public static void initialize(ExecutionContext socialNetworkExecutionContext) {
        executionContext = socialNetworkExecutionContext;
    }

    public static Future<UserState> constructUserStateFromSocialNetworkWithAccessToken(final String accessToken, final SocialNetworks network, final Token token) {
        return Futures.future(new Callable<UserState>() {
            @Override
            public UserState call() throws Exception {
                logger.info("constructUserStateFromSocialNetworkWithAccessToken : start : network : " + network.name());
                // Any value other than Facebook takes the VK path.
                if (network == SocialNetworks.Facebook) {
                    return constructFacebookUserState(accessToken);
                }
                return constructVkontakteUserState(accessToken);
            }
        }, executionContext);
    }

    /**
     * Posts one message on the access token's own wall. The Future completes with null once the
     * network accepts the post.
     */
    public static Future<Void> shareOnOwnWall(final SocialNetworks network, final String eventCode, final String localeName, final String accessToken,
                                              final String rank, final int scores, final Token token) {
        return Futures.future(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                logger.info("shareOnOwnWall : start : network : " + network.name());
                post(network, null, message(eventCode, localeName, rank, scores), accessToken);
                return null;
            }
        }, executionContext);
    }

    /**
     * Sends one POST per id in userIds, in order. The first failure stops the loop and fails the
     * Future, and earlier posts stay in place. An empty array makes no request.
     */
    public static Future<Void> shareOnFriendsWall(final SocialNetworks network, final String eventCode, final String localeName, final String accessToken,
                                                  final String rank, final int scores, final String[] userIds, final Token token) {
        return Futures.future(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                logger.info("shareOnFriendsWall : start : network : " + network.name() + " : friends : " + userIds.length);
                for (String eachUserId : userIds) {
                    post(network, eachUserId, message(eventCode, localeName, rank, scores), accessToken);
                }
                return null;
            }
        }, executionContext);
    }

    /**
     * The four GETs run one after another. Each reads only the data array of the single page it
     * gets back, capped by limit=5000.
     */
    private static UserState constructFacebookUserState(String accessToken) throws IOException, InterruptedException {
        JsonNode me = facebook("/me", accessToken, "fields", FACEBOOK_PROFILE_FIELDS);
        JsonNode friends = facebook("/me/friends", accessToken, "fields", FACEBOOK_PROFILE_FIELDS, "limit", "5000");
        JsonNode subscribers = facebook("/me/subscribers", accessToken, "fields", FACEBOOK_PROFILE_FIELDS, "limit", "5000");
        // likes.summary(true) asks for a total_count of likes, and comments{from,like_count} gives
        // each comment's author and like count.
        JsonNode posts = facebook("/me/posts", accessToken, "fields", "likes.summary(true),comments{from,like_count}", "limit", "5000");
        List<Post> postList = new ArrayList<>();
        for (JsonNode eachPost : posts.path("data")) {
            List<Comment> comments = new ArrayList<>();
            for (JsonNode eachComment : eachPost.path("comments").path("data")) {
                // Missing fields become empty text or 0 through path and asInt instead of
                // throwing.
                comments.add(new SocialComment(eachComment.path("from").path("id").asText(), eachComment.path("like_count").asInt()));
            }
            postList.add(new SocialPost(eachPost.path("likes").path("summary").path("total_count").asInt(), comments));
        }
        // The own profile gets summary.total_count as its friend count. Where that is missing it
        // gets the number of entries in data, so a reply with 120 entries and no summary gives
        // 120. Friends and subscribers get no count.
        return new SocialUserState(facebookProfile(me, friends.path("summary").path("total_count").asInt(friends.path("data").size())),
                facebookProfiles(friends.path("data")), facebookProfiles(subscribers.path("data")), postList, SocialNetworks.Facebook.name());
    }

    /**
     * Turns each element of a JSON array into a profile without a friend count. A missing node
     * yields an empty list.
     */
    private static List<UserProfile> facebookProfiles(JsonNode profiles) {
        List<UserProfile> result = new ArrayList<>();
        for (JsonNode eachProfile : profiles) {
            result.add(facebookProfile(eachProfile, null));
        }
        return result;
    }

    /**
     * The picture URL sits under picture.data.url in the Graph reply.
     */
    private static UserProfile facebookProfile(JsonNode profile, Integer friendCount) {
        return new SocialUserProfile(text(profile, "id"), text(profile, "name"), text(profile, "gender"), text(profile, "locale"),
                text(profile, "email"), text(profile.path("picture").path("data"), "url"), SocialNetworks.Facebook.name(), friendCount,
                text(profile, "birthday"), text(profile, "relationship_status"));
    }

    private static UserState constructVkontakteUserState(String accessToken) throws IOException, InterruptedException {
        // users.get answers with an array, so path(0) takes the one user. An empty array gives a
        // missing node.
        JsonNode me = vkontakte("users.get", accessToken, "fields", VKONTAKTE_PROFILE_FIELDS).path(0);
        JsonNode friends = vkontakte("friends.get", accessToken, "fields", VKONTAKTE_PROFILE_FIELDS);
        JsonNode followers = vkontakte("users.getFollowers", accessToken, "fields", VKONTAKTE_PROFILE_FIELDS);
        // Only the latest 100 wall posts are read.
        JsonNode posts = vkontakte("wall.get", accessToken, "count", "100");
        List<Post> postList = new ArrayList<>();
        for (JsonNode eachPost : posts.path("items")) {
            List<Comment> comments = new ArrayList<>();
            // Comments are fetched only for posts that report some, with one extra call per such
            // post and up to 100 comments each. need_likes=1 makes each comment carry its like
            // count.
            if (eachPost.path("comments").path("count").asInt() > 0) {
                JsonNode postComments = vkontakte("wall.getComments", accessToken, "owner_id", eachPost.path("owner_id").asText(),
                        "post_id", eachPost.path("id").asText(), "need_likes", "1", "count", "100");
                for (JsonNode eachComment : postComments.path("items")) {
                    comments.add(new SocialComment(eachComment.path("from_id").asText(), eachComment.path("likes").path("count").asInt()));
                }
            }
            postList.add(new SocialPost(eachPost.path("likes").path("count").asInt(), comments));
        }
        // The own profile's friend count is the count from friends.get, and 0 when that is absent.
        return new SocialUserState(vkontakteProfile(me, friends.path("count").asInt()), vkontakteProfiles(friends.path("items")),
                vkontakteProfiles(followers.path("items")), postList, SocialNetworks.Vkontakte.name());
    }

    private static List<UserProfile> vkontakteProfiles(JsonNode profiles) {
        List<UserProfile> result = new ArrayList<>();
        for (JsonNode eachProfile : profiles) {
            result.add(vkontakteProfile(eachProfile, null));
        }
        return result;
    }

    private static UserProfile vkontakteProfile(JsonNode profile, Integer friendCount) {
        // VK codes sex as 1 for female and 2 for male. 0, a missing field or any other value
        // leaves gender null. Locale and email are always null for VK profiles.
        int sex = profile.path("sex").asInt();
        String gender = sex == 1 ? "female" : (sex == 2 ? "male" : null);
        return new SocialUserProfile(text(profile, "id"), text(profile, "first_name") + " " + text(profile, "last_name"), gender, null,
                null, text(profile, "photo_100"), SocialNetworks.Vkontakte.name(), friendCount, text(profile, "bdate"), text(profile, "relation"));
    }

    private static String text(JsonNode node, String field) {
        // Null when the field is absent or JSON null, otherwise its text form, so a numeric id 42
        // becomes 42 as text.
        return node.hasNonNull(field) ? node.get(field).asText() : null;
    }

    private static String message(String eventCode, String localeName, String rank, int scores) {
        // Only the exact locale name ru gets the Russian text; anything else, null included, gets
        // English. For example, rank Gold, 150 scores and code E1 give: My DNA rank is Gold with
        // 150 scores (E1).
        if ("ru".equals(localeName)) {
            return "Мой ранг в DNA : " + rank + ", очков : " + scores + " (" + eventCode + ")";
        }
        return "My DNA rank is " + rank + " with " + scores + " scores (" + eventCode + ")";
    }

    /**
     * Posts the message on the wall of the user with that id, or on the access token's own wall where the id is null.
     */
    private static void post(SocialNetworks network, String userId, String message, String accessToken) throws IOException, InterruptedException {
        if (network == SocialNetworks.Facebook) {
            // Facebook posts to /me/feed or /{id}/feed, and send only checks the status of its
            // reply.
            send(formPost(facebookApiUrl + "/" + (userId == null ? "me" : userId) + "/feed", form(accessToken, "message", message)));
        } else {
            // owner_id names the target wall and is left out for the own wall.
            String form = userId == null ? form(accessToken, "message", message) : form(accessToken, "owner_id", userId, "message", message);
            // The version is appended by hand because form only adds the token and the pairs.
            // vkontakteResponse turns an error reply into an IOException.
            vkontakteResponse(send(formPost(vkontakteApiUrl + "/wall.post", form + "&v=" + VKONTAKTE_API_VERSION)));
        }
    }

    private static JsonNode facebook(String path, String accessToken, String... parameters) throws IOException, InterruptedException {
        // GET with the token and the pairs as the query string, so path must start with a slash.
        return send(HttpRequest.newBuilder(URI.create(facebookApiUrl + path + "?" + form(accessToken, parameters))));
    }

    private static JsonNode vkontakte(String method, String accessToken, String... parameters) throws IOException, InterruptedException {
        // Every VK read adds the API version and unwraps the response member.
        return vkontakteResponse(send(HttpRequest.newBuilder(URI.create(vkontakteApiUrl + "/" + method + "?" + form(accessToken, parameters)
                + "&v=" + VKONTAKTE_API_VERSION))));
    }

    /**
     * The VK API answers errors with HTTP 200 and an error object instead of the response.
     */
    private static JsonNode vkontakteResponse(JsonNode body) throws IOException {
        if (body.has("error")) {
            throw new IOException("Vkontakte error : " + body.path("error").path("error_msg").asText());
        }
        // A reply without a response member gives a missing node, which iterates as empty and
        // reads as 0 or empty text.
        return body.path("response");
    }

    private static JsonNode send(HttpRequest.Builder request) throws IOException, InterruptedException {
        // Blocks the calling thread until the whole body arrives. The body is parsed before the
        // status check, so an error body that is not JSON fails with Jackson's parse exception, an
        // IOException, and not with the status message.
        HttpResponse<String> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
        JsonNode body = mapper.readTree(response.body());
        // Only 4xx and 5xx count as failures; any other status is returned as a parsed body.
        if (response.statusCode() >= 400) {
            throw new IOException("Social network error : " + response.statusCode() + " : " + body.path("error").path("message").asText());
        }
        return body;
    }

    /**
     * Sends the form as a urlencoded POST body, so the token stays out of the URL.
     */
    private static HttpRequest.Builder formPost(String url, String form) {
        return HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form));
    }

    private static String form(String accessToken, String... parameters) {
        // Builds access_token=... followed by &name=value for each pair in parameters. Only the
        // values are URL-encoded, as UTF-8, with a space becoming +. For example, (t, count, 100)
        // gives access_token=t&count=100. An odd number of parameters throws
        // ArrayIndexOutOfBoundsException, and a null token or value throws as well.
        StringBuilder form = new StringBuilder("access_token=").append(URLEncoder.encode(accessToken, StandardCharsets.UTF_8));
        for (int i = 0; i < parameters.length; i += 2) {
            form.append("&").append(parameters[i]).append("=").append(URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
        }
        return form.toString();
    }
}
