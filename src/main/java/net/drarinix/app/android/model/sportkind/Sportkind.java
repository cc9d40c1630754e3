/*
 * Wraps one StaticSportlet, which the service takes from the start command's extra.
 */
package net.drarinix.app.android.model.sportkind;

public class Sportkind {

	private final StaticSportlet sportlet;

	public Sportkind(final StaticSportlet sportlet) {
		this.sportlet = sportlet;
	}

	public StaticSportlet getSportlet() {
		return sportlet;
	}
}
