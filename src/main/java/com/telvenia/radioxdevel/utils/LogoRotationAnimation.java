/*
 * Spins a view once around its vertical axis with a 3D camera, turning the time fraction into an
 * angle of 0 to 360 degrees. initialize records the view's centre so that each frame pivots around
 * it.
 */
package com.telvenia.radioxdevel.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * One full turn of the logo around its vertical axis in one second. The logo is seen edge-on near
 * 70% of the run, where LogoAnimationListener swaps the image.
 */
public class LogoRotationAnimation extends Animation {

    private final Camera camera = new Camera();
    private float centerX, centerY;

    public LogoRotationAnimation() {
        setDuration(1000);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // initialize runs before the first applyTransformation and gives the view's own size, so
        // the centre follows the view's size.
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Matrix matrix = t.getMatrix();
        // save and restore undo the rotation after its matrix is copied, so the angle is set fresh
        // on each frame and does not accumulate.
        camera.save();
        camera.rotateY(360 * interpolatedTime);
        camera.getMatrix(matrix);
        camera.restore();
        // The camera rotates around the origin. Shifting the view's centre to the origin before
        // the rotation and back after it makes the logo turn around its middle.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
