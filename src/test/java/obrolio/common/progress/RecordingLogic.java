/*
 * A scripted Logic for the progress tests: done counts the steps taken, and the flag fields, set
 * before run, choose how prepare, progress and exceptions answer. It registers itself as its own
 * listener, so events and stage calls are interleaved in log in the order they happen.
 */
package obrolio.common.progress;

import java.util.ArrayList;
import java.util.List;

/**
 * A Logic of a given number of steps that records its stages, and the events that its listener
 * gets, in one log.
 */
class RecordingLogic extends Logic implements LogicListener {
	final List<String> log = new ArrayList<>();
	final int steps;
	boolean prepareResult = true;
	boolean progressSupported = true;
	int failingStep = -1;
	boolean continueAfterException = true;
	int done = 0;

	RecordingLogic(int steps) {
		this.steps = steps;
		addIEventNotifier(this);
	}

	@Override
	public void dispatch(LogicEvent event) {
		// An event without a value logs as its name alone; one with a value, such as a progress
		// percent, logs as the name, a space and the value.
		log.add(event.getValue() == null ? event.getName() : event.getName() + " " + event.getValue());
	}

	@Override
	public boolean doPrepare() {
		log.add("prepare");
		return prepareResult;
	}

	@Override
	public boolean hasNextStep() {
		return done < steps;
	}

	@Override
	public void doStep() throws Exception {
		done++;
		log.add("step " + done);
		// The default failingStep of -1 never equals a step count, so no step fails unless a test
		// sets it.
		if (done == failingStep)
			throw new Exception("step " + done + " failed");
	}

	@Override
	public void doCleanUp() {
		log.add("cleanup");
	}

	@Override
	public boolean onException(Exception ex) {
		log.add("onException " + ex.getMessage());
		return continueAfterException;
	}

	@Override
	public boolean isSuccess() {
		return true;
	}

	@Override
	public boolean isProgressSupported() {
		return progressSupported;
	}

	@Override
	public int getProgressPercent() {
		// Integer division: with three steps, one done gives 33.
		return done * 100 / steps;
	}
}
