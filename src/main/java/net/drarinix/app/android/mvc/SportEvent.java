package net.drarinix.app.android.mvc;

import java.util.EventObject;

/**
 * Something that happened during the sport, with an extra that depends on its type.
 */
public class SportEvent extends EventObject {

	public enum Type {
		REPORT_AUTOMATIC_MARK
	}

	private final Type type;
	private final Object extra;

	public SportEvent(final Object source, final Type type, final Object extra) {
		super(source);
		this.type = type;
		this.extra = extra;
	}

	public Type getType() {
		return type;
	}

	public Object getExtra() {
		return extra;
	}
}
