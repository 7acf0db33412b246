/*
 * Immutable message passed from callers through the master actors to the workers. It carries the
 * account id, the base operation id used to build lock ids, the friend records to save or delete,
 * and the token handed on to storage calls.
 */
package util.actors;

import com.google.common.collect.ImmutableList;

import db.model.SocialFriendsEntity;

import identity.Token;

import java.util.List;

public class SocialFriendsMessageInput {
    private final String dnaId;
    private final String baseOperationId;
    private final ImmutableList<SocialFriendsEntity> socialFriendsEntities;
    private final Token token;

    public SocialFriendsMessageInput(String dnaId,
                                     String baseOperationId,
                                     List<SocialFriendsEntity> socialFriendsEntities,
                                     Token token) {
        this.dnaId = dnaId;
        this.baseOperationId = baseOperationId;
        // Copies the list so that later changes by the sender cannot reach the actors. Guava's
        // copyOf throws NullPointerException on a null list or on null elements.
        this.socialFriendsEntities = ImmutableList.copyOf(socialFriendsEntities);
        this.token = token;
    }

    /**
     * Returns the immutable copy, so any attempt by a worker to modify it throws
     * UnsupportedOperationException.
     */
    public List<SocialFriendsEntity> getSocialFriendsEntities() {
        return socialFriendsEntities;
    }

    public Token getToken() {
        return token;
    }

    public String getDnaId() {
        return dnaId;
    }

    public String getBaseOperationId() {
        return baseOperationId;
    }
}
