/*
 * Join kinds that JoinClause maps to INNER, LEFT OUTER or RIGHT keywords.
 */
package app.db.query;

public enum JoinType {
    LeftJoin,
    RightJoin,
    InnerJoin
}
