package com.bratetix.stubs;

import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the cpufeatures native library (android_getCpuFamily) behind CpuInfo: the family
 * of the device's primary ABI, so that results do not depend on the host machine.
 */
@Implements(className = "com.bratetix.sdk.media.util.CpuInfo", isInAndroidSdk = false)
public class ShadowCpuInfo {

    @Implementation
    protected int native_getCpuFamily() {
        switch (Build.SUPPORTED_ABIS[0]) {
            case "armeabi":
            case "armeabi-v7a":
                return 1; // ARM
            case "x86":
                return 2;
            case "mips":
                return 3;
            case "arm64-v8a":
                return 4;
            case "x86_64":
                return 5;
            case "mips64":
                return 6;
            default:
                return 0;
        }
    }
}
