/*
 * Animates a CircleView arc by moving its angle linearly from a start value to a target on each
 * frame and then requesting layout. The start is either the view's current angle or a given angle
 * that is applied to the view at once.
 */
package com.lorsatec.view;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AngleAnimation extends Animation {
    private CircleView circleView;

    private float oldAngle;
    private float newAngle;

    public AngleAnimation(CircleView circleView, int newAngle) {
        this.oldAngle = circleView.getAngle();
        this.newAngle = newAngle;
        this.circleView=circleView;
    }

    public AngleAnimation(CircleView circleView, int oldAngle, int newAngle) {
        this.oldAngle=oldAngle;
        this.newAngle=newAngle;
        this.circleView=circleView;
        this.circleView.setAngle(this.oldAngle);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // With old 280, new 360 and interpolatedTime 0.5, this gives 320.
        float angle = oldAngle + ((newAngle - oldAngle) * interpolatedTime);

        circleView.setAngle(angle);
        circleView.requestLayout();
    }
}
