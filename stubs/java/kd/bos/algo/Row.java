/* Stand-in for the host platform's data set row; column names are matched without regard to case. */
package kd.bos.algo;

public interface Row {

    String getString(String field);
}
