// Stand-in for the host platform (kd.bos): JSON text of an object (fastjson).
package kd.bos.login.utils;

import com.alibaba.fastjson.JSON;

public class JSONUtils {

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
