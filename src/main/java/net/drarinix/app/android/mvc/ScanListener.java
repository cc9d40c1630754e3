/*
 * Called by Controller.fireScan for each scan, on the firing thread.
 */
package net.drarinix.app.android.mvc;

import net.drarinix.app.android.model.Scan;

public interface ScanListener {

	void onScan(Scan data);
}
