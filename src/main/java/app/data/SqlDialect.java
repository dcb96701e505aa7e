/*
 * Reads a database dialect description from an XML node into public settings. These cover quote
 * characters, the row-id, timestamp and SQL field names, row-id length, transaction and subquery
 * support, escape characters, initialization statements and a date format. Each setting starts at
 * a default and most are replaced only when the node gives a non-empty value. With no node, the
 * dialect is named JDB and keeps every default. replaceEscapes later applies the escape table to
 * text.
 */
package app.data;

import app.core.XmlNode;
import app.core.XmlNodeList;

import app.util.StringUtils;
import app.util.ValueConverter;

import app.xml.XmlUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SqlDialect {
	public final String name;
	public boolean transactions;
	public String rowidField;
	public String timestampField;
	public boolean subqueries;
	public String tableQuoteStart;
	public String tableQuoteEnd;
	public String fieldQuoteStart;
	public String fieldQuoteEnd;
	public String sqlField;
	public boolean hasEscapes;
	public int rowidLength;
	public String dateFormat;
	public XmlNode config;
	public boolean probe;
	public final Vector initStrings;
	public final Hashtable escapeChars;

	public SqlDialect(XmlNode cfg) {
		this.transactions = true;
		this.rowidField = "ROWID";
		this.timestampField = "TIMESTAMP";
		this.sqlField = "SQL";
		this.initStrings = new Vector();
		this.escapeChars = new Hashtable();
		this.dateFormat = this.defaultDateFormat();
		// The row-id length defaults to 35 and is replaced only by a positive length attribute.
		this.rowidLength = 35;
		this.config = cfg;
		if (this.config == null) {
			this.name = "JDB";
			return;
		}

		this.name = XmlUtils.getAttribute(this.config, "name");
		String val = XmlUtils.getAttribute(this.config, "probe");
		if (!StringUtils.isEmpty(val)) {
			this.probe = StringUtils.parseBoolean(val, false);
		}

		XmlNode node = this.config.selectNode("tablequote");
		if (node != null) {
			String quote = XmlUtils.getAttribute(node, "value");
			if (!StringUtils.isEmpty(quote)) {
				// A single character quotes both sides. A longer value splits after its first
				// character, so "[]" gives "[" and "]".
				if (quote.length() == 1) {
					this.tableQuoteEnd = quote;
					this.tableQuoteStart = quote;
				} else {
					this.tableQuoteStart = quote.substring(0, 1);
					this.tableQuoteEnd = quote.substring(1);
				}
			}
		}

		node = this.config.selectNode("fieldquote");
		if (node != null) {
			String fieldQuote = XmlUtils.getAttribute(node, "value");
			if (!StringUtils.isEmpty(fieldQuote)) {
				// Same rule as for table quotes.
				if (fieldQuote.length() == 1) {
					this.fieldQuoteEnd = fieldQuote;
					this.fieldQuoteStart = fieldQuote;
				} else {
					this.fieldQuoteStart = fieldQuote.substring(0, 1);
					this.fieldQuoteEnd = fieldQuote.substring(1);
				}
			}
		}

		node = this.config.selectNode("rowid-field");
		if (node != null) {
			val = XmlUtils.getAttribute(node, "name");
			if (!StringUtils.isEmpty(val)) {
				this.rowidField = val;
			}

			String len = XmlUtils.getAttribute(node, "length");
			if (!StringUtils.isEmpty(len)) {
				int verify = ValueConverter.toInt(len);
				if (verify > 0) {
					this.rowidLength = verify;
				}
			}
		}

		node = this.config.selectNode("timestamp-field");
		if (node != null) {
			val = XmlUtils.getAttribute(node, "name");
			if (!StringUtils.isEmpty(val)) {
				this.timestampField = val;
			}
		}

		node = this.config.selectNode("sql-field");
		if (node != null) {
			val = XmlUtils.getAttribute(node, "name");
			if (!StringUtils.isEmpty(val)) {
				this.sqlField = val;
			}
		}

		node = this.config.selectNode("transactions");
		if (node != null) {
			val = XmlUtils.getAttribute(node, "value");
			if (!StringUtils.isEmpty(val)) {
				this.transactions = StringUtils.parseBoolean(val, true);
			}
		}

		node = this.config.selectNode("subqueries");
		if (node != null) {
			val = XmlUtils.getAttribute(node, "value");
			if (!StringUtils.isEmpty(val)) {
				this.subqueries = StringUtils.parseBoolean(val, false);
			}
		}

		node = this.config.selectNode("escape-chars");
		if (node != null) {
			XmlNodeList esc = node.getChildNodesByName("char");

			for (int i = 0; i < esc.count(); ++i) {
				XmlNode charNode = esc.get(i);
				String char1 = XmlUtils.getAttribute(charNode, "value");
				String char2 = XmlUtils.getAttribute(charNode, "escape-to");
				if (!StringUtils.isEmpty(char1) && !StringUtils.isEmpty(char2)) {
					// Only pairs with both value and escape-to are kept; a repeated value keeps
					// its last replacement.
					this.escapeChars.put(char1, char2);
				}
			}
		}

		// Computed once here, so entries added to escapeChars later do not change hasEscapeChars.
		this.hasEscapes = !this.escapeChars.isEmpty();
		XmlNodeList initNodes = this.config.getChildNodesByName("initialize-string");

		// Each non-empty initialize-string is kept in document order.
		for (int i = 0; i < initNodes.count(); ++i) {
			String initString = XmlUtils.getAttribute(initNodes.get(i), "value");
			if (!StringUtils.isEmpty(initString)) {
				this.initStrings.addElement(initString);
			}
		}

		node = this.config.selectNode("date");
		if (node != null) {
			String format = XmlUtils.getAttribute(node, "format");
			String order = XmlUtils.getAttribute(node, "order");
			// normalize defaults to true when the attribute is absent.
			boolean normalize = StringUtils.parseBoolean(XmlUtils.getAttribute(node, "normalize"), true);
			if (StringUtils.isEmpty(order)) {
				order = "dmy";
			}

			if (StringUtils.isEmpty(order)) {
				order = StringUtils.safeString(this.dateFormat);
			}

			// A normalized format is "##", then the first character of format, then the order, so
			// format "/" with no order gives "##/dmy". Otherwise each __date__ in format is
			// replaced by the order, so "D(__date__)" with order ymd gives "D(ymd)".
			if (normalize) {
				if (StringUtils.isEmpty(format)) {
					throw new IllegalArgumentException("Empty format attribute");
				}

				this.dateFormat = "##" + format.charAt(0) + order;
			} else {
				this.dateFormat = StringUtils.replaceAll(format, "__date__", order);
			}
		}

	}

	/**
	 * Keys are applied one after another in Hashtable order, so a later key can also match text
	 * that an earlier replacement produced. With no escapes, the text comes back unchanged.
	 */
	public String replaceEscapes(String text) {
		if (this.escapeChars.isEmpty()) {
			return text;
		} else {
			Enumeration e = this.escapeChars.keys();

			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				if (text.contains(key)) {
					text = StringUtils.replaceAll(text, key, (String) this.escapeChars.get(key));
				}
			}

			return text;
		}
	}

	public final String defaultDateFormat() {
		return "dmy";
	}

	public XmlNode getConfig() {
		return this.config;
	}

	public boolean hasEscapeChars() {
		return this.hasEscapes;
	}
}
