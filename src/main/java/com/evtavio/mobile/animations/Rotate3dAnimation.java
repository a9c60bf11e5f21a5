/*
 * Flips a view about the vertical axis through (centerX, centerY) while moving it along the depth
 * axis. initialize creates the Camera, so applyTransformation needs the framework to call
 * initialize first. Each frame builds a fresh matrix from the interpolated time t.
 */
package com.evtavio.mobile.animations;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 绕Y轴的3D翻转动画：以(centerX, centerY)为中心，从fromDegrees转到toDegrees，
 * 同时沿Z轴移动depthZ（reverse为真时远离屏幕，否则从远处移回）
 */
public class Rotate3dAnimation extends Animation {

	/**
	 * Angles are in degrees; depthZ is the full depth offset, reached at one end of the run.
	 */
	private final float fromDegrees, toDegrees, centerX, centerY, depthZ;
	private final boolean reverse;
	private Camera camera;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX,
			float centerY, float depthZ, boolean reverse) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
		this.depthZ = depthZ;
		this.reverse = reverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float t, Transformation trans) {
		Matrix matrix = trans.getMatrix();
		camera.save();
		// 深度随进度变化：reverse时 0 -> depthZ，否则 depthZ -> 0
		camera.translate(0, 0, depthZ * (reverse ? t : 1 - t));
		// The angle is linear in t: from 0 to 90 at t = 0.5 gives 45 degrees.
		camera.rotateY(fromDegrees + (toDegrees - fromDegrees) * t);
		camera.getMatrix(matrix);
		// restore undoes the save, so translations and rotations don't pile up across frames.
		camera.restore();
		// 把旋转中心移到原点，变换后再移回
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
