/*
 * Maps input 0, 0.25, 0.5, 0.75, 1 to output 1, 0, 1, 0, 1.
 */
package com.torrivio.screenshot.utils;

import android.view.animation.Interpolator;

/**
 * 余弦插值器：输出在 1 与 0 之间往返两次
 * 
 */

public class ShrinkInterpolator implements Interpolator {

	@Override
	public float getInterpolation(float input) {
		return (float) ((Math.cos(input * 4 * Math.PI) + 1) / 2);
	}

}
