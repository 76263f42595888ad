package kd.bos.license.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits large collections into batches.
 */
public class BigCollHandleUtil {

    /**
     * Number of batches of at most batchSize needed for total items (ceiling division).
     */
    public static int getBatchCount(int batchSize, int total) {
        return (total + batchSize - 1) / batchSize;
    }

    /**
     * Splits the list, in order, into the given number of parts whose sizes differ by at most one.
     */
    public static <T> List<List<T>> averageAssign(List<T> list, int parts) {
        List<List<T>> result = new ArrayList<>(Math.max(parts, 0));
        int size = list.size();
        for (int i = 0; i < parts; i++) {
            int from = (int) ((long) i * size / parts);
            int to = (int) ((long) (i + 1) * size / parts);
            result.add(new ArrayList<>(list.subList(from, to)));
        }
        return result;
    }
}
