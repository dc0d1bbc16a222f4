/*
 * Serves as the parser's record listener and routes each record by op code. 0x501 records are
 * dictionary records, 0x502 are begins and 0x504 are commits or rollbacks. DML op codes are
 * handled only when the previous record was a 0x501 marker. Open transactions live in an
 * insertion-ordered map keyed by Xid: a begin replaces any existing entry, a commit moves the
 * entry to the completed list, and DML attaches an operation, creating a bare transaction when
 * none is open. Exceptions from the sub-parsers are caught: begins and commits are then skipped,
 * while DML is still recorded. A listener, if set, is notified after each begin, commit and DML.
 */
package solsara;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TransactionManager implements RedoLogParser.RecordListener {
	public interface TransactionListener {

		void onBegin(Transaction transaction);

		void onCommit(Transaction transaction);

		void onDml(Transaction transaction, RedoRecord auxiliary, RedoRecord record);
	}
	/**
	 * Insertion order matters: evictOldest removes from the front of this map.
	 */
	private final Map<Xid, Transaction> transactions;
	/**
	 * Entries are only added here, never removed, in the shown code.
	 */
	private final List<Transaction> completed;
	private int beginCount;
	private int commitCount;
	private int rollbackCount;
	private int dmlCount;
	private long currentScn;
	private final ByteOrderCodec context;
	/**
	 * handleBegin triggers eviction once the map holds more than this many entries.
	 */
	private int maxTransactions = 10000;
	private TransactionListener listener;

	public TransactionManager(ByteOrderCodec context) {
		this.context = context;
		this.transactions = new LinkedHashMap();
		this.completed = new ArrayList();
	}

	public void setListener(TransactionListener listener) {
		this.listener = listener;
	}

	/**
	 * This value is passed to markFinished when a commit is handled.
	 */
	public void setCurrentScn(long scn) {
		this.currentScn = scn;
	}

	@Override
	public void onRecord(RedoRecord record, LwnMember member, RedoRecord previous) {
		switch (record.opCode) {
			case 0x501:
				handleDictionary(record, previous);
				break;
			case 0x502:
				handleBegin(record);
				break;
			case 0x504:
				handleCommit(record);
				break;
			case 0xb02:
			case 0xb03:
			case 0xb05:
			case 0xb06:
			case 0xb0b:
			case 0xb0c:
				// The record is ignored unless the immediately preceding record is a 0x501 marker,
				// which is then passed on as the marker.
				if (previous != null && previous.opCode == 0x501) {
					handleDml(previous, record);
				}
				break;
			default:
				break;
		}
	}

	private void handleDictionary(RedoRecord record, RedoRecord next) {
		try {
			DictionaryRecordParser.parse(context, record);
		} catch (Exception e) {
		}

	}

	private void handleBegin(RedoRecord record) {
		try {
			BeginRecordParser.parse(context, record);
		} catch (Exception e) {
			return;
		}
		if (!BeginRecordParser.isBegin(record)) {
			return;
		}
		beginCount++;
		Transaction txn = Transaction.fromBeginRecord(record);
		// Removing before putting moves a re-begun xid to the end of the insertion order; put
		// alone would keep its old position in the LinkedHashMap.
		transactions.remove(record.xid);
		transactions.put(record.xid, txn);
		if (listener != null) {
			listener.onBegin(txn);
		}
		// Eviction is checked only here, so entries created by handleDml can push the map past the
		// cap until the next begin.
		if (transactions.size() > maxTransactions) {
			evictOldest();
		}
	}

	private void handleCommit(RedoRecord record) {
		try {
			CommitRecordParser.parse(context, record);
		} catch (Exception e) {
			return;
		}
		// For an xid with no open entry, a new bare transaction is finished instead; it is
		// recorded and counted but never reports isComplete.
		Transaction txn = transactions.remove(record.xid);
		if (txn == null) {
			txn = new Transaction(record.xid);
		}
		txn.markFinished(record, currentScn);
		if (CommitRecordParser.isRollback(record)) {
			rollbackCount++;
		} else {
			commitCount++;
		}
		completed.add(txn);
		if (listener != null) {
			listener.onCommit(txn);
		}
	}

	/**
	 * Parse failures from either parser are ignored, and the operation is still attached and
	 * counted.
	 */
	private void handleDml(RedoRecord marker, RedoRecord record) {
		try {
			DictionaryRecordParser.parse(context, marker);
		} catch (Exception e) {
		}
		try {
			switch (record.opCode) {
				case 0xb02:
					IndexHandler.parse(context, record);
					break;
				case 0xb03:
					DeleteParser.parse(context, record);
					break;
				case 0xb05:
					TableHandler.parse(context, record);
					break;
				case 0xb06:
					LobHandler.parse(context, record);
					break;
				case 0xb0b:
					CommitHandler.parse(context, record);
					break;
				case 0xb0c:
					CursorHandler.parse(context, record);
					break;
				default:
					break;
			}
		} catch (Exception e) {
		}
		Transaction txn = findTransaction(marker.xid, marker.flags);
		if (txn == null) {
			txn = new Transaction(marker.xid);
			transactions.put(marker.xid, txn);
		}
		// onRecord only routes here with a 0x501 marker, so addOperation always keeps the
		// operation.
		txn.addOperation(marker, record);
		dmlCount++;
		if (listener != null) {
			listener.onDml(txn, marker, record);
		}
	}

	private Transaction findTransaction(Xid xid, short flags) {
		return transactions.get(xid);
	}

	/**
	 * Evicted transactions are dropped without notifying the listener and without being added to
	 * completed.
	 */
	private void evictOldest() {
		if (transactions.size() <= maxTransactions) {
			return;
		}
		// Removes a tenth of the map in insertion order, oldest first.
		// For example, at 10001 entries, 1000 are removed.
		int toEvict = transactions.size() / 10;
		// Example: at 10001 entries, toEvict is 1000, leaving 9001.
		Iterator<Map.Entry<Xid, Transaction>> it = transactions.entrySet().iterator();
		while (toEvict > 0 && it.hasNext()) {
			Transaction txn = it.next().getValue();
			txn = null;
			it.remove();
			toEvict--;
		}
	}

	/**
	 * Read-only views that still reflect later changes made by this manager.
	 */
	public Map<Xid, Transaction> getTransactions() {
		return Collections.unmodifiableMap(transactions);
	}

	public List<Transaction> getCompleted() {
		return Collections.unmodifiableList(completed);
	}

	public int getBeginCount() {
		return beginCount;
	}

	public int getCommitCount() {
		return commitCount;
	}

	public int getRollbackCount() {
		return rollbackCount;
	}

	public int getDmlCount() {
		return dmlCount;
	}

	public int getActiveCount() {
		return transactions.size();
	}

	public String getSummary() {
		return String.format("TransactionManager: BEGIN=%d, COMMIT=%d, ROLLBACK=%d, DML=%d, active=%d, completed=%d",
				beginCount, commitCount, rollbackCount, dmlCount,
				transactions.size(), completed.size());
	}
}
