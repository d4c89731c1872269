package com.valnovia.streamsdkconlib;

public final class R {
    public static final class style {
        public static final int AppBaseTheme = 2131492867;
        public static final int AppTheme = 2131492868;
    }
    public static final class string {
        public static final int app_name = 2131427339;
    }
}
