package net.drarinix.app.android.model.marks.user;

import net.drarinix.app.android.model.Keyfigure;
import net.drarinix.app.android.model.spectation.Relation;

/**
 * A mark set where the keyfigure of a type stands in a relation to a value.
 */
public class MarkValues {

	private final Keyfigure.Type type;
	private final Relation relation;
	private final int value;

	public MarkValues(final Keyfigure.Type type, final Relation relation, final int value) {
		this.type = type;
		this.relation = relation;
		this.value = value;
	}

	@Override
	public String toString() {
		return type + " " + relation + " " + value;
	}
}
