/*
 * Process-wide singleton that fans scans and sport events out to listeners. Each kind keeps its
 * listeners in a LinkedHashSet, so they are called in registration order on the firing thread, and
 * one registered twice is called once. A listener must not register or remove listeners while it
 * is being called, since the set's iterator throws on such a change. Registrations outlive any
 * service instance, so a listener stays called until it is removed.
 */
package net.drarinix.app.android.mvc;

import java.util.LinkedHashSet;
import java.util.Set;

import net.drarinix.app.android.model.Scan;

/**
 * Hands scans and sport events on to the listeners registered for them.
 */
public class Controller {

	private static final Controller INSTANCE = new Controller();

	private final Set<ScanListener> scanListeners = new LinkedHashSet<ScanListener>();
	private final Set<SportEventListener> sportEventListeners = new LinkedHashSet<SportEventListener>();

	private Controller() {
	}

	public static Controller getInstance() {
		return INSTANCE;
	}

	public void registerScanListener(final ScanListener listener) {
		scanListeners.add(listener);
	}

	public void removeScanListener(final ScanListener listener) {
		scanListeners.remove(listener);
	}

	public void fireScan(final Scan scan) {
		for (final ScanListener listener : scanListeners) {
			listener.onScan(scan);
		}
	}

	public void registerSportEventListener(final SportEventListener listener) {
		sportEventListeners.add(listener);
	}

	public void removeSportEventListener(final SportEventListener listener) {
		sportEventListeners.remove(listener);
	}

	public void fireSportEvent(final SportEvent event) {
		for (final SportEventListener listener : sportEventListeners) {
			listener.onSportEvent(event);
		}
	}
}
