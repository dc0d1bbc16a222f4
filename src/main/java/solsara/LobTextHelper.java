package solsara;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits a LOB locator (hex) of a {@link LobExtractor}: a 20-byte header ending in the 10-byte
 * LOB id (hex chars 20..39), then the inode (absent when the LOB is found through the LOB index).
 * Inode flag 0x40 marks a SecureFile. The first locator flag byte (byte 4) tells the type:
 * bit 0x01 a BLOB, otherwise a character LOB.
 */
class LobTextHelper {
    private static final Logger LOG = LoggerFactory.getLogger(LobTextHelper.class);

    private final LobExtractor owner;
    private String lobText;

    LobTextHelper(LobExtractor owner) {
        this.owner = owner;
    }

    private String split(String hex) {
        owner.lobId = hex.substring(20, 40).toUpperCase();
        return (hex.length() > 40) ? hex.substring(40) : null;
    }

    private static boolean isSecureFile(String inode) {
        return inode != null && inode.length() >= 6 && (Integer.parseInt(inode.substring(4, 6), 16) & 0x40) != 0;
    }

    void writeAll(String hex) {
        if (hex == null || hex.length() < 40) {
            LOG.error("LOB locator is incomplete: {}", hex);
            return;
        }
        try {
            String inode = split(hex);
            if (isSecureFile(inode)) {
                owner.parseSecureInode(inode);
            } else {
                owner.parseSecureLobData(inode);
            }
        } catch (Exception e) {
            LOG.error("Cannot read LOB {}: {}", owner.lobId, e.getMessage());
        }
    }

    void writeValue(String hex) {
        lobText = null;
        owner.inodeHtml = null;
        owner.lobPrefixHtml = null;
        if (hex == null || hex.length() < 40) {
            return;
        }
        try {
            String inode = split(hex);
            if ((Integer.parseInt(hex.substring(8, 10), 16) & 0x01) != 0) {
                owner.openBlobTemp();
            } else {
                owner.openClobTemp();
            }
            lobText = "<html>LOB id: " + owner.lobId + "<br>Type: " + owner.lobType + "<br>";
            if (isSecureFile(inode)) {
                owner.parseSecureInodeHtml(inode);
            } else {
                owner.parseInodeHtml(inode);
            }
        } catch (Exception e) {
            LOG.error("Cannot show LOB {}: {}", owner.lobId, e.getMessage());
        }
    }

    String getLobText() {
        return lobText;
    }

    String getLobPath() {
        return owner.inodeHtml;
    }

    String getLobSummary() {
        return owner.lobPrefixHtml;
    }
}
