/*
 * Checks the answers of the deployed web services, called through Deployment, against the data
 * loaded there. Failures come back as ordinary answers, a one-element array holding an ErrorCodes
 * string, so every case is compared as an array. Settings in the plug-in folder choose how a
 * method authorizes its caller, and each test first restores the shipped file because it outlives
 * a test.
 */
package edu.princeton.bb.ws;

import static edu.princeton.bb.ws.Deployment.call;
import static edu.princeton.bb.ws.Deployment.settings;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class PuBBAPITest {
	@Before
	public void shippedSettings() throws Exception {
		// Tests rewrite config.properties and the file persists in the temporary folder, so each
		// test restores the shipped values before running.
		settings();
	}

	/**
	 * Arguments in order: user name, password, project id, project password, key and role.
	 */
	private static Object[] getCourses(String netId, String pw, String projId, String projPw, String key, String role) throws Exception {
		return call("puBBAPI", "getCourses", netId, pw, projId, projPw, key, role);
	}

	@Test
	public void getCoursesListsTheUsersCoursesInThatRole() throws Exception {
		// Each entry is batch uid, external course id, title and description joined by |, ordered
		// by batch uid; course key 10 appears as _10_1.
		assertArrayEquals(new Object[] { "COS126_S2026|_10_1|General Computer Science|Programming in Java",
				"HIS201_S2026|_11_1|European History|From 1500" }, getCourses("jdoe", "jdoe-pw", "", "", "", "INSTRUCTOR"));
		// No courses in a valid role is reported with the user name built into the error code.
		assertArrayEquals(new Object[] { "ErrorCodes.No_Courses_For_jdoe" }, getCourses("jdoe", "jdoe-pw", "", "", "", "STUDENT"));
		// A role name outside the role list gives Invalid_Role instead of an empty answer.
		assertArrayEquals(new Object[] { "ErrorCodes.Invalid_Role" }, getCourses("jdoe", "jdoe-pw", "", "", "", "DEAN"));
	}

	@Test
	public void getCoursesFollowsTheMethodsAuthorizationModes() throws Exception {
		// With the shipped settings the user's own password decides, and both a wrong and an empty
		// password fail.
		assertArrayEquals(new Object[] { "ErrorCodes.Failed_Authorization" }, getCourses("jdoe", "wrong", "", "", "", "INSTRUCTOR"));
		assertArrayEquals(new Object[] { "ErrorCodes.Failed_Authorization" }, getCourses("jdoe", "", "", "", "", "INSTRUCTOR"));

		// Under LDAP_P the user's password is left empty and the project id and password decide:
		// only registrar with registrar-pw passes.
		settings("getCourses", "LDAP_P");
		assertArrayEquals(new Object[] { "ErrorCodes.Failed_Authorization" },
				getCourses("asmith", "", "outsider", "outsider-pw", "", "STUDENT"));
		assertArrayEquals(new Object[] { "ErrorCodes.Failed_Authorization" },
				getCourses("asmith", "", "registrar", "wrong", "", "STUDENT"));
		assertEquals(2, getCourses("asmith", "", "registrar", "registrar-pw", "", "STUDENT").length);

		// Under WS only the key decides: ws_courses passes and ws_other fails.
		settings("getCourses", "WS");
		assertArrayEquals(new Object[] { "ErrorCodes.Failed_Authorization" }, getCourses("asmith", "", "", "", "ws_other", "STUDENT"));
		assertEquals(2, getCourses("asmith", "", "", "", "ws_courses", "STUDENT").length);

		// A missing setting and an empty one are both reported as No_Authorization_Agreement for
		// getCourses.
		settings("getCourses", null);
		assertArrayEquals(new Object[] { "ErrorCodes.No_Authorization_Agreement" },
				getCourses("jdoe", "jdoe-pw", "", "", "", "INSTRUCTOR"));
		settings("getCourses", "");
		assertArrayEquals(new Object[] { "ErrorCodes.No_Authorization_Agreement" },
				getCourses("jdoe", "jdoe-pw", "", "", "", "INSTRUCTOR"));
	}

	@Test
	public void getCourseMembershipsListsTheStudentsToAnInstructor() throws Exception {
		// Each entry is user name, given, middle, family name, user id, membership id and batch
		// uid; a null middle name prints as null. Only students appear, so cwhite the teaching
		// assistant is absent, and the order follows family name.
		assertArrayEquals(new Object[] { "dgreen|Dan|null|Green|_104_1|_5_1|B-DGREEN", "bjones|Bob|null|Jones|_101_1|_3_1|B-BJONES",
				"bjones2|Bob|null|Jones|_108_1|_6_1|B-BJONES2", "asmith|Alice|null|Smith|_102_1|_2_1|B-ASMITH" },
				call("puBBAPI", "getCourseMemberships", "jdoe", "jdoe-pw", "", "", "COS126_S2026"));
		// asmith is a student in this course, so she is refused with an error naming her.
		assertArrayEquals(new Object[] { "ErrorCodes.asmith_Not_An_Instructor" },
				call("puBBAPI", "getCourseMemberships", "asmith", "asmith-pw", "", "", "COS126_S2026"));
		assertArrayEquals(new Object[] { "ErrorCodes.Failed_Authorization" },
				call("puBBAPI", "getCourseMemberships", "jdoe", "wrong", "", "", "COS126_S2026"));

		// Unlike getCourses, getCourseMemberships reports a missing setting as
		// Failed_Authorization.
		settings("getCourseMemberships", null);
		assertArrayEquals(new Object[] { "ErrorCodes.Failed_Authorization" },
				call("puBBAPI", "getCourseMemberships", "jdoe", "jdoe-pw", "", "", "COS126_S2026"));
	}

	@Test
	public void getUserRoleOnEachService() throws Exception {
		// getUserRole must answer the same on all three services, with pu_key as the accepted key.
		for (String service : new String[] { "puBBAPI", "puBBAPI_OHpublish", "puCourseGM" }) {
			assertArrayEquals(new Object[] { "TEACHING_ASSISTANT" }, call(service, "getUserRole", "cwhite", "COS126_S2026", "pu_key"));
			assertArrayEquals(new Object[] { "ErrorCodes.INCORRECT_KEY" }, call(service, "getUserRole", "cwhite", "COS126_S2026", "bad"));
			// The key is checked before the course, so only a correct key reaches INVALID_COURSE.
			assertArrayEquals(new Object[] { "ErrorCodes.INVALID_COURSE" }, call(service, "getUserRole", "cwhite", "NOPE", "pu_key"));
			assertArrayEquals(new Object[] { "ErrorCodes.NOT_IN_COURSE" }, call(service, "getUserRole", "cwhite", "HIS201_S2026", "pu_key"));
			// An unknown user gets the same NOT_IN_COURSE as a known user outside the course.
			assertArrayEquals(new Object[] { "ErrorCodes.NOT_IN_COURSE" }, call(service, "getUserRole", "nobody", "HIS201_S2026", "pu_key"));
		}
		// With the key set empty, an empty key argument is still refused, so an empty configured
		// key never matches.
		settings("pu.ws.key", "");
		assertArrayEquals(new Object[] { "ErrorCodes.INCORRECT_KEY" }, call("puBBAPI_OHpublish", "getUserRole", "cwhite", "COS126_S2026", ""));
	}

	@Test
	public void getUsersNetIdInCOSCourseListsTheMembersByName() throws Exception {
		// Each entry is user name, family and given name, and role; every role is listed, ordered
		// by family name, and this method takes cs_key.
		assertArrayEquals(new Object[] { "jdoe:Doe,John:INSTRUCTOR", "dgreen:Green,Dan:STUDENT", "bjones:Jones,Bob:STUDENT", "bjones2:Jones,Bob:STUDENT",
				"asmith:Smith,Alice:STUDENT", "cwhite:White,Carol:TEACHING_ASSISTANT" },
				call("puBBAPI", "getUsersNetIdInCOSCourse", "COS126_S2026", "cs_key"));
		// An existing course that is not a COS course is refused with NOT_COS_COURSE.
		assertArrayEquals(new Object[] { "ErrorCodes.NOT_COS_COURSE" }, call("puBBAPI", "getUsersNetIdInCOSCourse", "HIS201_S2026", "cs_key"));
		// pu_key, accepted by getUserRole, is the wrong key for this method.
		assertArrayEquals(new Object[] { "ErrorCodes.INCORRECT_KEY" }, call("puBBAPI", "getUsersNetIdInCOSCourse", "COS126_S2026", "pu_key"));
		// A COS batch uid with no course behind it gives INVALID_COURSE.
		assertArrayEquals(new Object[] { "ErrorCodes.INVALID_COURSE" }, call("puBBAPI", "getUsersNetIdInCOSCourse", "COS999", "cs_key"));
	}

	@Test
	public void getKeyAndCheckKey() throws Exception {
		for (String service : new String[] { "puBBAPI", "puCourseGM" }) {
			// getKey returns the configured key, and checkKey answers whether its two arguments
			// are equal.
			assertArrayEquals(new Object[] { "pu_key" }, call(service, "getKey"));
			assertArrayEquals(new Object[] { true }, call(service, "checkKey", "a", "a"));
			assertArrayEquals(new Object[] { false }, call(service, "checkKey", "a", "b"));
		}
	}
}
