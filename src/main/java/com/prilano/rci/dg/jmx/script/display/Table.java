package com.prilano.rci.dg.jmx.script.display;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Text table: headers padded to their column widths, a rule under them, then one line per row with
 * each cell formatted as String.format("%" + format, cell).
 */
public class Table {
	private String[] headers;
	private int[] widths;
	private String[] formats;
	private PrintWriter out;
	private List<List<?>> rows = new ArrayList<List<?>>();

	public Table(String[] headers, int[] widths, String[] formats, PrintWriter out) {
		this.headers = headers;
		this.widths = widths;
		this.formats = formats;
		this.out = out;
	}

	public void addRow(List<?> row) {
		rows.add(row);
	}

	public void print() {
		StringBuilder header = new StringBuilder();
		StringBuilder rule = new StringBuilder();
		for (int i = 0; i < headers.length; i++) {
			// Only headers are padded here. Cells get no width, so each entry of formats must
			// carry its own, e.g. "-20s" or "10d".
			header.append(String.format("%-" + widths[i] + "s ", headers[i]));
			rule.append("-".repeat(widths[i])).append(' ');
		}
		// stripTrailing drops the separator space after the last column.
		out.println(header.toString().stripTrailing());
		out.println(rule.toString().stripTrailing());
		for (List<?> row : rows) {
			StringBuilder line = new StringBuilder();
			// This loops over the row's cells, not the headers. A row with more cells than formats
			// throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < row.size(); i++) {
				line.append(String.format("%" + formats[i], row.get(i))).append(' ');
			}
			out.println(line.toString().stripTrailing());
		}
		out.flush();
	}
}
