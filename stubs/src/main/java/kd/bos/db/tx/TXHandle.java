// Stand-in for the host platform (kd.bos): a transaction; markRollback() puts the store back as it was at the start.
package kd.bos.db.tx;

import kd.bos.stub.Store;

public class TXHandle implements AutoCloseable {

    private final Object start = Store.snapshot();

    public void markRollback() {
        Store.restore(start);
    }

    @Override
    public void close() {
        // the work is kept as it was saved
    }
}
