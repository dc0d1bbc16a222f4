package solsara;

/**
 * One licence as stored for a database name in AppConfig.licenceRecords: the encoded licence text
 * and the edition letter ('S' Standard, 'E' Enterprise).
 */
public class LicenceRecord {
    public String encodedContent;
    public char edition;

    public LicenceRecord(String encodedContent, char edition) {
        this.encodedContent = encodedContent;
        this.edition = edition;
    }
}
