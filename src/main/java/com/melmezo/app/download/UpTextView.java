/*
 * A TextView that paints the normal text and then two gradient bands over it: one across the top
 * edge and one down the left edge when isLeft is set, or else down the right edge. The thickness
 * comes from the bandWidth attribute, which dip2px converts to pixels on every draw. The shaders
 * are rebuilt on each draw from the measured size, so the bands follow any resize.
 */
package com.melmezo.app.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.melmezo.app.R;

@SuppressLint("AppCompatCustomView")
public class UpTextView extends TextView{
    private Context context;
    private LinearGradient mSideShader;
    private LinearGradient mTopShader;
    private int paintStartColor = 0xFFE5E5E5;
    private boolean isLeft;
    /**
     * Read with getDimension, then passed through dip2px again before each use in onDraw.
     */
    private float bandWidth;


    public UpTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.view);
        // The band thickness defaults to 1 when the attribute is unset.
        isLeft = ta.getBoolean(R.styleable.view_isLeft,false);
        bandWidth = ta.getDimension(R.styleable.view_bandWidth,1);
        ta.recycle();
    }

    private void initData(){
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The shaders are built from the measured size on each draw, once a size exists.
        if (getMeasuredWidth() > 0) {
            int viewHeight = getMeasuredHeight();
            int viewWidth = getMeasuredWidth();
            // Both branches draw the top band first and the side band second, so the corner where
            // they overlap shows the side gradient.
            if(isLeft){
                // In the left case the top gradient runs from the right end toward the origin,
                // white at the right, fading to dark grey at the left corner.
                mTopShader = new LinearGradient(viewWidth, dip2px(context,bandWidth), 0, 0,
                        new int[] {Color.WHITE, 0xFFCCCCCC, 0xFF888888},  null,
                        Shader.TileMode.REPEAT);
                mSideShader = new LinearGradient(dip2px(context,bandWidth),0,  0, viewHeight,
                        new int[]{0xFF888888, 0xFFCCCCCC,Color.WHITE},null, Shader.TileMode.REPEAT);

                Paint paint = new Paint();
                paint.setShader(mTopShader);
                canvas.drawRect(0, 0, viewWidth, dip2px(context,bandWidth), paint);

                Paint sidePaint = new Paint();
                sidePaint.setShader(mSideShader);
                canvas.drawRect(0,0, dip2px(context,bandWidth), viewHeight, sidePaint);
            }else{
                // In the right case the top gradient runs left to right, white at the left,
                // darkening toward the right corner where the side band starts.
                mTopShader = new LinearGradient(0, 0, viewWidth, dip2px(context,bandWidth),
                        new int[] {Color.WHITE, 0xFFCCCCCC, 0xFF888888},  null,
                        Shader.TileMode.REPEAT);
                // The side band starts bandWidth pixels in from the right edge. With width 300 and
                // a converted band of 3 it covers x from 297 to 300.
                mSideShader = new LinearGradient(viewWidth-dip2px(context,bandWidth),0,  viewWidth, viewHeight,
                        new int[]{0xFF888888, 0xFFCCCCCC,Color.WHITE},null, Shader.TileMode.REPEAT);

                Paint paint = new Paint();
                paint.setShader(mTopShader);
                canvas.drawRect(0, 0, viewWidth, dip2px(context,bandWidth), paint);

                Paint sidePaint = new Paint();
                sidePaint.setShader(mSideShader);
                canvas.drawRect(viewWidth-dip2px(context,bandWidth),0, viewWidth, viewHeight, sidePaint);
            }

        }
    }

    public static int dip2px(Context ctx, float dp) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. For 1 dp at density 2.75,
        // 2.75 + 0.5 = 3.25, giving 3.
        return (int) (dp * scale + 0.5f);
    }
    public static int sp2px(Context context, float spValue) {
        // applyDimension scales by the font scale as well as density, and the cast truncates with
        // no rounding.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, context.getResources().getDisplayMetrics());
    }
}
