/*
 * Holds two process-wide thread pools, 25 threads for social-network work and 50 for storage work,
 * each wrapped as a Scala ExecutionContext for Akka and Scala futures. Both are built in the
 * static initializer, which the JVM runs once on first use of the class. The social context is
 * then passed to SocialGrabber.
 */
package executors;

import akka.dispatch.ExecutionContexts;

import helpers.SocialGrabber;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.ExecutionContext;

public class BigBird {
	
	private static final Logger logger = LoggerFactory.getLogger(BigBird.class);
	
	private static final ExecutorService socialNetworksExecutorService;
	
	private static final ExecutionContext socialNetworkExecutionContext;
	
	private static final ExecutorService awsExecutorService;
	
	private static final ExecutionContext awsExecutionContext;
	
	static
	{
		logger.info("BigBird static initialization");
		
		socialNetworksExecutorService = Executors.newFixedThreadPool(25);
		
		socialNetworkExecutionContext = ExecutionContexts.fromExecutorService(socialNetworksExecutorService);
		
		awsExecutorService = Executors.newFixedThreadPool(50);
		
		awsExecutionContext = ExecutionContexts.fromExecutorService(awsExecutorService);
		
		SocialGrabber.initialize(socialNetworkExecutionContext);
	}
	
	public static ExecutionContext socialNetworkExecutionContext() {
		return socialNetworkExecutionContext;
	}
	
	public static ExecutionContext awsExecutionContext() {
		return awsExecutionContext;
	}
	
	/**
	 * Returns the storage context itself, so tasks sent here share the 50 threads with
	 * awsExecutionContext callers.
	 */
	public static ExecutionContext commonExecutionContext() {
		return awsExecutionContext;
	}
	
}
