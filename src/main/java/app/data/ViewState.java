/*
 * Mutable state for one named view: text, selection, mode, an adapter statement, a validator and a
 * set of boolean display and editing flags. Text changes go through setText, which pushes the
 * previous non-empty text onto textHistory. restoreText pops that history to step back, and when
 * it is empty it clears the text and selection. The view counts as the main thread only when its
 * name is exactly "MainThread".
 */
package app.data;

import android.text.TextUtils;

import java.util.Stack;

import app.core.Stateful;

import script.vbs.BlockStatement;

public final class ViewState implements Stateful {

    public final String name;
    /**
     * Holds earlier texts, newest on top, and is filled only by setText.
     */
    public final Stack textHistory;
    public BlockStatement adapter;
    public CharSequence text;
    /**
     * Starts at 0; no setter in this class checks the text against it.
     */
    public int maxLength;
    public int selectionIndex;
    public int mode;
    public boolean required;
    public boolean readOnly;
    public boolean checkable;
    public boolean password;
    public boolean autoCapitalize;
    public boolean editing;
    public boolean focused;
    public boolean selectable;
    public boolean multiline;
    public boolean scrollable;
    public Validator validator;

    public ViewState(String name) {
        this.textHistory = new Stack();
        // A new view starts in mode 1, with every flag false and no text.
        this.mode = 1;
        this.name = name;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setAdapter(BlockStatement adapter) {
        this.adapter = adapter;
    }

    // The previous non-empty text is kept so restoreText() can bring it back
    public void setText(CharSequence text) {
        // Empty or unchanged text is not pushed. Example: setText("a"), setText("a"), setText("b")
        // leaves one entry, "a", so one restoreText brings back "a".
        if (!TextUtils.isEmpty(this.text) && !this.text.equals(text)) {
            this.textHistory.push(this.text);
        }
        this.text = text;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }

    public void setAutoCapitalize(boolean autoCapitalize) {
        this.autoCapitalize = autoCapitalize;
    }

    public void startEditing() {
        this.editing = true;
    }

    public void stopEditing() {
        this.editing = false;
    }

    public boolean isFocused() {
        return focused;
    }

    public boolean isSelectable() {
        return this.selectable;
    }

    public boolean isMultiline() {
        return this.multiline;
    }

    public boolean isScrollable() {
        return this.scrollable;
    }

    public Validator getValidator() {
        return this.validator;
    }

    public int getMode() {
        return this.mode;
    }

    public BlockStatement getAdapter() {
        return this.adapter;
    }

    public int getSelectionIndex() {
        return this.selectionIndex;
    }

    public String getText() {
        // Null text reads as an empty string, so callers never get null.
        return this.text == null ? "" : this.text.toString();
    }

    public boolean isRequired() {
        return this.required;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public String getName() {
        return this.name;
    }

    public boolean isCheckable() {
        return this.checkable;
    }

    public int getMaxLength() {
        return this.maxLength;
    }

    public boolean isPassword() {
        return this.password;
    }

    public boolean isAutoCapitalize() {
        return this.autoCapitalize;
    }

    public boolean isEditing() {
        return this.editing;
    }

    public boolean isMainThread() {
        // Compared case-sensitively, so "mainthread" gives false.
        return this.name.equals("MainThread");
    }

    /**
     * Restoring sets the field directly without pushing the current text, so a restore cannot
     * itself be undone.
     */
    public void restoreText() {
        if (!this.textHistory.isEmpty()) {
            // selectionIndex is kept when a history entry is popped and reset to 0 only when the
            // history is empty.
            this.text = (CharSequence) this.textHistory.pop();
        } else {
            this.text = "";
            this.selectionIndex = 0;
        }
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setMultiline(boolean multiline) {
        this.multiline = multiline;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
    }
}
