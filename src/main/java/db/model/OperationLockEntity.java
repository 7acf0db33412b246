/*
 * Records whether an operation on a DNA account has started or finished, in one row per account ID
 * and operation ID in the table Dynamo names for this class. startOperation and finishOperation
 * each write a fresh row with the new state and the current local time, replacing the earlier
 * state. fetchById reads the latest state back, or null when no row exists. A caller can check the
 * state before starting work and mark it finished afterwards.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.Map;

import org.joda.time.LocalDateTime;

public class OperationLockEntity {

    /**
     * States a lock row can hold. They are saved by constant name and parsed back with valueOf.
     */
    public enum State {
        STARTED,
        FINISHED
    }

    private final String dnaId;
    private final String operationId;
    private final State state;
    private final LocalDateTime lastTimeStateWasChanged;

    public OperationLockEntity(String dnaId, String operationId, State state, LocalDateTime lastTimeStateWasChanged) {
        this.dnaId = dnaId;
        this.operationId = operationId;
        this.state = state;
        this.lastTimeStateWasChanged = lastTimeStateWasChanged;
    }

    public static OperationLockEntity fetchById(String dnaId, String operationId, Token token) {
        // Looks the row up by the pair ID and OPERATION_ID, the same pair save writes.
        Map<String, AttributeValue> item = DynamoCommon.getItem(Dynamo.getFinalTableName(OperationLockEntity.class),
                DynamoCommon.item("ID", dnaId, "OPERATION_ID", operationId));
        // With no row, the operation was never started for this account and operation.
        if (item == null) {
            return null;
        }
        // STATE is parsed with valueOf, so a stored value that is not a constant name throws
        // IllegalArgumentException.
        return new OperationLockEntity(dnaId, operationId, State.valueOf(DynamoCommon.getString(item, "STATE")),
                DynamoCommon.getDate(item, "CHANGED"));
    }

    public static void startOperation(String dnaId, String operationId, Token token) {
        save(new OperationLockEntity(dnaId, operationId, State.STARTED, LocalDateTime.now()));
    }

    public static void finishOperation(String dnaId, String operationId, Token token) {
        save(new OperationLockEntity(dnaId, operationId, State.FINISHED, LocalDateTime.now()));
    }

    /**
     * Stores the state under STATE and the time under CHANGED, the names fetchById reads back.
     */
    private static void save(OperationLockEntity lock) {
        DynamoCommon.putItem(Dynamo.getFinalTableName(OperationLockEntity.class), DynamoCommon.item("ID", lock.dnaId,
                "OPERATION_ID", lock.operationId, "STATE", lock.state, "CHANGED", lock.lastTimeStateWasChanged));
    }

    public String getDnaId() {
        return dnaId;
    }

    public String getOperationId() {
        return operationId;
    }

    public State getState() {
        return state;
    }

    public LocalDateTime getLastTimeStateWasChanged() {
        return lastTimeStateWasChanged;
    }
}
