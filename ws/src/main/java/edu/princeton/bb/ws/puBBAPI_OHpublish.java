/*
 * Looks up a user's role in a course and returns it as the only element of a one-element array.
 * getUserRole first compares the caller's key with pu.ws.key from the plugin's config.properties.
 * It then binds a Blackboard context for the virtual host named by the loopback lookup, loads the
 * course by batch UID, and then loads that user's membership. Any failure stops the call and
 * stores a fixed "ErrorCodes..." string in the array instead of a role. The context is released in
 * a finally block whenever it was obtained.
 */
package edu.princeton.bb.ws;

import blackboard.base.BbList;
import blackboard.base.InitializationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Properties;

import org.apache.log4j.Logger;

public class puBBAPI_OHpublish {
	Logger log = Logger.getLogger("ClemBBAPI");
	public Object[] getUserRole(String userId, String courseId, String key){
		CourseMembershipDbLoader cmLoader= null;
		BbList memberships = null;
		Course c = null;
		String role = null;
		
		ContextManager ctxMgr = null;
		String ws_key = "";
		Id cId =null;
		
		// The single slot holds either a role field name or an error code string, so callers must
		// tell them apart by content.
		Object [] out = new Object[1];
		
		try{
		
			log.info("puBBAPI getUserRole method called");
			log.info("params," +userId+","+courseId);
			//Check Key
			ws_key = getPluginProperty("pu.ws.key");
			// The key is checked before any context is bound, so a rejected key never reaches
			// Blackboard services. If the property is absent, salt is null and salt.length()
			// throws, which the outer catch reports as RUNTIME_ERROR.
			if (checkKey(ws_key, key) == false) {
				log.fatal("Error Incorrect key.");
				out[0] = new String("ErrorCodes.INCORRECT_KEY");
				return out;
			}
			
			
			try{
				// The context is bound before the course and membership loaders run, and the
				// finally block releases it.
				ctxMgr = getContextManager();
			}catch(InitializationException initEx){
				log.fatal("Error loading persistence manager.",initEx);
				out[0] = new String("ErrorCodes.INITIALIZATION_ERR");
				return out;
				
			}catch(BbServiceException bbServiceEx){
				log.fatal("Error loading persistence manager.",bbServiceEx);
				out [0] = new String("ErrorCodes.INITIALIZATION_ERR");
				return out;
				
			}
			
			
			//Get Course Object
			try{
				c = __getCourseByBatchUID(courseId);
				cId = c.getId();
			}catch(KeyNotFoundException courseNotFoundEx){
				out[0] = new String("ErrorCodes.INVALID_COURSE");
				log.fatal("Error Course Not Found.",courseNotFoundEx);
				return out;
			}catch(PersistenceException coursePersistenceEx){
				out[0] = new String("ErrorCodes.BB_PERSISTENCE_ERR");
				log.fatal("Error Persistence Exception.", coursePersistenceEx);
				return out;
			}
			
			try{
				// cId comes from the course loaded above, and a KeyNotFoundException from either
				// the user load or the membership load maps to NOT_IN_COURSE.
				String uRole = __getUserRole(userId,cId);

				out[0] = new String(uRole);
			}catch(KeyNotFoundException roleNotFoundEx){
				out[0] = new String("ErrorCodes.NOT_IN_COURSE");
				log.fatal("Error Key Not Found.",roleNotFoundEx);
				return out;
			}catch(PersistenceException rolePersistenceEx){
				out[0] = new String("ErrorCodes.BB_PERSISTENCE_ERR");
				log.fatal("Error Persistence Exception.",rolePersistenceEx);
				return out;
			}
			
			
			
		}
		// Intercept errors
		catch(RuntimeException runtimeEx){
			log.fatal("Unknown Error", runtimeEx);
			out[0] = new String("ErrorCodes.RUNTIME_ERROR");
			return out;
		}
		finally{
			// Runs on every return path, including early error returns, but only once
			// getContextManager has succeeded.
			if(ctxMgr != null)
				ctxMgr.releaseContext();
		}
		return(out);
	}
	
	/**
	 * Resolves the username to a User, loads that user's membership in the given course, and
	 * returns the role's field name. Exceptions from either loader propagate unchanged to
	 * getUserRole.
	 */
	protected String __getUserRole(String userId, Id cId) throws KeyNotFoundException,PersistenceException{
		CourseMembershipDbLoader cmLoader= null;
		UserDbLoader uLoader = null;
		CourseMembership cm = null;
		User u = null;
		String uId ="";
		
		
		Logger log = Logger.getLogger("ClemBBAPI");
		String role = null;
		
		//Load User Management
		cmLoader = CourseMembershipDbLoader.Default.getInstance();
		uLoader = UserDbLoader.Default.getInstance();
		//Load User
		u = uLoader.loadByUserName(userId);
		uId = u.getId().toExternalString();
		log.info("user id = " + uId );
		//Get membership object
		cm = cmLoader.loadByCourseAndUserId(cId,u.getId());
		
		//Get role
		role = cm.getRole().toFieldName();
		
		return(role);
	
	
	}
	
	/**
	 * Reads one key from config.properties in the "pu-etc"/"bb-ws" plugin config directory,
	 * reloading the file on each call. Returns "" if the PlugInConfig cannot be created, and null
	 * if the file is absent, unreadable or lacks the key.
	 */
	protected String getPluginProperty(String prop)
	{
		Logger log = Logger.getLogger("ClemBBAPI");
		File _configFile = null;
		Properties props;
		String gotProp = null;
		
		PlugInConfig pic = null;
		
		try{
			   pic = new PlugInConfig("pu-etc","bb-ws");
			}catch(PlugInException plugInEx){
			   log.fatal("Could not load plugin",plugInEx);
			   return "";
			}
				
		if(_configFile==null) {
		    _configFile = new File(pic.getConfigDirectory(), "config.properties");
		}
		props = new Properties();
		if (_configFile.exists()) {
		    try (FileInputStream fis = new FileInputStream(_configFile)) {
		    	props.load(fis);
		    	gotProp = props.getProperty(prop);
		    }catch (FileNotFoundException fileNotFoundEx) {
		    	log.fatal("Could not load properties file",fileNotFoundEx);
		    } catch (IOException ioEx) {
		    	log.fatal("Could not read properties file",ioEx);
			   ioEx.printStackTrace();
		    }
		}
		
		return(gotProp);
	}
	
	/**
	 * Looks up the context and virtual installation services, picks the virtual host named by
	 * __getHostname, and binds it as the current context; releasing it is left to the caller.
	 */
	protected ContextManager getContextManager()
	throws InitializationException, BbServiceException 
	{
		VirtualInstallationManager vim = null;
		String hostname = null;
	
		
		ContextManager ctxMgr = (ContextManager) BbServiceManager.lookupService(ContextManager.class);
		vim = (VirtualInstallationManager)BbServiceManager.lookupService(VirtualInstallationManager.class);
	
		VirtualHost bh = vim.getVirtualHost(__getHostname());
		ctxMgr.setContext(bh);
		
		return ctxMgr;
	}
	
	/**
	 * An empty stored value or a null supplied key fails at once. Otherwise both strings are
	 * compared byte by byte as UTF-8 through MessageDigest.isEqual, so "abc" against "abc" passes
	 * and "abc" against "abcd" fails.
	 */
	protected boolean checkKey(String salt, String key)
	{
		Logger log = Logger.getLogger("ClemBBAPI");
		log.info("checkKey");
		if(salt.length() == 0 || key == null){
			return(false);
		}
		Charset utf8 = Charset.forName("UTF-8");
		if(MessageDigest.isEqual(salt.getBytes(utf8), key.getBytes(utf8))){
			return(true);
		}else{
			return(false);
		}
		
	
	
	
	}
	
	protected String __getHostname() {
		Logger log = Logger.getLogger("ClemBBAPI");
		
		String hostname = null;
	
		if (hostname != null)
		    return hostname;
	    
		String ip="127.0.0.1";
		try {
		    InetAddress inetAdd = InetAddress.getByName(ip);
		    hostname = inetAdd.getHostName();
		   
		} catch (UnknownHostException uhe) {
		    
			log.fatal("Can't get hostname",uhe);
		}
	
		return hostname;
    }
	
	
	/**
	 * Loads the course whose batch UID matches; a KeyNotFoundException from the loader becomes
	 * INVALID_COURSE in getUserRole.
	 */
	protected Course __getCourseByBatchUID(String batchUID) throws PersistenceException, KeyNotFoundException {
		CourseDbLoader cdb = null;
		cdb = CourseDbLoader.Default.getInstance();
		return cdb.loadByBatchUid(batchUID);
	}
	
	
	
}
