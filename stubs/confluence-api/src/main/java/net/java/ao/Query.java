// Stand-in for the host's ActiveObjects Query: a where clause with its parameters.
package net.java.ao;

public class Query {
    private String whereClause;
    private Object[] whereParams = new Object[0];

    public static Query select() {
        return new Query();
    }

    public Query where(String clause, Object... params) {
        whereClause = clause;
        whereParams = params;
        return this;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams;
    }
}
