/*
 * Names the phases a touch event can be in, one constant each.
 */
package com.torlera.gangsonline;

enum TouthAction {
    phaseBegan, phaseMoved, phaseStationary, phaseEnded, phaseCanceled, phaseUndefinded
}
