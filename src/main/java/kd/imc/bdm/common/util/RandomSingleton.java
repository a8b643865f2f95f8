/*
 * Hands every caller the same SecureRandom, which is created once when the class loads.
 */
package kd.imc.bdm.common.util;

import java.security.SecureRandom;

/**
 * 共享的安全随机数
 */
public class RandomSingleton {

    private static final SecureRandom INSTANCE = new SecureRandom();

    public static SecureRandom getInstance() {
        return INSTANCE;
    }
}
