// Stand-in for the host platform (kd.bos): the record of calls handed to other apps' services,
// to jobs and to platform services, which the launcher prints.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Dispatched {

    private static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    public static void record(String call) {
        CALLS.add(call);
    }

    /** The calls recorded so far, oldest first. */
    public static List<String> list() {
        synchronized (CALLS) {
            return new ArrayList<>(CALLS);
        }
    }
}
