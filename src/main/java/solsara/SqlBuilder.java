/*
 * Builds INSERT, UPDATE and DELETE statement text through fluent builders that share one
 * SqlFormatter. The formatter supplies keywords, identifier formatting, literal formatting,
 * newline, indent and the statement terminator. Each builder collects pieces in lists and
 * assembles them only in build(). Values passed as raw strings are inserted verbatim, while the
 * string, number and bytes variants go through the formatter. buildInsert and buildDelete are
 * static shortcuts that use a default SqlFormatter.
 */
package solsara;

import java.util.ArrayList;
import java.util.List;

public class SqlBuilder {
	private final SqlFormatter dialect;
	private final StringBuilder buffer;

	public SqlBuilder() {
		this(new SqlFormatter());
	}

	/**
	 * Every builder created by this instance receives this same dialect.
	 */
	public SqlBuilder(SqlFormatter dialect) {
		this.dialect = dialect;
		this.buffer = new StringBuilder();
	}

	public InsertBuilder insertInto() {
		return new InsertBuilder(dialect);
	}

	public UpdateBuilder update() {
		return new UpdateBuilder(dialect);
	}

	public DeleteBuilder delete() {
		return new DeleteBuilder(dialect);
	}

	/**
	 * Pairs columns and values by index up to the shorter array, so extra entries are dropped; for
	 * example three columns and two values give two columns. A null array yields an empty "()"
	 * list, and values are inserted as raw SQL.
	 */
	public static String buildInsert(String table, String[] columns, String[] values) {
		InsertBuilder builder = new SqlBuilder().insertInto().setTable(table);

		if (columns != null && values != null) {
			int count = Math.min(columns.length, values.length);
			for (int i = 0; i < count; i++) {
				builder.addColumn(columns[i], values[i]);
			}
		}

		return builder.build();
	}

	/**
	 * Produces a DELETE whose only condition is ROWID equal to the quoted rowid.
	 */
	public static String buildDelete(String table, String rowid) {
		return new SqlBuilder()
				.delete()
				.setTable(table)
				.addRowIdCondition(rowid)
				.build();
	}

	/**
	 * Columns and values are kept in parallel lists; every add method appends to both, so index i
	 * of one always matches index i of the other.
	 */
	public static class InsertBuilder {
		private final SqlFormatter dialect;
		private String table;
		private final List<String> columns;
		private final List<String> values;
		private String hint;

		InsertBuilder(SqlFormatter dialect) {
			this.dialect = dialect;
			this.columns = new ArrayList();
			this.values = new ArrayList();
		}

		public InsertBuilder setTable(String table) {
			this.table = table;
			return this;
		}

		/**
		 * The value is raw SQL text and is not quoted or escaped here.
		 */
		public InsertBuilder addColumn(String column, String value) {
			columns.add(column);
			values.add(value);
			return this;
		}

		public InsertBuilder addCurrentTimeColumn(String column) {
			columns.add(column);
			// CURRENT_TIMESTAMP goes through applyCase so its letter case follows the dialect.
			values.add(dialect.applyCase("CURRENT_TIMESTAMP"));
			return this;
		}

		public InsertBuilder addStringColumn(String column, String value) {
			columns.add(column);
			values.add(dialect.quoteString(value));
			return this;
		}

		public InsertBuilder addNumberColumn(String column, Number value) {
			columns.add(column);
			values.add(dialect.formatNumber(value));
			return this;
		}

		public InsertBuilder addBytesColumn(String column, byte[] value) {
			columns.add(column);
			values.add(dialect.formatRawHex(value));
			return this;
		}

		public InsertBuilder setHint(String hint) {
			this.hint = hint;
			return this;
		}

		/**
		 * Renders an optional hint comment line, then INSERT INTO table (cols), a newline, VALUES
		 * (vals), and finally the dialect terminator. With no columns added, both lists render as
		 * "()".
		 */
		public String build() {
			StringBuilder sb = new StringBuilder();

			if (hint != null) {
				sb.append(dialect.sqlComment(hint)).append(dialect.getNewline());
			}

			sb.append(dialect.keywordInsert()).append(" ");
			sb.append(dialect.keywordInto()).append(" ");
			sb.append(dialect.formatIdentifier(table));

			sb.append(" (");
			for (int i = 0; i < columns.size(); i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(dialect.formatIdentifier(columns.get(i)));
			}
			sb.append(")");

			sb.append(dialect.getNewline());
			sb.append(dialect.keywordValues()).append(" ");
			sb.append("(");

			for (int i = 0; i < values.size(); i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(values.get(i));
			}
			sb.append(")");

			return dialect.terminate(sb.toString());
		}
	}

	/**
	 * Assignments and conditions are rendered into strings when they are added, so the dialect is
	 * applied at add time rather than in build.
	 */
	public static class UpdateBuilder {
		private final SqlFormatter dialect;
		private String table;
		private final List<String> assignments;
		private final List<String> conditions;
		private String hint;

		UpdateBuilder(SqlFormatter dialect) {
			this.dialect = dialect;
			this.assignments = new ArrayList();
			this.conditions = new ArrayList();
		}

		public UpdateBuilder setTable(String table) {
			this.table = table;
			return this;
		}

		/**
		 * rawValue is appended verbatim after " = ".
		 */
		public UpdateBuilder addAssignment(String column, String rawValue) {
			assignments.add(dialect.formatIdentifier(column) + " = " + rawValue);
			return this;
		}

		public UpdateBuilder addCurrentTimeAssignment(String column) {
			assignments.add(dialect.formatIdentifier(column) + " = " + dialect.applyCase("CURRENT_TIMESTAMP"));
			return this;
		}

		public UpdateBuilder addStringAssignment(String column, String value) {
			assignments.add(dialect.formatIdentifier(column) + " = " + dialect.quoteString(value));
			return this;
		}

		public UpdateBuilder addNumberAssignment(String column, Number value) {
			assignments.add(dialect.formatIdentifier(column) + " = " + dialect.formatNumber(value));
			return this;
		}

		/**
		 * The condition text is stored unchanged; no identifier formatting is applied.
		 */
		public UpdateBuilder addRawCondition(String condition) {
			conditions.add(condition);
			return this;
		}

		public UpdateBuilder addCondition(String column, String rawValue) {
			conditions.add(dialect.formatIdentifier(column) + " = " + rawValue);
			return this;
		}

		public UpdateBuilder addNullCondition(String column) {
			conditions.add(dialect.formatIdentifier(column) + " " + dialect.keywordIsNull());
			return this;
		}

		public UpdateBuilder addRowIdCondition(String rowid) {
			// The ROWID column name is written literally and bypasses formatIdentifier and
			// applyCase; only the value is quoted.
			conditions.add("ROWID = " + dialect.quoteString(rowid));
			return this;
		}

		public UpdateBuilder setHint(String hint) {
			this.hint = hint;
			return this;
		}

		/**
		 * Assignments are joined by a comma, newline and indent. Conditions follow WHERE and are
		 * joined by newline, indent and AND. With no assignments, SET is followed by nothing.
		 */
		public String build() {
			StringBuilder sb = new StringBuilder();

			if (hint != null) {
				sb.append(dialect.sqlComment(hint)).append(dialect.getNewline());
			}

			sb.append(dialect.keywordUpdate()).append(" ");
			sb.append(dialect.formatIdentifier(table));

			sb.append(dialect.getNewline());
			sb.append(dialect.keywordSet()).append(" ");

			// Example: assignments "A = 1" and "B = 2" render as "SET A = 1," then a newline, the
			// indent and "B = 2".
			for (int i = 0; i < assignments.size(); i++) {
				if (i > 0) {
					sb.append(",").append(dialect.getNewline()).append(dialect.getIndent());
				}
				sb.append(assignments.get(i));
			}

			// With no conditions, no WHERE clause is emitted.
			if (!conditions.isEmpty()) {
				sb.append(dialect.getNewline());
				sb.append(dialect.keywordWhere()).append(" ");

				for (int i = 0; i < conditions.size(); i++) {
					if (i > 0) {
						sb.append(dialect.getNewline()).append(dialect.getIndent());
						sb.append(dialect.keywordAnd()).append(" ");
					}
					sb.append(conditions.get(i));
				}
			}

			return dialect.terminate(sb.toString());
		}
	}

	/**
	 * Conditions are stored as rendered strings at add time, the same way as in UpdateBuilder.
	 */
	public static class DeleteBuilder {
		private final SqlFormatter dialect;
		private String table;
		private final List<String> conditions;
		private String hint;

		DeleteBuilder(SqlFormatter dialect) {
			this.dialect = dialect;
			this.conditions = new ArrayList();
		}

		public DeleteBuilder setTable(String table) {
			this.table = table;
			return this;
		}

		public DeleteBuilder addRawCondition(String condition) {
			conditions.add(condition);
			return this;
		}

		public DeleteBuilder addCondition(String column, String rawValue) {
			conditions.add(dialect.formatIdentifier(column) + " = " + rawValue);
			return this;
		}

		public DeleteBuilder addRowIdCondition(String rowid) {
			conditions.add("ROWID = " + dialect.quoteString(rowid));
			return this;
		}

		public DeleteBuilder setHint(String hint) {
			this.hint = hint;
			return this;
		}

		/**
		 * Renders an optional hint line, then DELETE FROM table, then an optional WHERE clause
		 * whose conditions are joined by newline, indent and AND, followed by the terminator.
		 */
		public String build() {
			StringBuilder sb = new StringBuilder();

			if (hint != null) {
				sb.append(dialect.sqlComment(hint)).append(dialect.getNewline());
			}

			sb.append(dialect.keywordDelete()).append(" ");
			sb.append(dialect.keywordFrom()).append(" ");
			sb.append(dialect.formatIdentifier(table));

			// With no conditions, no WHERE clause is emitted.
			if (!conditions.isEmpty()) {
				sb.append(dialect.getNewline());
				sb.append(dialect.keywordWhere()).append(" ");

				for (int i = 0; i < conditions.size(); i++) {
					if (i > 0) {
						sb.append(dialect.getNewline()).append(dialect.getIndent());
						sb.append(dialect.keywordAnd()).append(" ");
					}
					sb.append(conditions.get(i));
				}
			}

			return dialect.terminate(sb.toString());
		}
	}
}
