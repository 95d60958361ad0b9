/*
 * Registration confirmation page. Before the view is built, the caller sets the register time and
 * the detected face attributes; the view shows age, gender and the thumbnail file keyed by that
 * time, and the user types a name. Save checks the name against the face table of the current SDK
 * and adds one row. If the row count rises, it shows success and pops the page 800 ms later
 * through mRegHandler. Cancel recycles the thumbnail bitmap and pops the page.
 */
package com.lorrevan.iface_demo.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lorrevan.idatalib.fragment.BaseFragment;
import com.lorrevan.iface_demo.MainActivity;
import com.lorrevan.iface_demo.R;
import com.lorrevan.iface_demo.api_interface.FaceApi;
import com.lorrevan.iface_demo.api_interface.idata_face.IDataFace;
import com.lorrevan.iface_demo.database.info.FaceLibInfo;
import com.lorrevan.iface_demo.database.table.TB_faceLib;
import com.lorrevan.iface_demo.facelib.FaceInfoDetail;
import com.lorrevan.iface_demo.facelib.FaceLibManager;

import java.io.File;

public class RegShowFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Stays null unless the thumbnail file exists when the view is built.
     */
    private Bitmap bitmap = null;
    private FaceLibInfo mFaceLibInfo;
    private TextView nameText;
    /**
     * Serves both as the key of the thumbnail file and as the register time stored with the new
     * entry.
     */
    private long mRegisterTime = 0;
    /**
     * Only its SDK name is used, to tag the new entry and to scope the table queries and counts.
     */
    private FaceApi faceApi = new IDataFace();
    private FaceLibManager faceLibManager = FaceLibManager.getInstance();
    /**
     * Allows a single add per page: after the first add, any further save that passes the checks
     * shows the failure toast instead.
     */
    private boolean mClickAdd = true;

    // Handler Message
    private final int MSG_SWITCH_FRAGMENT = 0;
    /**
     * Uses the main looper, so the delayed pop runs on the UI thread.
     */
    Handler mRegHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_SWITCH_FRAGMENT:
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                        mainActivity.popupFragment();
                    }
                    break;
            }
        }
    };

    @Override
    protected View onCreateWorkView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setTitle(container, R.string.register);
        int textColor = getResources().getColor(R.color.teal_200, null);
        TextView cancel = addOptView(container);
        cancel.setText(R.string.cancel);
        cancel.setTextColor(textColor);
        cancel.setTag(R.string.cancel);
        cancel.setOnClickListener(this);

        View regshowView = inflater.inflate(R.layout.fragment_regshow, null);
        initView(regshowView);
        return regshowView;
    }

    private void initView(View regShow){
        ImageView image = regShow.findViewById(R.id.face);
        nameText = regShow.findViewById(R.id.face_name);
        TextView saveText = regShow.findViewById(R.id.save);
        TextView regAge = regShow.findViewById(R.id.regAge);
        TextView regGender = regShow.findViewById(R.id.regGender);
        TableLayout showProp = regShow.findViewById(R.id.show_prop);
        showProp.setVisibility(View.VISIBLE);

        // Attributes are shown only when the caller set them; otherwise the fields keep their
        // layout defaults.
        if(mFaceLibInfo != null){
            regAge.setText(mFaceLibInfo.age+"");
            if (mFaceLibInfo.gender == 0) {
                regGender.setText("男");
            } else {
                regGender.setText("女");
            }
        }
        saveText.setTag(R.string.save);
        saveText.setOnClickListener(this);
        // The path comes from the register time as decimal text, e.g. 42 becomes
        // getThumbnailFilePath("42"). A missing file leaves the image view empty.
        String thumbnailPath = faceLibManager.getThumbnailFilePath(String.valueOf(mRegisterTime));
        File file = new File(faceLibManager.getThumbnailFilePath(String.valueOf(mRegisterTime)));
        if(file.exists()){
            bitmap = BitmapFactory.decodeFile(thumbnailPath);
            image.setImageBitmap(bitmap);
        }
    }

    public void setRegisterTime(long registerTime){
        this.mRegisterTime = registerTime;
    }
    public void setFaceLibInfo(FaceLibInfo faceLibInfo){
        this.mFaceLibInfo = faceLibInfo;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        Object o = view.getTag();
        if(o instanceof Integer){
            int nOpt = (Integer)o;
            switch (nOpt){
                case R.string.cancel:
                    finish();
                    break;
                case R.string.save:
                    saveFaceInfo();
                    break;
            }
        }
    }

    private void saveFaceInfo(){
        FaceInfoDetail faceInfoDetail = new FaceInfoDetail();
        TB_faceLib table = TB_faceLib.getInstance();
        faceInfoDetail.sdkName = faceApi.getSdkName();
        faceInfoDetail.registerTime = mRegisterTime;
        faceInfoDetail.name = nameText.getText().toString();
        // Without attributes, age, gender and mask are not set here.
        if(mFaceLibInfo != null){
            faceInfoDetail.age = mFaceLibInfo.age;
            faceInfoDetail.gender = mFaceLibInfo.gender;
            faceInfoDetail.mask = mFaceLibInfo.mask;
        }
        // The checks run in order: empty name, a name containing a space, then a name the current
        // SDK's table query already contains. Only a name that passes all three reaches the add.
        if(nameText.getText().toString().length() == 0 || nameText.getText().toString() == null){
            showShortToast(R.string.no_name_register);
        }else if(nameText.getText().toString().contains(" ")){
            showShortToast(R.string.re_name);
        }else if(table.queryData(faceApi.getSdkName()).contains(nameText.getText().toString())){
            showShortToast(nameText.getText().toString() + getResources().getString(R.string.name_register_fail));
        }else{
            // Success is judged by the row count rising, not by addData itself: e.g. 3 rows before
            // and 4 after shows success. A save blocked by mClickAdd adds nothing, so only the
            // failure toast appears.
            int oldCount = table.getCount(faceApi.getSdkName());
            if(mClickAdd && nameText.getText().length() != 0){
                table.addData(faceInfoDetail);
                mClickAdd = false;
            }else{
                showShortToast(R.string.fail_register);
            }
            if(table.getCount(faceApi.getSdkName())> oldCount){
                showShortToast(R.string.success_register);
                // The pop waits 800 ms, so the success toast is already on screen when the page
                // closes.
                mRegHandler.sendEmptyMessageDelayed(MSG_SWITCH_FRAGMENT, 800);
            }
        }
    }

    private void finish(){
        // Only this cancel path recycles the bitmap before popping the page.
        if(bitmap!=null){
            bitmap.recycle();
        }
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.popupFragment();
        }
    }
}
