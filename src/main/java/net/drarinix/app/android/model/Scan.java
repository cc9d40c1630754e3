/*
 * Keeps a copy of the keyfigures of one moment, so later puts into the source map leave the scan
 * unchanged.
 */
package net.drarinix.app.android.model;

import java.util.EnumMap;
import java.util.Map;

/**
 * The latest keyfigure of each type at one moment.
 */
public class Scan {

	private final Map<Keyfigure.Type, Keyfigure> keyfigures;

	public Scan(final Map<Keyfigure.Type, Keyfigure> keyfigures) {
		this.keyfigures = new EnumMap<Keyfigure.Type, Keyfigure>(keyfigures);
	}

	public Keyfigure getKeyfigure(final Keyfigure.Type type) {
		// Null for a type that had no keyfigure when the scan was made.
		return keyfigures.get(type);
	}

	@Override
	public String toString() {
		return keyfigures.values().toString();
	}
}
