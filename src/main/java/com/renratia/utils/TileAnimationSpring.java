package com.renratia.utils;

import android.view.View;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.renratia.Logging;

public class TileAnimationSpring extends SimpleSpringListener {

	private static final String TAG = "TileAnimationSpring";

	private View view;

	private int roof; // max Y
	private int floor; // min Y
	private float factor; // range between floor/roof

	private Boolean legacyFrameLayout;

	public TileAnimationSpring(View view, int y1, int y2,
			Boolean legacyFrameLayout) {
		this.view = view;
		// Arguments may come in either order. floor and roof are normalised so that factor is
		// never negative.
		this.floor = Math.min(y1, y2);
		this.roof = Math.max(y1, y2);
		this.factor = this.roof - this.floor;

		Logging.log(TAG, "TileAnimationSpring created");

		this.legacyFrameLayout = legacyFrameLayout;
	}

	public void setStartAndEndY(int y1, int y2) {
		this.floor = Math.min(y1, y2);
		this.roof = Math.max(y1, y2);
		this.factor = this.roof - this.floor;
	}

	@Override
	public void onSpringActivate(Spring spring) {
		super.onSpringActivate(spring);
	}

	@Override
	public void onSpringAtRest(Spring spring) {
		super.onSpringAtRest(spring);

		// bring the view on top
		view.bringToFront();

		// legacyFrameLayout is a Boolean, so a null value throws when it is unboxed here.
		if (legacyFrameLayout) {
			// force the layout 2nd time
			view.requestLayout();
			view.invalidate();
		}
	}

	@Override
	public void onSpringEndStateChange(Spring spring) {
		super.onSpringEndStateChange(spring);

		// bring the view on top
		view.bringToFront();

		if (legacyFrameLayout) {
			// force the layout 2nd time
			view.requestLayout();
			view.invalidate();
		}
	}

	@Override
	public void onSpringUpdate(Spring spring) {

		// maps the spring value onto the floor..roof range
		double value = floor + spring.getCurrentValue() * factor;
		view.setY((float) value);

		// bring the view on top
		view.bringToFront();

		if (legacyFrameLayout) {
			// force the layout
			view.requestLayout();
			view.invalidate();
		}

	}
}
