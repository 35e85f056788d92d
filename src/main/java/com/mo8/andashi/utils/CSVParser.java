/*
 * Splits a line in one pass with two flags: quoted while inside quotes, and start while at a
 * field's first character.
 */
package com.mo8.andashi.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits one CSV line into its fields. A field that starts with a quote may hold commas, and a
 * doubled quote inside it stands for one quote.
 */
public class CSVParser {

	public List<String> parse(String line) throws CSVParseException {
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false, start = true;
		int n = line.length();
		for (int i = 0; i < n; i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c != '"') {
					field.append(c);
				} else if (i + 1 < n && line.charAt(i + 1) == '"') {
					field.append(c);
					i++;
				} else {
					quoted = false;
				}
			} else if (c == ',') {
				fields.add(field.toString());
				field.setLength(0);
				start = true;
				continue;
			} else if (c == '"' && start) {
				quoted = true;
			} else {
				field.append(c);
			}
			start = false;
		}
		if (quoted) {
			throw new CSVParseException("Unterminated quote: " + line);
		}
		// An empty line or a trailing comma still adds a last, empty field.
		fields.add(field.toString());
		return fields;
	}
}
