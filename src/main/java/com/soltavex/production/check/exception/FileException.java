/*
 * Unchecked exception for file and OSS failures, with integer constants for the failure kinds: a
 * missing directory, failed directory or file creation, a failed OSS key fetch and a null OSS
 * input stream.
 */
package com.soltavex.production.check.exception;

public class FileException extends RuntimeException {

    /**
     * 提供目录不存在的异常类型
     **/
    public static final int ERR_FILE_NO_EXIST = 1;
    /**
     * 提供目录创建目录失败的异常类型
     **/
    public static final int ERR_DIR_CREATE = 2;
    /**
     * 提供文件创建失败的异常类型
     **/
    public static final int ERR_FILE_CREATE = 3;
    /**
     * 获取oss key失败
     **/
    public static final int ERR_GET_OSS_KEY_FAIL = 4;
    /**
     * oss inputstream is null
     **/
    public static final int ERR_INPUTSTREAM_NULL = 5;


    public FileException(int errorCode, String errorMessage) {
        super(errorMessage);
    }

    public FileException(int errorCode) {
    }
}
