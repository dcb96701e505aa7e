/*
 * Parses CSS text from a stream into a Bundle that maps each selector to a StyleBlock of trimmed
 * property values, and can be sent through a Parcel. The constructor calls parseStream, which
 * decodes the stream, wraps it in a BufferedReader and hands it to parseRules. parseRules is a
 * state machine that walks each line one character at a time and keeps its open block, selector,
 * key and value buffers in locals. A comment pushes the state to resume onto a stack and pops it
 * when the comment closes. In strict mode a ':' or '}' inside a value is an error; otherwise both
 * are kept as value text.
 */
package css;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Stack;

public final class StyleSheet implements Parcelable {
    /**
     * Characters allowed in selectors and rule keys, although rule keys reject '.'. Any other
     * character that starts a selector, such as '#' or '*', raises an error.
     */
    private static final String ValidChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_";

    public final String name;
    public final boolean strict;
    /**
     * Maps each selector to its StyleBlock. An entry is added only when a block's closing brace is
     * reached, and a later block with the same selector replaces the earlier one.
     */
    public final Bundle rules;

    /**
     * Parsing runs during construction, so a malformed sheet throws CssParseException here and no
     * object is returned. The stream is closed in either case.
     */
    public StyleSheet(String name, InputStream inputStream, String charset, boolean strict) {
        this.name = name;
        this.strict = strict;
        rules = new Bundle();
        parseStream(inputStream, charset);
    }

    // Closes every non-null closeable, ignoring failures, and clears the array slots.
    public static void closeQuietly(Closeable... closeables) {
        if (closeables != null && closeables.length != 0) {
            int c = closeables.length;

            for (int i = 0; i < c; ++i) {
                try {
                    if (closeables[i] != null) closeables[i].close();
                } catch (Exception e) {
                    // A failure is only printed, so the remaining closeables are still closed.
                    e.printStackTrace();
                }

                closeables[i] = null;
            }

        }
    }

    /**
     * Reads four hex digits at startIndex as a char, so "0041" gives 'A'. Returns null for non-hex
     * text or when fewer than four characters remain from startIndex.
     */
    public static Character parseUnicodeChar(String data, int startIndex) {
        if (!TextUtils.isEmpty(data) && data.length() >= startIndex + 4) {
            String unicode = data.substring(startIndex, startIndex + 4);

            try {
                return (char) Integer.parseInt(unicode, 16);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public StyleBlock getBlock(String name) {
        // This is a Bundle lookup, so an unknown selector yields null. So does a selector whose
        // block had no declarations, because such a block is never stored.
        return rules.getParcelable(name);
    }

    public boolean isStrict() {
        return strict;
    }

    // Skips tabs and spaces, reading further lines if needed, and returns the position and
    // value of the next character; the character is 0 when the input ends.
    public final Pair<Integer, Character> readNextToken(String currentLine, BufferedReader reader, int position) throws IOException {
        int lineLength;
        char currentChar;
        while (currentLine != null) {
            lineLength = currentLine.length();

            while (position < lineLength) {
                currentChar = currentLine.charAt(position);
                if (currentChar != '\t' && currentChar != ' ') {
                    return new Pair<>(position, currentChar);
                }

                ++position;
            }

            currentLine = reader.readLine();
            position = 0;
        }

        return new Pair<>(position, (char) 0);
    }

    // Character-by-character state machine; "continue" re-examines or has already advanced the
    // position, "break" advances past the current character.
    public final void parseRules(BufferedReader reader) {
        try {
            // Parser state lives in these locals for a single call. Nothing checks the final state
            // when input ends, so a block that is still open at end of input is not stored in
            // rules.
            ParserState parserState = ParserState.ExpectingSelector;
            Stack<ParserState> parserStateStack = new Stack<>();
            StringBuilder rule = new StringBuilder();
            StringBuilder value = new StringBuilder();
            // Built one character at a time from the selector text and reset to empty after each
            // closing brace.
            String currentSelector = "";
            // Counts every line read so far, including lines pulled in by the rule-key lookahead,
            // so error messages give 1-based line numbers.
            int lineNumber = 0;
            StyleBlock block = null;
            String line;
            // Line breaks are dropped. A value continued on the next line is joined with no
            // separator: 'font: a' followed by 'b;' collects ' ab' and stores 'ab'.
            while ((line = reader.readLine()) != null) {
                int lineLength = line.length();
                ++lineNumber;
                int position = 0;

                while (position < lineLength) {
                    char currentChar = line.charAt(position);
                    switch (parserState) {
                        case ExpectingSelector:
                            // A valid character is re-examined in GettingSelector so that it
                            // becomes the first selector character. Blanks are skipped, and '/' is
                            // the only other character accepted, as the start of a comment.
                            if (ValidChars.indexOf(currentChar) != -1) {
                                parserState = ParserState.GettingSelector;
                                continue;
                            } else if (currentChar != '\t' && currentChar != ' ') {
                                if (currentChar != '/') {
                                    throw new CssParseException(getName(), lineNumber, line, "Expected selector, got \"" + currentChar + "\"");
                                }

                                // Skips the '/' and remembers to return to this state once the
                                // comment ends.
                                ++position;
                                parserStateStack.push(parserState);
                                parserState = ParserState.ExpectingCommentOpenComplete;
                                continue;
                            }
                            break;
                        case ExpectingCommentOpenComplete:
                            // A '/' must be followed directly by '*'; for example, '/x' fails
                            // here.
                            if (currentChar != '*') {
                                throw new CssParseException(getName(), lineNumber, line, "Expected open comment asterisk, got \"" + currentChar + "\"");
                            }

                            ++position;
                            parserState = ParserState.GettingComment;
                            continue;
                        case GettingComment:
                            // Every character other than '*' is consumed as comment text.
                            if (currentChar == '*') {
                                parserState = ParserState.ExpectingCommentClose;
                            }
                            break;
                        case ExpectingCommentClose:
                            if (currentChar == '/') {
                                parserState = parserStateStack.pop();
                            } else {
                                parserState = ParserState.GettingComment;
                                continue;
                            }
                            break;
                        case GettingSelector:
                            // ':' is kept so that pseudo-classes stay part of the selector, as in
                            // 'a:hover'. A blank ends the selector and waits for '{', while a '{'
                            // directly after the name opens the rule block.
                            if (ValidChars.indexOf(currentChar) != -1) {
                                currentSelector += String.valueOf(currentChar);
                            } else if (currentChar != '\t' && currentChar != ' ') {
                                if (currentChar == '/') {
                                    // A comment after the selector name resumes at
                                    // ExpectingOpenBrace, so nothing after the comment can extend
                                    // the selector. The break then skips the '/'.
                                    parserStateStack.push(ParserState.ExpectingOpenBrace);
                                    parserState = ParserState.ExpectingCommentOpenComplete;
                                    break;
                                } else {
                                    if (currentChar == ':') {
                                        currentSelector += String.valueOf(currentChar);
                                    } else {
                                        if (currentChar != '{') {
                                            throw new CssParseException(getName(), lineNumber, line, "Expected selector, got \"" + currentChar + "\"");
                                        }

                                        ++position;
                                        parserState = ParserState.ExpectingRuleKey;
                                        continue;
                                    }
                                }
                            } else {
                                ++position;
                                parserState = ParserState.ExpectingOpenBrace;
                                continue;
                            }

                            // Advances past the character just handled. This continue bypasses the
                            // shared increment at the bottom of the loop.
                            ++position;
                            continue;
                        case ExpectingOpenBrace:
                            // Blanks between the selector and '{' are skipped, and a comment here
                            // returns to this same state.
                            if (currentChar != '\t' && currentChar != ' ') {
                                if (currentChar == '/') {
                                    parserStateStack.push(ParserState.ExpectingOpenBrace);
                                    parserState = ParserState.ExpectingCommentOpenComplete;
                                } else {
                                    if (currentChar != '{') {
                                        throw new CssParseException(getName(), lineNumber, line, "Expected open brace character, got \"" + currentChar + "\"");
                                    }

                                    ++position;
                                    parserState = ParserState.ExpectingRuleKey;
                                    continue;
                                }
                            }
                            break;
                        case ExpectingRuleKey:
                            // The first key character is consumed here, so GettingRuleKey starts
                            // on the second one.
                            if (ValidChars.indexOf(currentChar) != -1) {
                                rule.append(currentChar);
                                ++position;
                                parserState = ParserState.GettingRuleKey;
                                continue;
                            } else if (currentChar != '\t' && currentChar != ' ') {
                                if (currentChar == '/') {
                                    parserStateStack.push(parserState);
                                    parserState = ParserState.ExpectingCommentOpenComplete;
                                } else {
                                    if (currentChar != '}') {
                                        throw new CssParseException(getName(), lineNumber, line, "Expected new rule key character, got \"" + currentChar + "\"");
                                    }

                                    // A block object is created only by its first ';'-terminated
                                    // declaration. So '{}', or a block holding only comments,
                                    // stores nothing under the selector.
                                    if (block != null) {
                                        rules.putParcelable(currentSelector, block);
                                        block = null;
                                    }

                                    // Resets the buffers so that leftover text cannot leak into
                                    // the next selector's rules.
                                    rule = new StringBuilder();
                                    value = new StringBuilder();
                                    ++position;
                                    parserState = ParserState.ExpectingSelector;
                                    currentSelector = "";
                                    continue;
                                }
                            }
                            break;
                        case GettingRuleKey: {
                            // Keys take letters, digits, '-' and '_' but not '.'. The first other
                            // character ends the key, and after optional blanks that character
                            // must be ':'.
                            if (ValidChars.indexOf(currentChar) != -1 && currentChar != '.') {
                                rule.append(currentChar);
                                ++position;
                                continue;
                            }

                            // Skips spaces and tabs, reading further lines whenever the current
                            // one is used up, so a key and its ':' may sit on different lines.
                            // line, lineLength and lineNumber switch to the new line, so the outer
                            // loop carries on from there.
                            while (position >= lineLength || line.charAt(position) == '\t' || line.charAt(position) == ' ') {
                                if (position < lineLength) {
                                    ++position;
                                    continue;
                                }

                                String nextLine = reader.readLine();
                                if (nextLine == null) {
                                    break;
                                }

                                line = nextLine;
                                lineLength = line.length();
                                ++lineNumber;
                                position = 0;
                            }

                            // The loop above has already stopped on a non-blank character or
                            // reached end of input. So this returns at once with that character,
                            // or with 0 at end of input, which then fails the ':' check.
                            Pair<Integer, Character> nextChar = readNextToken(line, reader, position);
                            int positionOffset = nextChar.first;
                            currentChar = nextChar.second;
                            if (currentChar != ':') {
                                throw new CssParseException(getName(), lineNumber, line, "Unexpected token while getting rule key, got\"" + currentChar + "\"");
                            }

                            parserState = ParserState.ExpectingRuleValue;
                            // Resumes just after the ':'.
                            position = positionOffset + 1;
                            continue;
                        }
                        case ExpectingRuleValue:
                            // The first value character is taken as is, even a blank, and
                            // StyleBlock.put trims the whole value later. So 'color: red;'
                            // collects ' red' and stores 'red'. Only a ';' or '}' directly after
                            // ':' is rejected; 'color: ;' is accepted and stores an empty string.
                            if (currentChar == ';') {
                                throw new CssParseException(getName(), lineNumber, line, "Unexpected blank value");
                            }

                            if (currentChar == '}') {
                                throw new CssParseException(getName(), lineNumber, line, "Unexpected end bracket value");
                            }

                            value.append(currentChar);
                            ++position;
                            parserState = ParserState.GettingRuleValue;
                            continue;
                        case GettingRuleValue:
                            if (currentChar == ';') {
                                // The block is created lazily and named after the current
                                // selector. A repeated key within one block overwrites the earlier
                                // value.
                                if (block == null) {
                                    block = new StyleBlock(currentSelector);
                                }

                                block.put(rule.toString(), value.toString());
                                ++position;
                                parserState = ParserState.ExpectingRuleKey;
                                rule = new StringBuilder();
                                value = new StringBuilder();
                                continue;
                            }

                            if (currentChar == '\\') {
                                char nextChar = position + 1 < lineLength ? line.charAt(position + 1) : (char) 0;
                                if (nextChar == ':') {
                                    value.append(nextChar);
                                    position += 2;
                                    continue;
                                }

                                if (nextChar == 'u') {
                                    Character unicodeChar = parseUnicodeChar(line, position + 2);
                                    if (unicodeChar != null) {
                                        currentChar = unicodeChar;
                                        // Adding 5 here, plus the increment below, skips the
                                        // backslash, the 'u' and the four digits.
                                        position += 5;
                                    }
                                } else {
                                    Character unicodeChar = parseUnicodeChar(line, position + 1);
                                    if (unicodeChar != null) {
                                        currentChar = unicodeChar;
                                        position += 4;
                                    }
                                }

                                value.append(currentChar);
                                ++position;
                                continue;
                            }

                            // Outside strict mode ':' is kept as value text, so 'a:b;' stores
                            // 'a:b'. A '}' is also appended, so the block stays open and the value
                            // runs on until the next ';'.
                            if (currentChar == ':') {
                                if (strict) {
                                    StringBuilder errorMessage = new StringBuilder("Missing semicolon value terminator.");
                                    if (!TextUtils.isEmpty(currentSelector)) {
                                        errorMessage.append("\nIn selector: ");
                                        errorMessage.append(currentSelector);
                                    }

                                    if (!TextUtils.isEmpty(rule.toString())) {
                                        errorMessage.append("\nIn CSS rule: ");
                                        errorMessage.append(rule);
                                    }

                                    throw new CssParseException(getName(), lineNumber, line, errorMessage.toString());
                                }
                            } else if (currentChar == '}' && strict) {
                                StringBuilder errorMessage = new StringBuilder("Unexpected end bracket found while getting rule value. Missing semicolon value terminator?");
                                if (!TextUtils.isEmpty(currentSelector)) {
                                    errorMessage.append("\nIn selector: ");
                                    errorMessage.append(currentSelector);
                                }

                                if (!TextUtils.isEmpty(rule.toString())) {
                                    errorMessage.append("\nIn CSS rule: ");
                                    errorMessage.append(rule);
                                }

                                throw new CssParseException(getName(), lineNumber, line, errorMessage.toString());
                            }

                            value.append(currentChar);
                            ++position;
                            continue;
                        default:
                            // Reached only by a ParserState constant that has no case above; every
                            // current constant has one.
                            throw new CssParseException(getName(), lineNumber, line, "Unexpected parse state: " + parserState);
                    }

                    // Shared advance for the cases that end with break.
                    ++position;
                }
            }
        } catch (IOException e) {
            // The IOException from readLine propagates unwrapped, even though this method declares
            // no checked exception.
            throw sneakyThrow(e);
        }
    }

    public final void parseStream(InputStream inputStream, String charsetName) {
        // A null or empty charset name falls back to ISO-8859-1.
        if (TextUtils.isEmpty(charsetName)) {
            charsetName = "ISO8859_1";
        }

        InputStreamReader streamReader = null;
        BufferedReader reader = null;
        try {
            // An unknown charset name makes this constructor throw UnsupportedEncodingException,
            // which is rethrown unchanged.
            streamReader = new InputStreamReader(inputStream, charsetName);
            reader = new BufferedReader(streamReader);
            parseRules(reader);
        } catch (UnsupportedEncodingException e) {
            throw sneakyThrow(e);
        } finally {
            // Runs after success and after any exception. It closes the buffered reader first,
            // then the decoder, then the caller's stream, so the caller cannot reuse that stream.
            closeQuietly(reader, streamReader, inputStream);
        }
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the Parcel constructor: name, then rules, then strict as
        // one byte.
        out.writeString(name);
        out.writeBundle(rules);
        out.writeByte((byte) (strict ? 1 : 0));
    }

    public static final Parcelable.Creator<StyleSheet> CREATOR = new StyleSheetCreator();

    public StyleSheet(Parcel in) {
        name = in.readString();
        // The class loader lets the nested StyleBlock values be recreated when they are read.
        rules = in.readBundle(StyleSheet.class.getClassLoader());
        strict = in.readByte() != 0;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static class StyleSheetCreator implements Parcelable.Creator<StyleSheet> {
        @Override
        public StyleSheet createFromParcel(Parcel in) {
            return new StyleSheet(in);
        }

        @Override
        public StyleSheet[] newArray(int size) {
            return new StyleSheet[size];
        }
    }
}
