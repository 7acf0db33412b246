/*
 * Read access to a comment's author id and like count.
 */
package entities.interfaces;

public interface Comment {
    String getFromId();

    Integer getLikes();
}
