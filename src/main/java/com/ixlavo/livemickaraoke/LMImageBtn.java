/*
 * An image button that draws a shadow bitmap stretched over its whole area while a touch is down,
 * and swaps between two drawables through setOnOff. The constructor takes the "on" drawable from
 * the onSrc attribute and keeps the image set in the layout as the "off" drawable. onTouchEvent
 * sets the pressed flag that onDraw checks.
 */
package com.ixlavo.livemickaraoke;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class LMImageBtn extends AppCompatImageView {

    public Rect shadowBounds;
    public Bitmap shadowBitmap;
    public Drawable offDrawable;
    public boolean isOn = false;
    public boolean pressed = false;
    public Drawable onDrawable;
    public LMImageBtn(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.LMImageBtn,
                0, 0);

        try {
            // drawable shown in the "on" state
            onDrawable = a.getDrawable(R.styleable.LMImageBtn_onSrc);
        } finally {
            a.recycle();
        }

        if(onDrawable == null){
            // Falls back to a transparent resource so setOnOff(true) never sets a null image when
            // the attribute is absent.
            onDrawable = context.getResources().getDrawable(R.color.transparent);
        }

        // Reads the image that super already applied from the layout's src, so this must run after
        // the super constructor.
        offDrawable = getDrawable();

        // convert the drawable to bitmap
        shadowBitmap = ((BitmapDrawable) this.getResources().getDrawable(R.drawable.btn_shadow)).getBitmap();

        // The source rectangle covers the whole bitmap, so onDraw scales the full shadow to the
        // button's current size.
        shadowBounds = new Rect(0,0,shadowBitmap.getWidth(),shadowBitmap.getHeight());

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(pressed){
            Rect btnBounds = new Rect(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(shadowBitmap, shadowBounds, btnBounds, null);
        }


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The result of super is ignored and true is returned for every action, so this view
        // consumes the whole gesture while super still handles clicks.
        super.onTouchEvent(event);
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                break;
            default:
                // Moves and other actions leave the pressed state unchanged and skip the redraw.
                return true;
        }

        invalidate();
        return true;
    }

    /**
     * Also records the state in isOn; the drawables swap only through this call, not on touch.
     */
    public void setOnOff(boolean p){
        isOn = p;
        if(isOn){
            setImageDrawable(onDrawable);
        }else{
            setImageDrawable(offDrawable);
        }
    }
}
