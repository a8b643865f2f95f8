/*
 * Access configuration holding a single encryptKey string with a plain getter and setter.
 */
package kd.imc.bdm.common.dto.aws;

/**
 * 税局服务（RPA）的接入配置
 */
public class AwsConfigDTO {

    private String encryptKey;

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

}
