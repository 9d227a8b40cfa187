/*
 * Builds the RegisterDevice payload from the given uuid and secret, the build type, the device
 * timezone and the current UTC time. Browser name and version are set only when DeviceUtils finds
 * browser info. The serial number is added only when the caller asks for it and the build info has
 * a non-empty one; otherwise those fields keep their defaults.
 */
package com.melrizo.player.data;

import settings.BuildInfo;
import settings.BuildInfoProvider;

import android.content.Context;
import android.text.TextUtils;

import com.melrizo.player.util.DateUtils;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.vo.BrowserInfo;
import com.melrizo.player.vo.RegisterDevice;

public class RegisterDeviceBuilder implements RegisterDeviceFactory {
    private final Context context;
    private final BuildInfoProvider buildInfoProvider;

    public RegisterDeviceBuilder(Context context, BuildInfoProvider buildInfoProvider) {
        this.context = context;
        this.buildInfoProvider = buildInfoProvider;
    }


    @Override
    public RegisterDevice createRegisterDevice(String uuid, String secret, boolean includeSerialNo) {
        // Build info is fetched again on each call rather than cached in the constructor.
        BuildInfo info = buildInfoProvider.getBuildInfo();
        RegisterDevice registerDevice = new RegisterDevice();
        BrowserInfo browserInfo = DeviceUtils.getBrowserInfo(context);
        if (browserInfo != null) {
            registerDevice.browser = browserInfo.name;
            registerDevice.browserVersion = browserInfo.version;
        }
        registerDevice.secret = secret;
        registerDevice.UUID = uuid;
        registerDevice.typeBuild = info.getTypeBuild();
        registerDevice.timezone = DeviceUtils.getTimezone();
        registerDevice.deviceTime = DateUtils.nowIsoUtc();
        if (includeSerialNo && !TextUtils.isEmpty(info.getSerialNo())) {
            registerDevice.serialNo = info.getSerialNo();
        }
        return registerDevice;
    }
}
