package com.lorrevan.iface_demo.settings;

import com.lorrevan.idatalib.camera2.Camera2ParamSettings;

public class IDataFaceDemoSettings extends Camera2ParamSettings {
    private static Camera2ParamSettings mCamera2ParamSettings;

    /**
     * Lazily creates one shared settings object, named after this class. The check is not
     * synchronized.
     */
    public static Camera2ParamSettings getInstance() {
        if (mCamera2ParamSettings == null) {
            mCamera2ParamSettings = new Camera2ParamSettings(IDataFaceDemoSettings.class.getName());
            mCamera2ParamSettings.setFlagFunc(15);
        }
        return mCamera2ParamSettings;
    }
}
