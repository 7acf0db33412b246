/*
 * A user's snapshot from one social network: own profile, friends, subscribers and posts.
 */
package entities.interfaces;

import java.util.List;

public interface UserState {
    UserProfile getMe();

    List<UserProfile> getFriends();

    List<UserProfile> getSubscribers();

    List<Post> getPosts();

    String getSocialNetworkName();
}
