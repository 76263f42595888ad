/*
 * Stand-in for the host platform's transaction handle (stubs/: not the real host).
 */
package kd.bos.db.tx;

public interface TXHandle extends AutoCloseable {

    /** Makes the transaction roll back instead of commit (a joined handle marks the outer one). */
    void markRollback();

    /** Ends this handle: the handle that started the transaction commits or rolls back. */
    @Override
    void close();
}
