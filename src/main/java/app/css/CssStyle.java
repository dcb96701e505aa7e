package app.css;

import androidx.annotation.NonNull;

/**
 * Describes one property cell of a list or layout: its name, title, and the line and position it
 * takes in a row. Cells sort by line and then by position.
 */
public class CssStyle implements Comparable<CssStyle> {
    public final String name;
    public final String title;
    public final int line;
    public final int position;

    public CssStyle(String name, String title, int line, int position) {
        this.name = name;
        this.title = title;
        this.line = line;
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The key that sorting and lookups use is the property name.
     */
    public String getKey() {
        return name;
    }

    public int getLevel() {
        return line;
    }

    public int getLine() {
        return line;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public int compareTo(@NonNull CssStyle other) {
        if (line != other.line)
            return line < other.line ? -1 : 1;

        return Integer.compare(position, other.position);
    }

    @NonNull
    @Override
    public String toString() {
        return name;
    }
}
