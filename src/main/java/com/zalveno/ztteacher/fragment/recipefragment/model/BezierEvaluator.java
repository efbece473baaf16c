/*
 * Evaluates a PointF along a quadratic Bézier curve from the start value to the end value, bent
 * toward the control point given at construction.
 */
package com.zalveno.ztteacher.fragment.recipefragment.model;

import android.animation.TypeEvaluator;
import android.graphics.PointF;

public class BezierEvaluator implements TypeEvaluator {

    /**
     * Reused for every result, so each call overwrites the last one; copy it to keep a value.
     */
    PointF tempPoint = new PointF();

    PointF controlPoint;

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        return interpolate(fraction, (PointF) startValue, (PointF) endValue);
    }

    public BezierEvaluator(PointF controlPoint) {
        this.controlPoint = controlPoint;
    }

    public PointF interpolate(float t, PointF s, PointF e) {
        return computeBezier(s, e,controlPoint, t);
    }

    // 二次贝塞尔曲线：起点 s，终点 e，控制点 c
    private PointF computeBezier(PointF s, PointF e, PointF c, float t) {
        // At t = 0.5 the weights are 0.25, 0.5 and 0.25: start (0,0), control (100,0) and end
        // (100,100) give (75,25).
        tempPoint.x = (1 - t) * (1 - t) * s.x + 2 * t * (1 - t) * c.x + t * t * e.x;
        tempPoint.y = (1 - t) * (1 - t) * s.y + 2 * t * (1 - t) * c.y + t * t * e.y;
        return tempPoint;
    }

}
