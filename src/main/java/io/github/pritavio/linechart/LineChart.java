/*
 * A custom Android View that draws a line chart of the most recent integer samples over a diagonal
 * gradient background. addValue appends a sample, keeps exactly mXPointNumber of them and posts a
 * redraw. Each onDraw rebuilds the curve through updatePath from the current size and values, then
 * draws the curve, a marker and value at the newest sample, and the axis labels. onSizeChanged
 * builds the gradient, so the background shader exists only once the view has a size. addValue and
 * onDraw both synchronize on the view to share mValues.
 */
package io.github.pritavio.linechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 线性图表
 */
public class LineChart extends View {
    private static final String TAG = LineChart.class.getSimpleName();

    // 数据源
    public interface DataSource {
        /**
         * 获取指定时间的数据
         */
        float getValue(long timestamp);
    }

    private Paint mPathPaint;
    private Paint mBgPaint;
    private Paint mPointPaint;
    private Paint mTextPaint;
    private LinearGradient mLinearGradient;
    private Path mPath;
    private int[] mColors;

    private PointF[] mColorPoints;
    /**
     * Points in normalized 0..1 coordinates; onSizeChanged scales them by the view's width and
     * height.
     */
    private List<PointF> mPoints = new ArrayList<PointF>();
    /**
     * Number of samples kept and plotted, also shown in the left label. It must be at least 2,
     * since updatePath divides by one less than it. With 10, the points sit 0.7*width/9 apart.
     */
    private int mXPointNumber = 10;
    private float mMinYValue = 0;
    private float mMaxYValue = 70;
    /**
     * Fraction of the view height spanned between mMinYValue and mMaxYValue.
     */
    private float mHeightPercent = 0.3f;
    /**
     * Fraction of the width at which the newest sample is plotted; older samples fill the space to
     * its left.
     */
    private float mWidthPercent = 0.7f;
    private List<Integer> mValues = new ArrayList<>();

    /**
     * Passed to String.format with an Integer, so it must take an integer argument.
     */
    private String mValueFormat = "%d";

    // 最新数值点的坐标
    private float mFirstX;
    /**
     * Written by updatePath and read by onDraw to place the marker, guide lines and value text.
     */
    private float mFirstY;

    public LineChart(Context context) {
        super(context);
        init();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {
        mColors = new int[3];
        mColors[0] = Color.parseColor("#ffb6ab");
        mColors[1] = Color.parseColor("#ff8c8c");
        mColors[2] = Color.parseColor("#ff8c8c");

        mColorPoints = new PointF[2];
        mColorPoints[0] = new PointF(0, 0);
        mColorPoints[1] = new PointF(1, 1);

        mBgPaint = new Paint();
        mBgPaint.setStyle(Paint.Style.FILL);

        clearPoints();

        mPath = new Path();
        mPathPaint = new Paint();
        mPathPaint.setColor(Color.WHITE);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeWidth(dp(5));
        mPathPaint.setAntiAlias(true);
        mPathPaint.setDither(true);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);

        mPointPaint = new Paint();
        mPointPaint.setAntiAlias(true);
        mPointPaint.setDither(true);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setDither(true);
        mTextPaint.setTextSize(dp(18));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

    }

    /**
     * Converts density-independent units to pixels; at density 2, dp(5) returns 10.
     */
    private float dp(int value) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return value * density;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The gradient is null until onSizeChanged runs.
        mBgPaint.setShader(mLinearGradient);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mBgPaint);

        // Rebuilt on every draw, so changes to the size or the Y range take effect on the next
        // redraw.
        updatePath();

        if (mValues.size() == 0) {
            return;
        }
        mPathPaint.setColor(Color.WHITE);
        mPathPaint.setStrokeWidth(10);
        canvas.drawPath(mPath, mPathPaint);
        // Horizontal line from the newest point to the right edge.
        canvas.drawLine(mFirstX, mFirstY, getWidth(), mFirstY, mPathPaint);
        mPathPaint.setColor(Color.argb(128, 0xff, 0xff, 0xff));
        mPathPaint.setStrokeWidth(5);
        // Vertical guide from the newest point down to the baseline at 80% of the height.
        canvas.drawLine(mFirstX, mFirstY, mFirstX, getHeight() - getHeight() * 0.2f, mPathPaint);

        float radius = dp(10);
        mPointPaint.setColor(Color.WHITE);
        mPointPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(mFirstX, mFirstY, radius, mPointPaint);
        mPointPaint.setColor(Color.parseColor("#ff8c8c"));
        mPointPaint.setStyle(Paint.Style.STROKE);
        mPointPaint.setStrokeWidth(dp(4));
        canvas.drawCircle(mFirstX, mFirstY, radius, mPointPaint);

        // The last element of mValues is the newest sample.
        int firstValue = mValues.get(mValues.size()-1);
        String valueText = String.format(mValueFormat, firstValue);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(valueText, mFirstX, mFirstY - radius*2, mTextPaint);

        float xLabelY = (getHeight() - getHeight() * 0.15f);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("现在", mFirstX, xLabelY, mTextPaint);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(mXPointNumber + "秒前", 10, xLabelY, mTextPaint);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

    }

    /**
     * Maps a value v to y = h - 0.3h*(v-min)/(max-min) - 0.2h, so min lands at 80% of the height
     * and max at 50%. With h=1000, min 0, max 70 and v=35, y = 1000-150-200 = 650. The curve
     * starts at the newest sample and walks left one stepX per older sample.
     */
    private void updatePath() {
        mPath.reset();
        if (mValues.size() > 0) {
            float startX = getWidth() * mWidthPercent;
            float stepX = getWidth() * mWidthPercent / (mXPointNumber - 1);
            float stepY = getHeight() * mHeightPercent;
            float lastY;
            float lastX;

            int firstValue = mValues.get(mValues.size()-1);
            // Requires mMaxYValue to differ from mMinYValue; values outside the range plot outside
            // the band.
            float percent = (firstValue - mMinYValue) / (mMaxYValue - mMinYValue);
            lastY = getHeight() - stepY * percent - (getHeight() * 0.2f);
            lastX = startX;
            mPath.moveTo(lastX, lastY);

            mFirstX = lastX;
            mFirstY = lastY;

            int k = 1;
            // addValue keeps exactly mXPointNumber values, so this visits indexes mXPointNumber-2
            // down to 0, and the oldest lands at x=0.
            for (int i = mValues.size() - 2; i >= mValues.size() - mXPointNumber; i--) {
                int value = mValues.get(i);
                float p = (value - mMinYValue)/(mMaxYValue - mMinYValue);
                float y = getHeight() - stepY * p - (getHeight() * 0.2f);
                float x = startX - stepX * k;
                // Both control points share the midpoint x and hold the previous and new y, which
                // gives each segment flat tangents at its ends.
                mPath.cubicTo((x + lastX)/2, lastY, (x + lastX)/2, y, x, y);
                lastX = x;
                lastY = y;
                k += 1;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Gradient from the top-left to 80% of the width and height, with the three colors at
        // stops 0, 0.67 and 1. CLAMP repeats the end colors beyond that point.
        mLinearGradient = new LinearGradient(0, 0, w * 0.8f, h * 0.8f, mColors, new float[]{0, 0.67f, 1}, Shader.TileMode.CLAMP);
        mPath.reset();
        if (mPoints.size() > 0) {
            mPath.moveTo(mPoints.get(0).x * getWidth(), mPoints.get(0).y * getHeight());
            for (int i = 1; i < mPoints.size(); i++) {
                PointF prev = mPoints.get(i-1);
                PointF cur = mPoints.get(i);
                mPath.cubicTo(((prev.x + cur.x)/2)*getWidth(), prev.y * getHeight(), ((prev.x + cur.x)/2)*getWidth(), cur.y * getHeight(), cur.x * getWidth(), cur.y * getHeight());
            }
            mPath.moveTo(getWidth(), getHeight()/2);
        }
    }

    protected void clearPoints() {
        mPoints.clear();
    }

    public synchronized void addValue(int value) {
        mValues.add(value);
        // The first sample is repeated to fill the window, so addValue(5) with a window of 10
        // yields ten 5s and a flat line.
        while (mValues.size() < mXPointNumber) {
            mValues.add(value);
        }
        // Only the newest mXPointNumber values are kept, and the oldest is dropped from the front.
        while (mValues.size() > mXPointNumber) {
            mValues.remove(0);
        }
        // postInvalidate lets this be called off the UI thread, and the lock keeps onDraw from
        // reading the list while it changes.
        postInvalidate();
    }

    public float getMinYValue() {
        return mMinYValue;
    }

    /**
     * Setters here do not invalidate; the new range shows on the next draw.
     */
    public void setMinYValue(float minYValue) {
        mMinYValue = minYValue;
    }

    public float getMaxYValue() {
        return mMaxYValue;
    }

    public void setMaxYValue(float maxYValue) {
        mMaxYValue = maxYValue;
    }

    public String getValueFormat() {
        return mValueFormat;
    }

    public void setValueFormat(String valueFormat) {
        mValueFormat = valueFormat;
    }
}
