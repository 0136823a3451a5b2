/*
 * Exercises JavaToCppCalls.runWhenReady directly, starting from the not-ready state that
 * AppTestBase restores. Tasks wait in a queue until setReady and then run, and tasks sent from
 * other threads end up on the main looper, both before and after the library is ready.
 */
package com.quararix.poker;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JavaToCppCallsTest extends AppTestBase {
	
	@Test
	public void tasksWaitUntilReadyThenRunInArrivalOrderAndAfterAtOnce() {
		List<String> ran = new ArrayList<>();
		JavaToCppCalls.runWhenReady(() -> ran.add("a"));
		JavaToCppCalls.runWhenReady(() -> ran.add("b"));
		assertEquals(List.of(), ran);
		
		JavaToCppCalls.setReady();
		// setReady runs the queued tasks at once, in the order they arrived.
		assertEquals(List.of("a", "b"), ran);
		JavaToCppCalls.runWhenReady(() -> ran.add("c"));
		assertEquals(List.of("a", "b", "c"), ran);
	}
	
	@Test
	public void tasksFromAnotherThreadRunOnTheMainLooper() throws InterruptedException {
		List<Looper> ranOn = Collections.synchronizedList(new ArrayList<>());
		Runnable fromWorker = () -> JavaToCppCalls.runWhenReady(() -> ranOn.add(Looper.myLooper()));
		Thread worker = new Thread(fromWorker);
		worker.start();
		worker.join();
		// idle lets anything posted to the main looper run, yet nothing has run because the
		// library is not ready.
		idle();
		assertEquals(List.of(), ranOn);
		
		JavaToCppCalls.setReady();
		worker = new Thread(fromWorker);
		worker.start();
		worker.join();
		idle();
		// Both the task queued before readiness and the one sent after it ran on the main looper.
		assertEquals(List.of(Looper.getMainLooper(), Looper.getMainLooper()), ranOn);
	}
}
