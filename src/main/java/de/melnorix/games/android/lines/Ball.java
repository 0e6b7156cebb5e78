/*
 * A grid cell image that remembers its grid coordinates and shows, animates and clears a ball
 * drawable. CellTable sizes and places it; appear plays the emerge animation, activate plays the
 * jump animation with a forced long-press vibration until deactivate clears it, and disappear
 * removes the image.
 */
package de.melnorix.games.android.lines;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class Ball extends ImageView {

    public static final String LOG_TAG = Ball.class.getName();


	/**
	 * Grid coordinates given at construction, not pixel positions.
	 */
	private int x;
	private int y;

    /**
     * animations played on emerging and on activation
     */
    private Animation wobble;
    private Animation emerge;



	public Ball(final Context context,int x, int y) {
		super(context);
        initDrawables(context);
        setX(x);
        setY(y);
        setHapticFeedbackEnabled(true); }

	public int getXPosition() {
		return x;
	}

	/**
	 * This int overload only stores the grid coordinate; it is not View.setX(float), so the view
	 * does not move.
	 */
	public void setX(int x) {
		this.x = x;
	}

	public int getYPosition() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}


    /**
     * Both animations are loaded once per ball here and reused on every appear and activate call.
     */
    void initDrawables(Context context) {
       emerge = AnimationUtils.loadAnimation(context,R.anim.emerge) ;
       wobble = AnimationUtils.loadAnimation(context,R.anim.jump) ;

    }

    /**
     * shows the ball image with emerge animation
     */
    void appear(Drawable image) {
        setImageDrawable(image);
        startAnimation(emerge);

    }

    void appear(Bitmap bitmap) {
        appear(new BitmapDrawable(bitmap));
    }

    void setBitmap(Bitmap bitmap) {
        setImageDrawable(new BitmapDrawable(bitmap));
    }

    /**
     * no ball at all
     */
    void disappear() {
        setImageDrawable(null);
    }

    /**
     * marks ball as active - starts animation
     */
    void activate() {
        startAnimation(wobble);
        // The flags make the vibration happen even when haptic feedback is switched off for the
        // view or in the system settings.
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }

    /**
     * marks ball as no longer active - stops animation
     */
    void deactivate() {
       clearAnimation();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d(LOG_TAG,"ball: "+" requested width:"+View.MeasureSpec.toString(widthMeasureSpec)+ " height:"+View.MeasureSpec.toString(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        Log.d(LOG_TAG,"selected dimenstions "+View.MeasureSpec.toString(getMeasuredWidth())+":"+View.MeasureSpec.toString(getMeasuredHeight()));
    }

    /**
     * Left empty, so layout requests from this view, including ones a new drawable may trigger,
     * are dropped; its size and place change only when CellTable measures and lays out again.
     */
    @Override
    public void requestLayout() {
    }
}
