package obrolio.common.progress;

/**
 * An event sent by a Logic to its listeners. The name is one of the Logic.EVENT_* names, and the
 * value depends on the event, such as the Integer percent of a progress update.
 */
public class LogicEvent {
	private String name;
	private Object value;

	public LogicEvent(){
	}

	public LogicEvent(String name, Object value){
		this.name = name;
		this.value = value;
	}

	public String getName(){
		return name;
	}

	public Object getValue(){
		return value;
	}

	public void setValue(Object value){
		this.value = value;
	}
}
