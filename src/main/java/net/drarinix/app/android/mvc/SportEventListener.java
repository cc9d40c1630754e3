/*
 * Called by Controller.fireSportEvent for each event, in registration order.
 */
package net.drarinix.app.android.mvc;

public interface SportEventListener {

	void onSportEvent(SportEvent event);
}
