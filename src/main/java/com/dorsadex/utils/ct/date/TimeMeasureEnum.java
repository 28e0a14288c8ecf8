package com.dorsadex.utils.ct.date;

/**
 * <dl>
 * <dt>TimeMeasureEnum:
 * <dd>
 * <dl>
 * <dt>Purpose:
 * <dd>Allow to describe time in different measures
 * </dl>
 * </dl>
 */
public enum TimeMeasureEnum {

    /**
     * Declared largest to smallest, matching the order figureOutMeasure tries them.
     */
    Days,
    Hours,
    Minutes,
    Seconds
}
