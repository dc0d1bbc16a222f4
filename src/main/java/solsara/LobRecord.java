package solsara;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

/** One rebuilt LOB waiting for its batch: a temporary BLOB or CLOB. */
public class LobRecord {
    public boolean isBlob;
    public BLOB blob;
    public CLOB clob;
}
