/*
 * Turns a profile's meta info from Facebook or Vkontakte into an influence entity by multiplying
 * each count of the profile by the coefficient of the same name and summing the products. Both
 * public methods share one private weighted sum, so the two networks follow the same formula. They
 * differ only in the entity they build, which is stamped with the current local time and the
 * token's source application.
 */
package calculator;

import db.model.NetworkFormulaArgumentsEntity;
import db.model.NetworkProfileMetaInfo;
import db.model.fb.FacebookFormulaArgumentsEntity;
import db.model.fb.FacebookInfluenceEntity;
import db.model.fb.FacebookProfileMetaInfo;
import db.model.vk.VkontakteFormulaArgumentsEntity;
import db.model.vk.VkontakteInfluenceEntity;
import db.model.vk.VkontakteProfileMetaInfo;

import identity.Token;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworksScoreCalculator {

    private static final Logger logger = LoggerFactory.getLogger(NetworksScoreCalculator.class);

    /**
     * metaInfo, formulaArguments and token must all be non-null, since each is dereferenced here
     * or in influence.
     */
    public static FacebookInfluenceEntity calculateFbInfluence(FacebookProfileMetaInfo metaInfo, FacebookFormulaArgumentsEntity formulaArguments, Token token) {
        logger.info("calculateFbInfluence : start : accountId : " + metaInfo.getAccountId());
        return new FacebookInfluenceEntity(metaInfo.getAccountId(), influence(metaInfo, formulaArguments), LocalDateTime.now(), token.getSourceApplication());
    }

    public static VkontakteInfluenceEntity calculateVkInfluence(VkontakteProfileMetaInfo metaInfo, VkontakteFormulaArgumentsEntity formulaArguments, Token token) {
        logger.info("calculateVkInfluence : start : accountId : " + metaInfo.getAccountId());
        return new VkontakteInfluenceEntity(metaInfo.getAccountId(), influence(metaInfo, formulaArguments), LocalDateTime.now(), token.getSourceApplication());
    }

    /**
     * Sums six coefficient-times-count terms. For example, friends 0.5 with 120 friends gives 60,
     * and posts 2.0 with 10 posts gives 20; with the other four terms at 0 the result is 80.0.
     */
    private static Double influence(NetworkProfileMetaInfo metaInfo, NetworkFormulaArgumentsEntity formulaArguments) {
        return term(formulaArguments.getFriends(), metaInfo.getFriends())
                + term(formulaArguments.getSubscribers(), metaInfo.getSubscribers())
                + term(formulaArguments.getPosts(), metaInfo.getPosts())
                + term(formulaArguments.getOthersCommentOnUserPost(), metaInfo.getOthersCommentOnUserPost())
                + term(formulaArguments.getOthersLikesOnUserPost(), metaInfo.getOthersLikesOnUserPost())
                + term(formulaArguments.getOthersLikesOnUserComment(), metaInfo.getOthersLikesOnUserComment());
    }

    /**
     * A missing coefficient or a missing count makes the term 0 instead of failing on unboxing, so
     * a profile with some counts unknown still scores on the counts it has.
     */
    private static double term(Double coefficient, Integer count) {
        return (coefficient == null || count == null) ? 0 : coefficient * count;
    }
}
