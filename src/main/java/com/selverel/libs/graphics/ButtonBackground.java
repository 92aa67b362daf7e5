/*
 * Paints a button background as a rounded outline drawn after the inherited drawHighlight call,
 * and applies it across a view tree. styleButtons walks the tree depth first and gives each Button
 * a new ButtonBackground with white text, except Buttons whose text is exactly "X", which get a
 * plain BackgroundDrawable.
 */
package com.selverel.libs.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selverel.utils.DeviceInfo;

public class ButtonBackground extends BackgroundDrawable{
    RectF bounds = new RectF();
    int strokeColor;
    public ButtonBackground(){
        color = 0xff111111;
        strokeColor = 0xff334455;
        // The radius is 0.1 cm in pixels, at least 5: at 60 dots per cm it rounds to 6, and at 40
        // dots per cm the 4 is raised to 5.
        int r = (int)Math.round(DeviceInfo.getDotsPerCm() * 0.1);
        setRadius(r > 5 ? r : 5);
    }

    @Override
    public void draw(Canvas canvas) {
        updateFrameTime();
        int radius = getRadius();
        drawHighlight(canvas);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffaabbff);
        paint.setStrokeWidth(2);
        bounds.set(getBounds());
        // The 2-pixel inset keeps the 2-pixel stroke, which is centred on the edge, inside the
        // bounds.
        bounds.top += 2;
        bounds.bottom -= 2;
        bounds.left += 2;
        bounds.right -= 2;
        canvas.drawRoundRect(bounds,radius,radius, paint);
        paint.setStyle(Paint.Style.FILL);

        pressed = false;
    }

    public static void styleButtons(ViewGroup view){
        for (int i=0; i < view.getChildCount(); i ++){
            View child = view.getChildAt(i);
            if (child instanceof Button){
                Button button = (Button) child;
                if (! button.getText().equals("X")){
                    child.setBackgroundDrawable(new ButtonBackground());
                    button.setTextColor(0xffffffff);
                }
                else{
                    button.setBackgroundDrawable(new BackgroundDrawable());
                }
            }
            if (child instanceof ViewGroup){
                styleButtons((ViewGroup)child);
            }
        }

    }
}
