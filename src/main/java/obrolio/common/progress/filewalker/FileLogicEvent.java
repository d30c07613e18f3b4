/*
 * Event of a step that is tagged with a name; its value starts null, and setAdditionalMsg can
 * attach an extra message to it.
 */
package obrolio.common.progress.filewalker;

import obrolio.common.progress.LogicEvent;

public class FileLogicEvent extends LogicEvent {

    private String additionalMsg;

    public FileLogicEvent(String eventName) {
        super(eventName, null);
    }

    public void setAdditionalMsg(String msg) {
        additionalMsg = msg;
    }

    public String getAdditionalMsg() {
        return additionalMsg;
    }
}
