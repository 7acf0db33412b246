/*
 * Builds the single DynamoDB client from the dna.dynamo settings and makes sure every table the
 * entities use exists. Table names join a configured prefix to an entity's simple class name, and
 * local index names join a sort key to "-index", so entities and queries must derive names the
 * same way. schema describes each table by its hash key, optional range key and extra index sort
 * keys. table turns that description into a create request, and attribute decides whether each key
 * is typed as a number or a string.
 */
package db.dynamo.manage;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.LocalSecondaryIndex;
import com.amazonaws.services.dynamodbv2.model.Projection;
import com.amazonaws.services.dynamodbv2.model.ProjectionType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.dynamodbv2.util.TableUtils;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import db.model.CounterEntity;
import db.model.DnaAccountIDBucketEntity;
import db.model.DnaFriendsEntity;
import db.model.DnaUserProfileEntity;
import db.model.DnaUserProfileHistoryEntity;
import db.model.Level1AccountEntity;
import db.model.OperationLockEntity;
import db.model.SocialFriendsEntity;
import db.model.StandartEventEntity;
import db.model.fb.FacebookFormulaArgumentsEntity;
import db.model.fb.FacebookInfluenceEntity;
import db.model.fb.FacebookProfileMetaInfo;
import db.model.fb.FacebookTokenEntity;
import db.model.fb.FacebookUserProfileEntity;
import db.model.vk.VkontakteFormulaArgumentsEntity;
import db.model.vk.VkontakteInfluenceEntity;
import db.model.vk.VkontakteProfileMetaInfo;
import db.model.vk.VkontakteTokenEntity;
import db.model.vk.VkontakteUserProfileEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dynamo {

    private static final Logger logger = LoggerFactory.getLogger(Dynamo.class);

    /**
     * Key attributes declared with the number type; every other key or index attribute is declared
     * as a string. A new numeric sort key must be added here, or its values would sort as text.
     */
    private static final Set<String> NUMBER_ATTRIBUTES = ImmutableSet.of("SCORES", "EVENT_INDEX");

    private static final String tablePrefix;

    private static final AmazonDynamoDB client;

    static {
        // Runs once at class load. A missing key in the dna.dynamo settings makes getString throw,
        // and then the class fails to initialize. tablePrefix is assigned before
        // createMissingTables runs because every table name is built from it.
        Config config = ConfigFactory.load().getConfig("dna.dynamo");
        tablePrefix = config.getString("tablePrefix");
        logger.info("Dynamo static initialization : endpoint : " + config.getString("endpoint"));
        client = AmazonDynamoDBClientBuilder.standard()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(config.getString("endpoint"), config.getString("region")))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(config.getString("accessKey"), config.getString("secretKey"))))
                .build();
        // Table creation happens when the class is first used, so that first use may block until
        // every table is active.
        createMissingTables();
    }

    public static AmazonDynamoDB client() {
        return client;
    }

    /**
     * For example, a prefix "dev-" with DnaFriendsEntity gives "dev-DnaFriendsEntity". Renaming an
     * entity class therefore points it at a different table.
     */
    public static String getFinalTableName(Class<?> entityClass) {
        return tablePrefix + entityClass.getSimpleName();
    }

    /**
     * For example, "SCORES" gives "SCORES-index". Table creation and queries both call this, so
     * they agree on index names.
     */
    public static String indexName(String sortKey) {
        return sortKey + "-index";
    }

    /**
     * Each entry gives the entity class, the hash key, the range key (null for a hash-only table)
     * and any sort keys for extra local indexes. Editing an entry does not change a table that
     * already exists, because creation is skipped for it.
     */
    public static List<CreateTableRequest> schema() {
        List<CreateTableRequest> tables = new ArrayList<>();
        tables.add(table(DnaUserProfileEntity.class, "ID", "APPLICATION"));
        tables.add(table(DnaUserProfileHistoryEntity.class, "ID", "HISTORY_TIME"));
        tables.add(table(Level1AccountEntity.class, "ID", null));
        tables.add(table(DnaFriendsEntity.class, "ID", "FRIEND_ID", "SCORES"));
        tables.add(table(SocialFriendsEntity.class, "ID", "FRIEND_ID", "NAME", "NETWORK_NAME"));
        tables.add(table(StandartEventEntity.class, "ID", "EVENT_INDEX"));
        tables.add(table(OperationLockEntity.class, "ID", "OPERATION_ID"));
        tables.add(table(CounterEntity.class, "ID", null));
        tables.add(table(DnaAccountIDBucketEntity.class, "BUCKET", "ID"));
        tables.add(table(FacebookUserProfileEntity.class, "ID", "APPLICATION"));
        tables.add(table(FacebookTokenEntity.class, "ID", "APPLICATION"));
        tables.add(table(FacebookProfileMetaInfo.class, "ID", "APPLICATION"));
        tables.add(table(FacebookInfluenceEntity.class, "ID", "APPLICATION"));
        tables.add(table(FacebookFormulaArgumentsEntity.class, "APPLICATION", null));
        tables.add(table(VkontakteUserProfileEntity.class, "ID", "APPLICATION"));
        tables.add(table(VkontakteTokenEntity.class, "ID", "APPLICATION"));
        tables.add(table(VkontakteProfileMetaInfo.class, "ID", "APPLICATION"));
        tables.add(table(VkontakteInfluenceEntity.class, "ID", "APPLICATION"));
        tables.add(table(VkontakteFormulaArgumentsEntity.class, "APPLICATION", null));
        return tables;
    }

    /**
     * For each table in schema, creates it if it is absent and then waits until it is active, up
     * to 60000 ms and checking every 100 ms. Tables that already existed are waited on too.
     */
    public static void createMissingTables() {
        for (CreateTableRequest eachTable : schema()) {
            if (TableUtils.createTableIfNotExists(client, eachTable)) {
                logger.info("createMissingTables : created " + eachTable.getTableName());
            }
            try {
                TableUtils.waitUntilActive(client, eachTable.getTableName(), 60000, 100);
            } catch (InterruptedException e) {
                // The interrupt is wrapped in an unchecked exception because the static
                // initializer, which calls this method, cannot throw a checked one.
                throw new IllegalStateException("createMissingTables : interrupted while waiting for " + eachTable.getTableName(), e);
            }
        }
    }

    /**
     * Gives every table 5 read and 5 write capacity units. Each index sort key is declared as an
     * attribute and gets a local secondary index that shares the table's hash key and projects all
     * attributes.
     */
    private static CreateTableRequest table(Class<?> entityClass, String hashKey, String rangeKey, String... indexSortKeys) {
        List<KeySchemaElement> keySchema = Lists.newArrayList(new KeySchemaElement(hashKey, KeyType.HASH));
        List<AttributeDefinition> attributes = Lists.newArrayList(attribute(hashKey));
        if (rangeKey != null) {
            keySchema.add(new KeySchemaElement(rangeKey, KeyType.RANGE));
            attributes.add(attribute(rangeKey));
        }
        List<LocalSecondaryIndex> indexes = new ArrayList<>();
        for (String eachSortKey : indexSortKeys) {
            attributes.add(attribute(eachSortKey));
            indexes.add(new LocalSecondaryIndex()
                    .withIndexName(indexName(eachSortKey))
                    .withKeySchema(new KeySchemaElement(hashKey, KeyType.HASH), new KeySchemaElement(eachSortKey, KeyType.RANGE))
                    .withProjection(new Projection().withProjectionType(ProjectionType.ALL)));
        }
        // With no index sort keys, the index list is passed as null instead of an empty list,
        // which leaves it out of the request.
        return new CreateTableRequest()
                .withTableName(getFinalTableName(entityClass))
                .withProvisionedThroughput(new ProvisionedThroughput(5L, 5L))
                .withKeySchema(keySchema)
                .withAttributeDefinitions(attributes)
                .withLocalSecondaryIndexes(indexes.isEmpty() ? null : indexes);
    }

    /**
     * For example, SCORES becomes type N and FRIEND_ID becomes type S.
     */
    private static AttributeDefinition attribute(String name) {
        return new AttributeDefinition(name, NUMBER_ATTRIBUTES.contains(name) ? ScalarAttributeType.N : ScalarAttributeType.S);
    }
}
