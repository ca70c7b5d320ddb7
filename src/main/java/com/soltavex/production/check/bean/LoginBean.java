/*
 * A plain holder for what a login returns, with nested types for the user, each customer config,
 * each lock file and each QR file. It has only getters and no setters or constructors, so its
 * private fields can only be filled by reflection, for example by a JSON mapper. Built with new,
 * every reference is null and every number is 0.
 */
package com.soltavex.production.check.bean;

import java.util.List;

/**
 * What a login returns: the token and its expiry, the user, and the customer configs, lock files
 * and QR files the account may use.
 */
public class LoginBean {

    private String token;
    /**
     * Kept as the raw long that was read in. No unit is applied here, and no expiry check is made.
     */
    private long expiredTimeStamp;
    private UserBean user;
    /**
     * Nothing here turns a missing list into an empty one, so this getter and the two below can
     * return null.
     */
    private List<CustomerConfigBean> customerConfig;
    private List<LockFileBean> lockFile;
    private List<QrFileBean> qrFile;

    public String getToken() {
        return token;
    }

    public long getExpiredTimeStamp() {
        return expiredTimeStamp;
    }

    public UserBean getUser() {
        return user;
    }

    public List<CustomerConfigBean> getCustomerConfig() {
        return customerConfig;
    }

    public List<LockFileBean> getLockFile() {
        return lockFile;
    }

    public List<QrFileBean> getQrFile() {
        return qrFile;
    }

    /**
     * Holds only the role as an int. This class does not interpret its values.
     */
    public static class UserBean {
        private int role;

        public int getRole() {
            return role;
        }
    }

    /**
     * Every field is a String, handed on exactly as it was read. No key or version here is parsed
     * or checked.
     */
    public static class CustomerConfigBean {
        private String id;
        private String name;
        private String carFactoryName;
        private String bleKey;
        private String iotCode;
        private String upgradeKey;
        private String bleVersion;
        private String productKey;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getCarFactoryName() {
            return carFactoryName;
        }

        public String getBleKey() {
            return bleKey;
        }

        public String getIotCode() {
            return iotCode;
        }

        public String getUpgradeKey() {
            return upgradeKey;
        }

        public String getBleVersion() {
            return bleVersion;
        }

        public String getProductKey() {
            return productKey;
        }
    }

    /**
     * The date is the only numeric field and is a raw long. The other fields are Strings that are
     * passed on unchanged.
     */
    public static class LockFileBean {
        private String customerId;
        private String version;
        private String name;
        private String note;
        private long date;
        private String fileUrl;
        private String otaType;

        public String getCustomerId() {
            return customerId;
        }

        public String getVersion() {
            return version;
        }

        public String getName() {
            return name;
        }

        public String getNote() {
            return note;
        }

        public long getDate() {
            return date;
        }

        public String getFileUrl() {
            return fileUrl;
        }

        public String getOtaType() {
            return otaType;
        }
    }

    /**
     * Pairs a customer id with a file URL, and does nothing more.
     */
    public static class QrFileBean {
        private String customerId;
        private String fileUrl;

        public String getCustomerId() {
            return customerId;
        }

        public String getFileUrl() {
            return fileUrl;
        }
    }
}
