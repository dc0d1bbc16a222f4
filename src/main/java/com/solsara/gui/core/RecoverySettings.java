/*
 * Holds one wizard run's recovery choices, which are mode, byte order, charsets, block size,
 * generated database name and a checked flag. It also builds localized licence text from the
 * loaded licence records. A new instance starts with mode and block size at -1, little-endian
 * order and UTF8 charsets. The static members, the ASM confirmation flag and the two cached
 * announcement strings, are shared by all instances.
 */
package com.solsara.gui.core;

import java.util.ResourceBundle;

import solsara.HexUtil;
import solsara.LicenceRecord;

public class RecoverySettings {

    /*
     * The static constants of the supported operating modes.
     */
    public static final int MODE_0 = 0; //bootstrap
    public static final int MODE_1 = 1; //non-bootstrap
    public static final int MODE_2 = 2;

    public static final int MODE_3 = 3; //ASM, bootstrap
    public static final int MODE_4 = 4; //ASM, non-bootstrap
    public static final int MODE_5 = 5;

    public static final int MODE_6 = 6;
    public static final int MODE_7 = 7;
    public static final int MODE_10 = 10;

    public static final int MODE_8 = 8;
    public static final int MODE_9 = 9;


    /*
     * Indicates if the user has confirmed the two ASM file clones.
     */
    public static boolean asmCloneConfirmed = false;

    public static boolean defaultEnabled = true;
    public static boolean defaultDisabled = false;

    private boolean bigEndian;
    private int dbType;
    private String charsetName;
    private String wideCharsetName;
    private String characterEncoding;
    private String dbName;
    private int blockSize;
    private boolean dbChecked;

    /*
     * Composite html text of product information.
     */
    private static String cachedLicenceText = null;
    private static String cachedLicenceTextAlt = null;

    public RecoverySettings() {
        blockSize = -1;
        dbChecked = false;
        // -1 equals none of the MODE constants, so every mode check treats a fresh instance as no
        // mode.
        dbType = -1;
        bigEndian = false; //default: little-endian
        charsetName = "UTF8";
        wideCharsetName = "UTF16";
        // characterEncoding copies the initial charset name only here; later setCharsetName calls
        // leave it unchanged.
        characterEncoding = charsetName;
    }

    /** Return the product information in html format. */
    public static String getProductInfoHtml() {
        StringBuilder builder = new StringBuilder(128);

        ResourceBundle bundle = ResourceBundle.getBundle("com/solsara/gui/locales/Bundle");

        String edition = "Community";
        // Any 'E' record gives Enterprise and stops the scan; otherwise any 'S' record gives
        // Standard, and an empty map keeps Community. Records S then E, or E then S, both yield
        // Enterprise.
        for (LicenceRecord lr : solsara.AppConfig.licenceRecords.values()) {
            if (lr.edition == 'S') {
                edition = "Standard";
            }

            if (lr.edition == 'E') {
                edition = "Enterprise";
                break;
            }
        }

        builder.append(licenceAnnouncementFor(bundle, edition));
        // append line feed
        builder.append("<br>");
        builder.append(bundle.getString("product_more_data_contact"));

        return builder.toString();
    }

    /** Return the product information in plain text format. */
    public static String getProductInfoText() {
        // Same edition choice as getProductInfoHtml, joined with a newline instead of a break tag
        // for console output.
        StringBuilder builder = new StringBuilder(128);

        ResourceBundle bundle = ResourceBundle.getBundle("com/solsara/gui/locales/Bundle");

        String edition = "Community";
        for (LicenceRecord lr : solsara.AppConfig.licenceRecords.values()) {
            if (lr.edition == 'S') {
                edition = "Standard";
            }

            if (lr.edition == 'E') {
                edition = "Enterprise";
                break;
            }
        }

        builder.append(licenceAnnouncementFor(bundle, edition));
        // append line feed
        builder.append("\n");
        builder.append(bundle.getString("product_more_data_contact"));

        return builder.toString();
    }

    /** Return composite html text of product information. */
    public static String getLicenceAnnouncement(boolean isEnterprise) {
        // Each flag reuses its cached string; the first call for either flag builds and caches
        // both variants at once.
        if (!isEnterprise) {
            if (cachedLicenceText != null) {
                return cachedLicenceText;
            }
        } else {
            if (cachedLicenceTextAlt != null) {
                return cachedLicenceTextAlt;
            }
        }

        StringBuilder builder = new StringBuilder(256);
        StringBuilder builder_report = new StringBuilder(256);

        ResourceBundle bundle = ResourceBundle.getBundle("com/solsara/gui/locales/Bundle");

        // The non-enterprise text opens with the community licence line, the other variant with
        // the deleted-data line; both then end with the enterprise line and the contact line.
        builder.append(bundle.getString("product_community_licence_announcement")).append("<br>");
        builder_report.append(bundle.getString("product_community_deleted_data_announcement")).append("<br>");

        builder.append(bundle.getString("product_enterprise_licence_announcement")).append("<br>");
        builder.append(bundle.getString("product_more_data_contact"));

        builder_report.append(bundle.getString("product_enterprise_licence_announcement")).append("<br>");
        builder_report.append(bundle.getString("product_more_data_contact"));

        cachedLicenceText = builder.toString();
        cachedLicenceTextAlt = builder_report.toString();

        if (!isEnterprise) {
            return cachedLicenceText;
        } else {
            return cachedLicenceTextAlt;
        }
    }

    private static String licenceAnnouncementFor(ResourceBundle bundle, String edition) {
        // Any edition name other than the three known ones falls back to the community
        // announcement.
        if (edition.equals("Community")) {
            return bundle.getString("product_community_licence_announcement");
        } else if (edition.equals("Standard")) {
            return bundle.getString("product_standard_licence_announcement");
        } else if (edition.equals("Enterprise")) {
            return bundle.getString("product_enterprise_licence_announcement");
        } else {
            return bundle.getString("product_community_licence_announcement");
        }
    }

    public boolean getBigEndian() {
        return bigEndian;
    }

    public void setBigEndian(boolean bigEndian) {
        this.bigEndian = bigEndian;
    }

    public int getDbType() {
        return dbType;
    }

    public void setDbType(int dbType) {
        this.dbType = dbType;
    }

    public String getCharsetName() {
        return charsetName;
    }

    public void setCharsetName(String charsetName) {
        // A null name is ignored and the previous value, UTF8 by default, is kept;
        // setCharacterEncoding has no such check.
        if (charsetName != null) {
            this.charsetName = charsetName;
        }
    }

    public String getWideCharsetName() {
        return wideCharsetName;
    }

    public void setWideCharsetName(String wideCharsetName) {
        if (wideCharsetName != null) {
            this.wideCharsetName = wideCharsetName;
        }
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void generateDbName() {
        // The name is "DB_" followed by HexUtil.nextKey(); the 24 is only the builder's starting
        // capacity, not a length limit.
        dbName = new StringBuilder(24).append("DB_").append(HexUtil.nextKey()).toString();
    }

    public int getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public boolean isDbChecked() {
        return dbChecked;
    }

    public void setDbChecked(boolean dbChecked) {
        this.dbChecked = dbChecked;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }
}
