/*
 * Holds the sportkind of the current run; TelemetryService makes a new one on each start command.
 */
package net.drarinix.app.android.model.activity;

import net.drarinix.app.android.model.sportkind.Sportkind;

/**
 * The activity being tracked.
 */
public class RunningActivity {

	private final Sportkind sportkind;

	public RunningActivity(final Sportkind sportkind) {
		this.sportkind = sportkind;
	}

	public Sportkind getSportkind() {
		return sportkind;
	}
}
