/*
 * Receives each LogicEvent that a Logic sends to its registered listeners.
 */
package obrolio.common.progress;

public interface LogicListener {
	public void dispatch(LogicEvent event);
}
