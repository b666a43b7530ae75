// Stand-in for the host's SAL TransactionCallback.
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {
    T doInTransaction();
}
