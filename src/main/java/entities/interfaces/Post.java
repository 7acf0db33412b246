/*
 * A post's like count and its list of comments.
 */
package entities.interfaces;

import java.util.List;

public interface Post {
    Integer getLikes();

    List<Comment> getComments();
}
