package com.zaldatix.cogtech.crl;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Custom logging wrapper class. Makes certain logging-related code more elegant and 
 * ensures standardization of logging-related messaging & formatting.
 */
public class Logger {
	/**
	 * Created lazily on first file write, so no log file exists until something is logged to file.
	 */
	private BufferedWriter writer;
	private String logName;
	
	// settings and stats
	private long logTime = 0;
	private boolean enabled = true;
	private boolean writeToStdOut = true;
	private boolean writeToFile = true;
	private boolean logTimingStats = false;
	private boolean logRunUpdates = true;
	private boolean logCycleUpdates = false;
	private boolean logContextUpdates = false;
	private boolean logOpUpdates = false;
	private boolean logActivationUpdates = false;
	
	// initialization
	void init(String logName) throws IOException {
		this.logName = logName;
	}
	
	void close() throws IOException {
		if(writer != null) {
			writer.close();
		}
	}

	// log lifecycle methods
	void startLog() {
		try {
			// The temp file is created in the working directory with a random suffix, so every run
			// writes a new file.
			Path path = Files.createTempFile(Paths.get("").toAbsolutePath(), logName+"-", ".log" );
			writer = new BufferedWriter(new FileWriter(path.toFile()));
		} catch (IOException e) {
			System.err.println("ERROR: IOException creating log file writer.");
			// On failure the writer stays null, and the next log call tries to create it again.
			e.printStackTrace();
 		}
	}

	// utility methods for setting control properties

	/**
	 * Enable the logger
	 */
	public void enable() {
		this.enabled = true;
	}
	
	/**
	 * disables the logger
	 */
	public void disable() {
		this.enabled = false;
	}
	
	/**
	 * sets the logger enabled property
	 * @param setting
	 */
	public void setEnabled(boolean setting) {
		this.enabled = setting;
	}

	/**
	 * Utility to explicitly set the "write to stdout" property
	 * @param setting
	 */
	public void setWriteToStdOut(boolean setting) {
		writeToStdOut = setting;
	}
	
	/**
	 * Utility to explicitly set the "write to file" property
	 * @param setting
	 */
	public void setWriteToFile(boolean setting) {
		writeToFile = setting;
	}
	
	/**
	 * Utility to explicitly set the "should log query times" property
	 * @param setting
	 */
	public void setEnableLogTimings(boolean setting) {
		logTimingStats = setting;
	}
	
	/**
	 * Utility to explicitly set the "log top level" property
	 * @param setting
	 */
	public void setEnableLogRuns(boolean setting) {
		logRunUpdates = setting;
	}
	
	/**
	 * Utility to explicitly set the "log the in's and out's of cycle processing" property
	 * @param setting
	 */
	public void setEnableLogCycles(boolean setting) {
		logCycleUpdates = setting;
	}
	
	/**
	 * Utility to explicitly set the "log updates on contexts" property
	 * @param setting
	 */
	public void setEnableLogContexts(boolean setting) {
		logContextUpdates = setting;
	}
	
	/**
	 * Utility to explicitly set the "log updates on op.s" property
	 * @param setting
	 */
	public void setEnableLogOperators(boolean setting) {
		logOpUpdates = setting;
	}
	
	/**
	 * Utility to explicitly set the "log updates on activated objects" property
	 * @param setting
	 */
	public void setEnableLogActivation(boolean setting) {
		logActivationUpdates = setting;
	}
	
	// property getters
	public boolean getEnabled() { 	return enabled; }
	
	public boolean getWriteToStdOut() {
		// Every effective getter also requires the master enabled flag, so disabling overrides
		// each setting.
		if(enabled && writeToStdOut) return true; 
		return false;
	}
	
	public boolean getWriteToFile() {
		if(enabled && writeToFile) return true;
		return false;
	}
	
	public boolean getEnabledLogTimings() {
		if(enabled && logTimingStats) return true;
		return false;
	}
	
	public boolean getEnabledLogRunUpdates() {
		if(enabled && logRunUpdates) return true;
		return false;
	}
	
	public boolean getEnabledLogCycleUpdates() {
		if(enabled && logCycleUpdates) return true;
		return false;
	}
	
	public boolean getEnabledLogContextUpdates() {
		if(enabled && logContextUpdates) return true;
		return false;
	}
	
	public boolean getEnabledLogOperatorUpdates() {
		if(enabled && logOpUpdates) return true;
		return false;
	}
	
	public boolean getEnabledLogActivationUpdates() {
		if(enabled && logActivationUpdates) return true;
		return false;
	}
	
	// utility log-wrapper methods 
	// These are not required or impose on subclassing. 
	// Rather, they're designed to help component designers demarcate specific
	// steps in engine processing so you can easily enable/disable detailed logging currently needed for debugging 

	public void logTimingsMessage(String message) {
		// These checks use the raw flags, but log() still returns early when the logger is
		// disabled.
		if(logTimingStats) {
			log(message);
		}
	}
	
	public void logRunMessage(String message) {
		if(logRunUpdates) {
			log("RUN: "+message);
		}
	}
	
	public void logCycleMessage(String message) {
		if(logCycleUpdates) {
			log("* CYCLE: "+message);
		}
	}
	
	public void logContextMessage(String message) {
		if(logContextUpdates) {
			log("** CONTEXTS: "+message);
		}
	}
	
	public void logOperatorMessage(String message) {
		if(logOpUpdates) {
			log("** OP: "+message);
		}
	}
	
	public void logActivationMessage(String message) {
		if(logActivationUpdates) {
			log("*** "+message);
		}
	}
	
	// Utility to write transient log entries to the target stream (file, console)
	public void flush() {
		if (!enabled) {
			return;
		}
		
		// logTime adds up all the time spent inside log calls, in nanoseconds.
		String logTimeMsg = "-Total Logging Time (ms): "+String.valueOf(logTime/1000000.0);
		// OTW write to the designated logging stream
		if(writeToFile && writer != null) {
			try {
				if(logTimingStats) {
					// Written without a newline, so the next entry follows it on the same line.
					writer.write(logTimeMsg);
				}
				
				writer.flush();
			} catch (IOException e) {
				System.err.println("ERROR: IOException when flushing log.");
				e.printStackTrace();
			}
		}
		if(writeToStdOut && logTimingStats) {
			System.out.println(logTimeMsg);
		}
	}
    
	/**
	 * Utility to write a single log entry to the target stream (file, console)
	 * @param message
	 */
	public void log(String message) {
		if (!enabled) { // not enabled
			return;
		}
		
		long startTime = 0;
		if(logTimingStats) { startTime = System.nanoTime(); }
		
		if(writeToFile && writer == null) {
			startLog();
		}
		// If startLog failed, writer is still null and the entry is not written to file.
		if(writeToFile && writer != null) {
			try {
				writer.append(message);
				writer.newLine();
			} catch (IOException e) {
				System.err.println("ERROR: IOException writing log message '"+message+"'");
			}
		}
		
		if(writeToStdOut) {
			System.out.println(message);
		}
		
		// Only the time spent writing is added up, so the total reported by flush shows logging
		// overhead.
		if(logTimingStats) { logTime += (System.nanoTime()-startTime); }
	}
	
	/**
	 * Utility to write a log entry in a more "print"-like way, concatenating the parts 
	 * and ending with a single line break
	 * @param parts
	 */
	public void log(String... parts) {
		if (!enabled) { // not enabled
			return;
		}
		
		long startTime = 0;
		if(logTimingStats) { startTime = System.nanoTime(); }
		
		// loop over the parts and write to filestream
		if(writeToFile && writer == null) {
			startLog();
		}
		if(writeToFile && writer != null) {
			try {
				// The parts are joined with no separator and one newline at the end.
				for(String part : parts) {
					writer.append(part);
				}
				writer.newLine(); 
			} catch (IOException e) {
				System.err.println("ERROR: IOException writing log message '"+String.join("", parts)+"'");
			}
		}
		
		// also loop over the parts and write to stdout
		if(writeToStdOut) {
			for(String part : parts) {
				System.out.print(part);
			}
			System.out.println();
		}

		if(logTimingStats) { logTime += (System.nanoTime()-startTime); }
	}
}
