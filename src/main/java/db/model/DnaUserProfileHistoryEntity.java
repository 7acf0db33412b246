/*
 * Snapshots a profile together with the time of the snapshot. The item is the profile's own
 * attributes plus HISTORY_TIME, which forms the history table's key together with ID. Each
 * snapshot of an account is therefore a separate item.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.Map;

import org.joda.time.LocalDateTime;

public class DnaUserProfileHistoryEntity {
    private final DnaUserProfileEntity profile;
    private final LocalDateTime historyTime;

    public DnaUserProfileHistoryEntity(DnaUserProfileEntity profile) {
        this.profile = profile;
        // The time is taken when the object is built, not when it is written.
        this.historyTime = LocalDateTime.now();
    }

    public Map<String, AttributeValue> toAttributeMap() {
        Map<String, AttributeValue> item = profile.toAttributeMap();
        item.put("HISTORY_TIME", new AttributeValue().withS(historyTime.toString()));
        return item;
    }

    public DnaUserProfileEntity getProfile() {
        return profile;
    }

    public LocalDateTime getHistoryTime() {
        return historyTime;
    }
}
