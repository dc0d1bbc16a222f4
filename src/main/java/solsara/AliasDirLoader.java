/*
 * Scans one block of a buffered volume image for alias directory entries and queues each non-empty
 * entry as a row on a shared, batched insert statement. The caller builds the loader with the
 * reader, connection and prepared statement, sets the block's start with setBaseOffset, and then
 * calls isActive. Rows are executed and committed in groups, so up to 301 rows can remain queued
 * on the statement for the caller to flush.
 */
package solsara;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AliasDirLoader extends BaseConfig {
	private static final Logger log = LoggerFactory.getLogger(AliasDirLoader.class);
	private final int volumeId;
	private BlockReader3 buffer=null;
	private int baseOffset;
	private final long dataLength;
	private PreparedStatement insertStatement = null;
	private Connection conn = null;
	private int batchCount = 0;
	
	protected AliasDirLoader(
			int volumeId,
			BlockReader3 buffer,
			Connection conn,
			PreparedStatement insertStatement,
			long dataLength){
		this.volumeId = volumeId;
		this.buffer=buffer;
		this.conn = conn;
		this.insertStatement = insertStatement;
		this.dataLength = dataLength;
		
	}
	 protected void setBaseOffset(int baseOffset){
		this.baseOffset=baseOffset;
	}
	@Override
	protected boolean isActive(){
		
		// The block header holds the block number at offset 4 and a type tag at offset 2. Only
		// blocks tagged 11 are scanned.
		long blockNumber = buffer.readUnsignedInt(baseOffset + (int)0x4);
		int value= buffer.readUnsignedShort(baseOffset + (int)0x2);
		if(value!=11) {
			log.info("Not aliasdir block. Block# {}",blockNumber);
			return false;
		}
		
		int indexCounter=0;
		int k=32;
		long parentNo = buffer.readUnsignedInt(baseOffset + 20 + k);
		long obj = buffer.readUnsignedInt(baseOffset + 28 + k);
		long nameHash;
		long perms;
		int rAddrOffset = baseOffset + 36 + k;
		// Entries are 76 bytes each and follow a 32-byte block header and a 36-byte directory
		// header. For example, a dataLength of 836 gives (836 - 68) / 76 = 10 entries.
		int noOfRaddr=(int)(dataLength-32-36)/76;
		long rAddr = 0x0;
		while(indexCounter++<noOfRaddr) {
			rAddr = buffer.readUnsignedInt(rAddrOffset + 0x4);
			// A zero word at offset 4 marks an empty entry, which is skipped, but the offset still
			// advances by one entry.
			if(rAddr==0x0) {
				rAddrOffset += 76;
				continue;
			}
			nameHash = buffer.readUnsignedInt(rAddrOffset + 0x8);
			perms = buffer.readUnsignedInt(rAddrOffset + 0xC);
			String aliasName = buffer.readString(rAddrOffset + 0x10,48);
			long creationTime = buffer.readUnsignedInt(rAddrOffset + 0x40);
			long modifiedTime = buffer.readUnsignedInt(rAddrOffset + 0x44);
			// This local shadows the dataLength field. It is the entry's own length and goes to
			// column 9.
			int dataLength = buffer.readUnsignedShort(rAddrOffset + 0x48);
		
			rAddrOffset += 76;
			try {
				insertStatement.setInt(1,volumeId);
			insertStatement.setLong(2,blockNumber);
			insertStatement.setLong(3,parentNo);
			insertStatement.setLong(4,obj);
			insertStatement.setLong(5,nameHash);
			insertStatement.setLong(6,perms);
			insertStatement.setLong(7,creationTime);
			insertStatement.setLong(8,modifiedTime);
			insertStatement.setInt(9,dataLength);
			insertStatement.setString(10,aliasName);
			insertStatement.setNull(11,Types.VARCHAR);				
			
				insertStatement.addBatch();
				// The batch runs and commits once 301 rows have been queued since the last flush,
				// and the count then restarts.
				if(++batchCount>300) {
					batchCount=0;
					insertStatement.executeBatch();
					conn.commit();
				}
			                 
			} catch(Exception e) {
				log.info("Exception for insert data for block# {} ,parentNO# {}",blockNumber,parentNo);
				log.info("Exception reason: {}",e.getMessage());
			}
		
			
			}
	
	return true;
	
	}

}
