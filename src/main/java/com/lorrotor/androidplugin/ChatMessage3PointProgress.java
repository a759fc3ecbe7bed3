/*
 * Draws three copies of the "dot_small" drawable side by side that swell and shrink one after
 * another, as a sending indicator. onMeasure sizes the view exactly to three dots at full scale.
 * draw asks getScale for each dot's current size from the clock, centres the dot in its slot, and
 * then requests another frame, so the animation keeps running.
 */
package com.lorrotor.androidplugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * 聊天信息正在发送的标志 用于替换android默认的圆形进度条
 */
public class ChatMessage3PointProgress extends View {

    private Drawable drawable;
    private static int COUNT = 3; // 一共3个点

    private float MAX_SCALE = 1.67f;
    private int DURATION = 500;
    /**
     * With these values the scale grows by 0.67 / 500 = 0.00134 per millisecond, from 1 to 1.67 in
     * 500 ms.
     */
    private float SPEED = (MAX_SCALE - 1) / DURATION; // 拉伸的速度
    private long[] lastDrawTime = { -1, -1, -1}; // 每个点动画的起始时间 用于计算缩放比例
    private int dh;
    private int dw;

    public ChatMessage3PointProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawable = getResources().getDrawable(Utility.getDrawableId(context, "dot_small"));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (drawable != null) {
            dh = drawable.getIntrinsicHeight();
            dw = drawable.getIntrinsicWidth();
        }

        // For a 10x10 dot this gives 50 x 16 pixels, since 10 × 1.67 × 3 = 50.1 and 10 × 1.67 =
        // 16.7 are truncated.
        int w = (int) (dw * MAX_SCALE * COUNT);
        int h = (int) (dh * MAX_SCALE);
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        for (int i = 0; i < COUNT; i++) {
            float new_data = getScale(i);

            // Each dot gets a slot dw × MAX_SCALE wide and is centred in it; with dw 10, scale 1
            // and i 1, start_x = 16.7 + 3.35 = 20.05.
            float start_x = i * dw * MAX_SCALE + dw * (MAX_SCALE - new_data) / 2;
            float start_y = dh * (MAX_SCALE - new_data) / 2;

            if (drawable != null) {
                drawable.setBounds((int) start_x, (int) start_y, (int) (start_x + new_data * dw),
                        (int) (start_y + new_data * dh));
                drawable.draw(canvas);
            }

        }
        // Asks for a redraw every frame, which keeps the animation going for as long as the view
        // is drawn.
        postInvalidate();
    }

    /**
     * 根据动画的进行获取当前点的缩放比例
     */
    private float getScale(int i) {
        long curTime = System.currentTimeMillis();
        if (lastDrawTime[i] < 0) { // 首次初始化时间
            // Delays each dot's start by 500 ms × its index, so the dots begin 0, 500 and 1000 ms
            // apart.
            lastDrawTime[i] = curTime + (DURATION * i) ;
        }

        // 自起始时间经过的时间
        long t = curTime - lastDrawTime[i];
        if (t <= 0) {
            return  1.0f;
        }


        // Each 1500 ms cycle grows the dot for 500 ms, shrinks it for 500 ms and holds it at 1 for
        // 500 ms. For example, t = 700 gives round 1, mod 1 and diff 200, so the scale is 1.67 −
        // 0.268 = 1.402.
        int round = (int) (t / DURATION);
        int mod = round % 3;

        int diff = (int) (t - round * DURATION);
        float new_scale = 1;
        switch (mod) {
            case 0:
                new_scale = 1 + diff * SPEED;
                break;
            case 1:
                new_scale  = MAX_SCALE - diff * SPEED;
                break;
            case 2:
                new_scale  = 1;
                break;
            default:
                new_scale = 1;
                break;

        }
        return new_scale;
    }
}
