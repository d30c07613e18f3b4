package obrolio.common.progress;

/**
 * A CancellableLogicRunnable is a single threaded runnable that drives a Logic through
 * its prepare, step and clean up stages, dispatching progress events after each stage.
 */
public class CancellableLogicRunnable implements Runnable{
	/**
	 * Stages run in declaration order, and ExitLoop ends run().
	 */
	private enum LogicStage{
		Prepare, StepProgress, CleanUp, ExitLoop
	}
	
	private Logic logic;
	/**
	 * Written by cancel() and read by run(), which may be on different threads.
	 */
	private volatile boolean cancelled = false;
	
	private LogicStage logicStage = LogicStage.Prepare;
	
	public CancellableLogicRunnable(Logic logic){
		this.logic = logic;
	}
	
	@Override
	public void run(){
		try{
			while(true){
				if(cancelled) {
					return ;	
				}
				switch(logicStage){
					case Prepare:
					{
						boolean hasMore = logic.prepare();
						logic.dispatchProgressEvent();
	
						if(hasMore)
							logicStage = LogicStage.StepProgress;
						else{
							// A false prepare returns without cleanUp, unlike Logic.run.
							return ;
						}
					}
					break;
					case StepProgress:
					{
						if(logic.hasNextStep()){
							try{
								logic.step();
							}catch(Exception ex){
								// As in Logic.run, onException decides whether stepping goes on.
								if(!logic.onException(ex)){
									logicStage = LogicStage.CleanUp;
									break;
								}
							}
							logic.dispatchProgressEvent();
						}
							
						else{
							logicStage = LogicStage.CleanUp;
						}						
					}
					break;
					case CleanUp:{
						logic.cleanUp();
						logic.dispatchProgressEvent();
						logicStage = LogicStage.ExitLoop;
					}
					break;
				}
				if(logicStage == LogicStage.ExitLoop)
					return;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void cancel(){
		cancelled = true;
	}	
}
