package net.drarinix.app.android.model;

/**
 * One measured value of a type, such as the distance run.
 */
public class Keyfigure {

	public enum Type {
		ALTITUDE, HORIZONTAL_ACCURACY, SPEED, PACE, TIMESTAMP, LONGITUDE, LATITUDE, DISTANCE, DURATION, ECO
	}

	private final Type type;
	private final Double value;

	public Keyfigure(final Type type, final double value) {
		this.type = type;
		this.value = value;
	}

	public Type getType() {
		return type;
	}

	public Double getValue() {
		return value;
	}

	@Override
	public String toString() {
		return type + "=" + value;
	}
}
