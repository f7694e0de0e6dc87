/*
 * Runs a task that throws on a single-thread executor and shows that its failure surfaces only
 * when the Future is read.
 */
package info.obsanix.sally4.lmh.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TestMain {

	public static void main(String[] args) {
		ExecutorService scheduler = Executors.newSingleThreadExecutor();
		
		Future<String> t = scheduler.submit(new Callable<String>() {
			@Override
			public String call() throws Exception {
				throw new Exception("OMG");
			}
		});
		
		System.out.println("what happends?");
		
		try {
			t.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			// The task's exception arrives here as the cause; the shutdown below lets the worker
			// thread end so the program exits.
			e.printStackTrace();
		}
		scheduler.shutdown();
	}
}
