/*
 * Holds the state of one transaction keyed by its Xid. That state covers the begin SCN, timestamp
 * and flags, the operations attached from DML records, the accumulated record size and the final
 * outcome. A transaction is created either bare (ACTIVE and not started) or from a begin record
 * (started). markFinished sets the final state, and isComplete needs both a start and a finish.
 * Each Operation copies object numbers, SCN, sub-SCN, slot and timestamp from its marker record;
 * images and names are set later through setters.
 */
package solsara;

import java.util.ArrayList;
import java.util.List;

public class Transaction {
	private final Xid xid;
	private TransactionState state;
	private boolean started;
	private Uint64Value firstScn;
	private Uint64Value commitScn;
	private Uint32Value startPosition;
	private Uint32Value endPosition;
	private long commitTimestamp;
	private long startTimestamp;
	/**
	 * Grows by the marker's size plus the DML record's size for each accepted operation.
	 */
	private long size;
	private final List<Operation> operations;
	private boolean dirty;
	private boolean ended;
	private short flags;

	/**
	 * A bare transaction has firstScn, commitScn and the positions null until they are set.
	 */
	public Transaction(Xid xid) {
		this.xid = xid;
		this.state = TransactionState.ACTIVE;
		this.started = false;
		this.operations = new ArrayList();
	}

	/**
	 * Copies scn, timestamp and flags from the begin record and marks the transaction as started.
	 */
	public static Transaction fromBeginRecord(RedoRecord beginRecord) {
		Transaction transaction = new Transaction(beginRecord.xid);
		transaction.started = true;
		transaction.firstScn = beginRecord.scn;
		transaction.startTimestamp = beginRecord.timestamp;
		transaction.flags = beginRecord.flags;
		return transaction;
	}

	public void addOperation(RedoRecord marker, RedoRecord dml) {
		// Only markers with op code 0x501 are kept. Any other call adds nothing and leaves size
		// unchanged.
		if ((marker.opCode != 0x501))
			return;
		// The type comes from the DML record, while the operation's fields come from the marker; a
		// null dml gives OTHER.
		OperationType type = typeFromCode(dml);
		Operation op = new Operation(type, marker);
		if (marker.pendingCount > 0) {
		}
		operations.add(op);
		// Example: marker.size 40 and dml.size 120 raise size by 160.
		size += marker.size;
		if (dml != null) {
			size += dml.size;
		}
	}

	/**
	 * COMMITTED is set first and replaced by ROLLED_BACK when the record is a rollback.
	 * commitTimestamp receives the currentScn argument passed by the caller.
	 */
	public void markFinished(RedoRecord commitRecord, long currentScn) {
		this.state = TransactionState.COMMITTED;
		this.commitScn = commitRecord.commitScn;
		this.commitTimestamp = currentScn;
		if (CommitRecordParser.isRollback(commitRecord)) {
			this.state = TransactionState.ROLLED_BACK;
		}
	}

	/**
	 * Only the list shrinks; size keeps the bytes added for the removed operation.
	 */
	public void removeLastOperation() {
		if (!operations.isEmpty()) {
			operations.remove(operations.size() - 1);
		}
	}

	/**
	 * Maps exact DML op codes; for example 0xb0b gives INSERT and 0xb06 gives UPDATE.
	 */
	private OperationType typeFromCode(RedoRecord dml) {
		if (dml == null)
			return OperationType.OTHER;
		return switch (dml.opCode) {
			case 0xb02, 0xb0b ->
				OperationType.INSERT;
			case 0xb03, 0xb0c ->
				OperationType.DELETE;
			case 0xb04 ->
				OperationType.LOCK;
			case 0xb05, 0xb06 ->
				OperationType.UPDATE;
			default ->
				OperationType.OTHER;
		};
	}

	@Deprecated
	private OperationType typeFromOpCode(RedoRecord record) {
		return switch (record.rawOpCode & 0x1f) {
			case 0x02, 0x0b ->
				OperationType.INSERT;
			case 0x03, 0x0c ->
				OperationType.DELETE;
			case 0x04 ->
				OperationType.LOCK;
			case 0x05, 0x06 ->
				OperationType.UPDATE;
			default ->
				OperationType.OTHER;
		};
	}

	public Xid getXid() {
		return xid;
	}

	public TransactionState getState() {
		return state;
	}

	public boolean isStarted() {
		return started;
	}

	public Uint64Value getFirstScn() {
		return firstScn;
	}

	public Uint64Value getCommitScn() {
		return commitScn;
	}

	public Uint32Value getStartPosition() {
		return startPosition;
	}

	public Uint32Value getEndPosition() {
		return endPosition;
	}

	public long getCommitTimestamp() {
		return commitTimestamp;
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	public long getSize() {
		return size;
	}

	/**
	 * Returns the internal list itself, so callers see later additions and can change it.
	 */
	public List<Operation> getOperations() {
		return operations;
	}

	/**
	 * Returns null when no operation has been added.
	 */
	public Operation getLastOperation() {
		return operations.isEmpty() ? null : operations.get(operations.size() - 1);
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isEnded() {
		return ended;
	}

	public short getFlags() {
		return flags;
	}

	public void setStartPosition(Uint32Value startPosition) {
		this.startPosition = startPosition;
	}

	public void setEndPosition(Uint32Value endPosition) {
		this.endPosition = endPosition;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void setEnded(boolean ended) {
		this.ended = ended;
	}

	/**
	 * Each count scans the whole operation list on every call.
	 */
	public int countInserts() {
		return (int) operations.stream()
				.filter(op -> op.type == OperationType.INSERT)
				.count();
	}

	public int getUpdateCount() {
		return (int) operations.stream()
				.filter(op -> op.type == OperationType.UPDATE)
				.count();
	}

	public int countDeletes() {
		return (int) operations.stream()
				.filter(op -> op.type == OperationType.DELETE)
				.count();
	}

	/**
	 * A transaction created bare, for example by a commit with no begin, never counts as complete
	 * even after markFinished, because started stays false.
	 */
	public boolean isComplete() {
		return started && (state == TransactionState.COMMITTED || state == TransactionState.ROLLED_BACK);
	}

	@Override
	public String toString() {
		return String.format(
				"Transaction{xid=%s, state=%s, ops=%d (I:%d U:%d D:%d), firstScn=%s, commitScn=%s, size=%d}",
				xid, state, operations.size(), countInserts(), getUpdateCount(),
				countDeletes(), firstScn, commitScn, size);
	}

	public enum TransactionState {
		ACTIVE,
		COMMITTED,
		ROLLED_BACK,
		PARTIAL
	}

	public enum OperationType {
		INSERT,
		UPDATE,
		DELETE,
		LOCK,
		OTHER
	}

	public static class Operation {
		private final OperationType type;
		private final int objectId;
		private final int dataObjectId;
		private final Uint64Value scn;
		private final int subScn;
		private final int slot;
		private final long timestamp;
		private byte[] before;
		private byte[] after;
		private String owner;
		private String tableName;

		/**
		 * Snapshots the record's values at construction, so later changes to the record are not
		 * reflected.
		 */
		public Operation(OperationType type, RedoRecord record) {
			this.type = type;
			this.objectId = record.objectNumber;
			this.dataObjectId = record.dataObjectNumber;
			this.scn = record.scn;
			this.subScn = record.subScn;
			this.slot = record.slot;
			this.timestamp = record.timestamp;
		}

		public OperationType getType() {
			return type;
		}

		public int getObjectId() {
			return objectId;
		}

		public int getDataObjectId() {
			return dataObjectId;
		}

		public Uint64Value getScn() {
			return scn;
		}

		public int getSubScn() {
			return subScn;
		}

		public int getSlot() {
			return slot;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public void setBefore(byte[] before) {
			this.before = before;
		}

		public void setAfter(byte[] after) {
			this.after = after;
		}

		public byte[] getBefore() {
			return before;
		}

		public byte[] getAfter() {
			return after;
		}

		public void setOwner(String owner) {
			this.owner = owner;
		}

		public void setTableName(String tableName) {
			this.tableName = tableName;
		}

		public String getOwner() {
			return owner;
		}

		public String getTableName() {
			return tableName;
		}

		@Override
		public String toString() {
			return String.format("%s obj=%d slot=%d scn=%s",
					type, objectId, slot, scn);
		}
	}
}
