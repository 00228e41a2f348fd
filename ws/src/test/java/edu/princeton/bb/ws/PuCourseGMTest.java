/*
 * Tests the puCourseGM service's getCourseGroupMemberships operation end to end through
 * Deployment.call. Each test changes static fields on psInfo or calls settings with arguments,
 * then checks the returned array. That array holds either a count summary and a file result, or a
 * single error code.
 */
package edu.princeton.bb.ws;

import static edu.princeton.bb.ws.Deployment.call;
import static edu.princeton.bb.ws.Deployment.settings;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Calendar;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;

public class PuCourseGMTest {
	/**
	 * Calls settings() with no arguments before every test, so each test starts from that
	 * configuration.
	 */
	@Before
	public void shippedSettings() throws Exception {
		settings();
	}

	/**
	 * Passes the project id, the password and the term to the operation in that order.
	 */
	private static Object[] export(String projId, String projPw, String psTerm) throws Exception {
		return call("puCourseGM", "getCourseGroupMemberships", projId, projPw, psTerm);
	}

	@Test
	public void getCourseGroupMembershipsWritesTheStudentsInMappedGroups() throws Exception {
		Path drop = Files.createTempDirectory("dmsdrop");
		// The trailing slash is needed because the file path is built by plain string
		// concatenation.
		psInfo.dmsdrop = drop + "/";
		Calendar today = Calendar.getInstance();
		// Calendar.MONTH counts from zero, hence the +1, and no part is zero padded, so 5 March
		// 2026 gives bbsects-2026-3-5.txt.
		String file = psInfo.dmsdrop + "bbsects-" + today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-"
				+ today.get(Calendar.DAY_OF_MONTH) + ".txt";

		assertArrayEquals(new Object[] { "successful courses=2, group memberships=2", "File Dump Successful, " + file },
				export("registrar", "registrar-pw", "1262"));
		assertEquals(Arrays.asList("COS126_S2026 | Smith,Alice | 960000001 | 1262 | COS | COS126 | 41001",
				"HIS201_S2026 | Green,Dan | NO STUDENT ID | 1262 | HIS | HIS201 | 42001"), Files.readAllLines(Path.of(file)));

		// A file on a full disk: every write fails.
		Files.delete(Path.of(file));
		// Writes through the link go to the Linux /dev/full device, which fails them with "no
		// space left on device".
		Files.createSymbolicLink(Path.of(file), Path.of("/dev/full"));
		assertEquals("ErrorCodes.Unable_To_Write_To_" + file, export("registrar", "registrar-pw", "1262")[1]);
	}

	@Test
	public void getCourseGroupMembershipsMailsTheAdminWhenTheFileCantBeCreated() throws Exception {
		psInfo.dmsdrop = "/no/such/folder/";
		// Listens for SMTP on port 25 at psInfo.smpthost so that the message sent to the admin can
		// be read back.
		GreenMail mail = new GreenMail(new ServerSetup(25, psInfo.smpthost, "smtp"));
		mail.start();
		try {
			Object[] answer = export("registrar", "registrar-pw", "1262");
			// The counts are still reported even though the file could not be opened.
			assertEquals("successful courses=2, group memberships=2", answer[0]);
			assertEquals(true, answer[1].toString().startsWith("ErrorCodes.BufferedWriter_Is_Null_/no/such/folder/bbsects-"));
			MimeMessage[] sent = mail.getReceivedMessages();
			assertEquals(1, sent.length);
			assertEquals("admin@university.example", sent[0].getAllRecipients()[0].toString());
			assertEquals(true, sent[0].getSubject().startsWith("unable to create file = /no/such/folder/bbsects-"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			mail.stop();
		}
	}

	@Test
	public void getCourseGroupMembershipsRefusesUnknownProjectsAndUnmappedTerms() throws Exception {
		assertArrayEquals(new Object[] { "ErrorCodes.Failed_Authorization" }, export("outsider", "outsider-pw", "1262"));
		assertArrayEquals(new Object[] { "ErrorCodes.Failed_Authorization" }, export("registrar", "wrong", "1262"));
		// After settings("1252", "20252"), term 1252 yields no courses with groups.
		settings("1252", "20252");
		assertArrayEquals(new Object[] { "ErrorCodes.Maybe_Wrong_Term_No_Courses_With_Groups" }, export("registrar", "registrar-pw", "1252"));
		// After this call, the same credentials that succeeded above are refused.
		settings("getCourseGroupMemberships", null);
		assertArrayEquals(new Object[] { "ErrorCodes.Failed_Authorization" }, export("registrar", "registrar-pw", "1262"));
	}
}
