/*
 * Read-only page that shows one recognition result. The caller passes in the face detail and two
 * timing values through the setters before the view is built, and initView copies them into the
 * layout. The Cancel option in the title bar pops this page, and the decoded thumbnail bitmap is
 * recycled on destroy.
 */
package com.lorrevan.iface_demo.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorrevan.idatalib.fragment.BaseFragment;
import com.lorrevan.iface_demo.MainActivity;
import com.lorrevan.iface_demo.R;
import com.lorrevan.iface_demo.facelib.FaceInfoDetail;

public class RecShowFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Null when no detail was set; then name, age, gender and image keep their layout defaults.
     */
    private FaceInfoDetail mFaceInfoDetail;
    private float mGetFeatureTime;
    private float mTotalTime;
    private Bitmap bitmap;

    @Override
    protected View onCreateWorkView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(container, R.string.manage);
        int textColor = getResources().getColor(R.color.teal_200, null);
        TextView cancel = addOptView(container);
        cancel.setText(R.string.cancel);
        cancel.setTextColor(textColor);
        // The string id doubles as the view tag, which onClick reads back to choose the action.
        cancel.setTag(R.string.cancel);
        cancel.setOnClickListener(this);

        View recshowView = inflater.inflate(R.layout.fragment_recshow, null);
        initView(recshowView);
        return recshowView;
    }

    /**
     * 获取识别信息
     * @param recShow
     */
    private void initView(View recShow){
        ImageView image = recShow.findViewById(R.id.recFace);
        TextView regName = recShow.findViewById(R.id.recName);
        TextView regAge = recShow.findViewById(R.id.recAge);
        TextView regGender = recShow.findViewById(R.id.recGender);
        TextView regTime = recShow.findViewById(R.id.showTime);

        TableRow ageRow = recShow.findViewById(R.id.tvAge);
        TableRow genderRow = recShow.findViewById(R.id.tvGender);
        regAge.setVisibility(View.VISIBLE);
        regGender.setVisibility(View.VISIBLE);
        ageRow.setVisibility(View.VISIBLE);
        genderRow.setVisibility(View.VISIBLE);

        if(mFaceInfoDetail != null){
            regName.setText(mFaceInfoDetail.name);   // 添加名字
            regAge.setText(mFaceInfoDetail.age+"");
            // Gender 0 shows the male label, and any other value shows the female label.
            if (mFaceInfoDetail.gender == 0) {
                regGender.setText("男");
            } else {
                regGender.setText("女");
            }

            // Decoded straight from the stored thumbnail path and kept in a field so onDestroy can
            // recycle it.
            bitmap = BitmapFactory.decodeFile(mFaceInfoDetail.thumbnailPath);
            image.setImageBitmap(bitmap);
        }

        // Shown even without a detail. Unset times print as 0.0, e.g. "getFeature: 0.0  totalTime:
        // 0.0".
        regTime.setText("getFeature: " + mGetFeatureTime + "  totalTime: " + mTotalTime);
    }

    // 放到片面初始化之前调用
    public void setTime(float fetureTime, float totalTime){
        this.mGetFeatureTime = fetureTime;
        this.mTotalTime = totalTime;
    }

    // 放到片面初始化之前调用
    public void setFaceInfoDetail(FaceInfoDetail faceInfoDetail){
        this.mFaceInfoDetail = faceInfoDetail;
    }

    @Override
    public void onClick(View view) {
        Object o = view.getTag();
        // Views whose tag is not an Integer, and tags other than cancel, are ignored.
        if(o instanceof Integer){
            int nOpt = (Integer)o;
            switch (nOpt){
                case R.string.cancel:
                    finish();
                    break;
            }
        }
    }

    private void finish(){
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.popupFragment();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recycled once the view that shows it is gone. The bitmap is null when no detail was set,
        // so it is recycled only if it was decoded.
        if(bitmap!=null){
            bitmap.recycle();
        }
    }
}
