package com.welreria.happy;

/**
 * 构建时生成的类，包含编译期参数，例如 debug 标志与版本号
 */
public final class BuildConfig {
    // 构建类型（debug/release）
    public static final String BUILD_TYPE = "debug";
    // 应用 ID（包名）
    public static final String APPLICATION_ID = "com.welreria.happy";
    // 是否为调试构建
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    // 版本号
    public static final int VERSION_CODE = 42;
    // 版本名（便于用户查看）
    public static final String VERSION_NAME = "V0.4.2";
}
