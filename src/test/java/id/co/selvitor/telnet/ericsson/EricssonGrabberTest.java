package id.co.selvitor.telnet.ericsson;

import static id.co.selvitor.telnet.StandIn.count;
import static id.co.selvitor.telnet.StandIn.list;
import static id.co.selvitor.telnet.StandIn.output;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import id.co.selvitor.telnet.StandIn;
import id.co.selvitor.telnet.common.ThreadTracker;
import id.co.selvitor.telnet.ericsson.executor.TelnetGetEricssonMGW;
import id.co.selvitor.telnet.ericsson.executor.TelnetGetEricssonMSC;
import id.co.selvitor.telnet.ericsson.executor.TelnetGetEricssonMSCBC;
import id.co.selvitor.telnet.ericsson.executor.TelnetGetEricssonMSCBilling;
import id.co.selvitor.telnet.ericsson.executor.TelnetGetEricssonRnc;
import id.co.selvitor.telnet.ericsson.executor.TelnetGetEricssonSGSN;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Ericsson grabbers against the stand-in's OSS host (stubs/oss.rules).
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class EricssonGrabberTest {

	private static StandIn oss;

	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		oss = new StandIn("stubs/oss.rules", "127.0.0.1");
	}

	@AfterAll
	static void stop() {
		oss.close();
	}

	private Properties config(String midle) {
		Properties prop = new Properties();
		prop.setProperty("host", "127.0.0.1");
		prop.setProperty("port", String.valueOf(oss.port));
		prop.setProperty("username", "grabber");
		prop.setProperty("password", "grabber123");
		prop.setProperty("usernameSGSN", "sgsnuser");
		prop.setProperty("passwordSGSN", "sgsn123");
		prop.setProperty("log_dir", dir.toString());
		prop.setProperty("midle_file_name", midle);
		prop.setProperty("time_format", "'run'");
		prop.setProperty("max_thread", "1");
		prop.setProperty("ne_list", dir.resolve("ne_list.txt").toString());
		prop.setProperty("command_list", dir.resolve("command_list.txt").toString());
		prop.setProperty("command_list_aploc", dir.resolve("command_list_aploc.txt").toString());
		return prop;
	}

	/** A tracker as the executors make it: the last NE shuts the pool down. */
	private static ThreadTracker tracker(int countNE, final AtomicInteger fired, int maxThread) {
		// allThreadsHaveFinished runs inside decreaseCounter of the last NE thread, so shutting
		// down there lets the running task finish while no new task is taken.
		ThreadTracker threadTracker = new ThreadTracker() {
			public void allThreadsHaveFinished() {
				fired.incrementAndGet();
				getPool().shutdown();
			}
		};
		threadTracker.setMaxthread(maxThread);
		threadTracker.setCountNE(countNE);
		threadTracker.setPool(Executors.newFixedThreadPool(maxThread));
		return threadTracker;
	}

	/** Runs the NE threads on the tracker's pool, as an executor's execute does, until it shuts. */
	private static void grab(ThreadTracker threadTracker, Thread... threads) throws InterruptedException {
		for (Thread thread : threads) {
			// Each Thread is only run as a Runnable on a pool thread; it is never started on its
			// own.
			threadTracker.getPool().execute(thread);
		}
		// awaitTermination turns true only after shutdown, so this asserts that the tracker saw
		// countNE threads finish within 50 seconds; a countNE larger than the number of threads
		// given leaves the pool open and fails here.
		assertTrue(threadTracker.getPool().awaitTermination(50, TimeUnit.SECONDS));
	}

	@Test
	void mgwGrabsLtAndGetsThroughAmos() throws Exception {
		// countNE of 1 for the single NE, so its end shuts the pool.
		ThreadTracker threadTracker = tracker(1, new AtomicInteger(), 2);
		// A short name: the prompt line "MGW01> " is the whole line.
		grab(threadTracker, new TelnetClientThreadEMGW(threadTracker, config("mgw"), "MGW01", list("lt all"), "mgw_run.txt"));
		String out = output(dir, "MGW01", "mgw");
		assertTrue(out.contains("Total 3 MOs loaded"), out);
		assertTrue(out.contains("MO 0 of MGW01") && out.contains("MO 1 of MGW01"), out);
		assertTrue(out.contains("MO mtp3bspitu of MGW01"), out);
		assertFalse(out.contains("- AMOS -"), out);
	}

	@Test
	void mscGrabsIoexpAndCommandsAndMapsEachListedRnc() throws Exception {
		ThreadTracker threadTracker = tracker(1, new AtomicInteger(), 2);
		grab(threadTracker, new TelnetClientThreadEMSC(threadTracker, config("msc"), "MSCJAKARTA1",
				list("mgrip:rnc=all", "strsp:r=all"), "msc_run.txt"));
		String out = output(dir, "MSCJAKARTA1", "msc");
		assertTrue(out.startsWith("<\r\nIOEXP\r\nPRINTOUT OF IOEXP FROM MSCJAKARTA1"), out);
		assertTrue(out.contains("MAPPED RNCJKT1 ON") && out.contains("MAPPED RNCJKT2 ON"), out);
		// Exactly two map printouts, one for each of RNCJKT1 and RNCJKT2 found in the listing.
		assertEquals(2, count(out, "MGW RNC MAP DATA"), out);
		assertTrue(out.contains("PRINTOUT OF strsp:r=all FROM MSCJAKARTA1"), out);
		// The file closes with the end of the EAW session and the OSS shell prompt.
		assertTrue(out.endsWith("EAW SESSION ENDED\r\n\r\nosshost>"), out);
	}

	@Test
	void mscBladeClusterRunsTheCommandsOnEachListedBlade() throws Exception {
		ThreadTracker threadTracker = tracker(1, new AtomicInteger(), 2);
		grab(threadTracker, new TelnetClientThreadEMSCBC(threadTracker, config("mscbc"), "MSCBCJAKARTA1", list("caclp"), "mscbc_run.txt"));
		String out = output(dir, "MSCBCJAKARTA1", "mscbc");
		assertTrue(out.contains("PRINTOUT OF IOEXP") && out.contains("CP GROUP TABLE"), out);
		assertEquals(2, count(out, "MML SESSION ON BLADE"), out);
		// BC0 must come before BC1, and caclp must be printed after each session start, so the
		// commands ran on each blade in turn.
		int bc0 = out.indexOf("MML SESSION ON BLADE BC0");
		int bc1 = out.indexOf("MML SESSION ON BLADE BC1");
		assertTrue(bc0 >= 0 && bc1 > bc0, out);
		assertTrue(out.indexOf("BLADE PRINTOUT OF caclp") > bc0 && out.lastIndexOf("BLADE PRINTOUT OF caclp") > bc1, out);
		assertTrue(out.endsWith("C:\\>\r\n\r\n<"), out);
	}

	@Test
	void mscBillingReadsTheSqrepReportThenTheAplocCommands() throws Exception {
		// The hashed NE, the blank lines, the hashed command and the line of spaces are all to be
		// skipped.
		StandIn.write(dir.resolve("ne_list.txt"), "#MSCBANDUNG1\n\nMSCJAKARTA1\n");
		StandIn.write(dir.resolve("command_list.txt"), "caclp\n#strsp:r=all\nSQREP:TYPE=ALL\n  \nallip\n");
		StandIn.write(dir.resolve("command_list_aploc.txt"), "#cdhls\nalist\n");
		TelnetGetEricssonMSCBilling.main(new String[] { StandIn.store(dir.resolve("Grabber.cfg"), config("bill")).toString() });
		// main returns with the NE threads still running on its pool, so the test joins the pool-
		// threads before it reads the file.
		StandIn.awaitPoolThreads();
		String out = output(dir, "MSCJAKARTA1", "bill");
		int report = out.indexOf("ORDERED\r\n<\r\nSQREP REPORT OF MSCJAKARTA1\r\nSUBSCRIBERS  1024\r\nEND\r\n");
		// A report index of -1 fails this comparison too, so the SQREP report must be present and
		// come after caclp.
		assertTrue(out.indexOf("PRINTOUT OF caclp") >= 0 && report > out.indexOf("PRINTOUT OF caclp"), out);
		assertTrue(out.indexOf("PRINTOUT OF allip") > report, out);
		// The APLOC commands come last, each sent after the C:\> prompt and echoed with its reply.
		assertTrue(out.endsWith("APLOC ON MSCJAKARTA1\r\n\r\nC:\\>\n<alist;\n\r\nalist EXECUTED ON APG OF MSCJAKARTA1\r\n\r\nC:\\>"), out);
		assertFalse(out.contains("strsp"), out);
		assertNull(output(dir, "#MSCBANDUNG1", "bill"));
	}

	@Test
	void rncRunsTheCommandListThroughAmos() throws Exception {
		ThreadTracker threadTracker = tracker(1, new AtomicInteger(), 2);
		grab(threadTracker, new TelnetClientThreadERnc(threadTracker, config("rnc"), "RNCJAKARTA1", list("lt all", "lget cell>0", "st cell"), "rnc_run.txt"));
		String out = output(dir, "RNCJAKARTA1", "rnc");
		assertTrue(out.contains("Checking ip contact...OK"), out);
		assertTrue(out.contains("\nRNCJAKARTA1> \r\nLoading proxies for RNCJAKARTA1"), out);
		// The '>' in a reply is not the prompt.
		assertTrue(out.contains("\r\nAMOS lget cell>0 done on RNCJAKARTA1\r\nRNCJAKARTA1>\nRNCJAKARTA1> \r\nAMOS st cell"), out);
		assertTrue(out.endsWith("\nRNCJAKARTA1> \r\nAMOS st cell done on RNCJAKARTA1\r\nRNCJAKARTA1>"), out);
	}

	@Test
	void sgsnFollowsUpEachDistinctBscAndNseOfTheListings() throws Exception {
		// SGSN NE lines hold a name and an address split by '|'; commented and blank lines are
		// skipped as in the other lists.
		StandIn.write(dir.resolve("ne_list.txt"), "#SGSNBANDUNG1|127.0.0.1\n\nSGSNJAKARTA1|127.0.0.1\n");
		StandIn.write(dir.resolve("command_list.txt"), "gbip_status -l\n#uptime\n\ngbfr_status -l\nshow_version\n");
		TelnetGetEricssonSGSN.main(new String[] { StandIn.store(dir.resolve("sgsn.cfg"), config("sgsn")).toString() });
		StandIn.awaitPoolThreads();
		String out = output(dir, "SGSNJAKARTA1", "sgsn");
		// Each BSC and each NSE is queried once, and exactly two of each are queried, so a name
		// repeated in the listings is not followed up twice.
		assertEquals(1, count(out, "<gbip_status -s BSCJKT01;"), out);
		assertEquals(1, count(out, "<gbip_status -s BSCJKT02;"), out);
		assertEquals(2, count(out, "<gbip_status -s "), out);
		assertTrue(out.contains("BSC BSCJKT01 status up") && out.contains("BSC BSCJKT02 status up"), out);
		assertEquals(1, count(out, "<gsh list_bvcs -nse 1201;"), out);
		assertEquals(1, count(out, "<gsh list_bvcs -nse 1202;"), out);
		assertEquals(2, count(out, "<gsh list_bvcs -nse "), out);
		assertTrue(out.contains("BVC list of NSE 1201") && out.contains("BVC list of NSE 1202"), out);
		assertTrue(out.endsWith("<show_version;\n\r\nshow_version output on SGSN\r\n\nEND\n"), out);
		assertFalse(out.contains("uptime"), out);
		assertNull(output(dir, "#SGSNBANDUNG1", "sgsn"));
	}

	@Test
	void trackerShutsThePoolOnlyAfterTheLastNe() throws Exception {
		AtomicInteger fired = new AtomicInteger();
		// Three NEs on a single pool thread run one after another, so the callback may fire only
		// once the third ends.
		ThreadTracker threadTracker = tracker(3, fired, 1);
		ExecutorService pool = threadTracker.getPool();
		Properties prop = config("one");
		pool.execute(new TelnetClientThreadEMGW(threadTracker, prop, "MGWNUMBER01", list(), "one_run.txt"));
		// The running count is 0 again once the first NE is done; the pool still takes the rest.
		pool.submit(new Runnable() {
			public void run() {
			}
		}).get();
		// The one pool thread takes tasks in order, so get on the empty task returns only after
		// the first NE has finished; finished is then 1 of 3 and nothing has fired.
		assertEquals(0, fired.get());
		grab(threadTracker, new TelnetClientThreadEMGW(threadTracker, prop, "MGWNUMBER02", list(), "one_run.txt"),
				new TelnetClientThreadEMGW(threadTracker, prop, "MGWNUMBER03", list(), "one_run.txt"));
		// Fired exactly once, although the running count fell to 0 after every NE.
		assertEquals(1, fired.get());
		for (String ne : new String[] { "MGWNUMBER01", "MGWNUMBER02", "MGWNUMBER03" }) {
			assertTrue(output(dir, ne, "one").contains("MO mtp3bspitu of " + ne), ne);
		}
	}

	@Test
	void everyGrabberEndsWhenTheOssDropsTheLine() throws Exception {
		// The session ends for the user "dropped" at login, and halfway through a reply for an NE
		// named DROP..., for the APLOC command "drop" and for the SGSN command "drop".
		String rules = StandIn.rules(dir.resolve("drop.rules"), "user\tdropped\tclose\t\n"
				+ "shell\tamos (?<ne>DROP\\S*);\tclose\t\\r\\n- AMOS - stand-in session for ${ne}\\r\\nChecking\n"
				+ "shell\teaw (?<ne>DROP\\S*);\tclose\t\\r\\nWO      ${ne}/AXE\n"
				+ "apg\tdrop\tclose\t\\r\\nhalf a reply\nsgsn\tdrop\tclose\t\\r\\nhalf a reply\n", "oss.rules");
		// A read that fills the memory instead would end its thread with an error.
		final List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
		// Pool threads hand an uncaught Throwable to the default handler, so any thread that
		// failed is collected here.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				uncaught.add(e);
			}
		});
		try (StandIn drop = new StandIn(rules, "127.0.0.1")) {
			Properties prop = config("drop");
			prop.setProperty("port", String.valueOf(drop.port));
			// A copy that differs only in the user dropped, which the rules close at login.
			Properties login = (Properties) prop.clone();
			login.setProperty("username", "dropped");
			// 13 NE threads on 13 pool threads, so all sessions run at once and the pool shuts
			// only when each has ended: six are cut at login, the other seven partway through a
			// reply.
			ThreadTracker t = tracker(13, new AtomicInteger(), 13);
			grab(t, new TelnetClientThreadEMGW(t, login, "MGWJAKARTA1", list(), "mgw.txt"),
					new TelnetClientThreadEMSC(t, login, "MSCJAKARTA1", list("caclp"), "msc.txt"),
					new TelnetClientThreadEMSCBC(t, login, "MSCJAKARTA1", list("caclp"), "mscbc.txt"),
					new TelnetClientThreadEMSCBilling(t, login, "MSCJAKARTA1", list("caclp"), list("alist"), "bill.txt"),
					new TelnetClientThreadERnc(t, login, "RNCJAKARTA1", list("lt all"), "rnc.txt"),
					new TelnetClientThreadESGSN(t, login, "SGSNJAKARTA1", "127.0.0.1", list("show_version"), "sgsn.txt"),
					new TelnetClientThreadEMGW(t, prop, "DROPMGW1", list(), "mgw.txt"),
					new TelnetClientThreadEMSC(t, prop, "DROPMSC1", list("caclp"), "msc.txt"),
					new TelnetClientThreadEMSCBC(t, prop, "DROPMSC1", list("caclp"), "mscbc.txt"),
					new TelnetClientThreadEMSCBilling(t, prop, "DROPMSC1", list("caclp"), list("alist"), "bill.txt"),
					new TelnetClientThreadEMSCBilling(t, prop, "MSCAPLOC1", list("caclp"), list("drop"), "aploc_run.txt"),
					new TelnetClientThreadERnc(t, prop, "DROPRNC1", list("lt all"), "rnc.txt"),
					new TelnetClientThreadESGSN(t, prop, "SGSNJAKARTA1", "127.0.0.1", list("drop"), "sgsn.txt"));
		} finally {
			// Reset even when the test fails, so this handler does not collect the errors of later
			// tests.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		assertTrue(uncaught.isEmpty(), uncaught.toString());
		// What arrived before the close stays in the file: the APLOC echo and the half reply.
		assertTrue(output(dir, "MSCAPLOC1", "aploc").endsWith("<drop;\n\r\nhalf a reply"));
	}

	/** Writes the lists and the properties/config.cfg that a main without a config argument reads. */
	private void writeMainConfig(String neList, String commandList) throws Exception {
		StandIn.write(dir.resolve("ne_list.txt"), neList);
		StandIn.write(dir.resolve("command_list.txt"), commandList);
		Files.createDirectories(dir.resolve("properties"));
		// midle_file_name is list, so each file is <NE>_list_run.txt.
		StandIn.store(dir.resolve("properties/config.cfg"), config("list"));
	}

	private void runMainToTheEnd(Class<?> main) throws Exception {
		String run = StandIn.runMain(dir, main.getName());
		// exit=0 only if the child JVM ended by itself within runMain's 50 seconds.
		assertTrue(run.endsWith("exit=0"), run);
	}

	@Test
	void rncSkipsBlankAndHashLinesAndTrimsItsLists() throws Exception {
		// The lists mix blank lines, '#' lines with and without leading spaces, and entries padded
		// with spaces; only RNCLISTA01 and RNCLISTB01 with lt all and st cell are expected to run.
		writeMainConfig("RNCLISTA01\n\n  #  \n  #RNCOLD01\n  RNCLISTB01  \n", "lt all\n#\n #get 0\n\n st cell \n");
		runMainToTheEnd(TelnetGetEricssonRnc.class);
		for (String ne : new String[] { "RNCLISTA01", "RNCLISTB01" }) {
			String out = output(dir, ne, "list");
			assertTrue(out.contains("Loading proxies for " + ne), out);
			assertTrue(out.endsWith("AMOS st cell done on " + ne + "\r\n" + ne + ">"), out);
			assertFalse(out.contains("AMOS #"), out);
		}
		assertNull(output(dir, "#", "list"));
		assertNull(output(dir, "#RNCOLD01", "list"));
	}

	@Test
	void rncRunEndsWhenAmosFallsBackToTheShell() throws Exception {
		// RNCDOWN1 sits between two working NEs, so its failure must not stop the NE after it.
		writeMainConfig("RNCJAKARTA1\nRNCDOWN1\nRNCBANDUNG1\n", "lt all\nst cell\n");
		runMainToTheEnd(TelnetGetEricssonRnc.class);
		String out = output(dir, "RNCDOWN1", "list");
		// For RNCDOWN1, AMOS falls back to the OSS shell, which answers command not found; the
		// grabber still sends both commands and the run goes on.
		assertTrue(out.endsWith("lt all: command not found\r\nosshost>\nRNCDOWN1> \r\nst cell: command not found\r\nosshost>"), out);
		for (String ne : new String[] { "RNCJAKARTA1", "RNCBANDUNG1" }) {
			out = output(dir, ne, "list");
			assertTrue(out.endsWith("AMOS st cell done on " + ne + "\r\n" + ne + ">"), out);
		}
	}

	@Test
	void mgwMscAndBladeClusterMainsDropBlankLinesAndTrimTheirLists() throws Exception {
		// One NE and one command, each padded with spaces and surrounded by blank lines.
		writeMainConfig("\n  MSCLISTA01  \n   \n", "\n caclp \n\n");
		for (Class<?> main : new Class<?>[] { TelnetGetEricssonMGW.class, TelnetGetEricssonMSC.class, TelnetGetEricssonMSCBC.class }) {
			// The three mains run one after another in the same dir and use the same NE file name.
			runMainToTheEnd(main);
		}
		String out = output(dir, "MSCLISTA01", "list");
		assertTrue(out.contains("MO mtp3bspitu of MSCLISTA01"), out);
		// The leading CRLF keeps the BLADE PRINTOUT lines out of this count, so 1 is the MSC run
		// and 2 are the two blade sessions.
		assertEquals(1, count(out, "\r\nPRINTOUT OF caclp FROM MSCLISTA01"), out);
		assertEquals(2, count(out, "BLADE PRINTOUT OF caclp FROM MSCLISTA01"), out);
		// A single _list_run.txt file: blank NE lines made no files of their own, and all three
		// runs land in MSCLISTA01's file.
		assertEquals(1, dir.toFile().list(new FilenameFilter() {
			public boolean accept(File folder, String name) {
				return name.endsWith("_list_run.txt");
			}
		}).length);
	}

	@Test
	void missingConfigEndsTheRunWithExitOne() throws Exception {
		// The temp dir holds no properties/config.cfg, so the main prints its notice and exits
		// with 1.
		String run = StandIn.runMain(dir, TelnetGetEricssonMGW.class.getName());
		assertTrue(run.startsWith("Hey, no config.cfg file at properties?") && run.endsWith("exit=1"), run);
	}
}
