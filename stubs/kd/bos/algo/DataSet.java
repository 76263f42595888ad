/*
 * Stand-in for the host platform's data set (stubs/: not the real host). A forward cursor over
 * the rows of a query; it holds its database resources until closed.
 */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    /** True when another row follows; does not consume it. */
    boolean hasNext();

    /** The next row. */
    Row next();

    /** True when no row is left; does not consume one. */
    boolean isEmpty();

    /** Releases the result set, its statement and, outside a transaction, its connection. */
    @Override
    void close();
}
