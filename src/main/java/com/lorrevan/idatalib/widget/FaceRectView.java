/*
 * Draws face outlines over a preview: first an optional background bitmap stretched to the view,
 * then one closed polygon per DrawInfo in a copy-on-write list, each labelled with its face id and
 * extra text above its first point. Callers push data through setBackground, addFaceInfo and
 * drawRealtimeFaceInfo, and each of these ends with postInvalidate, which queues the redraw for
 * the UI thread. onMeasure sizes any WRAP_CONTENT dimension from the background's density-scaled
 * size. All boxes share one Paint, and drawFaceRect sets its style, width and color again for
 * every box.
 */
package com.lorrevan.idatalib.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.lorrevan.idatalib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ProjectName: idataLib
 * Description：用于人脸跟踪显示的在预览画面上画矩形框
 **/
public class FaceRectView extends View {
    /**人脸框的宽度*/
    private final int FACE_RECT_FRAME_WIDTH;
    /**画人脸矩形框的信息*/
    private CopyOnWriteArrayList<DrawInfo> mDrawInfoList = new CopyOnWriteArrayList<DrawInfo>();
    /**画笔*/
    private Paint mPaint = null;
    /**上下文*/
    private Context mContext = null;
    /**字体大小*/
    private int mTextSize = 16;
    /**背景图片*/
    private Bitmap mBackground = null;

    public FaceRectView(Context context) {
        super(context);
        // Box stroke width and label text size are read in pixels from dimension resources; each
        // constructor repeats this because the final field must be assigned in every constructor
        // that does not chain to another.
        FACE_RECT_FRAME_WIDTH = getResources().getDimensionPixelSize(R.dimen.face_rect_width);
        // mPaint is still null here, since its field initializer runs right after super(), so the
        // paint, context and text size are always set.
        if(mPaint==null){
            mPaint = new Paint();
            this.mContext = context;
            mTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.small_font_size);
        }
    }

    public FaceRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FACE_RECT_FRAME_WIDTH = getResources().getDimensionPixelSize(R.dimen.face_rect_width);
        if(mPaint==null){
            mPaint = new Paint();
            this.mContext = context;
            mTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.small_font_size);
        }
    }

    public FaceRectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FACE_RECT_FRAME_WIDTH = getResources().getDimensionPixelSize(R.dimen.face_rect_width);
        if(mPaint==null){
            mPaint = new Paint();
            this.mContext = context;
            mTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.small_font_size);
        }
    }

    public FaceRectView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        FACE_RECT_FRAME_WIDTH = getResources().getDimensionPixelSize(R.dimen.face_rect_width);
        if(mPaint==null){
            mPaint = new Paint();
            this.mContext = context;
            mTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.small_font_size);
        }
    }

    /**
     * Starts from the parent's measurement and replaces only the dimensions set to WRAP_CONTENT,
     * sizing them from the background bitmap; with no bitmap those dimensions measure 0, and when
     * neither dimension wraps the super result stands.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int width = 0;
        int height = 0;
        if(mBackground!=null){
            // Scales the pixel size by the bitmap's density relative to 160 dpi: a 640 px wide
            // bitmap of density 320 measures 640*320/160 = 1280.
            width = mBackground.getWidth()*mBackground.getDensity()/DisplayMetrics.DENSITY_DEFAULT;
            height = mBackground.getHeight()*mBackground.getDensity()/DisplayMetrics.DENSITY_DEFAULT;
        }
        if(getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT
                && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT){
            setMeasuredDimension(width, height);
        }else if(getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT){
            // Only the width wraps, so the width comes from the bitmap and the height is the spec
            // size, whatever its mode.
            setMeasuredDimension(width, sizeHeight);
        }else if(getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT){
            setMeasuredDimension(sizeWidth, height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background is painted before the outlines so the boxes lie on top of it.
        super.onDraw(canvas);
        if(mBackground!=null){
            Rect src = new Rect(0,0,mBackground.getWidth(),mBackground.getHeight());
            // Maps the whole bitmap onto the view bounds, so a bitmap whose aspect ratio differs
            // from the view's is stretched.
            Rect dst = new Rect(0,0,getWidth(),getHeight());
            canvas.drawBitmap(mBackground, src, dst,new Paint());
        }
        if(mDrawInfoList!=null && mDrawInfoList.size()>0){
            // The list is copy-on-write, so other threads may add to it or clear it while a frame
            // is drawing; the loop walks a snapshot of it.
            for(DrawInfo drawInfo : mDrawInfoList){
                drawFaceRect(canvas, drawInfo, FACE_RECT_FRAME_WIDTH, mPaint);
            }
        }
    }

    /**
     * 清除人脸
     */
    public void clearFaceInfo(){
        // Drops the background as well as the boxes, so the next frame shows neither until they
        // are set again.
        mBackground = null;
        mDrawInfoList.clear();
        // postInvalidate posts the redraw to the UI thread, so this and the other setters can be
        // called from a worker thread.
        postInvalidate();
    }

    /**
     * 设置背景图片信息
     * @param background 背景图片
     */
    public void setBackground(Bitmap background){
        mBackground = background;
        postInvalidate();
    }

    /**
     * 添加一个人脸框
     * @param drawInfo 人脸框信息
     */
    public void addFaceInfo(DrawInfo drawInfo){
        mDrawInfoList.add(drawInfo);
        postInvalidate();
    }

    /**
     * 添加多个人脸
     * @param drawInfo 人脸框信息List
     */
    public void addFaceInfo(List<DrawInfo> drawInfo){
        // drawInfo must not be null; its items are appended after any boxes already shown.
        mDrawInfoList.addAll(drawInfo);
        postInvalidate();
    }
    /**
     * 实时刷新人脸框
     */
    public void drawRealtimeFaceInfo(List<DrawInfo> drawInfo){
        clearFaceInfo();    //需要重新画人脸框，所以清空
        // A null or empty list leaves the view blank, background included, because clearFaceInfo
        // has already run.
        if (null != drawInfo && drawInfo.size() != 0) {
            addFaceInfo(drawInfo);
        }
    }
    /**
     * 画人脸框
     * @param canvas 画布
     * @param drawInfo  对象信息
     * @param frameWidth    边框宽度
     * @param paint 画笔
     */
    private void drawFaceRect(Canvas canvas, DrawInfo drawInfo, int frameWidth, Paint paint) {
        // Draws one outline and its label with the shared paint; style, width and color are set
        // first because the previous call left the paint set up for text.
        if (canvas == null || drawInfo == null) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE); // 设置空心
        paint.setStrokeWidth(frameWidth);
        paint.setColor(drawInfo.getColor());
        paint.setAntiAlias(true);
        Path path = new Path();
        int width = getWidth();
        int height = getHeight();
        List<Point> points = drawInfo.getPoints();
        // Joins the points in list order: the first is a moveTo and each later one a lineTo, so
        // the corners A, B, C and D give edges AB, BC and CD.
        for (int i=0;i<points.size();i++){
            Point point = points.get(i);
            if (i == 0) {
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        Point firstPoint = null;
        // Closes the outline back to the first point, adding edge DA in that example; with no
        // points nothing is stroked and no label is drawn, because firstPoint stays null.
        if(points.size()>0){
            firstPoint =points.get(0);
            path.lineTo(firstPoint.x, firstPoint.y);
        }
        canvas.drawPath(path, paint);
        // The label uses a 1 px filled stroke and keeps the box color set above.
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // 设置提示文字大小
        paint.setTextSize(mTextSize);
        // 画出提示性文字
        StringBuilder sb = new StringBuilder();
        // A face id below zero, such as the -1 the shorter constructors set, hides the id; id 3
        // with extra info "0.98" gives the label "3 0.98".
        if(drawInfo.mFaceId>=0){
            sb.append(String.valueOf(drawInfo.mFaceId));
        }
        if(!TextUtils.isEmpty(drawInfo.mExtraInfo)){
            if(sb.length()>0){
                sb.append(" ");
            }
            sb.append(drawInfo.mExtraInfo);
        }
        if(sb.length()>0 && firstPoint!=null){
            // The label's baseline sits 10 px above the first point.
            canvas.drawText(sb.toString(), firstPoint.x, firstPoint.y-10, paint);
        }
    }

    /**
     * 绘制人脸框的信息
     */
    public static class DrawInfo{
        /**
         * Holds the polygon corners in view pixel coordinates, an ARGB color for the paint, the
         * face id and the extra label text.
         */
        private List<Point> mPoints = new ArrayList<>();
        private int mColor;
        private int mFaceId;
        private String mExtraInfo;

        /**
         * Copies the field references, so the copy shares the same point list; a null source keeps
         * the defaults, whose empty point list draws nothing.
         */
        public DrawInfo(DrawInfo info){
            if(info==null){
                return;
            }
            this.mPoints = info.mPoints;
            this.mColor = info.mColor;
            this.mFaceId = info.mFaceId;
            this.mExtraInfo = info.mExtraInfo;
        }

        public DrawInfo(List<Point> rect, int color){
            // Defaults to id -1 and empty extra text, so no label is drawn.
            this(rect,color, -1, "");
        }

        public DrawInfo(List<Point> rect, int color, int faceId){
            this(rect,color, faceId, "");
        }

        public DrawInfo(List<Point> rect, int color, int faceId, String extraInfo){
            this.mPoints = rect;
            this.mColor = color;
            this.mFaceId = faceId;
            this.mExtraInfo = extraInfo;
        }

        public int getFaceId() {
            return mFaceId;
        }

        public void setFaceId(int faceId) {
            this.mFaceId = faceId;
        }

        public List<Point> getPoints() {
            return mPoints;
        }

        public void setPoints(List<Point> points) {
            this.mPoints = points;
        }

        public int getColor() {
            return mColor;
        }

        public void setColor(int color) {
            this.mColor = color;
        }

        public String getExtraInfo() {
            return mExtraInfo;
        }

        public void setExtraInfo(String extraInfo) {
            this.mExtraInfo = extraInfo;
        }
    }
}
