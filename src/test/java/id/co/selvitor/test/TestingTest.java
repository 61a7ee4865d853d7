/*
 * Captures what Testing.main prints to System.out and checks the four lines, restoring the console
 * in finally even if main throws.
 */
package id.co.selvitor.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class TestingTest {

	@Test
	void printsTheFourTokensOfTheLine() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Testing.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		// Line separators are turned into \n so that the check holds on any platform.
		assertEquals("RNSMD2\n510-10-704\nTRSMD2O\nTRSMD2I\n", out.toString().replace(System.lineSeparator(), "\n"));
	}
}
