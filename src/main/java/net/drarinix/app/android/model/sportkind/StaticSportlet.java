/*
 * Sportlets a run may have; the start extra must name one exactly.
 */
package net.drarinix.app.android.model.sportkind;

public enum StaticSportlet {
	SPORTLET_RUNNING, SPORTLET_CYCLING, SPORTLET_AQUATICS, SPORTLET_SKATING, SPORTLET_SKIING
}
