/*
 * Serves two Blackboard web-service calls and the helpers behind them. getUserRole compares a
 * shared key with the plug-in configuration, binds the request to the local virtual host's context
 * and reports a user's course role. getCourseGroupMemberships authorizes the caller against
 * per-method rules in config.properties, joins student and group memberships loaded through the
 * Blackboard persistence API with a class-group mapping table read over JDBC, then writes the
 * joined lines to a dated file or sends a mail if the file cannot be opened. Answers go back as
 * Object arrays whose first slot holds the result or an "ErrorCodes." string, and most helpers log
 * exceptions and return empty or null values instead of throwing.
 */
package edu.princeton.bb.ws;

import elsavel.template.ResultSetMapper;

import blackboard.base.BbList;
import blackboard.base.InitializationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.GroupMembership;
import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.GroupMembershipDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.BbServiceException;
import blackboard.platform.BbServiceManager;
import blackboard.platform.context.ContextManager;
import blackboard.platform.plugin.PlugInConfig;
import blackboard.platform.plugin.PlugInException;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.service.VirtualInstallationManager;

import edu.princeton.almagest.LDAPLookup;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class puCourseGM {

	/**
	 * Log category for the instance methods; several methods also fetch the same category into a
	 * local variable.
	 */
	Logger log = Logger.getLogger("ClemBBAPI");
	
	/**
	 * Gets a persistence manager from the service manager, then loads the student-role memberships
	 * of the course with this batch UID. Any failure, including an unknown batch UID, is logged
	 * and the empty list created here is returned, so an error looks the same as a course with no
	 * students.
	 */
	private BbList _getCourseMemberships(String inBatchUid){
		BbList allCourseMembers = new BbList();
		BbPersistenceManager bbPm = null;
		
		// Parsed by CourseMembership.Role.fromExternalString, so only student memberships are
		// loaded.
		String CMRole = "blackboard.data.course.CourseMembership$Role:STUDENT";
		
		try{
			if ( bbPm == null )
				bbPm = BbServiceManager.getPersistenceService().getDbPersistenceManager();
			
			CourseDbLoader courseDbLoader = (CourseDbLoader) bbPm.getLoader("CourseDbLoader");
			Course course = courseDbLoader.loadByBatchUid( inBatchUid );
			log.info(inBatchUid+","+course.getBatchUid());
			
			CourseMembershipDbLoader courseMembershipDbLoader = (CourseMembershipDbLoader)bbPm.getLoader("CourseMembershipDbLoader");
			allCourseMembers = courseMembershipDbLoader.loadByCourseIdAndRole(course.getId(), 
					CourseMembership.Role.fromExternalString(CMRole), null, true);
			
			log.info(inBatchUid+","+allCourseMembers.size());
		}catch(Exception ex){
			log.error(ex.toString());
		}
		
		return allCourseMembers;
	}
	
	/**
	 * Applies each scheme named in the rule string, in the order LDAP_U, LDAP_P, WS; a scheme
	 * applies when its name occurs anywhere in the string, so "LDAP_P WS" needs both a project
	 * login and a listed key. The first failing check returns false, and true comes back when
	 * every named scheme passes or when none is named. Positions 0 and 1 of inParams hold a user
	 * id and password, positions 2 and 3 a project id and password.
	 */
	private boolean isAuthorized(String in_Method, 
								 String in_ws_authen, 
								 String [] inParams ){
		
		if ( in_ws_authen.indexOf("LDAP_U") >= 0 ){
			String netId = inParams[0];
			String password = inParams[1];
			
			if (getLDAPAuthen(netId, password) == false ){
				log.error("user LDAP authen=false");
				return false;
			}else{
				log.info("user LDAP authen=true");
			}
		}if ( in_ws_authen.indexOf("LDAP_P") >= 0 ){
			// The project id must appear in the whitespace-separated list stored under the method
			// name plus "LDAP_P" before its password is tested. For example, with a list "p1 p2",
			// project id "p2" passes this step and "p3" fails without any LDAP call.
			String pNetId = inParams[2];
			String pPassword = inParams[3];
			
			StringTokenizer valid_projects = new StringTokenizer( getPluginProperty(in_Method+"LDAP_P") );
			boolean is_valid = false;
			String token = "";
			log.info("valid projects = "+getPluginProperty(in_Method+"LDAP_P")+", in project Id = "+pNetId);
			
			// Scans the whole list even after a match; is_valid only ever changes from false to
			// true.
			while( valid_projects.hasMoreTokens() ){
				token = valid_projects.nextToken();
				if ( pNetId.equals(token) ){
					is_valid = true;
				}
			}
			if ( is_valid == false ){
				log.error("invalid project id, authen=false");
				return false;
			}else{
				if (getLDAPAuthen(pNetId, pPassword) == false ){
					log.error("project LDAP authen=false");
					return false;
				}else{
					log.info("project LDAP authen=true");
				}
			}
		}
		
		if ( in_ws_authen.indexOf("WS") >= 0 ){
			// Allowed keys are read from the property named after the method plus "WS", and the
			// caller's key is the first parameter that contains "ws_".
			String ws_key = getPluginProperty(in_Method+"WS");
			String in_ws_key = getWSFromInput(inParams);
			if ( !isListedKey(ws_key, in_ws_key) ){
				log.error("WS authen=false");
				return false;
			}else{
				log.info("WS authen=true");
			}
		}
		
		log.info(in_Method+", authen=AOK");
		return true;
	}
	
	/**
	 * Exact, case-sensitive token match. A null list or a null or empty key returns false before
	 * tokenizing, so an empty key can never match. With validKeys "ws_a ws_b", the key "ws_b"
	 * returns true and "ws_c" returns false.
	 */
	private boolean isListedKey( String validKeys, String inKey ){
		if ( validKeys == null || inKey == null || inKey.equals("") ){
			return false;
		}
		StringTokenizer keys = new StringTokenizer( validKeys );
		while( keys.hasMoreTokens() ){
			if ( inKey.equals(keys.nextToken()) ){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Matches "ws_" anywhere in a parameter, not only as a prefix, and returns "" when no
	 * parameter matches, which isListedKey then rejects. indexOf is called on every entry checked
	 * before a match, so those entries must be non-null.
	 */
	private String getWSFromInput( String [] inParams ){
		for ( int i=0; i<inParams.length; i++ ){
			if ( inParams[i].indexOf("ws_") >= 0 ){
				return inParams[i];
			}
		}
		return "";
	}
	
	/**
	 * Configures LDAPLookup on every call and then tests the pair. The result is whatever
	 * LDAPLookup.test reports, and any exception is logged and counted as a failed login.
	 */
	private boolean getLDAPAuthen(String username, 
						   String password ){
		boolean lookupResult = false;
		try{
			LDAPLookup.configure("edu.princeton.LdapConfig");
			// An empty password is swapped for a non-empty placeholder before the test.
			if ( password.equals("") )
				password = "fakeToReturnFalse";
			lookupResult = LDAPLookup.test(username, password);
			if (lookupResult){
				log.info(username+", successful ");
				return true;
			}else{
				log.error(username+", not successful ");
				return false;
			}
		}catch(Exception ex){
			log.fatal("LDAP authentication, error, "+ex.toString());
			return false;
		}
	}
	
	/**
	 * Returns a one-element array holding the role field name of the user in the course, or an
	 * error code. The steps run in order: key check, context setup, course lookup by batch UID,
	 * then membership lookup by user name. If pu.ws.key is absent, checkKey throws on the null
	 * value and the call ends as RUNTIME_ERROR. The finally block releases the context only when
	 * one was obtained, so a failed key check releases nothing.
	 */
	public Object[] getUserRole(String userId, String courseId, String key){
		
		CourseMembershipDbLoader cmLoader = null;
		BbList memberships = null;
		Course c = null;
		String role = null;
		ContextManager ctxMgr = null;
		
		String ws_key = "";
		Id cId = null;
		Object [] obj = new Object[1];
		
		try{
			log.info("puBBAPI getUserRole method called");
			log.info("params,"+userId+","+courseId);
			
			ws_key = getPluginProperty("pu.ws.key");
			
			if ( !checkKey(ws_key, key )){
				log.fatal("Error Incorrect key.");
				obj[0] = new String ("ErrorCodes.INCORRECT_KEY");
				return obj;
			}

			try{
				// Both setup exceptions map to the same INITIALIZATION_ERR code.
				ctxMgr = getContextManager();
			} catch( InitializationException e ){
				log.fatal("Error loading persistence manager.", e);
				obj[0] = new String ("ErrorCodes.INITIALIZATION_ERR");
				return obj;
			} catch( BbServiceException e ){
				log.fatal("Error loading persistence manager.", e);
				obj[0] = new String ("ErrorCodes.INITIALIZATION_ERR");
				return obj;
			} 
			
			try{
				c = __getCourseByBatchUID( courseId );
				cId = c.getId();	
			}catch (KeyNotFoundException e) {
				obj[0] = new String ("ErrorCodes.INVALID_COURSE");
				log.fatal( "Error Course Not Found.", e );
				return obj;
			} catch (PersistenceException e) {
				obj[0] = new String ("ErrorCodes.BB_PERSISTENCE_ERR");
				log.fatal( "Error Persistence Exception.", e );
	            return obj;
	        } 
		
			try{
				String uRole = __getUserRole(userId, cId);
				obj[0] = new String (uRole);
				return obj;			//Success
			}catch(KeyNotFoundException e) {
				obj[0] = new String ("ErrorCodes.NOT_IN_COURSE");
				log.fatal( "Error Key Not Found.", e );
				return obj;
			} catch (PersistenceException e) {
				obj[0] = new String ("ErrorCodes.BB_PERSISTENCE_ERR");
				log.fatal( "Error Persistence Exception.", e );
	            return obj;
	        } 
		}catch(RuntimeException e) {			//Unaccounted for error condition
			log.fatal( "Unknown Error", e );
			obj[0] = new String ("ErrorCodes.RUNTIME_ERROR");
			return obj;
		} finally{									//Always runs
			if (ctxMgr != null) {
				ctxMgr.releaseContext();
			}
		}
	}

	/**
	 * Looks up the User by user name, loads the membership for that course and user id, and
	 * returns the role's field name. It throws KeyNotFoundException when either the user or the
	 * membership is missing.
	 */
	protected String __getUserRole(String userId, Id cId) 
		throws KeyNotFoundException, PersistenceException {
	
		CourseMembershipDbLoader  cmLoader = null; 
		UserDbLoader uLoader = null ;
		CourseMembership cm = null;
		User u = null;
		String uId = "";
		Logger log = Logger.getLogger("ClemBBAPI");	
	
		String role = null;
	
		cmLoader = CourseMembershipDbLoader.Default.getInstance();
		uLoader = UserDbLoader.Default.getInstance();
		u = uLoader.loadByUserName(userId);
		uId= u.getId().toExternalString();
		
		log.info("user id = "+uId);
		cm = cmLoader.loadByCourseAndUserId(cId, u.getId());
		role = cm.getRole().toFieldName();
			
		return role;		
	}
	
	/**
	 * Plain string equality: true only for identical strings. A null salt throws
	 * NullPointerException, and a null key with a non-null salt gives false.
	 */
	public boolean checkKey( String salt, String key){
		Logger log = Logger.getLogger("ClemBBAPI");
		log.info("checkKey");
		
		if( salt.equals( key )){
			return true;
		} else {
			return false;
		}
	} 
	
	/**
	 * Reads config.properties from the config directory of the "pu-etc"/"bb-ws" plug-in and
	 * reloads the file on every call. It returns "" when the plug-in config cannot be created, and
	 * null when the file or the key is missing or the file cannot be read.
	 * getCourseGroupMemberships treats both null and "" as no rule.
	 */
	protected String getPluginProperty(String prop) {
		Logger log = Logger.getLogger("ClemBBAPI");
		File _configFile = null;
		String gotProp = null;
		PlugInConfig pic = null;
		
		try {
			pic = new PlugInConfig("pu-etc", "bb-ws");
		} catch ( PlugInException e1) {
			log.fatal("Could not load plugin", e1);
			return "";
		}
		
		if ( _configFile == null ){
			_configFile = new File( pic.getConfigDirectory(), "config.properties" );
		}
		
		Properties props = new Properties();
		
		if( _configFile.exists() ){
			// try-with-resources closes the stream even when load throws.
			try ( FileInputStream fis = new FileInputStream( _configFile ) ) {
				props.load( fis );				//loads properties into props.
				
				gotProp = props.getProperty( prop );

			} catch (FileNotFoundException e) {
				log.fatal("Could not load properties file", e);
			} catch (IOException e) {
				log.fatal("Could not read properties file", e);
				e.printStackTrace();
			}
		}

		//if the property or the properties file is missing, returns null;
		return gotProp; 
	}
	
	/**
	 * Returns the same configured key that getUserRole compares with the caller's key.
	 */
	public String getKey(){
		return getPluginProperty( "pu.ws.key");
	}
	
	/**
	 * Finds the virtual host named by the loopback name lookup and makes it the current context.
	 * The caller must call releaseContext afterwards, as getUserRole does in its finally block.
	 */
	protected ContextManager getContextManager( ) 
		throws InitializationException, BbServiceException {
		VirtualInstallationManager vim = null;
		String hostname = null;
		
		// Get the system context
		ContextManager ctxMgr = (ContextManager)BbServiceManager.lookupService(ContextManager.class);
		
		// Set the appropriate context.
		vim = (VirtualInstallationManager)BbServiceManager.lookupService(VirtualInstallationManager.class);
		VirtualHost bh = vim.getVirtualHost(__getHostname());
		
		ctxMgr.setContext(bh);
		
		return ctxMgr;
		
	}	
	
	/**
	 * Asks InetAddress for the host name of 127.0.0.1. It returns null when that lookup throws
	 * UnknownHostException.
	 */
	protected String __getHostname() {
		Logger log = Logger.getLogger("ClemBBAPI");
		String hostname = null;
		if( hostname !=null ) {
			return hostname;
		}
		
		try { 	
			// find this host through the loopback address
			InetAddress inetAdd = InetAddress.getByName("127.0.0.1");
			hostname = inetAdd.getHostName();
		}catch( UnknownHostException uhe ) {
			log.fatal( "Can't get hostname", uhe );
		}
	
		return hostname;
	}
		
	/**
	 * Uses the default loader instance, which relies on a context already being set; it throws
	 * KeyNotFoundException when no course has this batch UID.
	 */
	protected Course __getCourseByBatchUID(String batchUID) 
		throws PersistenceException, KeyNotFoundException {
		
		CourseDbLoader cdb = null;
		
		cdb = CourseDbLoader.Default.getInstance();
		
		return cdb.loadByBatchUid(batchUID);

	}
	
	/**
	 * Loads a user by Id through the default loader instance.
	 */
	protected User __getUserByID(Id UID)
		throws PersistenceException, KeyNotFoundException {
			
			UserDbLoader udb = null;
			
			udb = UserDbLoader.Default.getInstance();
			
			return udb.loadById(UID);
		}

	/**
	 * On an authorization, setup or empty-map failure, returns a single error element. On success
	 * it returns two elements: a summary with counts and a status for the file or mail step. The
	 * joined lines are not returned; they are only written to the file. Each line has the form
	 * "batchUid | Family,Given | studentid | ps_term | dept | ps_course | ps_class".
	 */
	public Object[] getCourseGroupMemberships(String inProjId, String inProjPw, String ps_term) {		
		BbPersistenceManager bbPm = null;
		
		Object[] obj = new Object[1];
		Object[] retObj = new Object[1];
		
		ArrayList allList = new ArrayList();
		String self = "getCourseGroupMemberships";
		// Only the project id and password are filled, at the positions isAuthorized reads for
		// LDAP_P; the other slots stay null.
		String[] inParams = new String[5];
		inParams[2] = inProjId;
		inParams[3] = inProjPw;
		
		log.info("puBBAPI, "+self+" method called");
		log.info("puBBAPI, "+inParams);
		
		// The authorization rule for this method is stored under a property named after the method
		// itself; a missing or empty rule rejects the caller.
		String ws_authen = getPluginProperty(self);
		
		if (ws_authen == null || ws_authen.equals("")) {
			retObj[0] = new String("ErrorCodes.Failed_Authorization");
			log.info("no authorization agreement ws_authen="+ws_authen);
			return retObj;			
		}else{
			
			if ( !isAuthorized(self, ws_authen, inParams) ){
				retObj[0] = new String("ErrorCodes.Failed_Authorization");
				log.info("failed authorization");
				return retObj;
			}		
		}
		
		// The term is mapped twice through the config: ps_term names a property whose value is
		// reg_term, and reg_term names another property. For example, with "A=B" and "B=C",
		// reg_term is "B" and course_term is "C". Only reg_term is used below; course_term is just
		// logged.
		String reg_term = getPluginProperty(ps_term);
		String course_term = getPluginProperty(reg_term);
		
		log.info("reg_term="+reg_term+", course_term="+course_term);
		
		try{
			if ( bbPm == null )
				bbPm = BbServiceManager.getPersistenceService().getDbPersistenceManager();
		}catch( Exception ex ){
			retObj[0] = new String("ErrorCodes.Blackboard_Failure");
			log.error("Blackboard failure "+ex.toString());
			return retObj;
		}
		
		ArrayList coursesGM = _getCoursesWithGM(reg_term);
		Course course = null;
		BbList _cm = null;
		BbList _gm = null;
		
		CourseMembership cm = null;
		User user = null;
		GroupMembership gmTemp = null;
		
		HashMap gm = null;
		HashMap groupMap = null;
		HashMap temp = null;
		
		String value = "";
		String gp_id = "";
		String ps_class = "";
		String ps_course = "";
		String fullname = "";
		String studentid = "";		
		String dept = "";
		
		String cBatchUid = "";
		
		// Because query errors are logged and yield no rows, a database failure also ends here
		// with the wrong-term code.
		groupMap = _getGroupMapFromPS(reg_term);
		if ( groupMap == null || groupMap.size() == 0 ){
			retObj[0] = new String("ErrorCodes.Maybe_Wrong_Term_No_Courses_With_Groups");
			log.info("No Courses With Groups, ps_term="+ps_term+", reg_term="+reg_term);
			return retObj;
		}
			
		log.info(cBatchUid+", groupMap size="+groupMap.size());
		
		for ( int j=0; j<coursesGM.size(); j++ ){
			cBatchUid = (String) coursesGM.get(j);
			
			course = _getCourse(bbPm,cBatchUid);
			if ( course != null ){
				// The helper returns an empty list rather than null on error, so a course with a
				// failed load simply produces no lines.
				_cm = _getCourseMemberships(bbPm,course);
				if ( _cm != null ){
					log.info(cBatchUid+", cm size="+_cm.size());
				}else{
					continue;
				}
				
				_gm = _getGroupMemberships(bbPm, course);
				gm = new HashMap();
				if ( _gm == null && _gm.size() == 0){
					continue;
				}
				
				// Maps each course-membership id to its group id. HashMap.put replaces earlier
				// values, so a student in several groups keeps only the last group listed.
				for ( int i=0; i<_gm.size(); i++ ){
					gmTemp = (GroupMembership) _gm.get(i);
					gm.put(gmTemp.getCourseMembershipId().toExternalString(), 
							gmTemp.getGroupId().toExternalString());
				}
				
				log.info(cBatchUid+", _gm size="+_gm.size());
				log.info(cBatchUid+", gm size="+gm.size());
				
				// Department is the first three characters of the batch UID; a shorter UID makes
				// substring throw.
				dept = cBatchUid.substring(0,3);
				log.info(cBatchUid+", dept="+dept);
				
				for( int i=0; i<_cm.size(); i++ ){
					cm = (CourseMembership) _cm.get(i);
					user = cm.getUser();
					
					// gp_id is null for students in no group, and those students are skipped.
					gp_id = (String) gm.get(cm.getId().toExternalString());		
					studentid = user.getStudentId();
					if ( studentid != null )
						studentid = studentid.trim();
					
					// A missing or blank student id is written as "NO STUDENT ID".
					if ( studentid == null || studentid.equals("") ){
						studentid = "NO STUDENT ID";
					}
					
					fullname = user.getFamilyName()+","+user.getGivenName();

					if ( gp_id != null ){
						
						// The group must also appear in the enabled mapping rows for this term.
						// Keys are the batch UID and group id joined with no separator, so
						// "ABC101" and "G7" give "ABC101G7".
						temp = (HashMap) groupMap.get(cBatchUid+gp_id);
						if ( temp != null ){
							ps_course = (String) temp.get("PS_COURSE_NUMBER");
							ps_class = (String) temp.get("PS_CLASS_NUMBER");
							value = new String(cBatchUid+" | "+
									fullname+" | "+
									studentid+" | "+
									ps_term+" | "+
									dept+" | "+
									ps_course+" | "+
									ps_class);
							
							log.info(i+"gp_id,temp,value="+value);
							allList.add(new String(value));
						}
					}
				}
			}
		}
		
		obj = new Object[allList.size()];
		log.info("allList for output size="+allList.size());
		
		for( int i=0; i<allList.size(); i++ ){
			obj[i] = allList.get(i);
			log.info("i="+i+", value="+obj[i]);
		}
		
		// The second slot reports the outcome of the file or mail step below.
		retObj= new Object[2];
		retObj[0] = new String("successful courses="+coursesGM.size()+", group memberships="+allList.size() );
		
		// The directory prefix is joined directly to the file name, so it has to end with a
		// separator.
		String path = psInfo.dmsdrop;
		
		Calendar rightNow = Calendar.getInstance(TimeZone.getDefault());
		String date="";
		String filename="";
		BufferedWriter io = null;
		String realMonth = "";
		
		log.info("Date = "+rightNow.toString());
		
		try{
			// Calendar.MONTH counts from zero, so one is added; no zero padding is applied, so the
			// ninth month appears as "-9-" in the file name.
			realMonth = (rightNow.get(Calendar.MONTH)+1)+"";
			date = rightNow.get(Calendar.YEAR)+"-"+realMonth+"-"+rightNow.get(Calendar.DAY_OF_MONTH);
			filename = "bbsects-"+date+".txt";
			 
			log.info("output to location = "+path+filename);
			// FileWriter replaces any file of the same name, so a second run on the same day
			// overwrites the earlier dump.
			io = new BufferedWriter(new FileWriter(path+filename));
		}catch(Exception ex){
			retObj[1] = new String ("ErrorCodes.Cannot_Create_File_IN_"+path+filename);
			log.info( path+filename+","+ex.toString() );
		}
		
		String smpthost = psInfo.smpthost;
		
		if ( io != null ){
			for ( int i=0; i<obj.length; i++ ){
				// A failed write records an error and the loop moves on to the next line, so later
				// lines may still be written.
				try{
					io.write((String)obj[i]);
					io.newLine();
					io.flush();
				}catch( Exception ex ){
					retObj[1] = new String("ErrorCodes.Unable_To_Write_To_"+path+filename);
					log.error("unable to write, ex="+ex.toString());
				}
			}
			try{
				io.close();
			}catch( Exception ex ){
				retObj[1] = new String("ErrorCodes.Unable_To_Write_To_"+path+filename);
				log.error("unable to close, ex="+ex.toString());
			}
			// The success status is set only when no write or close error was recorded.
			if ( retObj[1] == null )
				retObj[1] = new String("File Dump Successful, "+path+filename);
		}else{
			
			// When the file could not be opened, a notice is mailed through the host given by
			// psInfo.smpthost; a send failure is only logged.
			try{
				 Properties props = new Properties();
			        // -- Attaching to default Session, or we could start a new one --
			        props.put("mail.smtp.host", smpthost);		    
			        // getDefaultInstance returns a shared JavaMail session, so properties passed
			        // after it is first created may not take effect.
			        Session session = Session.getDefaultInstance(props, null);

			        // -- Create a new message --
			        MimeMessage msg = new MimeMessage(session);
			        msg.setSubject("unable to create file = "+path+filename);
			        msg.setSentDate(new Date());
			        msg.setFrom( new InternetAddress("bbsects@university.example"));
			     
			        InternetAddress[] address = {new InternetAddress("admin@university.example")};
			        msg.setRecipients(Message.RecipientType.TO, address);
			        msg.setText("unable to create file in dmsdrop");
			        
			        Transport.send(msg);
			}catch( Exception ex ){
				log.error("unable to create file = "+path+filename);
			}
		
			// This replaces the Cannot_Create_File status set when opening failed.
			retObj[1] = new String("ErrorCodes.BufferedWriter_Is_Null_"+path+filename);
		}
		return retObj;
	}

	/**
	 * Opens a fresh JDBC connection with the psInfo settings and returns the distinct course keys
	 * mapped for reg_term. Any error is logged and gives an empty list, and the connection is
	 * closed in finally. Unlike _getGroupMapFromPS it does not filter on enabled_flag, so courses
	 * whose groups are all disabled are still visited but produce no lines.
	 */
	private ArrayList _getCoursesWithGM(String reg_term) {
		Connection conn = null;
		Statement stmt = null;
		String query = "";
		String connUrl = "";
		ResultSetMapper rsm = null;
		
		List results = new ArrayList();
	
		ArrayList outList = new ArrayList();
		
		try{
			log.info("in _getGroupMapFromPS, getting properties");
			String hostname = psInfo.hostname;
			String dbname = psInfo.dbname;
			String port = psInfo.port;
			String username = psInfo.username;
			String password = psInfo.password;
			
			connUrl = "jdbc:oracle:thin:@" + hostname + ":" + port + ":" + dbname;
		
			log.info("conn url = "+connUrl);
			log.info("username="+username);
			
			conn = DriverManager.getConnection(connUrl,username,password);
			log.info("created connection string");
		
			stmt = conn.createStatement();
			rsm = new ResultSetMapper(stmt);
			
			query = "select unique(external_course_key) from tdtrue.pu_class_group_map gs " +
					" where gs.reg_term = '"+reg_term+"' ";
			
			log.info(query);
		
			rsm = new ResultSetMapper(stmt);
			
			results = rsm.buildMapList(query);
		}catch(Exception ex){
			log.error(ex.toString());
		}finally{
			cleanupDbConn(conn,stmt);
		}
		
		HashMap genHash = null;
		String genStr = "";
		for ( int i=0; i<results.size(); i++ ){
			genHash = (HashMap) results.get(i);
			// Each row comes back as a HashMap keyed by the upper-case column name.
			genStr = (String) genHash.get("EXTERNAL_COURSE_KEY");
			outList.add(genStr);
		}
		
		return outList;
	}
	
	/**
	 * Reads only the enabled mapping rows for the term and keys each one by course key plus group
	 * id. Each value keeps the four columns the caller needs, and a later row with the same key
	 * replaces an earlier one. A query failure is logged and gives an empty map.
	 */
	private HashMap _getGroupMapFromPS(String inReg_term) {
		log.info("in _getGroupMapFromPS");
		Connection conn = null;
		Statement stmt = null;
		String query = "";
		String connUrl = "";
		ResultSetMapper rsm = null;
		
		List results = new ArrayList();
		
		try{
			log.info("in _getGroupMapFromPS, getting properties");
			String hostname = psInfo.hostname;
			String dbname = psInfo.dbname;
			String port = psInfo.port;
			String username = psInfo.username;
			String password = psInfo.password;
			
			log.info("username="+username);
			
			connUrl = "jdbc:oracle:thin:@" + hostname + ":" + port + ":" + dbname;
		
			log.info("conn url = "+connUrl);
			
			conn = DriverManager.getConnection(connUrl,username,password);
			log.info("created connection string");
		
			stmt = conn.createStatement();
			rsm = new ResultSetMapper(stmt);
			
			query = "select * from tdtrue.pu_class_group_map gs " +
					" where gs.reg_term = '"+inReg_term+"' "+ 
					"   and gs.enabled_flag = 'Y'";
			
			log.info(query);
		
			rsm = new ResultSetMapper(stmt);
			
			results = rsm.buildMapList(query);
		}catch(Exception ex){
			log.error(ex.toString());
		}finally{
			cleanupDbConn(conn,stmt);
		}
		
		HashMap outGroupMap = new HashMap();
		HashMap t1 = null;
		HashMap t2 = null;
		String key = "";
		
		for ( int i=0; i<results.size(); i++ ){
			t1 = (HashMap) results.get(i);
			
			key = new String( t1.get("EXTERNAL_COURSE_KEY").toString()+
						t1.get("BB_GROUP_ID").toString() );
		
			t2 = new HashMap();
			t2.put("EXTERNAL_COURSE_KEY", t1.get("EXTERNAL_COURSE_KEY") );
			t2.put("BB_GROUP_ID", t1.get("BB_GROUP_ID") );
			t2.put("PS_CLASS_NUMBER", t1.get("PS_CLASS_NUMBER") );
			t2.put("PS_COURSE_NUMBER", t1.get("PS_COURSE_NUMBER") );
			
			outGroupMap.put(key, t2);
		}
		
		return outGroupMap;
	}

	/**
	 * Loads every group membership in the course; an error is logged and leaves the empty list.
	 */
	private BbList _getGroupMemberships(BbPersistenceManager bbPm, 
			 Course inCourse){
		BbList allGroupMembers = new BbList();
		
		try{
			GroupMembershipDbLoader groupMembershipDbLoader = (GroupMembershipDbLoader)bbPm.getLoader("GroupMembershipDbLoader");
			allGroupMembers = groupMembershipDbLoader.loadByCourseId(inCourse.getId());
		}catch(Exception ex){
			log.error(ex.toString());
		}
		return allGroupMembers;
	}
	
	/**
	 * Same student-role load as the batch-UID variant, but reuses the caller's persistence manager
	 * and course. An error is logged and yields an empty list.
	 */
	private BbList _getCourseMemberships(BbPersistenceManager bbPm, 
										 Course inCourse){
		BbList allCourseMembers = new BbList();
	
		String CMRole = "blackboard.data.course.CourseMembership$Role:STUDENT";
		
		try{
			log.info("course = "+inCourse.getBatchUid());
			
			CourseMembershipDbLoader courseMembershipDbLoader = 
				(CourseMembershipDbLoader)bbPm.getLoader("CourseMembershipDbLoader");
			
			allCourseMembers = courseMembershipDbLoader.loadByCourseIdAndRole(
					inCourse.getId(), 
					CourseMembership.Role.fromExternalString(CMRole), 
					null, 
					true);
			
			log.info(inCourse.getBatchUid()+","+allCourseMembers.size());
		}catch(Exception ex){
			log.error(ex.toString());
		}
		
		return allCourseMembers;
	}
	
	/**
	 * Returns null when the batch UID is unknown or loading fails, and the caller skips null
	 * courses.
	 */
	private Course _getCourse(BbPersistenceManager bbPm, String inBatchUid){
		Course course = null;
		
		try{
			CourseDbLoader courseDbLoader = (CourseDbLoader) bbPm.getLoader("CourseDbLoader");
			course = courseDbLoader.loadByBatchUid( inBatchUid );
	
			log.info(inBatchUid+","+course.getBatchUid());
		}catch(Exception ex){
			log.error(ex.toString());
		}	
		return course;	
	}

	/**
	 * Closes the statement, then rolls back and closes the connection if it is still open. When
	 * the connection was never opened, isClosed fails on the null value and that exception is
	 * caught and logged like any other.
	 */
	private void cleanupDbConn(Connection inConn, Statement inStmt){
		try{
			if ( inStmt != null )
				inStmt.close();
			
			if ( !inConn.isClosed() ){
				inConn.rollback();
				inConn.close();
			}
		}catch(Exception ex){
			log.error("cannot close conn, stmt,"+ex.toString());
		}
	}
		
}
