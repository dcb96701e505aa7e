/*
 * Statement kinds with fixed integer codes from -1 to 4.
 */
package app.db.query;

public enum SqlStatementType {
    Error(-1),
    Unknown(0),
    Insert(1),
    Delete(2),
    Update(3),
    Select(4);

    public final int code;

    SqlStatementType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        return String.valueOf(this.code);
    }

    /**
     * Scans every constant; a code such as 7 throws IllegalArgumentException.
     */
    public static SqlStatementType fromCode(int code) {
        for (SqlStatementType type : values()) {
            if (type.getCode() == code) {
                return type;
            }
        }

        throw new IllegalArgumentException("Unknown SQL type code: " + code);
    }
}
