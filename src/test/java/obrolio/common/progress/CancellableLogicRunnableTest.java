/*
 * Tests that CancellableLogicRunnable, run undisturbed, goes through a Logic's stages exactly as
 * Logic.run does, and that cancelling during a step stops it before any later stage, cleanup
 * included. RecordingLogic supplies the logs being compared.
 */
package obrolio.common.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class CancellableLogicRunnableTest {

	@Test
	public void runsTheStagesOfLogicRunWhenLeftAlone() {
		RecordingLogic logic = new RecordingLogic(2);
		new CancellableLogicRunnable(logic).run();
		// A second logic with the same setup, run directly, gives the log to match.
		RecordingLogic expected = new RecordingLogic(2);
		expected.run();
		assertEquals(expected.log, logic.log);

		logic = new RecordingLogic(2);
		logic.prepareResult = false;
		new CancellableLogicRunnable(logic).run();
		assertEquals(Arrays.asList("StartPreparing", "prepare", "FinishPreparing", "ProgressUpdate 0"), logic.log);

		// A failing step goes to onException, which decides whether stepping goes on; cleanup runs.
		for (boolean continueAfterException : new boolean[] { true, false }) {
			logic = new RecordingLogic(3);
			expected = new RecordingLogic(3);
			logic.failingStep = expected.failingStep = 2;
			logic.continueAfterException = expected.continueAfterException = continueAfterException;
			new CancellableLogicRunnable(logic).run();
			expected.run();
			assertEquals(expected.log, logic.log);
		}
	}

	@Test(timeout = 10000)
	public void cancelReturnsBeforeTheNextStage() throws Exception {
		// inStep tells the test that a step is under way; cancelled holds that step until cancel
		// has been called, so the cancel lands in the middle of the step.
		CountDownLatch inStep = new CountDownLatch(1);
		CountDownLatch cancelled = new CountDownLatch(1);
		RecordingLogic logic = new RecordingLogic(3) {
			@Override
			public void doStep() throws Exception {
				super.doStep();
				inStep.countDown();
				cancelled.await();
			}
		};
		CancellableLogicRunnable runnable = new CancellableLogicRunnable(logic);
		Thread thread = new Thread(runnable);
		thread.start();
		inStep.await();
		runnable.cancel();
		cancelled.countDown();
		thread.join();

		// Only the first step ran: its progress of 33, one step of three, is the last entry, and
		// no cleanup follows.
		assertEquals("step 1", logic.log.get(logic.log.size() - 2));
		assertEquals("ProgressUpdate 33", logic.log.get(logic.log.size() - 1));
		assertFalse(logic.log.contains("cleanup"));
	}
}
