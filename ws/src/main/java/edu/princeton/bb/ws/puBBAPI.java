/*
 * Serves Blackboard course, enrollment and role data to web-service callers as Object arrays of
 * strings; any failure comes back as a one-element array holding an "ErrorCodes..." string.
 * getCourses and getCourseMemberships first read an authorization mode named after the method from
 * the plugin's config.properties, then isAuthorized runs the LDAP user, LDAP project and WS key
 * checks that mode asks for. getUserRole and getUsersNetIdInCOSCourse instead compare a caller key
 * with a configured key, bind a ContextManager to the virtual host of the local machine, and
 * release it in finally. Settings are re-read from the properties file on every getPluginProperty
 * call, and the class keeps no state besides its logger.
 */
package edu.princeton.bb.ws;

import blackboard.base.BbList;
import blackboard.base.InitializationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.BbServiceException;
import blackboard.platform.BbServiceManager;
import blackboard.platform.context.ContextManager;
import blackboard.platform.plugin.PlugInConfig;
import blackboard.platform.plugin.PlugInException;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.service.VirtualInstallationManager;

import edu.princeton.almagest.LDAPLookup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class puBBAPI {
	/**
	 * Several methods fetch a local logger under this same name, so all output goes to one log
	 * category.
	 */
	Logger log = Logger.getLogger("ClemBBAPI");

	/**
	 * On success it returns one "batchUid|courseId|title|description" string for each course in
	 * which inNetId holds inRole.
	 */
	public Object[] getCourses(String inNetId, String inPw, String inProjId, String inProjPw, String ws_key, String inRole) {
		String self = "getCourses";
		
		String ws_authen = "";
		Object obj[] = new Object[1];
		
		log.info(inNetId+","+inProjId+","+inRole);
		BbList _courses = null;
		// The order is fixed: isAuthorized reads slots 0 and 1 as user credentials and slots 2 and
		// 3 as project credentials, and getWSFromInput scans every slot for the key.
		String[] inParams = { inNetId, inPw, inProjId, inProjPw, ws_key, inRole};
		log.info("puBBAPI, "+self+" method called");
		// The property named after the method, such as "getCourses", holds the mode, for example
		// "LDAP_U WS"; if it is missing or empty, no check is run and the call is refused.
		ws_authen = getPluginProperty(self);
		if (ws_authen == null || ws_authen.equals("")) {
			obj[0] = new String("ErrorCodes.No_Authorization_Agreement");
			log.info("ws_authen="+ws_authen);
			return obj;
		}
		if (!isAuthorized(self, ws_authen, inParams)) {
			obj[0] = new String("ErrorCodes.Failed_Authorization");
			return obj;
		}
		
		if (isValidRole(inRole)) {
			_courses = _getCoursesForUserIdAndRole(inNetId, inRole);
			// An empty list means either no matching enrollments or a failed lookup, because
			// _getCoursesForUserIdAndRole logs its exceptions and returns an empty list.
			if (_courses!=null && _courses.size()!=0) {
				obj = new Object [_courses.size()];
				obj = _getCoursesInfoForOutput(_courses);
			}
			else {
				obj[0] = new String("ErrorCodes.No_Courses_For_"+inNetId);
			}
		}
		else {
			obj[0] = new String("ErrorCodes.Invalid_Role");
		}
		return obj;
	}
	/**
	 * Authorizes like getCourses, but it has no role or key parameter, and a missing mode yields
	 * Failed_Authorization. It then lists a course's students only when the caller teaches that
	 * course.
	 */
	public Object[] getCourseMemberships(String inNetId, String inPw, String inProjId, String inProjPw, String inBatchUid) {
		Object obj1[] = new Object[1];
		BbList _cm = null;
		String self = "getCourseMemberships";

		String[] inParams = { inNetId, inPw, inProjId, inProjPw, inBatchUid};
		log.info("puBBAPI, "+self+" method called");
		String ws_authen = getPluginProperty(self);
		if (ws_authen == null || ws_authen.equals("")) {
			obj1[0] = new String("ErrorCodes.Failed_Authorization");
			log.info("ws_authen="+ws_authen);
			return obj1;
		}
		if (!isAuthorized(self, ws_authen, inParams)) {
			obj1[0] = new String("ErrorCodes.Failed_Authorization");
			return obj1;
		}

		// The configured pu.ws.key is passed as the key, so the key check inside getUserRole
		// compares that value with itself.
		obj1 = getUserRole(inNetId, inBatchUid, getPluginProperty("pu.ws.key"));

		// Slot 0 holds either a role field name such as "INSTRUCTOR" or an ErrorCodes string; an
		// error string ends up in the Not_An_Instructor branch below.
		String role = obj1[0].toString();
		// A new one-element array is made so that an error written later does not share a slot
		// with the role text.
		obj1 = new Object [1];
		log.info(inNetId+" role for "+inBatchUid+" is "+role);
		if (role.equals("INSTRUCTOR") || role.equals("TEACHING_ASSISTANT")) {
			_cm = _getCourseMemberships(inBatchUid);
			if (_cm!=null && _cm.size()!=0) {
				obj1 = new Object [_cm.size()];
				obj1 = _getCourseMembershipInfoForOutput(_cm);
			}
			else {
				obj1[0] = new String("ErrorCodes.No_Students_"+inBatchUid);
			}
		}
		else {
			obj1[0] = "ErrorCodes."+inNetId+"_Not_An_Instructor";
		}
		return obj1;
	}
	/**
	 * Builds one "net_id|firstname|middlename|lastname|cm_id|u_id|b_uid" string per membership,
	 * sorted by the plain String order of family name, then given name, then membership id. For
	 * example, family "Doe", given "Ann" and id "_5_1" give the key "DoeAnn_5_1". A null field
	 * prints as "null" through string concatenation.
	 */
	private Object[] _getCourseMembershipInfoForOutput( BbList inCM) {
		Object[] outObj = new Object[inCM.size()];
		String key = "";
		TreeMap genTree = new TreeMap();
		
		log.info(inCM.size());
		for (int i=0; i < inCM.size(); i++) {
			CourseMembership cm = (CourseMembership) inCM.get(i);
			String cmId = cm.getId().toExternalString();

			User user = cm.getUser();
			String uId = user.getId().toExternalString();
			String bUId = user.getBatchUid();
			key = user.getFamilyName() + user.getGivenName() + cmId;
			
			HashMap genHash = new HashMap();
			genHash.put("net_id",user.getUserName());
			genHash.put("firstname",user.getGivenName());
			genHash.put("middlename",user.getMiddleName());
			genHash.put("lastname",user.getFamilyName());
			genHash.put("cm_id",cmId);
			genHash.put("u_id",uId);
			genHash.put("b_uid",bUId);
			genTree.put(key, genHash);
		}
		// The TreeMap returns its values in ascending key order. outObj is sized from inCM, so if
		// two keys were equal the later entry would replace the earlier one and the last slots
		// would stay null.
		Object[] temp = genTree.values().toArray();
		for (int i = 0; i < temp.length; i++) {
			HashMap genHash = (HashMap)temp[i];
			outObj[i] = new String(genHash.get("net_id")+"|"+genHash.get("firstname")+"|"+genHash.get("middlename")+"|"+genHash.get("lastname")+"|"+genHash.get("cm_id")+"|"+genHash.get("u_id")+"|"+genHash.get("b_uid"));
			log.info(genHash.get("net_id")+"|"+genHash.get("firstname")+"|"+genHash.get("middlename")+"|"+genHash.get("lastname")+"|"+genHash.get("cm_id")+"|"+genHash.get("u_id")+"|"+genHash.get("b_uid"));
		}
		return outObj;
	}
	
	/**
	 * Loads only STUDENT-role memberships of the course with this batch uid. Any exception, such
	 * as an unknown batch uid, is logged and the empty list is returned, which the caller reports
	 * as No_Students.
	 */
	private BbList _getCourseMemberships (String inBatchUid) {
		BbList allCourseMembers = new BbList ();
		BbPersistenceManager bbPm = null;
		// This is the external string form that Role.fromExternalString parses.
		String CMRole = "blackboard.data.course.CourseMembership$Role:STUDENT";
		
		try {
			if (bbPm == null) {
				// The persistence manager is looked up again on every call.
				bbPm = BbServiceManager.getPersistenceService ( ) .getDbPersistenceManager ( );
			}
			CourseDbLoader courseDbLoader = (CourseDbLoader) bbPm.getLoader("CourseDbLoader");
			Course course = courseDbLoader.loadByBatchUid(inBatchUid);
			log.info(inBatchUid+","+course.getBatchUid());
			
			CourseMembershipDbLoader courseMembershipDbLoader = (CourseMembershipDbLoader) bbPm.getLoader ("CourseMembershipDbLoader");
			allCourseMembers = courseMembershipDbLoader.loadByCourseIdAndRole(course.getId (), CourseMembership.Role.fromExternalString (CMRole), null, true);
			log.info(inBatchUid+","+allCourseMembers.size());
		} catch (Exception ex) {
			log.error(ex.toString());
		}
		return allCourseMembers;
	}
	
	/**
	 * The check is a substring test: inRole passes if it appears anywhere in any role's external
	 * string. For example, "STUDENT" matches "...CourseMembership$Role:STUDENT", and an empty
	 * inRole matches the first role.
	 */
	private boolean isValidRole( String inRole) {
		CourseMembership.Role[] cmr = CourseMembership.Role.getValues();
		if (cmr != null) {
			for (int i=0; i < cmr.length; i++) {
				String cmrStr = cmr[i].toExternalString();
				if (cmrStr.indexOf(inRole)>=0) {
					log.info(inRole+","+cmrStr);
					return true;
				}
			}
		}
		else {
			log.info(inRole+", something wrong here");
		}
		return false;

	}
	/**
	 * Produces one "batchUid|courseId|title|description" string per course, in the order of the
	 * loaded list.
	 */
	private Object[] _getCoursesInfoForOutput( BbList inCourses) {
		Object[] outObj = new Object[inCourses.size()];
		String term = getPluginProperty("term");
		for (int i=0; i < inCourses.size(); i++) {
			Course course = (Course) inCourses.get(i);
			String bUid = course.getBatchUid();
			String cId = course.getId().toExternalString();
			log.info("course i="+i+"|"+bUid+"|"+course.getTitle());
			outObj[i] = new String(bUid+"|"+cId+"|"+course.getTitle()+"|"+course.getDescription());
		}
		return outObj;
	}
	
	/**
	 * Maps the net id to a user, then loads that user's courses for the role, given in external
	 * form. An unknown user or a bad role is logged, and the empty list is returned.
	 */
	private BbList _getCoursesForUserIdAndRole( String inNetId, String inRole) {
		BbList courses = new BbList();
		BbPersistenceManager bbPm = null;
		String CMRole = "blackboard.data.course.CourseMembership$Role:"+inRole;
		try {
			if (bbPm == null) {
				bbPm = BbServiceManager.getPersistenceService ( ) .getDbPersistenceManager ( );
			}
			UserDbLoader userDbLoader = (UserDbLoader) bbPm.getLoader("UserDbLoader");
			User user = userDbLoader.loadByUserName(inNetId);
			log.info(inNetId+", "+inRole+", "+user.getId().toExternalString());
			
			CourseDbLoader courseDbLoader = (CourseDbLoader) bbPm.getLoader("CourseDbLoader");
			courses = courseDbLoader.loadByUserIdAndCourseMembershipRole(user.getId(), CourseMembership.Role.fromExternalString("blackboard.data.course.CourseMembership$Role:"+inRole));
		}
		catch (Exception ex) {
			log.error(ex.toString());
		}
		return courses;
	}
	
	/**
	 * Each token found by substring in the mode adds a check, and all of the added checks must
	 * pass; a mode with none of these tokens passes. For example, with "LDAP_P WS" on getCourses,
	 * the project id must appear in the whitespace-separated list "getCoursesLDAP_P" and bind over
	 * LDAP, and the key must appear in "getCoursesWS".
	 */
	private boolean isAuthorized (String in_Method, String in_ws_authen, String[] inParams) {

		if (in_ws_authen.indexOf("LDAP_U")>=0) {
			String netId = inParams[0];
			String password = inParams[1];
			if (!getLDAPAuthen(netId, password)) {
				log.error("user LDAP authen=false");
				return false;
			}
			log.info("user LDAP authen=true");
		}
		if (in_ws_authen.indexOf("LDAP_P")>=0) {
			String pNetId = inParams[2];
			String pPassword = inParams[3];
			StringTokenizer valid_projects = new StringTokenizer(getPluginProperty(in_Method+"LDAP_P"));

			boolean is_valid = false;
			String token = "";
			log.info("valid projects = "+getPluginProperty(in_Method+"LDAP_P")+", in project Id = "+pNetId);
			// The loop does not stop early; it only records whether any token equals the project
			// id.
			while (valid_projects.hasMoreTokens()) {
				token = valid_projects.nextToken();
				if (pNetId.equals(token)) {
					is_valid = true;
				}
			}
			if (!is_valid) {
				log.error("invalid project id, authen=false");
				return false;
			}

			if (!getLDAPAuthen(pNetId, pPassword)) {
				log.error("project LDAP authen=false");
				return false;
			}
			log.info("project LDAP authen=true");
		}
		if (in_ws_authen.indexOf("WS")>=0) {
			String ws_key = getPluginProperty(in_Method+"WS");
			// The key is whichever input parameter contains "ws_", not a fixed slot.
			String in_ws_key = getWSFromInput(inParams);
			boolean ws_valid = false;
			// An empty incoming key, or no key list configured, leaves ws_valid false.
			if (ws_key != null && !in_ws_key.equals("")) {
				StringTokenizer valid_keys = new StringTokenizer(ws_key);
				while (valid_keys.hasMoreTokens()) {
					if (in_ws_key.equals(valid_keys.nextToken())) {
						ws_valid = true;
					}
				}
			}
			if (!ws_valid) {
				log.error("WS authen=false");
				return false;
			}
			log.info("WS authen=true");
		}
		log.info(in_Method+", authen=AOK");
		return true;
	}
	
	/**
	 * Parameters are scanned in order, and "ws_" may appear anywhere in a value, so an earlier
	 * parameter containing it is returned before the real key. If none contains it, "" is
	 * returned.
	 */
	private String getWSFromInput (String [] inParams) {
		for (int i = 0; i < inParams.length; i++) {
			if (inParams[i].indexOf("ws_")>=0) {
				return inParams[i];
			}
		}
		return "";
	}
	
	/**
	 * Configures LDAPLookup again on every call, and any exception during the lookup counts as a
	 * failure.
	 */
	private boolean getLDAPAuthen (String username, String password) {
		try {
			LDAPLookup.configure("edu.princeton.LdapConfig");
			// An empty password is swapped for a placeholder before LDAPLookup.test, so the test
			// never runs with an empty password.
			if (password.equals(""))
				password = "fakeToReturnFalse";
			if (LDAPLookup.test(username, password)) {
				log.info(username+", successful ");
				return true;
			}
			else {
				log.error(username+", not successful ");
				return false;
			}
		}
		catch(Exception ex) {
			log.fatal("LDAP authentication, error, "+ex.toString());
		}
		return false;
	}
	/*
	 * Returns the course role of a user within the course with the given batch uid
	 */
	public Object[] getUserRole (String userId, String courseId, String key) {
		CourseMembershipDbLoader cmLoader = null;
		BbList memberships = null;
		Course c = null;
		String role = null;
		ContextManager ctxMgr = null;
		String ws_key = "";
		Id cId = null;
		Object obj[] = new Object[1];
		
		// The steps run in order: key check, context binding, course lookup, then membership
		// lookup. Each failure returns its own error code at once.
		try{
			log.info("puBBAPI getUserRole method called");
			log.info("params,"+userId+","+courseId);
			ws_key = getPluginProperty("pu.ws.key");
			// If pu.ws.key is missing, salt.equals throws, and the outer catch returns
			// RUNTIME_ERROR.
			if (!checkKey(ws_key, key)) {
				log.fatal("Error Incorrect key.");
				obj[0] = new String("ErrorCodes.INCORRECT_KEY");
				return obj;
			}
			
			try {
				ctxMgr = getContextManager();
			} catch (InitializationException e4) {
				log.fatal("Error loading persistence manager.",e4);
				obj[0] = new String("ErrorCodes.INITIALIZATION_ERR");
				return obj;
			} catch (BbServiceException e4) {
				log.fatal("Error loading persistence manager.",e4);
				obj[0] = new String("ErrorCodes.INITIALIZATION_ERR");
				return obj;
			}
			try {
				c = __getCourseByBatchUID(courseId);
				cId = c.getId();
			}
			catch (KeyNotFoundException e5) {
				obj[0] = new String("ErrorCodes.INVALID_COURSE");
				log.fatal("Error Course Not Found.",e5);
				return obj;
			} 
			catch (PersistenceException e5) {
				obj[0] = new String("ErrorCodes.BB_PERSISTENCE_ERR");
				log.fatal("Error Persistence Exception.",e5);
				return obj;
			}
			
			try {
				String uRole = __getUserRole(userId, cId);
				// On success, slot 0 holds the role's field name, such as "INSTRUCTOR".
				obj[0] = new String(uRole);
			}
			catch (KeyNotFoundException e5) {
				obj[0] = new String("ErrorCodes.NOT_IN_COURSE");
				log.fatal("Error Key Not Found.",e5);
				return obj;
			} 
			catch (PersistenceException e5) {
				obj[0] = new String("ErrorCodes.BB_PERSISTENCE_ERR");
				log.fatal("Error Persistence Exception.",e5);
				return obj;
			}
		}catch(RuntimeException e) {
			log.fatal("Unknown Error",e);
			obj[0] = new String("ErrorCodes.RUNTIME_ERROR");
			return obj;
		} finally {
			if (ctxMgr != null)
				ctxMgr.releaseContext();
		}
		return obj;
	}
	
	/*
	 * Returns an Array of users who are enrolled in roster-course
	 */
	public Object[] getUsersNetIdInCOSCourse (String courseId, String key) {
		Logger log = Logger.getLogger("ClemBBAPI");
		Course c = null;
		String role = null;
		ContextManager ctxMgr = null;
		String cFilter = "COS";
		String ws_key = "";
		Id cId = null;
		Object obj[] = new Object[1];
		TreeMap tMap = null;
		
		try{
			log.info("puBBAPI getUsersNetIdInCOSCourse method called");
			// substring(0,2) throws for ids shorter than two characters, and the outer catch turns
			// that into RUNTIME_ERROR before the COS test runs.
			log.info("params,"+courseId+","+courseId.substring(0,2)+","+courseId.indexOf(cFilter));
			
			// indexOf must equal 0, so the batch uid has to start with "COS"; "COS" appearing
			// later in the id is refused.
			if (courseId.indexOf(cFilter)!=0) {
				log.fatal("Not a COS course");
				obj[0] = new String("ErrorCodes.NOT_COS_COURSE");
				return obj;
			}
			
			// This method uses its own key, cs.ws.key, not pu.ws.key.
			ws_key = getPluginProperty("cs.ws.key");
			if (!checkKey(ws_key, key)) {
				log.fatal("Error Incorrect key.");
				obj[0] = new String("ErrorCodes.INCORRECT_KEY");
				return obj;
			}
			
			try {
				ctxMgr = getContextManager();
			} catch (InitializationException e4) {
				log.fatal("Error loading persistence manager.",e4);
				obj[0] = new String("ErrorCodes.INITIALIZATION_ERR");
				return obj;
			} catch (BbServiceException e4) {
				log.fatal("Error loading persistence manager.",e4);
				obj[0] = new String("ErrorCodes.INITIALIZATION_ERR");
				return obj;
			}
			try {
				c = __getCourseByBatchUID(courseId);
				cId = c.getId();
			}
			catch (KeyNotFoundException e5) {
				obj[0] = new String("ErrorCodes.INVALID_COURSE");
				log.fatal("Error Course Not Found.",e5);
				return obj;
			} 
			catch (PersistenceException e5) {
				obj[0] = new String("ErrorCodes.BB_PERSISTENCE_ERR");
				log.fatal("Error Persistence Exception.",e5);
				return obj;
			}
			
			try {
				tMap = __getUsersNetIdInCOSCourse(cId);
				obj = null;
				// The values come out in the TreeMap's key order, each as
				// "netid:Family,Given:ROLE".
				obj = tMap.values().toArray();
			}
			catch (KeyNotFoundException e5) {
				obj[0] = new String("ErrorCodes.NOT_IN_COURSE");
				log.fatal("Error Key Not Found.",e5);
				return obj;
			} 
			catch (PersistenceException e5) {
				obj[0] = new String("ErrorCodes.BB_PERSISTENCE_ERR");
				log.fatal("Error Persistence Exception.",e5);
				return obj;
			}
		}catch(RuntimeException e) {
			log.fatal("Unknown Error",e);
			obj[0] = new String("ErrorCodes.RUNTIME_ERROR");
			return obj;
		} finally {
			if (ctxMgr != null)
				ctxMgr.releaseContext();
		}
		
		return obj;		
	}
	
	/**
	 * Loads the user by user name, then that user's membership in the course. A
	 * KeyNotFoundException from either lookup reaches the caller, which reports NOT_IN_COURSE.
	 */
	protected String __getUserRole(String userId, Id cId) throws KeyNotFoundException, PersistenceException {
		CourseMembershipDbLoader cmLoader = null;
		UserDbLoader uLoader = null;
		CourseMembership cm = null;
		User u = null;
		String uId = "";
		Logger log = Logger.getLogger("ClemBBAPI");
		String role = null;
		
		cmLoader = CourseMembershipDbLoader.Default.getInstance();
		uLoader = UserDbLoader.Default.getInstance();
		u = uLoader.loadByUserName(userId);
		uId = u.getId().toExternalString();
		log.info("user id = "+uId);
		cm = cmLoader.loadByCourseAndUserId (cId, u.getId ( ));
		role = cm.getRole().toFieldName();	
		return role;
	}
	/**
	 * Uses exact, case-sensitive equality. A null salt throws, while a null key with a non-null
	 * salt returns false.
	 */
	public boolean checkKey(String salt,String key){
		Logger log = Logger.getLogger("ClemBBAPI");
		log.info("checkKey");
		if (salt.equals(key)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads config.properties from the config directory of the "pu-etc"/"bb-ws" plugin on every
	 * call. It returns "" if the plugin config cannot be created, and null if the file is missing
	 * or unreadable or the property is absent.
	 */
	protected String getPluginProperty (String prop) {
		Logger log = Logger.getLogger("ClemBBAPI");
		File _configFile = null;
		String gotProp = null;
		PlugInConfig pic = null;
		try {
			pic = new PlugInConfig ("pu-etc", "bb-ws");
		} catch (PlugInException e1) {
			log.fatal("Could not load plugin", e1);
			return "";
		}
		if (_configFile == null) {
			_configFile = new File (pic.getConfigDirectory(),"config.properties");
		}
		Properties props = new Properties ( ) ;

		if (_configFile.exists( )) {
			// try-with-resources closes the stream even when load fails.
			try (FileInputStream fis = new FileInputStream (_configFile)) {
			      props.load (fis);
			      gotProp = props.getProperty (prop);
			} catch (FileNotFoundException e) {
				log.fatal("Could not load properties file",e);
			} catch (IOException e) {
				log.fatal("Could not read properties file",e);
				e.printStackTrace();
			}
		}
		return gotProp;		
	}
	public String getKey() {
		return getPluginProperty("pu.ws.key");
	}

	/**
	 * Binds the context to the virtual host found for __getHostname(). Every caller must call
	 * releaseContext afterwards, as getUserRole and getUsersNetIdInCOSCourse do in finally.
	 */
	protected ContextManager getContextManager() throws InitializationException, BbServiceException {
		VirtualInstallationManager vim = null;
		String hostname = null;
		
		ContextManager ctxMgr = (ContextManager) BbServiceManager.lookupService(ContextManager.class);
		
		vim = (VirtualInstallationManager)BbServiceManager.lookupService(VirtualInstallationManager.class);
		VirtualHost bh = vim.getVirtualHost( __getHostname());
		ctxMgr.setContext(bh);
		return ctxMgr;
	}
	/**
	 * Covers members of every role. The key is the lowercased "family,given" plus the user name,
	 * so entries sort by surname without regard to case, and the user name keeps people with the
	 * same name apart. For example, jdoe/Doe/Jane/STUDENT gives the key "doe,jane:jdoe" and the
	 * value "jdoe:Doe,Jane:STUDENT".
	 */
	protected TreeMap __getUsersNetIdInCOSCourse(Id cId) throws KeyNotFoundException, PersistenceException {
		TreeMap enrollments = new TreeMap();
		CourseMembershipDbLoader cmLoader = null;
		BbList memberships = null;
		String fullName="";
		String value="";
		
		cmLoader = CourseMembershipDbLoader.Default.getInstance();
		memberships = cmLoader.loadByCourseId ( cId );
		User u = null;

		//		Iterate through and put these users in the TreeMap
		Iterator iter = memberships.iterator ();
		while ( iter.hasNext ()) {
			CourseMembership membership = (CourseMembership) iter.next();
			try {
				u = __getUserByID(membership.getUserId());
				fullName = u.getFamilyName()+","+u.getGivenName();
				value = new String(u.getUserName()+":"+fullName+":"+membership.getRole().toFieldName());
				enrollments.put(fullName.toLowerCase()+":"+u.getUserName(), value);
			}
			catch (KeyNotFoundException ex) {
				// A membership whose user cannot be loaded is logged and left out, and the loop
				// continues with the rest.
				log.error("key not found, __getUserByID, membershipId="+membership.getUserId());
			}
		}
		return enrollments;
	}
    protected String __getHostname() {
    	Logger log = Logger.getLogger("ClemBBAPI");
    	String hostname = null;
    	
    	if (hostname != null)
    		return hostname;
		try {
			InetAddress inetAdd = InetAddress.getByName("127.0.0.1");
			hostname = inetAdd.getHostName();
		} catch (UnknownHostException uhe) {
			log.fatal("Can't get hostname", uhe);
		}
		return hostname;
	}
    /**
     * Throws KeyNotFoundException when no course has this batch uid; callers map that to
     * INVALID_COURSE.
     */
    protected Course __getCourseByBatchUID(String batchUID) throws PersistenceException, KeyNotFoundException {
        CourseDbLoader cdb = null; 
        cdb = CourseDbLoader.Default.getInstance();
        return cdb.loadByBatchUid(batchUID);
    }
    /**
     * Used by __getUsersNetIdInCOSCourse, which skips any user this lookup cannot find.
     */
    protected User __getUserByID(Id UID) throws PersistenceException, KeyNotFoundException {
        UserDbLoader udb = null; 
        udb = UserDbLoader.Default.getInstance();
        return udb.loadById(UID);
    }
}
