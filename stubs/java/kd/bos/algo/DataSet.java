/* Stand-in for the host platform's data set: the rows of a query, read once. */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    @Override
    void close();
}
