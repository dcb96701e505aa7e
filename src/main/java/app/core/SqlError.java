/*
 * Declares an error record with a description, failed SQL text and a number, plus a Clear call.
 */
package app.core;

public interface SqlError {
    void Clear();
    String getDescription();
    String getFailedSql();
    int getNumber();
}
