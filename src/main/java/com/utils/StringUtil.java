/*
 * A single static null-safe test for empty strings.
 */
package com.utils;

/**
 * 字符串工具
 */
public class StringUtil {

    /** 非 null 且非空串 */
    public static boolean notEmpty(String str) {
        return str != null && str.length() > 0;
    }
}
