/*
 * Resolves the character set used to decode text, either from a numeric code page or from an alias
 * string, through two fixed tables filled once in the static initializer. Both public lookups pass
 * the table entry to lookupCharset, which turns a missing, blank or unsupported name into UTF-8,
 * so callers get a Charset rather than an exception.
 */
package solsara;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Database-facing charset lookup.
 *
 * <p>Maps numeric code pages and charset aliases to Java charsets, falling back
 * to UTF-8 when a name is unknown or unsupported.
 */
public final class CharsetLookup {

    /**
     * Keys are code page numbers and values are Java charset names; several numbers share one
     * charset, and the map is written only from the static block.
     */
    private static final Map<Integer, String> codePages = new HashMap<>();
    /**
     * Keys are stored upper-case so that forName, which upper-cases its input, matches aliases
     * regardless of case.
     */
    private static final Map<String, String> namedCharsets = new HashMap<>();

    static {
        // A repeated key would replace the earlier entry, since HashMap.put overwrites.
        putCodePage(1, "US-ASCII");
        putCodePage(2, "ISO-8859-1");
        putCodePage(4, "IBM437");
        putCodePage(10, "IBM850");
        putCodePage(28, "IBM858");
        putCodePage(31, "ISO-8859-1");
        putCodePage(32, "ISO-8859-2");
        putCodePage(35, "ISO-8859-5");
        putCodePage(36, "ISO-8859-6");
        putCodePage(37, "ISO-8859-7");
        putCodePage(38, "ISO-8859-8");
        putCodePage(39, "ISO-8859-9");
        putCodePage(41, "windows-874");
        putCodePage(45, "windows-1258");
        putCodePage(46, "ISO-8859-15");
        putCodePage(47, "ISO-8859-13");
        putCodePage(150, "IBM852");
        putCodePage(152, "IBM866");
        putCodePage(154, "IBM862");
        putCodePage(156, "IBM857");
        putCodePage(170, "windows-1250");
        putCodePage(171, "windows-1251");
        putCodePage(174, "windows-1253");
        putCodePage(175, "windows-1255");
        putCodePage(177, "windows-1254");
        putCodePage(178, "windows-1252");
        putCodePage(179, "windows-1257");
        putCodePage(196, "KOI8-R");
        putCodePage(197, "IBM775");
        putCodePage(390, "IBM863");
        putCodePage(560, "windows-1256");
        putCodePage(830, "EUC-JP");
        putCodePage(831, "EUC-JP");
        putCodePage(832, "Shift_JIS");
        putCodePage(834, "Shift_JIS");
        putCodePage(837, "EUC-JP");
        putCodePage(838, "Shift_JIS");
        putCodePage(840, "EUC-KR");
        putCodePage(846, "MS949");
        putCodePage(850, "GB2312");
        putCodePage(852, "GBK");
        putCodePage(854, "GB18030");
        putCodePage(865, "Big5");
        putCodePage(867, "Big5");
        putCodePage(868, "Big5");
        putCodePage(871, "UTF-8");
        putCodePage(873, "UTF-8");
        putCodePage(992, "Big5");
        putCodePage(2000, "UTF-16BE");

        putAlias("US7ASCII", "US-ASCII");
        putAlias("AL32UTF8", "UTF-8");
        putAlias("UTF8", "UTF-8");
        putAlias("AL16UTF16", "UTF-16BE");
        putAlias("ZHS16GBK", "GBK");
        putAlias("ZHS16CGB231280", "GB2312");
        putAlias("ZHS32GB18030", "GB18030");
        putAlias("ZHT16BIG5", "Big5");
        putAlias("ZHT16MSWIN950", "Big5");
        putAlias("ZHT16HKSCS", "Big5");
        putAlias("JA16SJIS", "Shift_JIS");
        putAlias("JA16EUC", "EUC-JP");
        putAlias("KO16KSC5601", "EUC-KR");
        putAlias("KO16MSWIN949", "MS949");
        putAlias("WE8MSWIN1252", "windows-1252");
        putAlias("WE8ISO8859P1", "ISO-8859-1");
        putAlias("EE8MSWIN1250", "windows-1250");
        putAlias("CL8MSWIN1251", "windows-1251");
    }

    private CharsetLookup() {
    }

    /**
     * Returns the charset for a numeric code page.
     */
    public static Charset forCodePage(int codePage) {
        // An unlisted number such as 3 finds no entry, and the resulting null makes lookupCharset
        // return UTF-8.
        return lookupCharset(codePages.get(codePage));
    }

    /**
     * Returns the charset for a charset alias; null yields UTF-8.
     */
    public static Charset forName(String name) {
        if (name == null) {
            return StandardCharsets.UTF_8;
        }
        // Input is trimmed and upper-cased with Locale.ROOT, so " al32utf8 " finds AL32UTF8 and
        // yields UTF-8. Only aliases are keys: a plain Java name such as "windows-1252" finds
        // nothing and also yields UTF-8.
        return lookupCharset(namedCharsets.get(name.trim().toUpperCase(Locale.ROOT)));
    }

    /**
     * Returns UTF-16BE.
     */
    public static Charset defaultCharset() {
        // Fixed value, independent of both tables and distinct from the UTF-8 fallback used by the
        // lookups.
        return StandardCharsets.UTF_16BE;
    }

    private static Charset lookupCharset(String charsetName) {
        if (charsetName == null || charsetName.isBlank()) {
            return StandardCharsets.UTF_8;
        }
        // Charset.forName throws when the name is illegal or the runtime lacks the charset, for
        // example a runtime without MS949; either case yields UTF-8.
        try {
            return Charset.forName(charsetName);
        } catch (Exception e) {
            return StandardCharsets.UTF_8;
        }
    }

    private static void putCodePage(int codePage, String charsetName) {
        codePages.put(codePage, charsetName);
    }

    private static void putAlias(String alias, String charsetName) {
        namedCharsets.put(alias, charsetName);
    }
}
