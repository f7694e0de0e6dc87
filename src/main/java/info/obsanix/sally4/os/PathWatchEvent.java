package info.obsanix.sally4.os;

import java.nio.file.WatchEvent;

/**
 * A file created, changed or deleted: the kind (StandardWatchEventKinds) and its absolute path.
 */
public class PathWatchEvent {
	WatchEvent.Kind<?> eventType;
	String path;

	public PathWatchEvent(WatchEvent.Kind<?> eventType, String path) {
		this.eventType = eventType;
		this.path = path;
	}

	public WatchEvent.Kind<?> getEventType() {
		return eventType;
	}

	public String getPath() {
		return path;
	}
}
