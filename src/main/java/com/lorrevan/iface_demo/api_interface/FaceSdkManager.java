/*
 * Process-wide holder for the face SDK in use, plus a small factory that lists the supported SDKs
 * by index. Callers build an implementation with getFaceApi, store it with setCurFaceApi and later
 * fetch it with getCurFaceApi.
 */
package com.lorrevan.iface_demo.api_interface;

import com.lorrevan.iface_demo.api_interface.idata_face.IDataFace;

public class FaceSdkManager {
    /**
     * Stays null until setCurFaceApi is called, so getCurFaceApi can return null.
     */
    private FaceApi mCurFaceApi = null;

    private static FaceSdkManager mInstance = null;

    private FaceSdkManager() {

    }

    public static synchronized FaceSdkManager getInstance() {
        if (mInstance == null) {
            mInstance = new FaceSdkManager();
        }
        return mInstance;
    }


    public void setCurFaceApi(FaceApi api) {
        mCurFaceApi = api;
    }

    // 获取当前算法库
    public FaceApi getCurFaceApi() {
        return mCurFaceApi;
    }


    public int getSupportedSdkSum() {
        return 1;
    }

    /**
     * Builds a new implementation for each index only to read its name; with IDataFace each
     * construction also rebinds its shared static predictor.
     */
    public String[] getSupportedSdkName() {
        int sdkSum = getSupportedSdkSum();
        String[] names = new String[sdkSum];
        for (int i = 0; i < sdkSum; ++i) {
            names[i] = getFaceApi(i).getSdkName();
        }
        return names;
    }

    /**
     * Index 0 yields a new IDataFace; any other index returns null.
     */
    public FaceApi getFaceApi(int index) {
        FaceApi faceApi = null;
        switch (index) {
            case 0:
                faceApi = new IDataFace();
                break;

        }
        return faceApi;
    }

}
