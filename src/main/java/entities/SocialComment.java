/*
 * Immutable comment holding the commenter's id and like count; either value may be null.
 */
package entities;

import entities.interfaces.Comment;

public class SocialComment implements Comment {
    private final String fromId;
    private final Integer likes;

    public SocialComment(String fromId, Integer likes) {
        this.fromId = fromId;
        this.likes = likes;
    }

    public String getFromId() {
        return fromId;
    }

    public Integer getLikes() {
        return likes;
    }
}
