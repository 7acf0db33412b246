/*
 * Splits a user's social-network friends into those who already have a DnaUserProfileEntity in
 * storage and those who do not. fetchDnaFriendsSync builds a map from social account id to profile
 * entity. It reads Redis sets when a per-application Dynamo counter and the Redis set size agree,
 * and otherwise does a two-step Dynamo batch lookup through the VK or FB profile table.
 * devideFriendsSync walks the friend list against that map and wraps each unmatched friend as a
 * SocialFriendsEntity. fetchDnaFriends and devideFriends do the same work as Scala futures on
 * BigBird's 50-thread storage pool.
 */
package util;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import constants.SocialNetworks;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;
import db.model.CounterEntity;
import db.model.DnaUserProfileEntity;
import db.model.SocialFriendsEntity;
import db.model.fb.FacebookUserProfileEntity;
import db.model.vk.VkontakteUserProfileEntity;

import entities.interfaces.UserProfile;
import entities.interfaces.UserState;

import exceptions.internal.RedisException;

import executors.BigBird;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.RedisCommon;

import scala.concurrent.Future;

public class FriendsUtil {
	
	private static final Logger logger = LoggerFactory.getLogger(FriendsUtil.class);

	/**
	 * Blocking split that returns one entry per friend, in the order of userState.getFriends().
	 * Each entry is either the stored DnaUserProfileEntity found under the friend's id or a new
	 * SocialFriendsEntity, so the list mixes both types. A friend id listed twice gives two
	 * entries, and an empty friend list gives an empty list.
	 */
	public static List<Object> devideFriendsSync(final UserState userState, final String dnaAccountId, final Token token) {
		logger.info("devideFriendsSync : start");
        
		Map<String, DnaUserProfileEntity> dnaFriends = fetchDnaFriendsSync(userState, token);
		
		List resultList = new ArrayList<>();
		
		int dnaFriendsCount = 0;
		int socialFriendCount = 0;
		
		for(UserProfile eachProfile: userState.getFriends()) {
			
			// The map from fetchDnaFriendsSync is keyed by the VK or FB account id stored on each
			// entity, so a hit means this social id belongs to a known account.
			DnaUserProfileEntity dnaFriend = dnaFriends.get(eachProfile.getId());
			
			if(dnaFriend != null) {
				dnaFriendsCount++;
				resultList.add(dnaFriend);
			}
			else {
				
				// A friend without a stored account gets the network's table id prefix joined in
				// front of its social id, and that becomes the id held in SocialFriendsEntity.
				// Enum.valueOf throws IllegalArgumentException if the network name is no
				// SocialNetworks constant.
				String idPrefix = SocialNetworks.valueOf(userState.getSocialNetworkName()).getTableIdPrefix();
				String socialFriendIdInTable = idPrefix.concat(eachProfile.getId());
				
				SocialFriendsEntity socialFriendsEntity = new SocialFriendsEntity(dnaAccountId, socialFriendIdInTable, eachProfile.getName(), 
						eachProfile.getGender(), eachProfile.getLocale(), eachProfile.getEmail(), eachProfile.getPictureUrl(), eachProfile.getSocialNetworkName(), 0L);
				
				socialFriendCount++;
				resultList.add(socialFriendsEntity);
			}
			
		}

		logger.info("devideFriendsSync : found dnaFriendsCount : " + dnaFriendsCount + " socialFriendCount : " + socialFriendCount);
		
		return resultList;
	}
	
	/**
	 * Non-blocking form of devideFriendsSync. The fetch future is flatMapped into a second future
	 * that does the same split on the common context. A failed fetch fails the returned future,
	 * and the mapper never runs.
	 */
	public static Future<List<Object>> devideFriends(final UserState userState, final String dnaAccountId, final Token token) {
		logger.info("devideFriends : start");
        
		return FriendsUtil.fetchDnaFriends(userState, token).flatMap(new Mapper<Map<String, DnaUserProfileEntity>, Future<List<Object>>>() {
			   public Future<List<Object>> apply(final Map<String, DnaUserProfileEntity> dnaFriends) {
				   return Futures.future(
						   			  new Callable<List<Object>>() {
											 public List<Object> call() throws Exception {
												 
												 // Same per-friend logic as devideFriendsSync, so a
												 // change to either must be made in both.
												 List resultList = new ArrayList<>();
													
												 int dnaFriendsCount = 0;
												 int socialFriendCount = 0;
													
												 for(UserProfile eachProfile: userState.getFriends()) {
														
													 DnaUserProfileEntity dnaFriend = dnaFriends.get(eachProfile.getId());
														
													 if(dnaFriend != null) {
															dnaFriendsCount++;
															resultList.add(dnaFriend);
														}
														else {
															
															String idPrefix = SocialNetworks.valueOf(userState.getSocialNetworkName()).getTableIdPrefix();
															String socialFriendIdInTable = idPrefix.concat(eachProfile.getId());
															
															SocialFriendsEntity socialFriendsEntity = new SocialFriendsEntity(dnaAccountId, socialFriendIdInTable, eachProfile.getName(), 
																	eachProfile.getGender(), eachProfile.getLocale(), eachProfile.getEmail(), eachProfile.getPictureUrl(), eachProfile.getSocialNetworkName(), 0L);
															
															socialFriendCount++;
															resultList.add(socialFriendsEntity);
														}
														
												 }
												 
												 logger.info("devideFriends : found dnaFriendsCount : " + dnaFriendsCount + " socialFriendCount : " + socialFriendCount);
												 
												 return resultList;
											 };
									  }
									 , BigBird.commonExecutionContext()
								 ); 
			}
		}, BigBird.commonExecutionContext());
	}
	
	/**
	 * Returns a map from social account id to DnaUserProfileEntity for those of the user's friends
	 * that have one. It picks Redis only when the stored counter for this network and source
	 * application is non-zero and equals the Redis set size, and queries Dynamo otherwise. An
	 * empty map means no match.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, DnaUserProfileEntity> fetchDnaFriendsSync(final UserState userState, final Token token) {
		
		logger.info("fetchDnaFriendsSync : start");
        
        SocialNetworks currentNetwork = SocialNetworks.valueOf(userState.getSocialNetworkName());
        
        Long howManySocialAccountsInsideDynamo = 0l;
        Long howManySocialAccountsInsideRedis = 0l;
        
        if(currentNetwork == SocialNetworks.Vkontakte) {
        	// The counter name joins the network tag and the source application; for example,
        	// application app1 gives created-vk-accounts-app1.
        	howManySocialAccountsInsideDynamo = CounterEntity.currentGlobalCounter("created-vk-accounts".concat("-").concat(token.getSourceApplication()), token);
            
            // Redis is consulted only for our own apps. For any other app the Redis count stays 0,
            // which forces the Dynamo path below. A RedisException here is only logged and also
            // leaves the count at 0.
            if(token.isItOurApp()) {
            	try {
        			howManySocialAccountsInsideRedis = RedisCommon.sizeOfSet("vk-accounts-inside-redis");
        		}
        		catch (RedisException e) {
        			logger.error("Redis Exception when try to get size of VK set", e);
        		}
            } 
        }
        else if(currentNetwork == SocialNetworks.Facebook) {
        	
        	howManySocialAccountsInsideDynamo = CounterEntity.currentGlobalCounter("created-fb-accounts".concat("-").concat(token.getSourceApplication()), token);
            
        	if(token.isItOurApp()) {
            	try {
        			howManySocialAccountsInsideRedis = RedisCommon.sizeOfSet("fb-accounts-inside-redis");
        		}
        		catch (RedisException e) {
        			logger.error("Redis Exception when try to get size of FB set", e);
        		}
            } 
        }
        
        Map<String, DnaUserProfileEntity> resultMap = new HashMap<>();
        
        logger.info("fetchDnaFriendsSync : need to decide use Redis or not");
        logger.info("fetchDnaFriendsSync : howManySocialAccountsInsideDynamo : " + howManySocialAccountsInsideDynamo);
        logger.info("fetchDnaFriendsSync : howManySocialAccountsInsideRedis : " + howManySocialAccountsInsideRedis);
        
        // The Longs are compared by longValue because == on boxed Long compares references. For
        // example, 120 in Dynamo and 120 in Redis uses Redis, while 120 and 119, or any zero or
        // null, falls to Dynamo.
        if(howManySocialAccountsInsideDynamo != null && howManySocialAccountsInsideDynamo != 0
        		&& howManySocialAccountsInsideRedis != null && howManySocialAccountsInsideRedis != 0
        		&& howManySocialAccountsInsideDynamo.longValue() == howManySocialAccountsInsideRedis.longValue()) {
        	
        	logger.info("fetchDnaFriendsSync : use Redis");
        	
	        Set<String> allSocialFriendsIdSet = new HashSet<>();
	        
	        for(UserProfile eachProfile: userState.getFriends()) {
	        	allSocialFriendsIdSet.add(eachProfile.getId());
	        }
	        
	        // No friends means nothing to intersect, so the temporary set is never created.
	        if(allSocialFriendsIdSet.isEmpty()) {
	        	return resultMap;
	        }
	        
	        // A random key keeps concurrent calls from writing into the same temporary set.
	        String tmpSetName = UUID.randomUUID().toString();
	        
	        try {
	        	
	        	RedisCommon.addValuesToSet(tmpSetName, allSocialFriendsIdSet.toArray(new String[0]));
	        	
	        	Set<String> intersection = new HashSet<>();
	        	
	        	try {
	        		if(currentNetwork == SocialNetworks.Vkontakte) {
	        			intersection = RedisCommon.intersect("vk-accounts-inside-redis", tmpSetName);	
	        		}
	        		else if(currentNetwork == SocialNetworks.Facebook) {
	        			intersection = RedisCommon.intersect("fb-accounts-inside-redis", tmpSetName);	
	        		}
	        	}
	        	finally {
	        		// The finally removes the temporary set even when the intersect throws.
	        		RedisCommon.removeObjectByKey(tmpSetName);
	        	}
	        	
	        	if(intersection.isEmpty()) {
		        	return resultMap;
		        }	
	        	
	        	logger.info("fetchDnaFriendsSync : result from batch request : there are " + intersection.size() + " friends from social network in our system");
	        	
	        	String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
				
				Map<String, List<Map<String, AttributeValue>>> keyMap = new HashMap<>();
				
				List<Map<String, AttributeValue>> keys = new ArrayList<>();
				
				keyMap.put(finalTableName, keys);
				
				Map<String,List<Map<String,AttributeValue>>> finalResponse = new HashMap<>();
				
				logger.info("fetchDnaFriendsSync : now create request to fetch all DnaUserProfileEntitys of these friends");
				
				int itemCounter = 0;
				
				for(String eachItem: intersection) {
				
					// Redis maps the prefix plus the social id to the account's DNA id. Friends
					// with no such value are skipped and add no key.
					String dnaID = RedisCommon.getValue(currentNetwork.getTableIdPrefix() + eachItem);
					
					if(dnaID != null) {
						Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
						
						key.put("ID", new AttributeValue().withS(dnaID));
						key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));
						
						keys.add(key);
						itemCounter++;
					}
					
					// keys are sent to Dynamo in batches of 24
					if(itemCounter >= 24) {
						
						// The counter is reset so it restarts for the next batch. After batchGet a
						// new keyMap and keys list are built, so keys already sent are not sent
						// again. For example, 50 found ids give batches of 24 and 24, and the last
						// 2 go in the trailing call below.
						itemCounter = 0;
						
						Map<String,List<Map<String,AttributeValue>>> response = DynamoCommon.batchGet(keyMap, token);
						
						keyMap = new HashMap<>();
						keys = new ArrayList<>();
						keyMap.put(finalTableName, keys);
						
						// Each table's items from this batch are appended to the running
						// finalResponse, and a table's list is created the first time that table
						// appears.
						for(String eachTable: response.keySet()) {
							
							List<Map<String, AttributeValue>> existingItems = finalResponse.get(eachTable);
						
							if(existingItems == null) {
								existingItems = new ArrayList<>();
								finalResponse.put(eachTable, existingItems);
							}
							
							existingItems.addAll(response.get(eachTable));
						}
					}
				}
				
				// Sends the last partial batch, if any. When the key count is an exact multiple of
				// 24, every key was already sent inside the loop and this call is skipped.
				if(itemCounter > 0) {
					Map<String,List<Map<String,AttributeValue>>> response = DynamoCommon.batchGet(keyMap, token);
					
					keyMap = new HashMap<>();
					keys = new ArrayList<>();
					keyMap.put(finalTableName, keys);
					
					for(String eachTable: response.keySet()) {
						
						List<Map<String, AttributeValue>> existingItems = finalResponse.get(eachTable);
					
						if(existingItems == null) {
							existingItems = new ArrayList<>();
							finalResponse.put(eachTable, existingItems);
						}
						
						existingItems.addAll(response.get(eachTable));
					}
				}
				
				// Only items from the DnaUserProfileEntity table are used, and a missing entry is
				// treated as no accounts.
				List<Map<String, AttributeValue>> accounts = finalResponse.get(finalTableName);
				
				if(accounts == null)
					accounts = new ArrayList<>();
				
				logger.info("fetchDnaFriendsSync : there are " + accounts.size() + " DnaUserProfileEntitys in our system");
				
				for(Map<String, AttributeValue> eachItem: accounts) {
					DnaUserProfileEntity item = DnaUserProfileEntity.fromAttributeMap(eachItem);
					// The map is keyed by the account id for the current network, so callers can
					// look it up by the social friend id.
					if(SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Vkontakte)
						resultMap.put(item.getVkAccountId(), item);
					else if(SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Facebook)
						resultMap.put(item.getFbAccountId(), item);
				}
				
	        }
			catch (RedisException e) {
				// A Redis failure after the counts agreed is rethrown, so callers see an error
				// rather than an empty result.
				logger.error("Redis Exception when devide friends", e);
				throw new IllegalStateException("Redis failed while dividing friends", e);
			}
	        
        }
        else {
        	
        	logger.info("fetchDnaFriendsSync : use Dynamo");
        	
        	// Step one looks up each friend in the VK or FB profile table by social id and source
        	// application. Step two reads the DnaUserProfileEntity rows those profiles point to.
        	String finalTableName = null;
    		
    		if(currentNetwork == SocialNetworks.Vkontakte)
    			finalTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);
    		else if(currentNetwork == SocialNetworks.Facebook)
    			finalTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);
			
			Map<String, List<Map<String, AttributeValue>>> keyMap = new HashMap<>();
			
			List<Map<String, AttributeValue>> keys = new ArrayList<>();
			
			keyMap.put(finalTableName, keys);
			
			Map<String,List<Map<String,AttributeValue>>> finalResponse = new HashMap<>();
			
			int itemCounter = 0;
			
			for(UserProfile eachProfile: userState.getFriends()) {
			
				Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
				
				key.put("ID", new AttributeValue().withS(eachProfile.getId()));
				key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));
				
				keys.add(key);
				itemCounter++;
			
				// Uses the same 24-key batching and per-table merge as the Redis path.
				if(itemCounter >= 24) {
					
					itemCounter = 0;
					
					Map<String,List<Map<String,AttributeValue>>> response = DynamoCommon.batchGet(keyMap, token);
					
					keyMap = new HashMap<>();
					keys = new ArrayList<>();
					keyMap.put(finalTableName, keys);
					
					for(String eachTable: response.keySet()) {
						
						List<Map<String, AttributeValue>> existingItems = finalResponse.get(eachTable);
					
						if(existingItems == null) {
							existingItems = new ArrayList<>();
							finalResponse.put(eachTable, existingItems);
						}
						
						existingItems.addAll(response.get(eachTable));
					}
				}
				
			}
			
			if(itemCounter > 0) {
				Map<String,List<Map<String,AttributeValue>>> response = DynamoCommon.batchGet(keyMap, token);
				
				keyMap = new HashMap<>();
				keys = new ArrayList<>();
				keyMap.put(finalTableName, keys);
				
				for(String eachTable: response.keySet()) {
					
					List<Map<String, AttributeValue>> existingItems = finalResponse.get(eachTable);
				
					if(existingItems == null) {
						existingItems = new ArrayList<>();
						finalResponse.put(eachTable, existingItems);
					}
					
					existingItems.addAll(response.get(eachTable));
				}
			}
			
			// If no batch returned any table, the empty map is returned. This includes an empty
			// friend list, where no call was made.
			if(finalResponse == null || finalResponse.isEmpty()) {
        		logger.info("fetchDnaFriendsSync : empty result from batch request : there are no friends for this social network in out system");
	        	return resultMap;
        	}
			
			List<Map<String, AttributeValue>> accounts = finalResponse.get(finalTableName);
			
			if(accounts == null)
				accounts = new ArrayList<>();
			
			logger.info("fetchDnaFriendsSync : result from batch request : there are " + accounts.size() + " friends from social network in our system");
			
			// Switches to the DnaUserProfileEntity table and starts fresh key and response maps
			// for step two.
			finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
			
			keyMap = new HashMap<>();
			
			keys = new ArrayList<>();
			
			keyMap.put(finalTableName, keys);
			
			finalResponse = new HashMap<>();
			
			logger.info("fetchDnaFriendsSync : now create request to fetch all DnaUserProfileEntitys of these friends");
			
			itemCounter = 0;
			
			for(Map<String, AttributeValue> eachItem: accounts) {
				if(SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Vkontakte) {
					
					VkontakteUserProfileEntity vkItem = VkontakteUserProfileEntity.fromAttributeMap(eachItem);
					
					Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
					
					// Step-two keys use the DNA id and application stored on the profile row, not
					// the token's application.
					key.put("ID", new AttributeValue().withS(vkItem.getDnaId()));
					key.put("APPLICATION", new AttributeValue().withS(vkItem.getApplication()));
					
					keys.add(key);
					itemCounter++;
				}
				else if(SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Facebook) {
					
					FacebookUserProfileEntity fbItem = FacebookUserProfileEntity.fromAttributeMap(eachItem);
					
					Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
					
					key.put("ID", new AttributeValue().withS(fbItem.getDnaId()));
					key.put("APPLICATION", new AttributeValue().withS(fbItem.getApplication()));
					
					keys.add(key);
					itemCounter++;
				}
				
				if(itemCounter >= 24) {
					
					itemCounter = 0;
					
					Map<String,List<Map<String,AttributeValue>>> response = DynamoCommon.batchGet(keyMap, token);
					
					keyMap = new HashMap<>();
					keys = new ArrayList<>();
					keyMap.put(finalTableName, keys);
					
					for(String eachTable: response.keySet()) {
						
						List<Map<String, AttributeValue>> existingItems = finalResponse.get(eachTable);
					
						if(existingItems == null) {
							existingItems = new ArrayList<>();
							finalResponse.put(eachTable, existingItems);
						}
						
						existingItems.addAll(response.get(eachTable));
					}
				}
			}
			
			// Sends the remaining keys that did not fill a batch of 24.
			if(itemCounter > 0) {
				Map<String,List<Map<String,AttributeValue>>> response = DynamoCommon.batchGet(keyMap, token);
				
				keyMap = new HashMap<>();
				keys = new ArrayList<>();
				keyMap.put(finalTableName, keys);
				
				for(String eachTable: response.keySet()) {
					
					List<Map<String, AttributeValue>> existingItems = finalResponse.get(eachTable);
				
					if(existingItems == null) {
						existingItems = new ArrayList<>();
						finalResponse.put(eachTable, existingItems);
					}
					
					existingItems.addAll(response.get(eachTable));
				}
			}
			
			accounts = finalResponse.get(finalTableName);
			
			if(accounts == null)
				accounts = new ArrayList<>();
			
			logger.info("fetchDnaFriendsSync : there are " + accounts.size() + " DnaUserProfileEntitys in our system");
			
			// Keyed the same way as the Redis path, by the VK or FB account id on each entity.
			for(Map<String, AttributeValue> eachItem: accounts) {
				DnaUserProfileEntity item = DnaUserProfileEntity.fromAttributeMap(eachItem);
				if(SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Vkontakte)
					resultMap.put(item.getVkAccountId(), item);
				else if(SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Facebook)
					resultMap.put(item.getFbAccountId(), item);
			}
        	
        }
    	
		return resultMap;
	}
	
	/**
	 * Runs fetchDnaFriendsSync on the storage pool. The future completes with its map, or fails
	 * with whatever exception it throws.
	 */
	public static Future<Map<String, DnaUserProfileEntity>> fetchDnaFriends(final UserState userState, final Token token) {
		logger.info("fetchDnaFriends : start");
        
		return Futures.future(
					  new Callable<Map<String, DnaUserProfileEntity>>() {
							 public Map<String, DnaUserProfileEntity> call() throws Exception {
								 return FriendsUtil.fetchDnaFriendsSync(userState, token);
							 };
					  }
					 , BigBird.awsExecutionContext()
				 ); 
	}
	
}
