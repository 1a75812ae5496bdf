/*
 * Draws a horizontal track filled with a fixed five-stop colour gradient, with an optional min
 * icon on the left and max icon on the right, and lets a finger drag a thumb along it. The thumb
 * is kept as a fraction of the track and mapped linearly onto a float range. onDraw records the
 * track ends, and onDragging later uses them to turn a touch x into that fraction, so touches map
 * against the most recent draw. Optional listeners hear value changes, the thumb's x in the
 * parent's coordinates on every draw, and drag start and end.
 */
package io.github.pritavio.heatupyourphone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class GradientSlider extends View {

    /**
     * onStartDrag fires on down, onEndDrag on up or cancel, and onDragging from every down, move,
     * up and cancel handled by onTouchEvent.
     */
    public interface OnDragListener {
        public void onStartDrag(GradientSlider slider);
        public void onDragging(GradientSlider slider);
        public void onEndDrag(GradientSlider slider);
    }

    /**
     * fromUser is true for touch-driven changes and false for changes made through setValue.
     */
    public interface OnSliderValueChangedListener {
        public void onValueChanged(GradientSlider slider, float value, boolean fromUser);
    }

    /**
     * Receives the thumb x measured from the parent's left edge, on every draw.
     */
    public interface OnPositionChangedListener {
        public void onPositionChanged(float x);
    }

    private static final String TAG = GradientSlider.class.getSimpleName();
    private Drawable mMinIcon;
    private Drawable mMaxIcon;
    private Paint mPaint;
    private LinearGradient mLinearGradient;
    private int[] mColors;
    private float[] mColorPositions;
    /**
     * Thumb position as a fraction of the track, 0 at mStartX and 1 at mEndX; mValue is derived
     * from it and the range.
     */
    private float mPositionPercent;
    private Paint mIndicatorPaint;
    /**
     * Gap in pixels between each icon and the track, taken from the space attribute.
     */
    private float mSpace;
    private float mValue;
    private float mMinValue;
    private float mMaxValue;
    /**
     * Track ends in view pixels. onDraw writes them and onDragging reads them; both are 0 until
     * the first draw.
     */
    private float mStartX;
    private float mEndX;
    /**
     * True from a down event until the following up or cancel; the black indicator line is drawn
     * only then.
     */
    private boolean mTouchedDown;
    private OnSliderValueChangedListener mOnSliderValueChangedListener;
    private OnPositionChangedListener mOnPositionChangedListener;
    private OnDragListener mOnDragListener;

    public GradientSlider(Context context) {
        super(context);
        init(context, null);
    }

    public GradientSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GradientSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Attributes are read only when the view is inflated from XML. A view built in code has no
     * icons and zero spacing. The default range is 0 to 1, with the thumb and the value in the
     * middle.
     */
    protected void init(Context context, AttributeSet attr) {
        if (attr != null) {
            TypedArray ta = context.obtainStyledAttributes(attr, R.styleable.GradientSlider);
            mMinIcon = ta.getDrawable(R.styleable.GradientSlider_minIcon);
            mMaxIcon = ta.getDrawable(R.styleable.GradientSlider_maxIcon);
            mSpace = ta.getDimension(R.styleable.GradientSlider_space, 0);
            ta.recycle();
        }
        mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        // The first two and last two stops share a colour, so the outer 20% at each end is a flat
        // band and the blend runs between 0.2 and 0.8 of the gradient's span.
        mColors = new int[] {
                Color.parseColor("#b3e6fc"),
                Color.parseColor("#b3e6fc"),
                Color.parseColor("#fef6f1"),
                Color.parseColor("#ffb4ab"),
                Color.parseColor("#ffb4ab")
        };
        mColorPositions = new float[] {
                0.0f,
                0.2f,
                0.5f,
                0.8f,
                1.0f };
        mPositionPercent = 0.5f;


        mIndicatorPaint = new Paint();
        mIndicatorPaint.setAntiAlias(true);
        mIndicatorPaint.setDither(true);
        mIndicatorPaint.setColor(Color.BLACK);
        mIndicatorPaint.setStrokeWidth(4.0f);

        mMinValue = 0;
        mMaxValue = 1.0f;
        // Half of the default 0..1 range gives a starting value of 0.5.
        mValue = (mMaxValue - mMinValue) * mPositionPercent + mMinValue;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // The width is used as given, whatever its mode.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // default height when not given exactly
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            // The 100 is raw pixels, since setMeasuredDimension takes pixels.
            h = 100;
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The shader spans the padded width at mid-height, but the rectangle drawn in onDraw lies
        // between the icons. With icons present, only the middle part of the colour run shows. The
        // shader is rebuilt here because its coordinates depend on the size.
        mLinearGradient = new LinearGradient(getPaddingLeft(), getHeight()/2, getWidth() - getPaddingRight(), getHeight()/2, mColors, mColorPositions, Shader.TileMode.CLAMP);
        mPaint.setShader(mLinearGradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float trackLeft = 0;
        float trackRightInset = 0;
        if (mMaxIcon != null) {
            // Each icon is scaled to the full view height, keeping its aspect ratio. Example: a
            // 100 px tall view and an icon with minimum size 40 by 50 give scale 2 and width 80,
            // so the track starts at 80 plus mSpace.
            float scale = getHeight() / (mMaxIcon.getMinimumHeight()*1.0f);
            float w = scale * mMaxIcon.getMinimumWidth();
            mMaxIcon.setBounds(getWidth() - (int)w, 0,  getWidth(), getHeight());
            trackRightInset = mMaxIcon.getBounds().width() + mSpace;
            mMaxIcon.draw(canvas);
        }
        if (mMinIcon != null) {
            float scale = getHeight() / (mMinIcon.getMinimumHeight()*1.0f);
            float w = scale * mMinIcon.getMinimumWidth();
            mMinIcon.setBounds(0, 0, (int)w, getHeight());
            mMinIcon.draw(canvas);
            trackLeft = mMinIcon.getBounds().width() + mSpace;
        }
        mStartX = trackLeft;
        mEndX = getWidth() - trackRightInset;
        // mPaint carries the gradient shader, so the rectangle is filled with the gradient.
        canvas.drawRect(trackLeft, 0, getWidth() - trackRightInset, getHeight(), mPaint);

        // Example: track from 80 to 480 and fraction 0.25 give an indicator at 180.
        float indicatorX = mStartX + (mEndX - mStartX)*mPositionPercent;
        if (mTouchedDown) {
            canvas.drawLine(indicatorX - mPaint.getStrokeWidth()/2, 0, indicatorX - mPaint.getStrokeWidth()/2, getHeight(), mIndicatorPaint);
        }
        // Adding getLeft converts to the parent's coordinates, so a sibling view can be placed
        // over the thumb.
        float parentIndicatorX = this.getLeft() + indicatorX;
        if (mOnPositionChangedListener != null) {
            mOnPositionChangedListener.onPositionChanged(parentIndicatorX);
        }
    }

    /**
     * Clamps the touch x into the track, turns it into a fraction and a value, notifies, and
     * redraws. Example: in a 10..70 range with a track from 100 to 500, x 300 gives 0.5 and value
     * 40, and x 650 clamps to 500, giving 70.
     */
    private void onDragging(MotionEvent event) {
        float x = event.getX();
        if (x > mEndX) {
            x = mEndX;
        }
        if (x < mStartX) {
            x = mStartX;
        }
        mPositionPercent = (x - mStartX)/(mEndX - mStartX);
        mValue = (mMaxValue - mMinValue) * mPositionPercent + mMinValue;

        if (mOnSliderValueChangedListener != null) {
            mOnSliderValueChangedListener.onValueChanged(this, mValue, true);
        }

        // Keeps an enclosing scrolling parent from taking over the gesture, so a drag stays on the
        // slider.
        if (this.getParent() != null) {
            this.getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (mOnDragListener != null) {
            mOnDragListener.onDragging(this);
        }
        // The redraw moves the indicator and reports the new position through onPositionChanged.
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed by returning true, so the rest of the gesture keeps coming to
        // this view; actions not listed are ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchedDown = true;
                if (mOnDragListener != null) {
                    mOnDragListener.onStartDrag(this);
                }
                // The down itself moves the thumb to the touch point, so a tap jumps there.
                onDragging(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cleared before the last onDragging, so the redraw after release hides the
                // indicator line; onEndDrag fires before that final value change reaches the value
                // listener.
                mTouchedDown = false;
                if (mOnDragListener != null) {
                    mOnDragListener.onEndDrag(this);
                }
                onDragging(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onDragging(event);
                break;
        }
        return true;
    }

    public float getMinValue() {
        return mMinValue;
    }

    /**
     * Changing the range does not move the stored value or fraction; call setValue afterwards to
     * place the thumb in the new range.
     */
    public void setMinValue(float minValue) {
        mMinValue = minValue;
    }

    public float getMaxValue() {
        return mMaxValue;
    }

    public void setMaxValue(float maxValue) {
        mMaxValue = maxValue;
    }

    public float getValue() {
        return mValue;
    }

    /**
     * Clamps into the range, then derives the fraction. Example: range 10..70 and value 45 give
     * (45-10)/60 ≈ 0.583, while 80 clamps to 70 and gives 1. The value listener is told fromUser
     * is false.
     */
    public void setValue(float value) {
        mValue = value < mMinValue ? mMinValue : value;
        mValue = mValue > mMaxValue ? mMaxValue : mValue;
        mPositionPercent = (mValue - mMinValue)/(mMaxValue - mMinValue);
        if (mOnSliderValueChangedListener != null) {
            mOnSliderValueChangedListener.onValueChanged(this, mValue, false);
        }
    }

    public OnSliderValueChangedListener getOnSliderValueChangedListener() {
        return mOnSliderValueChangedListener;
    }

    public void setOnSliderValueChangedListener(OnSliderValueChangedListener onSliderValueChangedListener) {
        mOnSliderValueChangedListener = onSliderValueChangedListener;
    }

    public OnPositionChangedListener getOnPositionChangedListener() {
        return mOnPositionChangedListener;
    }

    public void setOnPositionChangedListener(OnPositionChangedListener onPositionChangedListener) {
        mOnPositionChangedListener = onPositionChangedListener;
    }

    public OnDragListener getOnDragListener() {
        return mOnDragListener;
    }

    public void setOnDragListener(OnDragListener onDragListener) {
        mOnDragListener = onDragListener;
    }
}
