/*
 * Holds one post's like count and an immutable copy of its comments, as filled from Facebook or VK
 * data.
 */
package entities;

import com.google.common.collect.ImmutableList;

import entities.interfaces.Comment;
import entities.interfaces.Post;

import java.util.List;

public class SocialPost implements Post {
    private final Integer likes;
    private final ImmutableList<Comment> comments;

    public SocialPost(Integer likes, List<Comment> comments) {
        this.likes = likes;
        // Guava's copyOf throws on a null list or null elements, and later changes to the caller's
        // list do not show here.
        this.comments = ImmutableList.copyOf(comments);
    }

    public Integer getLikes() {
        return likes;
    }

    public List<Comment> getComments() {
        return comments;
    }
}
