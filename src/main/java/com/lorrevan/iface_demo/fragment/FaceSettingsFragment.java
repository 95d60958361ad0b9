/*
 * Builds a settings list with a camera category holding one spinner for the camera choice, and a
 * version category with one detail line, then listens for spinner picks. A pick stores the chosen
 * integer with Config.setSwitchCamera. FaceFragment.switchCamera reads it the next time it runs: 0
 * selects the back camera and any other value the front one.
 */
package com.lorrevan.iface_demo.fragment;

import android.content.res.Resources;
import android.os.Bundle;

import com.lorrevan.idatalib.common.ComUtils;
import com.lorrevan.idatalib.fragment.SettingsFragment;
import com.lorrevan.idatalib.widget.ListPopupWindow;
import com.lorrevan.iface_demo.R;
import com.lorrevan.iface_demo.api_interface.FaceSdkManager;
import com.lorrevan.iface_demo.common.Config;

public class FaceSettingsFragment extends SettingsFragment implements SettingsFragment.OnSpinnerClickedListener {
    SpinnerDataInfo spinnerDataInfo;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.app_config);

        DataInfo info = new DataInfo();
        info.mType = SettingsAdapter.TYPE_CATEGORY;
        info.mEnabled = false;
        info.mTitle = getString(R.string.camera_setting);
        addDataInfo(info);

        Resources res = getResources();
        String[] spinnerMode = res.getStringArray(R.array.settings_spinner);
        spinnerDataInfo = new SpinnerDataInfo();
        spinnerDataInfo.mType = SettingsAdapter.TYPE_SPINNER;
        spinnerDataInfo.mTitle = getString(R.string.switch_camera_setting);
        // Defaults to the first title; the loop below replaces it with the title of the stored
        // value.
        spinnerDataInfo.mSummary = spinnerMode[0];
        spinnerDataInfo.mEnabled = true;
        spinnerDataInfo.mDialogTitle = getString(R.string.choose_camera);
        spinnerDataInfo.mDialogTitles = spinnerMode;
        spinnerDataInfo.mDialogValues = res.getIntArray(R.array.settings_spinner_value);
        // The summary shows the stored choice: the title at the position of the stored value.
        for (int i = 0; i < spinnerMode.length; i++) {
            // The values array must have at least as many entries as the titles array, since it is
            // read at each title position; with duplicate values the last match wins.
            if (spinnerDataInfo.mDialogValues[i] == Config.getSwitchCamera()) {
                spinnerDataInfo.mSummary = spinnerMode[i];
            }
        }
        addDataInfo(spinnerDataInfo);

        info = new DataInfo();
        info.mType = SettingsAdapter.TYPE_CATEGORY;
        info.mEnabled = false;
        info.mTitle = getString(R.string.version);
        addDataInfo(info);

        info = new DataInfo();
        info.mType = SettingsAdapter.TYPE_DETAIL;
        // The version line fills the format with "1.0", the current SDK name and
        // ComUtils.getVersion().
        info.mTitle = String.format(getString(R.string.version_info), "1.0", FaceSdkManager.getInstance().getCurFaceApi().getSdkName(), ComUtils.getVersion());
        addDataInfo(info);

        notifyDataSetChanged();

        // The listener is set after the list is filled and refreshed.
        setOnSpinnerClickedListener(this);
    }

    @Override
    public void onClicked(ListPopupWindow listPopupWindow, int spinnerId, int position,
            SpinnerDataInfo spinnerDataInfo) {
        showShortToast("已切换至" + spinnerDataInfo.mDialogTitles[position]);
        // Stores the value at the same position as the chosen title, then updates the summary and
        // refreshes only that row.
        Config.setSwitchCamera(spinnerDataInfo.mDialogValues[position]);
        spinnerDataInfo.mSummary = spinnerDataInfo.mDialogTitles[position];
        notifyItemChanged(findPositionByDataInfo(spinnerDataInfo));
    }
}
