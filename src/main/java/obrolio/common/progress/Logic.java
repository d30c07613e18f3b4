package obrolio.common.progress;

import java.util.ArrayList;
import java.util.List;

/**
 * Work run as prepare, zero or more steps, then cleanup. Each stage is wrapped in start and finish
 * events sent to listeners.
 */
public abstract class Logic {
	public static final String EVENT_ADDITIONAL = "Additional";
	public static final String EVENT_START_ONESTEP = "StartOneStep";
	public static final String EVENT_FINISH_ONESTEP = "FinishOneStep";
	public static final String EVENT_START_PREPARING = "StartPreparing";
	public static final String EVENT_FINISH_PREPARING = "FinishPreparing";
	public static final String EVENT_START_CLEANUP = "StartCleanup";
	public static final String EVENT_FINISH_CLEANUP = "FinishCleanup";
	public static final String EVENT_PROGRESS_UPDATE = "ProgressUpdate";
	
	protected List<LogicListener> listeners = new ArrayList<LogicListener>();	
	
	/**Do necessary preparation. e.g. rescanning disk.
	 * @return true if it can do further steps.
	 */
	abstract public boolean doPrepare();
	
	final public boolean prepare(){
		LogicEvent event = constructStartPreparingEvent();
		dispatchEvent(event);
		
		// The finish event is sent whatever doPrepare returns.
		boolean ret = doPrepare();
		event = constructFinishPreparingEvent();
		dispatchEvent(event);

		return ret;
	}
	
	/**
	 * Judge if there is a next Step.
	 * @return true if there exists a next step.
	 */
	abstract public boolean hasNextStep();
	/**
	 * Really do the major work. e.g. move files 
	 */
	abstract public void doStep() throws Exception;
	final public void step() throws Exception{
		LogicEvent event = constructStartOneStepEvent();
		dispatchEvent(event);
		
		// If doStep throws, the finish event is not sent.
		doStep();
		
		event = constructFinishOneStepEvent();
		dispatchEvent(event);

	}
	
	
	/**
	 * Clean up the variables after a run.
	 */
	abstract public void doCleanUp();
	final public void cleanUp(){
		LogicEvent event = constructStartCleanupEvent();
		dispatchEvent(event);		
		doCleanUp();
		event = constructFinishCleanupEvent();
		dispatchEvent(event);
	}
	
	/**
	 * When a step throws an exception, it deals with it inside this function and
	 * forwards any necessary information out.
	 * @return false to stop looping.
	 */
	abstract public boolean onException(Exception ex);
	
	
	
	abstract public boolean isSuccess();
	
	/**
	 * If it supports progress, its value ranges from 0-100.(percent)
	 */
	abstract public boolean isProgressSupported();
	abstract public int getProgressPercent();
	
	public void dispatchProgressEvent(){
		if(isProgressSupported()){
			// The percentage comes from getProgressPercent and is expected to be in 0-100.
			LogicEvent progressEvent = new LogicEvent(EVENT_PROGRESS_UPDATE, getProgressPercent());
			dispatchEvent(progressEvent);
		}
	}
	
	/**
	 * Runs prepare, all steps and clean up in the current thread.
	 */
	public void run(){
		boolean success = prepare();
		dispatchProgressEvent();
		// A failed prepare skips every step, but cleanUp below still runs.
		if(success){
			while(hasNextStep()){
				try{
					step();
				}catch(Exception ex){
					// onException decides: true moves on to the next step, false stops stepping.
					if(!onException(ex)){
						break;
					}
				}
				dispatchProgressEvent();
			}
		}
		// Runs whether prepare failed, the steps ran out, or onException stopped the loop.
		cleanUp();
		dispatchProgressEvent();
	}
	protected final void dispatchEvent(LogicEvent event){
		// Null events are dropped. Listeners run synchronously, in the order they were registered.
		if(event != null){
			for(LogicListener listener: listeners){
				listener.dispatch(event);
			}
		}
	}
	public void addIEventNotifier(LogicListener eventNotifier){
		listeners.add(eventNotifier);
	}	
	
	
	
	protected LogicEvent constructStartPreparingEvent(){
		return new LogicEvent(EVENT_START_PREPARING, null);
	}
	
	protected LogicEvent constructFinishPreparingEvent(){
		return new LogicEvent(EVENT_FINISH_PREPARING, null);
	}
	
	
	/**
	 * Step events default to null, so steps send nothing unless a subclass overrides these.
	 */
	protected LogicEvent constructStartOneStepEvent(){
		return null;
	}
	protected LogicEvent constructFinishOneStepEvent(){
		return null;
	}
	
	protected LogicEvent constructFinishCleanupEvent(){
		return new LogicEvent(EVENT_FINISH_CLEANUP, null);
	}
	protected LogicEvent constructStartCleanupEvent(){
		return new LogicEvent(EVENT_START_CLEANUP, null);
	}
	
}
