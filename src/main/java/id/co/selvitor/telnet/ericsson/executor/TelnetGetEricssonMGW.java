/*
 * Starts a batch run that reads a list of entries and a list of commands from text files and runs
 * one TelnetClientThreadEMGW task per entry on a fixed-size thread pool. main loads the config,
 * builds one output file name that every task shares, and reads both lists. It then creates the
 * pool and a ThreadTracker whose completion callback shuts that pool down. Only after that does
 * execute submit the tasks.
 */
package id.co.selvitor.telnet.ericsson.executor;

import id.co.selvitor.telnet.common.ThreadTracker;
import id.co.selvitor.telnet.ericsson.TelnetClientThreadEMGW;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class TelnetGetEricssonMGW {

	private final ThreadTracker threadTracker;
	public final ExecutorService poolRef;
	/**
	 * Pool size; main overwrites it from max_thread before the pool is built.
	 */
	public static int maxThread = 1;
	private static final Logger Log = Logger.getLogger("GLOBAL");

	public TelnetGetEricssonMGW(ThreadTracker threadTracker, ExecutorService poolRef) {
		this.poolRef = poolRef;
		this.threadTracker = threadTracker;
	}

	public static void main(String[] args) {
		try {
			Properties prop = new Properties();
			try {
				// The path is relative to the working directory; if the file cannot be read, the
				// process exits with status 1.
				FileInputStream configFile = new FileInputStream("properties/config.cfg");
				prop.load(configFile);
				configFile.close();
			} catch (IOException e) {
				System.err.println("Hey, no config.cfg file at properties?");
				System.exit(1);
			}
			// With midle_file_name "out" and time_format "HHmm" at 09:15, this gives
			// "out_0915.txt"; without midle_file_name it is just "0915.txt", with no leading
			// underscore.
			String LastFileName = (((prop.getProperty("midle_file_name") == null ? ""
					: (prop.getProperty("midle_file_name") + "_"))) + convertDate(prop.getProperty("time_format")))
					+ ".txt";
			maxThread = NumericString(prop.getProperty("max_thread"));
			// A missing ne_list key or file throws into the outer catch, which only prints the
			// stack trace.
			File fileNE = new File(prop.getProperty("ne_list"));
			FileReader readerNE = new FileReader(fileNE);
			ArrayList<String> NE = new ArrayList<String>();
			if (fileNE != null && readerNE != null) {
				BufferedReader inNE = new BufferedReader(readerNE);
				String StrLine;
				while ((StrLine = inNE.readLine()) != null) {
					// Blank and whitespace-only lines are dropped and kept lines are trimmed;
					// lines starting with "#" stay as entries.
					if (!"".equalsIgnoreCase(StrLine.trim())) {
						NE.add(StrLine.trim());
					}
				}
				inNE.close();
			} else {
				System.err.println("No ne_list found!!");
				System.exit(1);
			}
			readerNE.close();

			File fileCommand = new File(prop.getProperty("command_list"));
			FileReader readerCommand = new FileReader(fileCommand);
			ArrayList<String> Command = new ArrayList<String>();
			if (fileCommand != null && readerCommand != null) {
				BufferedReader inCommand = new BufferedReader(readerCommand);
				String StrLine;
				while ((StrLine = inCommand.readLine()) != null) {
					if (!"".equalsIgnoreCase(StrLine.trim())) {
						Command.add(StrLine.trim());
					}
				}
				inCommand.close();
			} else {
				System.err.println("No command_list found!!");
				System.exit(1);
			}
			readerCommand.close();
			Log.debug("Grabber Started..");
			ExecutorService pool = Executors.newFixedThreadPool(maxThread);

			// When the tracker reports that all threads have finished, this shuts down the pool
			// from getPool so its worker threads can end.
			ThreadTracker threadTracker = new ThreadTracker() {

				public void allThreadsHaveFinished() {
					Log.debug("Grabber Has Finished..");
					getPool().shutdown();
				}
			};
			threadTracker.setMaxthread(maxThread);
			// An empty list is recorded as a count of 1 rather than 0.
			if (NE.size() >= 1) {
				threadTracker.setCountNE(NE.size());
			} else {
				threadTracker.setCountNE(1);
			}
			threadTracker.setPool(pool);
			TelnetGetEricssonMGW tGet = new TelnetGetEricssonMGW(threadTracker, pool);

			tGet.execute(threadTracker, prop, NE, Command, LastFileName); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Submits one task per entry, in list order; with 10 entries and max_thread 4, four run at
	 * once and six wait in the pool's queue.
	 */
	private void execute(ThreadTracker threadTracker, Properties prop, ArrayList<String> NE, ArrayList<String> Command, String LastFileName) {
		for (String ne : NE) {
			TelnetClientThreadEMGW thread = new TelnetClientThreadEMGW(threadTracker,prop,ne, Command, LastFileName);
			poolRef.execute(thread);
		}
	}

	/**
	 * Null or non-numeric text makes parseInt throw, which yields 1; "0" passes through and then
	 * makes newFixedThreadPool throw IllegalArgumentException into main's catch.
	 */
	protected static int NumericString(String S) {
		try {
			return Integer.parseInt(S);
		} catch (Exception e) {
			return 1;
		}
	}

	/**
	 * A null or invalid pattern makes SimpleDateFormat throw, so the name falls back to the
	 * yyyyMMddHHmmss form.
	 */
	private static String convertDate(String val) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(val);
			return sdf.format(new Date());
		} catch (Exception e) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			return sdf.format(new Date());
		}
	}

}
