/*
 * Bundles the signed-in user's own profile with the friends, subscribers and posts from one social
 * network into an immutable snapshot. The lists are copied into Guava immutable lists on
 * construction, so later changes to the caller's lists do not reach it, and the getters hand out
 * read-only lists.
 */
package entities;

import com.google.common.collect.ImmutableList;

import entities.interfaces.Post;
import entities.interfaces.UserProfile;
import entities.interfaces.UserState;

import java.util.List;

public class SocialUserState implements UserState {
    private final UserProfile me;
    private final ImmutableList<UserProfile> friends;
    private final ImmutableList<UserProfile> subscribers;
    private final ImmutableList<Post> posts;
    /**
     * Name of the SocialNetworks constant that the state was read from.
     */
    private final String socialNetworkName;

    public SocialUserState(UserProfile me, List<UserProfile> friends, List<UserProfile> subscribers, List<Post> posts, String socialNetworkName) {
        this.me = me;
        this.friends = ImmutableList.copyOf(friends);
        this.subscribers = ImmutableList.copyOf(subscribers);
        this.posts = ImmutableList.copyOf(posts);
        this.socialNetworkName = socialNetworkName;
    }

    public UserProfile getMe() {
        return me;
    }

    public List<UserProfile> getFriends() {
        return friends;
    }

    public List<UserProfile> getSubscribers() {
        return subscribers;
    }

    public List<Post> getPosts() {
        return posts;
    }

    public String getSocialNetworkName() {
        return socialNetworkName;
    }
}
