/*
 * An EventListener whose handleEvent ignores every event; each call to create returns a new
 * instance.
 */
package unnamed;

public class NoOpEventListener implements EventListener {

	@Override
	public
	void handleEvent(Event event) {
	}

	public static
	EventListener create() {
		return new NoOpEventListener();
	}

}
