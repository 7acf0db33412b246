/*
 * Loads the Facebook formula arguments for the caller. fetch reads the stored item through the
 * base class's fetchItem and passes it on with the token's source application and the
 * dna.formula.facebook section of the Typesafe configuration.
 */
package db.model.fb;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.typesafe.config.ConfigFactory;

import db.model.NetworkFormulaArgumentsEntity;

import identity.Token;

import java.util.Map;

public class FacebookFormulaArgumentsEntity extends NetworkFormulaArgumentsEntity {

    private FacebookFormulaArgumentsEntity(String application, Map<String, AttributeValue> item) {
        super(application, item, ConfigFactory.load().getConfig("dna.formula.facebook"));
    }

    public static FacebookFormulaArgumentsEntity fetch(Token token) {
        return new FacebookFormulaArgumentsEntity(token.getSourceApplication(), fetchItem(FacebookFormulaArgumentsEntity.class, token));
    }
}
