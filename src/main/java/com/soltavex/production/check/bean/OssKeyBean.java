/*
 * Plain holder for an OSS key ID and key secret pair, reachable only through its getters and
 * setters; both fields start as null.
 */
package com.soltavex.production.check.bean;

public class OssKeyBean {

    private String AliOSSKeyID;
    private String AliOSSKeySecret;

    public String getAliOSSKeyID() {
        return AliOSSKeyID;
    }

    public void setAliOSSKeyID(String AliOSSKeyID) {
        this.AliOSSKeyID = AliOSSKeyID;
    }

    public String getAliOSSKeySecret() {
        return AliOSSKeySecret;
    }

    public void setAliOSSKeySecret(String AliOSSKeySecret) {
        this.AliOSSKeySecret = AliOSSKeySecret;
    }
}
