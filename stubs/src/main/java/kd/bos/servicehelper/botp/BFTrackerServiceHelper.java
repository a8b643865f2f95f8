// Stand-in for the host platform (kd.bos): the records that pushes made from source records.
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import kd.bos.stub.Store;

public class BFTrackerServiceHelper {

    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return Store.targets(entityNumber, Arrays.asList(billIds));
    }
}
