/*
 * Stand-in for the host platform's data set row (stubs/: not the real host). Look-ups by column
 * label ignore case.
 */
package kd.bos.algo;

public interface Row {

    /** The value of the column as a Long, null when SQL null. */
    Long getLong(String field);

    /** The value of the column as text, null when SQL null. */
    String getString(String field);
}
