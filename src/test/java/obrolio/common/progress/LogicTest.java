/*
 * Tests the event sequence of Logic.run through RecordingLogic, whose listener writes each event
 * into the same log as the stages.
 */
package obrolio.common.progress;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class LogicTest {

	@Test
	public void runWrapsStagesInEventsWithProgress() {
		RecordingLogic logic = new RecordingLogic(2);
		logic.run();
		// Progress is sent after prepare and after each step, as done * 100 / steps, so 0, 50 and
		// 100 for two steps; cleanup adds one more update.
		assertEquals(Arrays.asList("StartPreparing", "prepare", "FinishPreparing", "ProgressUpdate 0",
				"step 1", "ProgressUpdate 50", "step 2", "ProgressUpdate 100",
				"StartCleanup", "cleanup", "FinishCleanup", "ProgressUpdate 100"), logic.log);
	}

	@Test
	public void failedPrepareSkipsStepsButCleansUp() {
		RecordingLogic logic = new RecordingLogic(2);
		logic.prepareResult = false;
		// Without progress support no ProgressUpdate appears, which leaves only the stages and the
		// events around them.
		logic.progressSupported = false;
		logic.run();
		assertEquals(Arrays.asList("StartPreparing", "prepare", "FinishPreparing",
				"StartCleanup", "cleanup", "FinishCleanup"), logic.log);
	}

	@Test
	public void onExceptionDecidesWhetherSteppingGoesOn() {
		RecordingLogic logic = new RecordingLogic(3);
		logic.progressSupported = false;
		logic.failingStep = 2;
		logic.run();
		assertEquals(Arrays.asList("StartPreparing", "prepare", "FinishPreparing", "step 1", "step 2",
				"onException step 2 failed", "step 3", "StartCleanup", "cleanup", "FinishCleanup"), logic.log);

		logic = new RecordingLogic(3);
		logic.progressSupported = false;
		logic.failingStep = 2;
		// With onException answering false, step 3 never runs, but cleanup still does.
		logic.continueAfterException = false;
		logic.run();
		assertEquals(Arrays.asList("StartPreparing", "prepare", "FinishPreparing", "step 1", "step 2",
				"onException step 2 failed", "StartCleanup", "cleanup", "FinishCleanup"), logic.log);
	}
}
