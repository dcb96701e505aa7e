/*
 * Models a chain of SQL table joins as a singly linked list of JoinClause nodes and renders it as
 * text. toJoinSql walks to the tail, which becomes the base table, and appends each earlier node
 * as a JOIN ... ON clause on the way back. getConditionChain ANDs every node's condition together.
 * Table names carry the literal ##PREF## marker when prefixed is set.
 */
package app.db.query;

import android.text.TextUtils;

public final class JoinClause {
    public String alias;
    public String table;
    public String condition;
    public JoinType joinType;
    public JoinClause next;
    public boolean plain;
    public boolean prefixed;

    /**
     * New nodes default to a prefixed table and a left outer join; the condition stays null until
     * setConditionAndJoin is called.
     */
    public JoinClause(final String table, final String alias) {
        this.table = table;
        this.alias = alias;

        prefixed = true;
        joinType = JoinType.LeftJoin;
    }

    /**
     * Yields a comma-separated list over this node and every following one, for example "##PREF##A
     * a,##PREF##B b".
     */
    public String toTableList() {
        String sResult = String.format("%s%s", this.prefixed == false ? "" : "##PREF##", this.table);

        if (TextUtils.isEmpty(this.alias) == false)
            sResult += " " + this.alias;

        return this.next == null ? sResult : (sResult + "," + this.next.toTableList());
    }

    public String getPrefixedTable() {
        return this.prefixed == false ? this.table : ("##PREF##" + this.table);
    }

    public String getAlias() {
        return alias;
    }

    public String getTableName() {
        return table;
    }

    public String getCondition() {
        return condition;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public JoinClause getNext() {
        return next;
    }

    /**
     * Example: A (LeftJoin, condition c1) linked to B with no condition gives "##PREF##B b LEFT
     * OUTER JOIN ##PREF##A a ON c1". The tail on its own renders without an alias, and plain
     * switches the output to the table list.
     */
    public String toJoinSql() {

        if (this.next == null)
            return String.format("%s%s", this.prefixed == false ? "" : "##PREF##", this.table);

        if (this.plain == true)
            return this.toTableList();

        String sResult = "";

        sResult += this.next.toJoinSql();
        if (TextUtils.isEmpty(this.next.getCondition()))
            sResult += " " + this.next.getAlias();

        String sJoinType = "UNKNOWN";

        switch (this.joinType){
            case InnerJoin:
                sJoinType = "INNER JOIN";
                break;
            case LeftJoin:
                sJoinType = "LEFT OUTER JOIN";
                break;
            case RightJoin:
                sJoinType = "RIGHT JOIN";
                break;
        }

        sResult += String.format(" %s %s%s %s ON %s" + "", sJoinType, this.prefixed == false ? "" : "##PREF##", this.table, this.alias, this.condition);

        return sResult;
    }

    /**
     * Empty conditions are skipped, so A(c1) -> B(none) -> C(c3) gives "(c1) AND (c3)".
     */
    public String getConditionChain() {
        String sValue = TextUtils.isEmpty(this.condition) ? "" : "(" + this.condition + ")";

        if (this.next != null) {
            String sNextChain = this.next.getConditionChain();
            if (TextUtils.isEmpty(sNextChain) == false)
                sValue += (TextUtils.isEmpty(sValue) ? "" : " AND ") + sNextChain;
        }

        return sValue;
    }

    public void setConditionAndJoin(final String condition, final JoinType joinType) {
        this.condition = condition;
        this.joinType = joinType;
    }

    public void setNext(JoinClause next) {
        this.next = next;
    }

    /**
     * Propagates to every following node, whereas setPrefixed affects only this one.
     */
    public void setPlain(final boolean hidden) {

        this.plain = hidden;

        if (this.next != null)
            this.next.setPlain(hidden);
    }

    public void setPrefixed(boolean prefixHidden) {
        this.prefixed = prefixHidden;
    }
}
