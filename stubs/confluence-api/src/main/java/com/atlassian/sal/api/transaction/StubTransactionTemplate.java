// Stand-in for the host's TransactionTemplate service: runs the callback and returns its result.
package com.atlassian.sal.api.transaction;

public class StubTransactionTemplate implements TransactionTemplate {
    @Override
    public <T> T execute(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }
}
