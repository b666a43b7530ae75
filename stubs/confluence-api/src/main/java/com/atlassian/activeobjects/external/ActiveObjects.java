// Stand-in for the host's ActiveObjects service interface (called members only).
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;
import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * Declares only six of the real ActiveObjects interface's methods.
 */
public interface ActiveObjects {
    <T> T executeInTransaction(TransactionCallback<T> callback);

    <T extends RawEntity<?>> T create(Class<T> type, DBParam... params);

    <T extends RawEntity<?>> T[] find(Class<T> type);

    <T extends RawEntity<?>> T[] find(Class<T> type, String where, Object... params);

    <T extends RawEntity<?>> T[] find(Class<T> type, Query query);

    void delete(RawEntity<?>... entities);
}
