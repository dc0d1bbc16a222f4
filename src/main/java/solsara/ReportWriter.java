/*
 * Renders datafile block maps into report files: a JSON file with output file hashes and
 * per-datafile counts, a CSV summary, a CSV of per-block candidates, a CSV of missing block ranges
 * and an HTML page. Each public method builds the whole text in a StringBuilder and writes it in
 * one call as UTF-8, creating or overwriting the target file. Names and paths pass through a
 * format-specific escaper that turns null into an empty string. The writer holds no state, so its
 * methods can run in any order.
 */
package solsara;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

public final class ReportWriter {
    /**
     * Separators are chosen by i + 1 < size, so the last element has no trailing comma and an
     * empty list gives an empty array; an output file with no entry in hashes gets an empty
     * sha256.
     */
    public void writeJsonReport(ExtentGroups extentGroups, List<Path> outputFiles, Map<Path, String> hashes, Path path) throws IOException {
        StringBuilder json = new StringBuilder();
        json.append("{\n");
        // Instant.toString prints an ISO-8601 UTC timestamp.
        json.append("  \"generated_at\": \"").append(Instant.now()).append("\",\n");
        json.append("  \"datafile_count\": ").append(extentGroups.getCount()).append(",\n");
        json.append("  \"rebuilt_files\": [\n");
        for (int i = 0; i < outputFiles.size(); i++) {
            Path file = outputFiles.get(i);
            json.append("    {\"path\": \"").append(escape(file.toString())).append("\", \"sha256\": \"").append(hashes.getOrDefault(file, "")).append("\"}");
            json.append(i + 1 < outputFiles.size() ? ",\n" : "\n");
        }
        json.append("  ],\n");
        json.append("  \"plans\": [\n");
        for (int i = 0; i < extentGroups.getEntries().size(); i++) {
            appendPlanJson(json, extentGroups.getEntries().get(i));
            json.append(i + 1 < extentGroups.getEntries().size() ? ",\n" : "\n");
        }
        json.append("  ]\n");
        json.append("}\n");
        Files.writeString(path, json.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Values follow header order, taking tablespace from getFileName, file_no from
     * getFileStartBlock, expected_blocks from getEndBlock and conflicts from countCorrupt.
     */
    public void writeCsvSummary(ExtentGroups extentGroups, Path path) throws IOException {
        StringBuilder csv = new StringBuilder();
        csv.append("database,dbid,tablespace,file_no,block_size,expected_blocks,found_blocks,missing_blocks,conflicts,health_rate\n");
        for (FileBlocks entry : extentGroups.getEntries()) {
            DataFile file = entry.getDatafile();
            csv.append(csvEscape(file.getIdentity().getName())).append(',')
                    .append(file.getIdentity().getDbid()).append(',')
                    .append(csvEscape(file.getFileName())).append(',')
                    .append(file.getFileStartBlock()).append(',')
                    .append(file.getBlockSize()).append(',')
                    .append(entry.getEndBlock()).append(',')
                    .append(entry.countWithData()).append(',')
                    .append(entry.countMissing()).append(',')
                    .append(entry.countCorrupt()).append(',')
                    .append(String.format(Locale.ROOT, "%.2f", entry.getPresentPercent()))
                    .append('\n');
        }
        Files.writeString(path, csv.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Writes one row per enabled group: the group's root fills the selected columns, and all its
     * items are joined into the last column.
     */
    public void writeCandidatesCsv(ExtentGroups extentGroups, Path path) throws IOException {
        StringBuilder csv = new StringBuilder();
        csv.append("datafile,block_no,candidate_count,selected_source,selected_offset,selected_score,candidates\n");
        for (FileBlocks entry : extentGroups.getEntries()) {
            for (Batch group : entry.getBlocks().values()) {
                if (!group.isEnabled()) {
                    continue;
                }
                BlockHeader selected = group.getRoot();
                csv.append(csvEscape(entry.getDatafile().getDisplayName())).append(',')
                        .append(group.getId()).append(',')
                        .append(group.getItems().size()).append(',')
                        .append(csvEscape(selected.getLabel())).append(',')
                        .append(selected.getSourceOffset()).append(',')
                        .append(selected.getScore()).append(',')
                        .append(csvEscape(joinCandidates(group.getItems())))
                        .append('\n');
            }
        }
        Files.writeString(path, csv.toString(), StandardCharsets.UTF_8);
    }

    /**
     * A block counts as missing when the entry's block map has no key for it. E.g. getEndBlock 10
     * with blocks 0, 1, 5, 6 and 7 present gives rows 2 to 4 and 8 to 9, each with count 3; a
     * getEndBlock of 0 or less gives no rows.
     */
    public void writeGapsCsv(ExtentGroups extentGroups, Path path) throws IOException {
        StringBuilder csv = new StringBuilder();
        csv.append("datafile,start_block,end_block,count\n");
        for (FileBlocks entry : extentGroups.getEntries()) {
            // -1 marks that no gap is open.
            long gapStart = -1;
            for (long block = 0; block < entry.getEndBlock(); block++) {
                boolean missing = !entry.getBlocks().containsKey(block);
                if (missing && gapStart < 0) {
                    gapStart = block;
                } else if (!missing && gapStart >= 0) {
                    appendGapRow(csv, entry, gapStart, block - 1);
                    gapStart = -1;
                }
            }
            // Closes a gap that runs to the last block, whose end the loop never sees.
            if (gapStart >= 0) {
                appendGapRow(csv, entry, gapStart, entry.getEndBlock() - 1);
            }
        }
        Files.writeString(path, csv.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Rows with a corrupt count above zero get the warn class for highlighting; the database cell
     * uses getDisplayName, where the CSV uses getName.
     */
    public void writeHtmlReport(ExtentGroups extentGroups, List<Path> outputFiles, Map<Path, String> hashes, Path path) throws IOException {
        StringBuilder html = new StringBuilder();
        html.append("<!doctype html><html><head><meta charset=\"utf-8\"><title>Oracle Block Rebuilder Report</title>");
        html.append("<style>body{font-family:Arial,sans-serif}table{border-collapse:collapse;width:100%}");
        html.append("td,th{border:1px solid #ddd;padding:6px}th{background:#f5f5f5}.warn{background:#fff5d6}</style>");
        html.append("</head><body><h1>Oracle Block Rebuilder Report</h1>");
        html.append("<h2>Datafiles</h2><table><tr><th>Database</th><th>Tablespace</th><th>File</th>");
        html.append("<th>Block Size</th><th>Found</th><th>Missing</th><th>Conflicts</th><th>Health</th></tr>");
        for (FileBlocks entry : extentGroups.getEntries()) {
            DataFile file = entry.getDatafile();
            html.append(entry.countCorrupt() > 0 ? "<tr class=\"warn\">" : "<tr>");
            html.append("<td>").append(escapeHtml(file.getIdentity().getDisplayName())).append("</td>");
            html.append("<td>").append(escapeHtml(file.getFileName())).append("</td>");
            html.append("<td>").append(file.getFileStartBlock()).append("</td>");
            html.append("<td>").append(file.getBlockSize()).append("</td>");
            html.append("<td>").append(entry.countWithData()).append("</td>");
            html.append("<td>").append(entry.countMissing()).append("</td>");
            html.append("<td>").append(entry.countCorrupt()).append("</td>");
            // Unlike the CSV, this uses the default locale, so the decimal mark may differ; %%
            // prints a literal percent sign, e.g. 97.5 becomes 97.50%.
            html.append("<td>").append(String.format("%.2f%%", entry.getPresentPercent())).append("</td></tr>");
        }
        html.append("</table><h2>Output Files</h2><table><tr><th>Path</th><th>SHA-256</th></tr>");
        for (Path file : outputFiles) {
            html.append("<tr><td>").append(escapeHtml(file.toString())).append("</td><td>")
                    .append(hashes.getOrDefault(file, ""))
                    .append("</td></tr>");
        }
        html.append("</table></body></html>");
        Files.writeString(path, html.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Writes one plan object; conflict_blocks comes last with no comma, and the caller adds the
     * separator after the closing brace.
     */
    private void appendPlanJson(StringBuilder json, FileBlocks entry) {
        DataFile file = entry.getDatafile();
        json.append("    {\n");
        json.append("      \"database\": \"").append(escape(file.getIdentity().getName())).append("\",\n");
        json.append("      \"dbid\": ").append(file.getIdentity().getDbid()).append(",\n");
        json.append("      \"tablespace\": \"").append(escape(file.getFileName())).append("\",\n");
        json.append("      \"file_no\": ").append(file.getFileStartBlock()).append(",\n");
        json.append("      \"block_size\": ").append(file.getBlockSize()).append(",\n");
        json.append("      \"output_blocks\": ").append(entry.getEndBlock()).append(",\n");
        json.append("      \"found_blocks\": ").append(entry.countWithData()).append(",\n");
        json.append("      \"missing_blocks\": ").append(entry.countMissing()).append(",\n");
        json.append("      \"conflict_blocks\": ").append(entry.countCorrupt()).append("\n");
        json.append("    }");
    }

    /**
     * Ends are inclusive, so start 2 and end 4 count 3 blocks.
     */
    private void appendGapRow(StringBuilder csv, FileBlocks entry, long start, long end) {
        csv.append(csvEscape(entry.getDatafile().getDisplayName())).append(',')
                .append(start).append(',')
                .append(end).append(',')
                .append(end - start + 1)
                .append('\n');
    }

    /**
     * Each candidate becomes label@offset#score, joined by a spaced pipe, e.g. a@4096#7 |
     * b@8192#5; an empty list gives an empty string.
     */
    private String joinCandidates(List<BlockHeader> candidates) {
        StringJoiner joiner = new StringJoiner(" | ");
        for (BlockHeader candidate : candidates) {
            joiner.add(candidate.getLabel() + "@" + candidate.getSourceOffset() + "#" + candidate.getScore());
        }
        return joiner.toString();
    }

    /**
     * Quotes a value only if it holds a comma, double quote or newline, doubling the inner quotes:
     * say "hi" becomes "say ""hi"""; null becomes an empty field.
     */
    private String csvEscape(String value) {
        String safe = value == null ? "" : value;
        if (safe.contains(",") || safe.contains("\"") || safe.contains("\n")) {
            return "\"" + safe.replace("\"", "\"\"") + "\"";
        }
        return safe;
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again; a\"b becomes a\\\"b.
     */
    private String escape(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * & is replaced first so the & of the entities added next is not escaped again; <a&b> becomes
     * &lt;a&amp;b&gt;.
     */
    private String escapeHtml(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
