/*
 * Runs a pool of worker threads, each of which keeps relaunching the lmh shell command that serves
 * the latexml queue named after workerid. When the component is invalidated, it kills the child
 * processes that are still running. start builds the command from the LMH root and launches the
 * threads. The threads share the stop flag and spawnedProcesses through one ProcessDestroyer,
 * which records each child process as it starts. stop sets the flag under the set's lock and then
 * destroys every recorded process, after which the loops end.
 */
package info.obsanix.sally4.mhw.compilers.latexml;

import info.obsanix.sally4.lmh.factories.LMH;
import info.obsanix.sally4.lmh.impl.LMHImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteStreamHandler;
import org.apache.commons.exec.ProcessDestroyer;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Property;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name=LaTeXMLProcessPool.factoryId)
public class LaTeXMLProcessPool {
	public static final String factoryId = "info.obsanix.sally4.compilers.latexml.LaTeXMLProcessPool";
	public static final String lmhInstance= "lmhInstance";
	
	@Requires(id=LaTeXMLProcessPool.lmhInstance,filter="(filterThatWillNeverSucceed=1)")
	LMH lmh;
	
	/**
	 * Volatile so that every worker thread sees the flag once stop sets it.
	 */
	volatile boolean stop=false;
	
	Logger log = LoggerFactory.getLogger(LaTeXMLProcessPool.class);

	@Property
	int instances=5;
	
	@Property
	String workerid;
	
	/**
	 * Shared by all worker threads. Its lock also orders stop against processes that are being
	 * added.
	 */
	Set<Process> spawnedProcesses=Collections.synchronizedSet(new HashSet<Process>());
	
	@Validate
	public void start() throws ExecuteException, IOException, InterruptedException {
		log.info("Worker Pool "+ workerid);
		CommandLine cmdLine=new CommandLine(lmh.getLMHRootFile().getAbsolutePath()+"/bin/lmh");
		cmdLine.addArguments(new String[]{"shell","--args"});
		
		// With false, commons-exec adds the argument as written, without quoting it again.
		cmdLine.addArgument("\\-c latexmlstomp\\ --queue=latexml_"+workerid,false);
		
		// stream handler that is created but never attached to an executor
		new ExecuteStreamHandler() {

			@Override
			public void setProcessInputStream(OutputStream os) {
			}

			@Override
			public void setProcessErrorStream(InputStream is) {
			}

			@Override
			public void setProcessOutputStream(InputStream is) {
			}

			@Override
			public void start() {
			}

			@Override
			public void stop() {
			}
		};
		
		// keeps track of the spawned processes so that they can be killed on stop
		ProcessDestroyer destroy=new ProcessDestroyer(){

			@Override
			public boolean add(Process process) {
				synchronized(spawnedProcesses) {
					// a process that starts once stop has run is destroyed at once
					if(stop) process.destroy();
					return spawnedProcesses.add(process);
				}
			}

			@Override
			public boolean remove(Process paramProcess) {
				// Commons-exec calls this once the child process has ended, so the set only holds
				// running processes.
				return spawnedProcesses.remove(paramProcess);
			}

			@Override
			public int size() {
				return spawnedProcesses.size();
			}
			
		};
		
		Runnable executorThread=new Runnable() {
			@Override
			public void run() {
				try {
					DefaultExecutor exec=new DefaultExecutor();
					exec.setProcessDestroyer(destroy);
					// Each normal exit relaunches the command. An ExecuteException, such as a
					// failing exit value, leaves the loop and ends this thread for good.
					while(!stop) {
						exec.execute(cmdLine);
					}
				} catch (ExecuteException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
		};
		
		log.info("Starting "+this.instances+" instances");
		// All threads share one Runnable, so they share the destroyer and the stop flag, but each
		// builds its own executor. With the default of 5, five copies of the command run at once.
		for(int i=0;i<this.instances;i++) {
			new Thread(executorThread).start();
		}
	}
	
	@Invalidate
	public void stop() {
		// Holding the same lock as add means each new process is either recorded before the flag
		// is set, and then killed below, or sees the flag and destroys itself.
		synchronized(spawnedProcesses) {
			this.stop=true;
		}
		log.info("killing "+this.spawnedProcesses.size()+" processes");
		// The loop iterates over a snapshot, because processes remove themselves from the set as
		// they exit.
		for(Process p:this.spawnedProcesses.toArray(new Process[0])) {
			try {
				p.destroy();
			} catch(Exception e) {
				log.error("Error killing process",e);
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
		// A hand-made LMH stands in for the injected one. Only one instance runs, for 50 seconds,
		// before stop is called.
		LMH lmh=new LMHImpl("/home/devuser/localmh/users/dev");
		LaTeXMLProcessPool pool=new LaTeXMLProcessPool();
		pool.lmh=lmh;
		pool.instances=1;
		pool.start();
		System.out.print("sleeping");
		Thread.sleep(50000);
		System.out.print("waking and killing");
		pool.stop();		
	}
}
