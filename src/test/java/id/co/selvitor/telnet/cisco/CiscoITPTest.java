/*
 * Runs the Cisco ITP grabbers against a StandIn server that answers as the gateway and two routers
 * on loopback addresses, then reads each NE's file back with StandIn.output. Full runs start
 * TelnetGetCiscoITPMain in a child JVM whose working directory is the temp dir, with
 * CiscoConfig.cfg under properties. The other tests call TelnetClientCiscoITP or
 * TelnetClientCiscoITPDirect in this JVM. Each test starts from config() and changes only the keys
 * it tests.
 */
package id.co.selvitor.telnet.cisco;

import static id.co.selvitor.telnet.StandIn.list;
import static id.co.selvitor.telnet.StandIn.output;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import id.co.selvitor.telnet.StandIn;
import id.co.selvitor.telnet.cisco.executor.TelnetGetCiscoITPMain;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * TelnetGetCiscoITPMain against the stand-in's routers (stubs/itp.rules): 127.0.0.1 is the gateway,
 * 127.0.0.2 and 127.0.0.3 the routers ITP2 and ITP3.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class CiscoITPTest {

	private static StandIn itp;

	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		itp = new StandIn("stubs/itp.rules", "0.0.0.0");
	}

	@AfterAll
	static void stop() {
		itp.close();
	}

	private Properties config() {
		Properties prop = new Properties();
		prop.setProperty("gateway_port", String.valueOf(itp.port));
		prop.setProperty("gateway_username", "acs");
		prop.setProperty("gateway_password", "gw123");
		prop.setProperty("itp_username", "itp");
		prop.setProperty("itp_password", "itp123");
		prop.setProperty("log_dir", dir.toString());
		prop.setProperty("midle_file_name", "itp");
		// The quoted time_format gives the fixed text run, so each file is <NE>_itp_run.txt, the
		// name StandIn.output reads.
		prop.setProperty("time_format", "'run'");
		prop.setProperty("ne_list", dir.resolve("ne_list.txt").toString());
		return prop;
	}

	/** Runs the main in dir with this CiscoConfig.cfg and asserts that it ends by itself. */
	private void runMain(Properties prop) throws Exception {
		StandIn.write(dir.resolve("ne_list.txt"), "ITP2,127.0.0.2\n\nITP3,127.0.0.3\n");
		Files.createDirectories(dir.resolve("properties"));
		StandIn.store(dir.resolve("properties/CiscoConfig.cfg"), prop);
		String run = StandIn.runMain(dir, TelnetGetCiscoITPMain.class.getName());
		// runMain gives exit=none when the child still runs after 50 seconds, so this also asserts
		// that the run ends by itself.
		assertTrue(run.endsWith("exit=0"), run);
	}

	private void assertGrabbed(String ne) throws Exception {
		String out = output(dir, ne, "itp");
		assertTrue(out.contains("CS7 point codes of " + ne), out);
		assertTrue(out.contains("CS7 GTT configuration of " + ne), out);
	}

	@Test
	void directGrabsEachNeAndEnds() throws Exception {
		runMain(config());
		assertGrabbed("ITP2");
		assertGrabbed("ITP3");
		assertFalse(output(dir, "ITP2", "itp").contains("closed by foreign host"));
	}

	@Test
	void gatewayHostGrabsEachNeThroughTheGateway() throws Exception {
		Properties prop = config();
		prop.setProperty("gateway_host", "127.0.0.1");
		runMain(prop);
		assertGrabbed("ITP2");
		assertGrabbed("ITP3");
		// Through the gateway, the file ends with the gateway's note that ITP2 closed the session,
		// followed by the gateway's prompt.
		assertTrue(output(dir, "ITP2", "itp").endsWith("[Connection to ITP2 closed by foreign host]\r\ncwncm-gw>"));
	}

	@Test
	void wrongNePasswordStopsAtTheFirstNe() throws Exception {
		Properties prop = config();
		prop.setProperty("itp_password", "wrong");
		TelnetClientCiscoITPDirect direct = new TelnetClientCiscoITPDirect(prop, list("ITP2,127.0.0.2", "ITP3,127.0.0.3"),
				"itp_run.txt");
		direct.RunITPCisco();
		// output returns null for a file that was never made, so an empty ITP2 file and no ITP3
		// file show that the run stopped after the first NE.
		assertEquals("", output(dir, "ITP2", "itp"));
		assertNull(output(dir, "ITP3", "itp"));
	}

	@Test
	void promptSplitAcrossReadsOrDroppedLineEndsTheRead() throws Exception {
		// 1021 bytes come before the prompt of the gtt reply, so reads of 1024 bytes split "ITP2#"
		// into "ITP" and "2#". The user "dropped" has the NE end the session at login.
		char[] padding = new char[986];
		Arrays.fill(padding, 'x');
		// These rules come before the stock ones and so win, since the first matching rule
		// answers: the user dropped is closed in both the user and guser states, and the gtt reply
		// carries the padding. Worked: CRLF (2) + the CS7 line (29) + CRLF (2) + 986 of padding +
		// CRLF (2) = 1021 bytes.
		String rules = StandIn.rules(dir.resolve("split.rules"), "user\tdropped\tclose\t\nguser\tdropped\tclose\t\n*\tshow cs7 gtt config\t-\t"
				+ "\\r\\nCS7 GTT configuration of ITP${ne}\\r\\n" + new String(padding) + "\\r\\nITP${ne}#\n", "itp.rules");
		try (StandIn split = new StandIn(rules, "0.0.0.0")) {
			Properties prop = config();
			prop.setProperty("gateway_port", String.valueOf(split.port));
			prop.setProperty("gateway_host", "127.0.0.1");
			ArrayList<String> ne = list("ITP2,127.0.0.2", "ITP3,127.0.0.3");
			new TelnetClientCiscoITP(prop, ne, "itp_run.txt").RunITPCisco();
			assertGrabbed("ITP2");
			assertGrabbed("ITP3");
			new TelnetClientCiscoITPDirect(prop, ne, "direct_run.txt").RunITPCisco();
			// The direct client's ITP3 file must end with all the padding and the whole prompt, so
			// its read went on past the split.
			assertTrue(output(dir, "ITP3", "direct").endsWith(new String(padding) + "\r\nITP3#"));
			prop.setProperty("itp_username", "dropped");
			new TelnetClientCiscoITP(prop, ne, "gwdrop_run.txt").RunITPCisco();
			new TelnetClientCiscoITPDirect(prop, ne, "drop_run.txt").RunITPCisco();
			// Concatenating forces both to be empty strings, because a file that was never created
			// would add the text null.
			assertEquals("", output(dir, "ITP2", "gwdrop") + output(dir, "ITP2", "drop"));
		}
	}
}
