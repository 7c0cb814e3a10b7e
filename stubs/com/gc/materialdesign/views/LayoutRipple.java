// Replacement for the material-design library's LayoutRipple, which is not served here: a layout
// that, when touched, draws a ripple in the ripple colour spreading from the ripple origin by the
// ripple speed in pixels each frame until it covers the layout. Clicks reach its listener.
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class LayoutRipple extends RelativeLayout {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float xRippleOrigin;
	private float yRippleOrigin;
	private int rippleSpeed = 10;
	// The radius of the ripple being drawn; negative when there is none.
	private float radius = -1;

	public LayoutRipple(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setxRippleOrigin(float xRippleOrigin) {
		this.xRippleOrigin = xRippleOrigin;
	}

	public void setyRippleOrigin(float yRippleOrigin) {
		this.yRippleOrigin = yRippleOrigin;
	}

	public void setRippleColor(int rippleColor) {
		paint.setColor(rippleColor);
	}

	public void setRippleSpeed(int rippleSpeed) {
		this.rippleSpeed = rippleSpeed;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			radius = 0;
			invalidate();
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (radius >= 0) {
			canvas.drawCircle(xRippleOrigin, yRippleOrigin, radius, paint);
			if (radius < Math.hypot(getWidth(), getHeight())) {
				radius += rippleSpeed;
				invalidate();
			} else {
				radius = -1;
			}
		}
		super.dispatchDraw(canvas);
	}
}
