/*
 * Loads the Vkontakte formula arguments for the caller. fetch reads the stored item through the
 * base class's fetchItem and passes it on with the token's source application and the
 * dna.formula.vkontakte section of the Typesafe configuration.
 */
package db.model.vk;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.typesafe.config.ConfigFactory;

import db.model.NetworkFormulaArgumentsEntity;

import identity.Token;

import java.util.Map;

public class VkontakteFormulaArgumentsEntity extends NetworkFormulaArgumentsEntity {

    private VkontakteFormulaArgumentsEntity(String application, Map<String, AttributeValue> item) {
        super(application, item, ConfigFactory.load().getConfig("dna.formula.vkontakte"));
    }

    public static VkontakteFormulaArgumentsEntity fetch(Token token) {
        return new VkontakteFormulaArgumentsEntity(token.getSourceApplication(), fetchItem(VkontakteFormulaArgumentsEntity.class, token));
    }
}
