/*
 * Holds one social network user's profile as read from Facebook or VK, with every field fixed at
 * construction. Any field may be null where the network gave no value. friendCount is set only for
 * the signed-in user's own profile and left null for friends and subscribers. socialNetworkName
 * carries the name of the SocialNetworks constant.
 */
package entities;

import entities.interfaces.UserProfile;

public class SocialUserProfile implements UserProfile {
    private final String id;
    private final String name;
    private final String gender;
    private final String locale;
    private final String email;
    private final String pictureUrl;
    private final String socialNetworkName;
    /**
     * For Facebook this is the friend summary's total_count, or the number of friends returned
     * when that is missing. For VK it is the count from friends.get.
     */
    private final Integer friendCount;
    /**
     * Kept as the network's raw text and not parsed into a date.
     */
    private final String birthdayDate;
    private final String relation;

    public SocialUserProfile(String id, String name, String gender, String locale, String email, String pictureUrl,
                             String socialNetworkName, Integer friendCount, String birthdayDate, String relation) {
        this.id = id;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.socialNetworkName = socialNetworkName;
        this.friendCount = friendCount;
        this.birthdayDate = birthdayDate;
        this.relation = relation;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getLocale() {
        return locale;
    }

    public String getEmail() {
        return email;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getSocialNetworkName() {
        return socialNetworkName;
    }

    public Integer getFriendCount() {
        return friendCount;
    }

    public String getBirthdayDate() {
        return birthdayDate;
    }

    public String getRelation() {
        return relation;
    }
}
