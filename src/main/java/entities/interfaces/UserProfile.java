/*
 * Read-only view of one social network user's profile fields, friend count included.
 */
package entities.interfaces;

public interface UserProfile {
    String getId();

    String getName();

    String getGender();

    String getLocale();

    String getEmail();

    String getPictureUrl();

    String getSocialNetworkName();

    Integer getFriendCount();

    String getBirthdayDate();

    String getRelation();
}
