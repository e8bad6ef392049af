package com.norvolix.android.aresmarketlist.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

/**
 * AnimationRotate - Custom class to rotate animation
 */
public final class AnimationRotate extends Animation {

    // Variables
    private float      _middleWidht    = 0.0f;
    private float      _middleHeight   = 0.0f;
    private Camera     _camera         = new Camera();
    private boolean    _rotateVertical = false;

    /**
     * Constructor
     */
    public AnimationRotate() {
        // One full turn takes 1520 ms at constant speed, since the linear interpolator maps
        // elapsed time straight to angle.
        setDuration(1520);
        setInterpolator(new LinearInterpolator());
    }

    /**
     * Get RotateVertical
     * @return indicate if the rotation is vertical
     */
    public boolean getRotateVertical() {
        return _rotateVertical;
    }

    /**
     * Sets if the rotation is vertical
     * @param rotate
     */
    public void setRotateVertical(boolean rotate) {
        _rotateVertical = rotate;
    }

    /**
     * Apply Transformation
     * @param interpolatedTime
     * @param t
     */
    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation t) {

        final Matrix mtx = t.getMatrix();
        // Save and restore around the rotation so each frame starts from the same camera state and
        // angles do not add up across frames.
        _camera.save();

        // interpolatedTime runs 0..1, giving 0..360 degrees; at 0.5 the view is at 180. True turns
        // about the Y axis, false about the X axis.
        if (_rotateVertical)  // rotate vertical ?
            _camera.rotateY(360 * interpolatedTime);
        else
            _camera.rotateX(360 * interpolatedTime);
        // The camera matrix rotates about the origin; the translate pair below moves the pivot to
        // the view centre so it spins in place.
        _camera.getMatrix(mtx);
        _camera.restore();

        // Pre translate
        mtx.preTranslate(-_middleWidht, -_middleHeight);

        // Post translate
        mtx.postTranslate(_middleWidht, _middleHeight);
    }

    /**
     * Initialize
     * @param width
     * @param height
     * @param parentWidth
     * @param parentHeight
     */
    @Override
    public final void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);

        // Centre used as pivot. For example, a 200x80 view gives 100, 40.
        _middleWidht = width * 0.5f;
        _middleHeight = height * 0.5f;
    }
}
