// Stand-in for the platform's transaction handle: marks and closes without undo (the store has none).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
