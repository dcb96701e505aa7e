/*
 * Parses an infix expression into a postfix token list and evaluates that list with a stack. parse
 * clears tokens and fills them through parseTokens, which splits the text with nextToken and
 * orders operators by priority with isFollowedByHigher and parseHigher. process then pops two
 * values for each operator token and combines them through applyOperator and the arithmetic,
 * comparison and logical helpers. tokens and lastPriority are shared between these calls, so an
 * instance handles one expression at a time.
 */
package app.data;

import com.pelvera.android.utils.Utils;

import app.core.ChainProcessor;
import app.core.ContentSource;
import app.core.ItemChain;
import app.core.ValueToken;

import app.util.CalendarUtils;
import app.util.OperatorUtils;
import app.util.StringUtils;
import app.util.ValueConverter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

public final class ExpressionEvaluator implements ChainProcessor {
	public final ContentSource context;
	/**
	 * Postfix output of the parser; nested calls for parentheses and tighter operators append to
	 * this same list.
	 */
	public final ItemCollection tokens = new ItemCollection();
	public String numberFormat = "N6";
	/**
	 * add sets this to -3 for date plus date; parse does not clear it.
	 */
	public int errorCode;
	public String expression;
	/**
	 * Priority of the last operator handled at the current level, where 0 means none yet;
	 * parseTokens compares each new operator against it.
	 */
	public int lastPriority;
	/**
	 * Created by the first addName; until then hasKey returns false.
	 */
	public List names;

	public ExpressionEvaluator(ContentSource context) {
		this.context = context;
	}

	@Override
	public boolean hasKey(String key) {
		return names == null ? false : names.contains(key);
	}

	/**
	 * Two integral operands give an exact long sum, so 2 + 3 gives 5L. Otherwise a String on the
	 * left concatenates, a Calendar on the left moves by days, and anything else is summed as a
	 * double, so 2 + 2.5 gives 4.5.
	 */
	public final Object add(Object left, Object right) {
		if (!ValueConverter.isIntegral(left) || !ValueConverter.isIntegral(right)) {
			// Keep the calendar on the left so that "n + date" behaves like "date + n"
			if (!(left instanceof Calendar) && !(left instanceof String) && right instanceof Calendar) {
				Object temp = left;
				left = right;
				right = temp;
			}

			if (left instanceof String) {
				return StringUtils.asString(left) + StringUtils.asString(right);
			} else {
				if (left instanceof Calendar) {
					Calendar c = CalendarUtils.toCalendar(left);
					// A date plus a date has no meaning, so errorCode is set to -3 and null is
					// returned.
					if (right instanceof Calendar) {
						errorCode = -3;
						return null;
					} else {
						if (right instanceof Date) {
							errorCode = -3;
							return null;
						} else {
							if (c == null)
								throw new IllegalArgumentException(
										"Empty calendar object");
							// The number counts days, e.g. date + 3 is three days later.
							c.add(Calendar.DATE, ValueConverter.toIntegerBoxed(right)
									.intValue());
							return c;
						}
					}
				} else {
					return ValueConverter.toDouble(left) + ValueConverter.toDouble(right);
				}
			}
		} else {
			return ValueConverter.toLong(left) + ValueConverter.toLong(right);
		}
	}

	/**
	 * Records each name only once, so duplicates are ignored.
	 */
	public void addName(String name) {
		if (names == null)
			names = new ArrayList();

		if (!names.contains(name))
			names.add(name);
	}

	/**
	 * The left value picks the comparison. Numbers compare as longs when both are integral and as
	 * doubles otherwise. Two dates or calendars compare by time, and strings compare
	 * lexicographically. Other combinations and unknown operators give false.
	 */
	public final boolean compare(String op, Object left, Object right) {
		if (CalendarUtils.isNumber(left)) {
			if (CalendarUtils.isIntegral(left) && CalendarUtils.isIntegral(right)) {
				long first = ValueConverter.toLong(left);
				long second = ValueConverter.toLong(right);
				switch (op) {
				case "<":
					return first < second;
				case ">":
					return first > second;
				case "<=":
					return first <= second;
				case ">=":
					return first >= second;
				default:
					return false;
				}
			} else {
				double first = ValueConverter.toDouble(left);
				double second = ValueConverter.toDouble(right);
				switch (op) {
				case "<":
					return first < second;
				case ">":
					return first > second;
				case "<=":
					return first <= second;
				case ">=":
					return first >= second;
				default:
					return false;
				}
			}
		} else if (CalendarUtils.isDateOrCalendar(left) && CalendarUtils.isDateOrCalendar(right)) {
			Calendar c1 = CalendarUtils.toCalendar(left);
			// A value that cannot be converted is compared as the current time.
			if (c1 == null)
				c1 = Calendar.getInstance();

			Calendar c2 = CalendarUtils.toCalendar(right);
			if (c2 == null)
				c2 = Calendar.getInstance();

			switch (op) {
			case "<":
				return c1.before(c2);
			case ">":
				return c1.after(c2);
			case "<=":
				// Calendar has no before-or-equal test, so <= means before, or compareTo equal to
				// zero.
				if (c1.before(c2))
					return true;

				return c1.compareTo(c2) == 0;
			case ">=":
				if (c1.after(c2))
					return true;

				return c1.compareTo(c2) == 0;
			default:
				return false;
			}
		} else if (left instanceof String) {
			String s1 = StringUtils.asString(left);
			String s2 = StringUtils.asString(right);
			switch (op) {
			case "<":
				if (s1.compareTo(s2) < 0)
					return true;
				else
					break;
			case ">":
				return s1.compareTo(s2) > 0;
			case "<=":
				return s1.compareTo(s2) <= 0;
			case ">=":
				return s1.compareTo(s2) >= 0;
			default:
				return false;
			}
		}

		return false;
	}

	/**
	 * Integral division truncates toward zero, so 7 / 2 gives 3, and a zero divisor returns 0
	 * instead of throwing. For doubles, a divisor within 1e-6 of zero also returns 0.
	 */
	public final Number divide(Object left, Object right) {
		if (ValueConverter.isIntegral(left) && ValueConverter.isIntegral(right)) {
			long dividend = ValueConverter.toLong(left);
			long divisor = ValueConverter.toLong(right);
			if (divisor != 0L)
				return dividend / divisor;

			return 0;
		} else {
			double dividend = ValueConverter.toDouble(left);
			double divisor = ValueConverter.toDouble(right);
			return Math.abs(divisor) > 1.0E-6 ? dividend / divisor : 0;
		}
	}

	@Override
	public ItemChain getChain() {
		return this.tokens;
	}

	public Object evaluateEmpty() {
		return parseAndEvaluate("");
	}

	@Override
	public String getName() {
		return this.expression;
	}

	/**
	 * Empty text skips parsing and evaluates whatever is already in tokens; a failed parse (-1)
	 * returns null.
	 */
	public Object parseAndEvaluate(String text) {
		if (StringUtils.isEmpty(text) || this.parse(text) != -1)
			return this.process(this.tokens);

		return null;
	}

	@Override
	public Object process(ItemChain chain) {
		Vector items = chain.getItems();
		Stack stack = new Stack();

		// Values are pushed, and each token whose isWord() is true is applied as a binary
		// operator. For example, tokens 1 2 3 * + push 1, 2 and 3, then * leaves 6 and + leaves 7.
		while (items.size() > 0) {
			ValueToken t = (ValueToken) items.firstElement();
			items.removeElement(t);
			if (t.isWord()) {
				// The right operand is on top of the stack
				ValueToken right = new ValueToken(stack.pop());
				ValueToken left = new ValueToken(stack.pop());
				stack.push(this.applyOperator(t.getStringValue(), left, right));
			} else
				stack.push(t);
		}

		// The last entry is the result; an empty chain makes this pop throw EmptyStackException.
		return stack.pop();
	}

	public final Object applyOperator(String op, ValueToken left, ValueToken right) {
		Object o1 = left.getValue();
		Object o2 = right.getValue();
		switch (op) {
		case "and":
			return this.logicalAnd(o1, o2);
		case "or":
			return this.logicalOr(o1, o2);
		case "=":
			return this.equalTo(o1, o2);
		case "!=":
		case "<>":
			return this.notEqual(o1, o2);
		case "<":
		case ">":
		case "<=":
		case ">=":
			return this.compare(op, o1, o2);
		case "+":
			return this.add(o1, o2);
		case "-":
			return this.subtract(o1, o2);
		case "&":
			// & forces joining as text. The left value is converted to the right value's class,
			// both become strings (a null left becomes empty), and add concatenates them.
			o1 = CalendarUtils.convertToClass(o1, o2.getClass());

			if (!(o1 instanceof String)) {
				if (o1 == null)
					o1 = "";

				o1 = o1.toString();
			}

			if (!(o2 instanceof String))
				o2 = o2.toString();

			return this.add(o1, o2);
		case "*":
			return this.multiply(o1, o2);
		case "/":
			return this.divide(o1, o2);
		default:
			return null;
		}
	}

	// Reads the next operand or operator starting at the given position; text in quotes is not split
	public final String nextToken(String text, int start) {
		int textLength = text.length();
		StringBuilder token = new StringBuilder();
		// q tracks whether the scan is inside single quotes; each quote toggles it, and delimiters
		// inside quotes stay part of the token.
		boolean q = false;

		for (int v = start; v < textLength; ++v) {
			String c = text.substring(v, v + 1);
			boolean nowq = c.equals("'");
			if (nowq != q) {
				q = true;
			} else {
				q = false;
			}

			// A delimiter ends the token. If nothing was collected yet, the delimiter itself is
			// the token, so spaces and operators come back one at a time.
			if ("()+-*/=<> !".contains(c) && !q) {
				if (token.length() == 0)
					token = new StringBuilder(c);

				char nch;
				// Two-character operators are joined: reading "a<=b" from index 1 gives "<=", and
				// "<>", "!=" and ">=" are handled the same way.
				if (token.toString().equals("<") && v < textLength - 1) {
					nch = text.charAt(v + 1);
					if (nch == '>') {
						token.append(nch);
						++v;
					} else if (nch == '=') {
						token.append(nch);
						++v;
					}
				}

				if (token.toString().equals("!") && v < textLength - 1) {
					nch = text.charAt(v + 1);
					if (nch == '=') {
						token.append(nch);
					}
				} else if (token.toString().equals(">") && v < textLength - 1) {
					nch = text.charAt(v + 1);
					if (nch == '=') {
						token.append(nch);
					}
				}
				break;
			}

			token.append(c);
		}

		return token.toString();
	}

	/**
	 * Skips spaces to look at the next token and reports whether it is an operator that binds
	 * tighter than priority; the caller's position does not move.
	 */
	private boolean isFollowedByHigher(String text, int v, int priority) {
		String next = this.nextToken(text, v);
		while (next.equals(" ") && v < text.length()) {
			v++;
			next = this.nextToken(text, v);
		}
		next = next.trim();
		return next.length() > 0 && OperatorUtils.isOperator(next) && this.priority(next) > priority;
	}

	// Emits the operators after an operand that bind tighter than priority, each after its right
	// operand, and returns the position reached or -1 on a syntax error
	private int parseHigher(String text, int v, int priority) {
		while (this.isFollowedByHigher(text, v, priority)) {
			String op = this.nextToken(text, v);
			v += op.length();
			while (op.equals(" ")) {
				op = this.nextToken(text, v);
				v += op.length();
			}
			int p = this.priority(op);
			String operand = this.nextToken(text, v);
			v += operand.length();
			while (operand.equals(" ") && v < text.length()) {
				operand = this.nextToken(text, v);
				v += operand.length();
			}
			// Two operators in a row are a syntax error.
			if (OperatorUtils.isOperator(operand)) {
				return -1;
			}
			if (operand.equals("(")) {
				v = this.parseTokens(text, v);
				if (-1 == v) {
					return -1;
				}
			} else if (operand.trim().length() > 0) {
				this.tokens.add(new ValueToken(operand));
			}
			// Recursing with p lets an even tighter operator further on be emitted before this
			// one.
			v = this.parseHigher(text, v, p);
			if (-1 == v) {
				return -1;
			}
			this.tokens.add(new ValueToken(op));
		}
		return v;
	}

	public final boolean logicalAnd(Object left, Object right) {
		boolean leftValue = ValueConverter.toBoolean(left);
		boolean rightValue = ValueConverter.toBoolean(right);
		return leftValue && rightValue;
	}

	public final boolean equalTo(Object left, Object right) {
		return CalendarUtils.valuesEqual(left, right);
	}

	public final boolean notEqual(Object left, Object right) {
		return !CalendarUtils.valuesEqual(left, right);
	}

	public final boolean logicalOr(Object left, Object right) {
		boolean leftValue = ValueConverter.toBoolean(left);
		boolean rightValue = ValueConverter.toBoolean(right);
		return leftValue || rightValue;
	}

	public final Number multiply(Object left, Object right) {
		if (ValueConverter.isIntegral(left) && ValueConverter.isIntegral(right)) {
			long first = ValueConverter.toLong(left);
			long second = ValueConverter.toLong(right);
			return first * second;
		} else {
			double first = ValueConverter.toDouble(left);
			double second = ValueConverter.toDouble(right);
			return first * second;
		}
	}

	/**
	 * Binding strength from loosest to tightest: or 5, and 6, equality 7, relational 8, additive
	 * 9, multiplicative 10. Case is ignored, so "AND" also works, and an unknown operator is
	 * logged and gets 0.
	 */
	public final int priority(String op) {
		op = op.toLowerCase();
		switch (op) {
		case "or":
			return 5;
		case "and":
			return 6;
		case "=":
		case "!=":
		case "<>":
			return 7;
		case "<":
		case ">":
		case "<=":
		case ">=":
			return 8;
		case "+":
		case "-":
			return 9;
		case "*":
		case "/":
			return 10;
		default:
			Utils.logLine("XOneAndroidFramework", "Unknown priority for operator " + op);
			return 0;
		}
	}

	/**
	 * expression keeps the trimmed text for getName, but parsing runs on the untrimmed text from
	 * position 0, which clears tokens.
	 */
	public int parse(String text) {
		this.expression = text.trim();
		return this.parseTokens(text, 0);
	}

	// Appends the tokens in postfix order; returns the position reached or -1 on a syntax error
	public int parseTokens(String text, int start) {
		// Only the top-level call resets state; recursive calls append to the same list.
		if (start == 0) {
			this.tokens.clear();
			this.lastPriority = 0;
		}

		int textLength = text.length();
		// Set to 1 once the rest of the text has been parsed recursively, which ends this loop.
		int done = 0;

		int v = start;
		while (v < textLength) {
			String token = this.nextToken(text, v);
			v += token.length();
			String operand1 = token.trim();
			String operand = "";
			String operator;
			if (operand1.length() > 0 && OperatorUtils.isOperator(operand1)) {
				int opPriority = this.priority(operand1);
				int last = this.lastPriority;
				// An operator that binds no tighter than the previous one is emitted after
				// everything to its right. In "1*2+3" the tokens so far are 1 2 *, the recursive
				// call adds 3, and + follows, giving 1 2 * 3 +.
				if (opPriority <= last && last != 0) {
					this.lastPriority = 0;
					int end = this.parseTokens(text, v);
					if (-1 == end) {
						return -1;
					}

					String operand2;
					if (end > 0) {
						v = end;
						operand2 = "";
					} else {
						operand2 = operand1;
					}

					this.lastPriority = this.priority(operand1);
					operator = operand1;
					operand1 = operand2;
					done = 1;
				} else {
					// Otherwise the right operand is read now, skipping spaces; an operator in
					// that place is a syntax error.
					String operand2 = this.nextToken(text, v);
					v += operand2.length();
					while (operand2.equals(" ") && v < textLength) {
						operand2 = this.nextToken(text, v);
						v += operand2.length();
					}
					if (OperatorUtils.isOperator(operand2)) {
						return -1;
					}

					this.lastPriority = opPriority;
					operator = operand1;
					operand1 = operand2;
					// A tighter operator after the right operand is parsed first, and this
					// operator is emitted after it.
					if (!operand2.equals("(") && this.isFollowedByHigher(text, v, opPriority)) {
						this.tokens.add(new ValueToken(operand2));
						v = this.parseHigher(text, v, opPriority);
						if (-1 == v) {
							return -1;
						}

						this.lastPriority = opPriority;
						operand1 = "";
					}
				}
			} else {
				operator = "";
			}

			// An opening parenthesis parses the group recursively, so its tokens come before the
			// pending operator added below; "1+(2*3)" gives 1 2 3 * +.
			if (operand1.compareTo("(") == 0) {
				v = this.parseTokens(text, v);
				if (-1 == v) {
					return -1;
				}
			} else {
				operand = operand1;
			}

			// A closing parenthesis ends this nested call, which returns the position just past
			// it.
			if (operand.compareTo(")") == 0) {
				break;
			}

			if (operand.length() > 0) {
				this.tokens.add(new ValueToken(operand));
			}

			if (!StringUtils.isEmpty(operator)) {
				this.tokens.add(new ValueToken(operator));
			}

			if (done != 0) {
				break;
			}
		}

		return v;
	}

	/**
	 * Integral operands give an exact long difference. Text on the left loses every occurrence of
	 * the right text, so "banana" - "an" gives "ba". Operands that are neither text nor calendars
	 * are subtracted as doubles.
	 */
	public final Object subtract(Object left, Object right) {
		if (ValueConverter.isIntegral(left) && ValueConverter.isIntegral(right)) {
			long first = ValueConverter.toLong(left);
			long second = ValueConverter.toLong(right);
			return first - second;
		} else if (left instanceof String) {
			String s1 = StringUtils.asString(left);
			String s2 = StringUtils.asString(right);
			return s1.replace(s2, "");
		} else {
			if (left instanceof Calendar) {
				Calendar c1 = CalendarUtils.toCalendar(left);
				if (CalendarUtils.typeCodeOfValue(right) == 102) {
					Calendar c2 = CalendarUtils.toCalendar(right);
					if (c1 == null || c2 == null)
						throw new IllegalArgumentException("Empty calendar object");

					long r = c1.getTime().getTime() - c2.getTime().getTime();
					c1.setTime(new Date(r));
					return c1;
				} else if (c1 == null) {
					throw new IllegalArgumentException("Empty calendar object");
				} else {
					c1.add(Calendar.DATE, ValueConverter.toIntegerBoxed(right).intValue());
					return c1;
				}
			} else {
				return ValueConverter.toDouble(left) - ValueConverter.toDouble(right);
			}
		}
	}

	public void setNumberFormat(String format) {
		this.numberFormat = format;
	}
}
