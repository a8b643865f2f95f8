package kd.imc.bdm.common.constant.allele;

/**
 * 电子税局账号的登录方式（与登录结果的 loginType 比较）。
 */
public class AllEleLonType {

    /** 自动登录 */
    public static final Integer AUTO_LOGIN = 1;
}
