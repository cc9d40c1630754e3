package net.drarinix.app.android.service;

/**
 * A source of telemetry that the TelemetryService creates and drives through a run.
 */
public abstract class TelemetryProducer {

	public TelemetryProducer(final TelemetryService.TelemetryServiceDelegate serviceDelegate, final boolean tailoring) {
	}

	public abstract void init();

	public abstract void start();

	public abstract void pause();

	public abstract void resume();

	public abstract void stop();

	public abstract void destroy();
}
