/*
 * Extends the coded exception with a long offset fixed at construction; two constructors take a
 * numeric code and the offset, while the message-and-cause constructor takes no code and records
 * -1.
 */
package solsara;

public class SolsaRaException extends CodedException {
	  
	  private static final long serialVersionUID = 1L;

	  public static final int ERROR_1 = 80001;
	  public static final int ERROR_2 = 80002;
	  public static final int ERROR_3 = 80003;
	  public static final int ERROR_4 = 80004;
	  public static final int ERROR_5 = 80005;
	  
	  private final long offset;
	  
	  public SolsaRaException(final int code, final String message, long offset) {
		  super(code, message);
		  this.offset = offset;
	  }
	  
	  public SolsaRaException(final int code, final String message, long offset, 
			  final Throwable throwable) {
		  super(code, message, throwable);
		  this.offset = offset;
	  }
	  
	  public SolsaRaException(final String message, Throwable throwable) {
		  super(message, throwable);
		  // -1 marks that no offset was supplied; getOffset returns it unchanged.
		  this.offset = -1;
	  }
	  
	  public long getOffset() {
		  return this.offset;
	  }
}
