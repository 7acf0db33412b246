package db.model;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;

import identity.Token;

public class DnaAccountIDBucketEntity {

    private static final int NUMBER_OF_BUCKETS = 10;

    /**
     * Spreads the application's DNA account ids over a fixed number of buckets, so that they can be read bucket by bucket.
     */
    public static void addToBucket(String dnaId, Token token) {
        String bucket = token.getSourceApplication() + "-" + Math.floorMod(dnaId.hashCode(), NUMBER_OF_BUCKETS);
        DynamoCommon.putItem(Dynamo.getFinalTableName(DnaAccountIDBucketEntity.class), DynamoCommon.item("BUCKET", bucket, "ID", dnaId));
    }
}
