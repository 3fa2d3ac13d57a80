/*
 * Permission name strings for the location service, boot auto-start and push messages, matching
 * the app's declared permissions.
 */
package com.torrelia.location;

public final class Manifest {
    public static final class permission {
        /*接收位置信息权限*/
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
        /*开机自启动权限*/
        public static final String AUTOBOOT="loc.permission.AUTOBOOT";
       /*极光推送*/
        public static final String JPUSH_MESSAGE="com.torrelia.location.permission.JPUSH_MESSAGE";
    }
}
