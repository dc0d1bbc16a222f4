package solsara;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the licence check of AppConfig.checkLicenceLevel. The issuer's signing key is not
 * part of this project, so no licence can be verified: every key is refused and every run is an
 * unlicensed run, within the row cap.
 */
public class LicenceVerifier {
    private static final Logger LOG = LoggerFactory.getLogger(LicenceVerifier.class);
    private String licenceType = null;

    /** Returns the licence text unchanged; there is no key to decode it with. */
    public String decode(String encoded) {
        return encoded;
    }

    /** Always false: no licence key can be verified without the issuer's key. */
    public boolean parseLicenceKey(String licence, String dbName, boolean verbose) {
        LOG.info("licence for {} cannot be verified: running unlicensed", dbName);
        this.licenceType = null;
        return false;
    }

    public String getLicenceType() {
        return this.licenceType;
    }
}
