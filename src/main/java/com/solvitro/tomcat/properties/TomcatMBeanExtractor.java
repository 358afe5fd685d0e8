/*
 * Writes a snapshot of a running Tomcat instance to one XML file once the component it listens to
 * has started: system properties with password-like values masked, the server info properties, the
 * attributes of the Catalina-domain MBeans (server, services, connectors, executors, protocol
 * handlers, engine, realms, hosts, valves, web modules), and a few DefaultServlet settings read
 * from conf/web.xml. lifecycleEvent drives the whole run and sets the shared fields mbsc, fileOut
 * and catalinaBase that the other methods use. Elements are written through
 * openXMLTag/closeXMLTag, which keep the open element names on stack, so each open must be matched
 * by a close in reverse order.
 */
package com.solvitro.tomcat.properties;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Deque;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.mbeans.MBeanUtils;

public class TomcatMBeanExtractor implements LifecycleListener {

    /**
     * Only MBeans in this JMX domain are written by dumpAttributes; all query names below are
     * built by prefixing it.
     */
    public static final String DEFAULT_DOMAIN = "Catalina";
   
    public static final String REALM_TYPE = ":type=Realm";
    /**
     * The trailing "*" makes this a value pattern, so queryNames returns every realm whatever its
     * realmPath.
     */
    public static final String ALL_REALMS_TYPE = REALM_TYPE + ",realmPath=*";
	public static final String HOST_TYPE = ":type=Host";
	public static final String ALL_HOSTS_TYPE = HOST_TYPE + ",host=*";
   
    public static final String SERVER_TYPE = ":type=Server";
	public static final String ENGINE_TYPE = ":type=Engine";
	public static final String EXECUTOR_TYPE = ":type=Executor";
	public static final String ALL_HOSTVALVES_TYPE = ":type=Valve,host=*,name=*";
	public static final String VALVE_TYPE = ":type=Valve";
	public static final String PROTOCOLHANDLER_TYPE = ":type=ProtocolHandler";
	public static final String NAME_VAL = ",name=";
	public static final String PORT_VAL = ",port=";
	public static final String J2EE_TYPE = ":j2eeType=WebModule"; 
	/**
	 * Used as the name value of the web module query; the wildcard after "//localhost/" matches
	 * web modules of the host localhost only.
	 */
	public static final String ALL_APPS = "//localhost/*,J2EEApplication=none,J2EEServer=none";
	    
	/**
	 * Used to load Tomcat's ServerInfo.properties resource as seen from this class.
	 */
	public static final ClassLoader myClassLoader = TomcatMBeanExtractor.class
			.getClassLoader();
	
    /**
     * Set from MBeanUtils.createServer at start; every dump method queries it, so it must be set
     * before dumpAttributes is called.
     */
    MBeanServer mbsc = null;
    
    /**
     * Open only while lifecycleEvent writes the file; all write methods print to it.
     */
    PrintStream fileOut = null;
    String catalinaBase = "";
    
	/**
	 * Names of the currently open XML elements, innermost first; its size is the indent depth,
	 * four spaces per level.
	 */
	Deque<String> stack = new LinkedList<String>();
	
    String xmlEscapeText(String t) {
        if(t == null) return "";
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < t.length(); i++){
            char c = t.charAt(i);
            switch(c){
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\"': sb.append("&quot;"); break;
                case '&': sb.append("&amp;"); break;
                case '\'': sb.append("&apos;"); break;
                case '\r':
                    break;
                case '\n':
                    sb.append("&#10;"); break;
                default:
                    // Every char above 0x7e is written as a numeric reference, e.g. 'é' becomes
                    // "&#233;". Carriage returns are dropped and newlines kept as "&#10;".
                    if(c > 0x7e) {
                        sb.append("&#"+((int)c)+";");
                    }else
                    	   sb.append(c);
            }
        }
        return sb.toString();
    }
                
    /**
     * The name is refined first and the refined form is pushed, so closeXMLTag later writes the
     * same name that was opened.
     */
    public void openXMLTag(String thisTag) {
		thisTag = refineProperty(thisTag);
		for(@SuppressWarnings("unused") String item : stack)
			fileOut.print("    ");
	    fileOut.println("<" + thisTag + ">");
	    stack.push(thisTag);
    }
    	
    /**
     * Closes the innermost open element, indented one level less than its content because the name
     * is popped before indenting.
     */
    public String closeXMLTag() {
		String thisTag = stack.pop();
		for(@SuppressWarnings("unused") String item : stack)
			fileOut.print("    ");
		fileOut.println("</" + thisTag + ">");
		return thisTag;
	}
            
	/**
	 * The name is written as given, so callers pass it through refineProperty first; only the
	 * value is escaped.
	 */
	public void writeXMLprop(String name, String value) {
		for (@SuppressWarnings("unused")
		String string : stack)
			fileOut.print("    ");

		fileOut.println("<" + name + ">" + xmlEscapeText(value) + "</" + name
				+ ">");
	}
    
	public void dumpAttributes(ObjectName objName)
			throws InstanceNotFoundException, IntrospectionException,
			ReflectionException {
		dumpAttributes(null, objName);
	}

    /**
     * With a pattern name every match is written, with a plain name only that MBean if it is
     * registered, otherwise nothing; a non-null groupName wraps all of them in one element.
     */
    public void dumpAttributes(String groupName, ObjectName objName)
			throws InstanceNotFoundException, IntrospectionException,
			ReflectionException {

		// Copied into a TreeSet so MBeans come out in ObjectName order rather than in the server's
		// order.
		Set<ObjectName> names = new TreeSet<ObjectName>(
				mbsc.queryNames(objName, null));
		if (groupName != null && names != null) {
			openXMLTag(groupName);
		}
		for (final ObjectName name : names) {
			final String domain = name.getDomain();
			final Hashtable<String, String> propertyTable = name
					.getKeyPropertyList();

			final String type = propertyTable.get("type");

			if (DEFAULT_DOMAIN.equals(domain)) {
				// A name such as "Catalina:type=Connector,port=8080" gives the element
				// "Connector.port.8080": the prefix is cut, ",", "=" and "/" become dots, runs of
				// dots shrink to one and trailing dots go.
				openXMLTag((name.toString()).replaceFirst(DEFAULT_DOMAIN + ":type=", "").replaceAll("[,=/]", ".")
						.replaceAll("\\.+", ".").replaceAll("\\.+$", ""));

				final MBeanInfo mbi = mbsc.getMBeanInfo(name);
				MBeanAttributeInfo[] mbais = mbi.getAttributes();
				// Attribute names are sorted so each MBean's properties appear alphabetically.
				SortedSet<String> mySet = new TreeSet<String>();

				for (MBeanAttributeInfo mbai : mbais)
					mySet.add(mbai.getName());

				for (String mbaiName : mySet) {
					Object value = null;
					try {
						// A failing read does not stop the dump; the attribute is written as
						// "Unavailable", and a null value as "null".
						value = mbsc.getAttribute(name, mbaiName);
					} catch (Exception ex) {
						value = "Unavailable";
					}
		
					if (value == null)
						value = "null";
						
		            String val = value.toString();
		
		            // mask password field attributes
		            String lcName = mbaiName.toLowerCase();
		            // For example "keystorePass" lowercases to "keystorepass", ends with "pass"
		            // and is written as eight asterisks.
		            if (lcName.indexOf("password") >= 0 || lcName.endsWith("pass")
		                    || lcName.indexOf("passphrase") >= 0) {
		                val = "********";
		            }
					
					// A name with no valid character left refines to "" and is skipped.
					String refinedmbaiName = refineProperty(mbaiName);
					if(!refinedmbaiName.equals(""))
						writeXMLprop(refinedmbaiName, val);
				
				}
		
				closeXMLTag();
			}
		}
		if (groupName != null && names != null) {
			closeXMLTag();
		}
	}

    @Override
    public void lifecycleEvent(LifecycleEvent event) {
    	// Only the after-start event triggers the dump; each such event rewrites the file from
    	// scratch.
    	if (Lifecycle.AFTER_START_EVENT.equals(event.getType())) {
    		// SortedMap<K,V> the interface, TreeMap<K,V> the implementation
    		SortedMap<String, String>  noPasswords = new TreeMap<String, String>();

    		java.util.Properties sprops = System.getProperties();
    		
    		Enumeration<?> senum = sprops.keys();
    		while (senum.hasMoreElements()) {
                String param = (String)senum.nextElement();
                String lcParam = param.toLowerCase();
                // For example "javax.net.ssl.trustStorePassword" contains "password" and is
                // masked.
                if (lcParam.indexOf("password") >= 0
                        || lcParam.indexOf("truststorepass") >= 0
                        || lcParam.indexOf("passphrase") >= 0) {
                	noPasswords.put(param, "********");
                } else {
                	noPasswords.put(param, sprops.getProperty(param));
                }
            }
    		sprops = null;
    		
    		// A base like "C:\tomcat\inst1\" becomes "C:/tomcat/inst1", so the last path segment
    		// "inst1" names the root element.
    		catalinaBase = (System.getProperty("catalina.base")).replace("\\", "/");
    		catalinaBase = catalinaBase.replaceAll("/$", "");

			String fileoutName = "/tmp/tomcatProperties.xml";
    		String instanceName = catalinaBase.substring(catalinaBase.lastIndexOf('/')+1);
    		
			try {
				mbsc = MBeanUtils.createServer();
				// The output path is fixed. What stands there (the file from an earlier start, or a
				// link) is removed and the file created anew, so nothing is written through a link
				// or into a file that another user made.
				Path fileoutPath = Paths.get(fileoutName);
				Files.deleteIfExists(fileoutPath);
				fileOut = new PrintStream(Files.newOutputStream(fileoutPath, StandardOpenOption.CREATE_NEW));

				// Root element; it stays open until the close after
				// writeDefaultServletInitParameters.
				openXMLTag("instance." + instanceName);
				
				openXMLTag("SystemProperties");

				for (String key : noPasswords.keySet()) {
					String refinedkey = refineProperty(key);
					if(!refinedkey.equals(""))
						writeXMLprop(refinedkey, noPasswords.get(key));
				}
				
				closeXMLTag();
				
			    Properties serverInfo = new Properties();
				try (InputStream serverInfoStream = myClassLoader
						.getResourceAsStream("org/apache/catalina/util/ServerInfo.properties")) {
					serverInfo.load(serverInfoStream);
				}

				openXMLTag("ServerInfoProperties");

				for (String key : serverInfo.stringPropertyNames()) {
					String refinedkey = refineProperty(key);
					if(!refinedkey.equals(""))
						writeXMLprop(refinedkey, serverInfo.getProperty(key));
				}
				
				closeXMLTag();
				
				ObjectName objName = new ObjectName(
						DEFAULT_DOMAIN + SERVER_TYPE);

				// Server
				dumpAttributes(objName);
				
				ObjectName[] serviceNames = (ObjectName[]) mbsc.getAttribute(
						objName, "serviceNames");

				// Sorted sets gather executor names and ports across all services, so an executor
				// shared by several connectors is written once.
				SortedSet<String> executorSet = new TreeSet<String>();
				SortedSet<String> portSet = new TreeSet<String>();

				// ----- Services
				for (ObjectName serviceName : serviceNames) {

					// Service
					dumpAttributes(serviceName);
					ObjectName[] connectorNames = (ObjectName[]) mbsc.getAttribute(serviceName, "connectorNames");

					// Connectors
					openXMLTag("Connectors");
					
					for (ObjectName connectorName : connectorNames) {
						// Connector
						dumpAttributes(connectorName);

	            		String executorName = (String) mbsc.getAttribute(connectorName, "executorName");

	            		executorSet.add(executorName);
	            		
	                    String portNumber = mbsc.getAttribute(connectorName, "port").toString();
	                    // Ports are compared as text, so "443" sorts before "8009" and "8080".
	                    portSet.add(portNumber);
	        		}

					// Each service gets its own Connectors element, while executors and protocol
					// handlers are written once after all services.
					closeXMLTag();
				}

				// Executors
				openXMLTag("Executors");
				for (String executorName : executorSet) {
					String objNameString = DEFAULT_DOMAIN + EXECUTOR_TYPE
							+ NAME_VAL + executorName;
                    ObjectName executorObjectName = new ObjectName(objNameString);
                    // The name is built from the connector's executorName; if no such MBean is
                    // registered, the query is empty and nothing is written.
                    dumpAttributes(executorObjectName);
				}
				closeXMLTag();
				
				// ProtocolHandlers
				openXMLTag("ProtocolHandlers");
				for (String portNumber : portSet) {
					String objNameString = DEFAULT_DOMAIN + PROTOCOLHANDLER_TYPE
							+ PORT_VAL + portNumber;
					ObjectName protocolHandlerObjectName = new ObjectName(
							objNameString);
                    // Protocol handlers are found by the connector ports gathered above.
                    dumpAttributes(protocolHandlerObjectName);
				}
				closeXMLTag();
				
				// Engine
                ObjectName engineObjectName = new ObjectName(DEFAULT_DOMAIN + ENGINE_TYPE);
                dumpAttributes(engineObjectName);

				// Realms
                ObjectName realmsObjectName = new ObjectName(DEFAULT_DOMAIN + ALL_REALMS_TYPE);
                openXMLTag("Realms");
                dumpAttributes(realmsObjectName);
    			closeXMLTag();
                
				// Hosts
                ObjectName hostsObjectName = new ObjectName(DEFAULT_DOMAIN + ALL_HOSTS_TYPE);
                openXMLTag("Hosts");
                dumpAttributes(hostsObjectName);
    			closeXMLTag();

				// Valves
                ObjectName valvesObjectName = new ObjectName(DEFAULT_DOMAIN + ALL_HOSTVALVES_TYPE);
                openXMLTag("Valves");
                dumpAttributes(valvesObjectName);
    			closeXMLTag();

                ObjectName applicationsObjectName = new ObjectName(DEFAULT_DOMAIN + J2EE_TYPE + NAME_VAL + ALL_APPS);
    			openXMLTag("ApplicationProperties");
    			dumpAttributes(applicationsObjectName);
				closeXMLTag();				

			} catch (Exception e) {
				System.out.println("Error writing tomcatProperties file .......... " + e);
				// Elements left open by the failure are closed, down to the root.
				while (stack.size() > 1)
					closeXMLTag();
			}
			
			// Nothing can be written when the file could not be opened.
			if (null == fileOut) {
				return;
			}
			
			writeDefaultServletInitParameters();
			
			try {
				// Closes the root element opened as "instance." plus the instance name.
				closeXMLTag();
				if (null != fileOut) {
					fileOut.close();
				}
				fileOut = null;
			} catch (Exception e) {
				System.out.println("Error closing " + fileoutName);
			}
			
			System.out.println("Tomcat Properties written to "+ fileoutName);
        }
    }
    
    /**
     * Scans conf/web.xml line by line, trimmed, without an XML parser; exact line matches find the
     * DefaultServlet block and its listings and readonly params.
     */
    private void writeDefaultServletInitParameters() {
    	String defaultWebXMLPath = "";

    	if(!catalinaBase.equals("")) {
    		defaultWebXMLPath = catalinaBase + "/conf/web.xml";
    	}

    	BufferedReader br = null;
		if(!defaultWebXMLPath.equals("")) {
			try {
				String listingsValue = "false";
				String readonlyValue = "true";
				String transportGuaranteeValue = "";
				

				String sCurrentLine;
				
				boolean checkComment = false;
				
				br = new BufferedReader(new FileReader(defaultWebXMLPath));

				// True from the line naming DefaultServlet as servlet class until the next
				// "</servlet>", so only params after that line and inside that servlet count.
				boolean startCheck = false;
				while ((sCurrentLine = br.readLine()) != null) {
					sCurrentLine = sCurrentLine.trim();

					// Only comments opening at the start of a trimmed line are seen; one-line
					// comments are skipped whole, longer ones are read past up to a line ending in
					// "-->".
					if (sCurrentLine.startsWith("<!--")) {
						if (!sCurrentLine.endsWith("-->")) {
							// skip the rest of a multi-line comment
							checkComment = true;
							String nextLine;
							while (checkComment && (nextLine = br.readLine()) != null) {
								nextLine = nextLine.trim();
								if (nextLine.endsWith("-->")) {
									checkComment = false;
								}
							}
						} else {
							continue;
						}
					}
					
					if (sCurrentLine.equals("<servlet-class>org.apache.catalina.servlets.DefaultServlet</servlet-class>")) {
						startCheck = true;
					}
					if (startCheck) {
						if (sCurrentLine.equals("<param-name>listings</param-name>")) {
							String nextLine;
							if ((nextLine = br.readLine()) != null) {
								nextLine = nextLine.trim();
								if(nextLine.contains("param-value") && nextLine.indexOf("</") > nextLine.indexOf(">")){
									// Expects the value on the line right after the param-name,
									// e.g. "<param-value>false</param-value>" gives "false".
									// Without a match, or with the closing tag on a later line,
									// the defaults stay listings=false and readonly=true.
									listingsValue = nextLine.substring(nextLine.indexOf(">")+1, nextLine.indexOf("</"));
								}
							}
						} else if (sCurrentLine.equals("<param-name>readonly</param-name>")) {
							String nextLine;
							if ((nextLine = br.readLine()) != null) {
								nextLine = nextLine.trim();
								if(nextLine.contains("param-value") && nextLine.indexOf("</") > nextLine.indexOf(">")){
									// Same rule as for listings: the value must sit on the line
									// right after the param-name.
									readonlyValue = nextLine.substring(nextLine.indexOf(">")+1, nextLine.indexOf("</"));
								}
							}
						}
					}
					if (sCurrentLine.equals("</servlet>")) {
						startCheck = false;
					}
					
					// Not limited to the DefaultServlet block; any line naming transport-guarantee
					// with a closing tag after the value counts, and the last one in the file wins.
					if(sCurrentLine.contains("transport-guarantee") && sCurrentLine.indexOf("</") > sCurrentLine.indexOf(">")){
						transportGuaranteeValue = sCurrentLine.substring(sCurrentLine.indexOf(">")+1, sCurrentLine.indexOf("</"));
						transportGuaranteeValue = getfromSystemProperty(transportGuaranteeValue);
					}
				}
				// Opened only after the whole file was read, so an IOException leaves the stack
				// balanced for the root close that follows.
				openXMLTag("DefaultWebXMLParameters");				
				// These lines use fixed tabs instead of the stack-based indent.
				fileOut.println("\t\t<readonly>" + readonlyValue + "</readonly>");
				fileOut.println("\t\t<listings>" + listingsValue + "</listings>");
				fileOut.println("\t\t<transport-guarantee>" + transportGuaranteeValue + "</transport-guarantee>");
				closeXMLTag();

			} catch (IOException e) {
				// A missing or unreadable web.xml only prints the trace; the file is then written
				// without this section.
				e.printStackTrace();
			} finally {
				try {
					if (br != null)
						br.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Text with "$" loses every "$" and "{", is split at "}", and each piece is looked up as a
	 * system property and the results joined; "${a}${b}" becomes "a}b}", then "a" and "b". A
	 * property not set adds the text "null".
	 */
	private String getfromSystemProperty(String input){
		String finalValue = "";
		if(input.contains("$")){
			input = input.replace("$", "").replace("{", "");
			String[] splitted = input.split("}");
			for(String splitString : splitted){
				finalValue = finalValue + System.getProperty(splitString);
			}
		} else {
			finalValue = input;
		}
		return finalValue;
	}

	/**
	 * Stores nothing and returns true for any pair of String arguments.
	 */
	public boolean setProperty(Object nameObj, Object valueObj) {

		final String name = (String) nameObj;
		final String value = (String) valueObj;

		return true;
	}
    
	/**
	 * Makes a key usable as an element name; "1java.version" becomes "java.version" and "a:b"
	 * becomes "ab".
	 */
	public String refineProperty(String key_) {
		String refinedkey_ = key_;
		// Remove starting invalid characters
		// [^a-zA-Z_]+ a group of only invalid characters -- remove whole group
		refinedkey_ = refinedkey_.replaceAll("^[^a-zA-Z_]+", "");
		// After the leading cut, only letters, digits, ".", "_" and "-" are kept anywhere.
		refinedkey_ = refinedkey_.replaceAll("[^a-zA-Z0-9._-]", "");
		return refinedkey_;
	}
    
}
