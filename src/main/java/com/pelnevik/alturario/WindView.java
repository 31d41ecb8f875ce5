/*
 * Draws a compass dial made of an outer and inner disc, the letters N, S, E and O and, after
 * showArrow(true), a triangular arrow rotated by mRotation about the centre. Geometry and the text
 * paint come from updateBounds, which runs on measure and size change; onDraw draws nothing until
 * it has run. animateWindDirection colours the arrow by speed and drives mRotation with an
 * ObjectAnimator through the getMRotation and setMRotation pair, invalidating on each frame.
 * Before API 11 the rotation is applied through the canvas matrix instead, and animation is
 * skipped.
 */
package com.pelnevik.alturario;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class WindView extends View {
    private Paint mPaint,mPaintCeleste,mBlack,mPaintText,mArrow;
    /**
     * Stays null until the first measure or size change.
     */
    RectF mBounds;
    private float   mRotation = 0.0f;
    private Matrix mTransform = new Matrix();
    /**
     * Read only by the pre-API-11 branch of onDraw.
     */
    private PointF  mPivot = new PointF();
    /**
     * mSep and mTextSize start at defaults and are replaced by width-based values in updateBounds.
     */
    private float mSep=10;
    private float mTextSize=20;
    private boolean mShowArrow=false;

    public WindView(Context context) {
        super(context);
        init();
    }

    public WindView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Colours come from resources, using the theme-aware getColor overload from API 23 on. The
     * text paint is not created here but in updateBounds.
     */
    private void init(){
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
            mPaint.setColor(getResources().getColor(R.color.celeste));
        }else{
            mPaint.setColor(getResources().getColor(R.color.celeste, null));
        }
        mPaint.setTextSize(20);

        mPaintCeleste = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintCeleste.setStyle(Paint.Style.FILL);
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
            mPaintCeleste.setColor(getResources().getColor(R.color.celeste2));
        }else{
            mPaintCeleste.setColor(getResources().getColor(R.color.celeste2, null));
        }

        mBlack = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBlack.setStyle(Paint.Style.STROKE);
        mBlack.setStrokeWidth(5);
        mBlack.setColor(Color.BLACK);

        mArrow = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArrow.setStyle(Paint.Style.FILL_AND_STROKE);
        mArrow.setStrokeWidth(10);
        mArrow.setColor(Color.RED);


    }

    public void accelerate() {
        setLayerToHW(this);
    }

    public void decelerate() {
        setLayerToSW(this);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (canvas == null) {
            return;
        }

        // as pre-11 there's no hw acceleration
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mTransform.set(canvas.getMatrix());
            mTransform.preRotate(mRotation, mPivot.x, mPivot.y);
            canvas.setMatrix(mTransform);
        }

        if (mBounds == null) {
        	// not ready
            return;
        }

        // Outer radius leaves a 5 px margin on each side. For a 480×400 view the radius is 195 and
        // the inner disc is 156.
        final float radius = (Math.min(mBounds.width(), mBounds.height())-10)/2.0f;
        final float innerRadius=0.8f * radius;
        canvas.drawCircle(mBounds.centerX(), mBounds.centerY(), radius, mPaintCeleste);
        // mPaintText is created only in updateBounds, so drawing is skipped until bounds exist.
        canvas.drawText("N",mBounds.centerX()-mTextSize/2,mBounds.centerY()-innerRadius-mSep,mPaintText);
        // Text is drawn at its baseline, so S is pushed down by a full text size, while N only
        // needs mSep to clear the inner disc.
        canvas.drawText("S", mBounds.centerX()-mTextSize/2, mBounds.centerY() + innerRadius+mTextSize, mPaintText);
        canvas.drawText("E", mBounds.centerX()+innerRadius+mSep, mBounds.centerY(), mPaintText);
        canvas.drawText("O", mBounds.centerX()-innerRadius-mTextSize, mBounds.centerY(), mPaintText);
        canvas.drawCircle(mBounds.centerX(), mBounds.centerY(), innerRadius, mPaint);
        canvas.save();
        // Rotates about the view centre, so at angle 0 the arrow's wide end is at the top.
        canvas.rotate(mRotation,mBounds.centerX(),mBounds.centerY());
        if (mShowArrow)
        {
            // Triangle with its apex at the centre and a base lado/3 wide, at distance lado above
            // the centre.
            final float lado=innerRadius*.98f;
            PointF p0=new PointF();
            PointF p1=new PointF();
            PointF p2=new PointF();
            p0.x=mBounds.centerX();
            p0.y=mBounds.centerY();
            p1.x=mBounds.centerX()+lado/6;
            p1.y=mBounds.centerY()-lado;
            p2.x=mBounds.centerX()-lado/6;
            p2.y=mBounds.centerY()-lado;
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.moveTo(p0.x, p0.y);
            path.lineTo(p1.x, p1.y);
            path.lineTo(p2.x, p2.y);
            path.lineTo(p0.x, p0.y);
            path.close();
            canvas.drawPath(path, mArrow);
        }
    }

    /**
     * Takes the spec sizes as they are, whatever the mode, and recomputes bounds at once so onDraw
     * has them.
     */
    @Override protected void onMeasure(
        int widthMeasureSpec,
        int heightMeasureSpec
    ) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width,height);
        updateBounds(width, height);
    }

    @Override protected void onSizeChanged(
        int w,
        int h,
        int oldw,
        int oldh
    ) {
        updateBounds(w, h);
    }

    /**
     * Text size and gap use integer division by the width only. For w = 480, the text size is 30
     * and the gap is 12.
     */
    private void updateBounds(int w, int h) {
        mBounds = new RectF(0.0f, 0.0f, w, h);
        mPaintText= new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintText.setStyle(Paint.Style.STROKE);
        mPaintText.setColor(Color.WHITE);
        mPaintText.setStrokeWidth(2);
        mPaintText.setStyle(Paint.Style.FILL);
        mTextSize=w/16;
        mPaintText.setTextSize(mTextSize);
        mSep=w/40;
    }

    /**
     * From API 11 on this also rotates the whole view with setRotation, on top of mRotation, which
     * onDraw uses to rotate the arrow.
     */
    public void rotateTo(float pieRotation) {
        mRotation = pieRotation;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
            setRotation(pieRotation);
        }else{
            invalidate();
        }
    }

    public void setPivot(float x,float y)
    {
        mPivot.x=x;
        mPivot.y=y;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
            setPivotX(x);
            setPivotY(y);
        }else{
            invalidate();
        }
    }

    @SuppressWarnings("unused") private void setLayerToSW(View v) {
        if (!v.isInEditMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @SuppressWarnings("unused") private void setLayerToHW(View v) {
        if (!v.isInEditMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    /**
     * Returns the arrow rotation, in degrees.
     */
    public float getMRotation() {
        return mRotation;
    }

    /**
     * Set the arrow rotation, in degrees.
     */
    public void setMRotation(float rotation) {
        mRotation = rotation;
    }


    /**
     * Hue drops from 120 (green) when calm to 0 (red) at 20 knots or more, 6 degrees per whole
     * knot, because the speed is truncated to an int; 10 knots gives 60, yellow.
     */
    public void animateWindDirection(float lastangle, float angulo, long duration, float vViento) {

        final int color = Color.HSVToColor(new float[]{
                (20-Math.min(20,(int) vViento))  * 360f * 1/3 / 20,  // hue para establecer el matiz
                1,    // saturación
                1     // valor de brillo
        });

        mArrow.setColor(color);
        // The arrow jumps to lastangle before animating, whatever mRotation held.
        mRotation=lastangle;
        float angulo2=angulo;
        // When the target is more than 180 degrees ahead, it is shifted by -360 so the arrow turns
        // the short way; from 10 to 350 it animates to -10. More than 180 degrees behind, it is
        // shifted by +360; from 350 to 10 it animates to 370.
        if ((angulo-lastangle) > 180){
            angulo2=-(360-angulo);
        } else if ((lastangle-angulo) > 180){
            angulo2=angulo+360;
        }
        Secur.Log("WIND", "from: " + lastangle + " to:" + angulo2);
        invalidate();
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
            // The animator sets the property mRotation through setMRotation on each frame; the
            // listener invalidates because that setter does not redraw.
            ObjectAnimator animator = ObjectAnimator.ofFloat(this,"mRotation",lastangle,angulo2);
            animator.setDuration(duration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    invalidate();
                }
            });
            animator.start();
        }else{
            // Without animation the arrow jumps straight to the target; the earlier invalidate
            // already scheduled the redraw.
            mRotation=angulo2;
        }

    }

    /**
     * Does not invalidate, so the change appears on the next draw; updateInfo follows it with
     * animateWindDirection, which redraws.
     */
    public void showArrow(boolean selected){
        mShowArrow=selected;
    }
}
