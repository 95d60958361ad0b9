/*
 * Supplies one shared set of Camera2 parameters, created on first use.
 */
package com.lorrevan.iface_demo.settings;

import com.lorrevan.idatalib.camera2.Camera2Helper;
import com.lorrevan.idatalib.camera2.Camera2ParamSettings;

public class IDataFaceDemoSettings extends Camera2ParamSettings {
    private static Camera2ParamSettings mCamera2ParamSettings;

    public static Camera2ParamSettings getInstance() {
        if (mCamera2ParamSettings == null) {
            // Caches a plain Camera2ParamSettings named after this class, with preview display,
            // preview data, JPEG and YUV capture enabled.
            mCamera2ParamSettings = new Camera2ParamSettings(IDataFaceDemoSettings.class.getName());
            mCamera2ParamSettings.setFlagFunc(Camera2Helper.FLAG_FUNC_PREVIEW_SHOW | Camera2Helper.FLAG_FUNC_PREVIEW_DATA
                    | Camera2Helper.FLAG_FUNC_CAPTURE_JPEG | Camera2Helper.FLAG_FUNC_CAPTURE_YUV);
        }
        return mCamera2ParamSettings;
    }
}
