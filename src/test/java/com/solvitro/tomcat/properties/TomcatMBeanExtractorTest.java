/*
 * Tests a Tomcat lifecycle listener that, once the server has started, writes an XML dump of the
 * running server's properties, MBean attributes and default web.xml settings to one fixed file.
 * One test boots a real Catalina from a generated base directory and reads the dump back through
 * XPath. Others send the listener synthetic lifecycle events, or call its name-refining,
 * XML-escaping and attribute-dumping helpers directly. The dump file and JVM-wide system
 * properties such as catalina.base are process-wide state that all these tests share.
 */
package com.solvitro.tomcat.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.core.StandardServer;
import org.apache.catalina.mbeans.MBeanUtils;
import org.apache.catalina.startup.Catalina;
import org.apache.tomcat.util.IntrospectionUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class TomcatMBeanExtractorTest {

    /**
     * The listener writes to this fixed path rather than to the temporary folder, so output from
     * an earlier run stays there unless a test deletes it.
     */
    static final File DUMP = new File("/tmp/tomcatProperties.xml");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dumpsTheRunningTomcatAtStart() throws Exception {
        // The folder name becomes the dump's root element, "instance.base1", as checked below.
        File base = tmp.newFolder("base1");
        new File(base, "webapps/app").mkdirs();
        int port;
        // Binding port 0 asks the OS for a free port; the socket closes again before Catalina
        // binds the connector to that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Registers the extractor as a Server listener; port -1 disables the shutdown port, and
        // Tomcat resolves ${test.port} from the system property set below.
        write(base, "conf/server.xml", "<Server port=\"-1\">",
                "  <Listener className=\"com.solvitro.tomcat.properties.TomcatMBeanExtractor\" />",
                "  <Service name=\"Catalina\">",
                "    <Connector port=\"${test.port}\" />",
                "    <Engine name=\"Catalina\" defaultHost=\"localhost\">",
                "      <Host name=\"localhost\" appBase=\"webapps\" />",
                "    </Engine>",
                "  </Service>",
                "</Server>");
        write(base, "conf/web.xml", "<web-app>",
                "  <servlet>",
                "    <servlet-name>default</servlet-name>",
                "    <servlet-class>org.apache.catalina.servlets.DefaultServlet</servlet-class>",
                "    <init-param>",
                "      <param-name>listings</param-name>",
                "      <param-value>true</param-value>",
                "    </init-param>",
                "    <init-param>",
                "      <param-name>readonly</param-name>",
                "      <param-value>false</param-value>",
                "    </init-param>",
                "  </servlet>",
                "  <security-constraint>",
                "    <web-resource-collection><url-pattern>/*</url-pattern></web-resource-collection>",
                "    <user-data-constraint>",
                "      <transport-guarantee>${test.guarantee}</transport-guarantee>",
                "    </user-data-constraint>",
                "  </security-constraint>",
                "</web-app>");
        // These must be set before Catalina starts, so it finds the base directory and resolves
        // the placeholders; test.password exists only to check masking.
        System.setProperty("catalina.base", base.getPath());
        System.setProperty("catalina.home", base.getPath());
        System.setProperty("test.port", String.valueOf(port));
        System.setProperty("test.password", "secret");
        System.setProperty("test.guarantee", "CONFIDENTIAL");
        // Removing the old dump keeps the assertions from passing against stale output.
        DUMP.delete();

        Catalina catalina = new Catalina();
        catalina.setUseShutdownHook(false);
        try {
            // Starting fires the after-start event that triggers the dump; stop runs in finally so
            // the connector port is released even when start fails.
            catalina.start();
        } finally {
            catalina.stop();
        }

        Document dump = readDump();
        assertEquals("instance.base1", dump.getDocumentElement().getTagName());
        // A system property whose name marks it as a password is written as eight asterisks.
        assertEquals("********", at(dump, "SystemProperties/test.password"));
        assertFalse(at(dump, "ServerInfoProperties/server.info").isEmpty());
        // The connector's element name carries its port, so a port of 8123 gives
        // Connector.port.8123.
        assertEquals(String.valueOf(port), at(dump, "Connectors/Connector.port." + port + "/port"));
        assertEquals(String.valueOf(port), at(dump, "ProtocolHandlers/ProtocolHandler.port." + port + "/port"));
        assertEquals("Catalina", at(dump, "Engine/name"));
        assertEquals("localhost", at(dump, "Hosts/Host.host.localhost/name"));
        // A wildcard is used because the application's element name is not fixed here; webapps/app
        // is deployed with the path /app.
        assertEquals("/app", at(dump, "ApplicationProperties/*/path"));
        assertEquals("true", at(dump, "DefaultWebXMLParameters/listings"));
        assertEquals("false", at(dump, "DefaultWebXMLParameters/readonly"));
        assertEquals("CONFIDENTIAL", at(dump, "DefaultWebXMLParameters/transport-guarantee"));
    }

    @Test
    public void acceptsExtraListenerAttributes() {
        // Tomcat's digester sets listener attributes through IntrospectionUtils.setProperty, and a
        // true result means an unknown attribute in server.xml is accepted.
        assertTrue(IntrospectionUtils.setProperty(new TomcatMBeanExtractor(), "anyAttribute", "value"));
    }

    @Test
    public void refinesNamesIntoElementNames() {
        TomcatMBeanExtractor extractor = new TomcatMBeanExtractor();
        // Characters that cannot start an XML name are dropped from the front, and invalid
        // characters are removed throughout. "2 user:dir" becomes "userdir", "-.9_x.1-a" keeps
        // everything from the underscore on, and "%%" leaves nothing.
        assertEquals("userdir", extractor.refineProperty("2 user:dir"));
        assertEquals("_x.1-a", extractor.refineProperty("-.9_x.1-a"));
        assertEquals("", extractor.refineProperty("%%"));
    }

    @Test
    public void escapesTextForXml() {
        TomcatMBeanExtractor extractor = new TomcatMBeanExtractor();
        assertEquals("&lt;&gt;&quot;&amp;&apos;", extractor.xmlEscapeText("<>\"&'"));
        // The \r\n pair comes out as a single &#10;, the '~' stays as it is, and é is written as
        // the numeric reference &#233;.
        assertEquals("a&#10;b~&#233;", extractor.xmlEscapeText("a\r\nb~\u00e9"));
        assertEquals("", extractor.xmlEscapeText(null));
    }

    /**
     * The name ends in MBean so that StandardMBean exposes each getter as a read-only attribute,
     * named without its "get" prefix.
     */
    public interface ProbeMBean {
        String getZeta();
        String getAlpha();
        String getDbPassword();
        String getUserPass();
        String getSslPassphrase();
        String getBroken();
        String getEmpty();
    }

    @Test
    public void dumpsSortedMaskedAttributesOfCatalinaMBeansOnly() throws Exception {
        ProbeMBean probe = new ProbeMBean() {
            public String getZeta() { return "z"; }
            public String getAlpha() { return "a<b"; }
            public String getDbPassword() { return "secret"; }
            public String getUserPass() { return "secret"; }
            public String getSslPassphrase() { return "secret"; }
            // A getter that throws checks that a failed attribute read is written as "Unavailable"
            // and the dump carries on.
            public String getBroken() { throw new IllegalStateException(); }
            public String getEmpty() { return null; }
        };
        MBeanServer server = MBeanUtils.createServer();
        // The same probe is registered under the Catalina domain and under another domain. The
        // query pattern matches both, but only the Catalina one may appear in the output.
        ObjectName catalinaName = new ObjectName("Catalina:type=Probe,name=x");
        ObjectName otherName = new ObjectName("Other:type=Probe,name=x");
        server.registerMBean(new StandardMBean(probe, ProbeMBean.class), catalinaName);
        server.registerMBean(new StandardMBean(probe, ProbeMBean.class), otherName);
        TomcatMBeanExtractor extractor = new TomcatMBeanExtractor();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Setting the fields directly skips the lifecycle event and sends the output to an
        // in-memory buffer.
        extractor.mbsc = server;
        extractor.fileOut = new PrintStream(out, true);
        try {
            extractor.dumpAttributes("Probes", new ObjectName("*:type=Probe,*"));
        } finally {
            // Unregistering in finally keeps the probes out of later tests that use the same
            // server.
            server.unregisterMBean(catalinaName);
            server.unregisterMBean(otherName);
        }
        // Attributes come out sorted by name and indented four spaces per level, under an element
        // built from the name key. Names with Password, Pass or Passphrase are masked, a null
        // value is written as "null", and '<' is escaped.
        assertEquals(Arrays.asList("<Probes>",
                "    <Probe.name.x>",
                "        <Alpha>a&lt;b</Alpha>",
                "        <Broken>Unavailable</Broken>",
                "        <DbPassword>********</DbPassword>",
                "        <Empty>null</Empty>",
                "        <SslPassphrase>********</SslPassphrase>",
                "        <UserPass>********</UserPass>",
                "        <Zeta>z</Zeta>",
                "    </Probe.name.x>",
                "</Probes>"), Arrays.asList(out.toString().split("\\R")));
    }

    @Test
    public void scansDefaultWebXml() throws Exception {
        File base = tmp.newFolder("base2");
        // The file contains a commented-out block that must be ignored, a value padded across
        // lines, and two transport guarantees. The second guarantee is built from two
        // placeholders, and it is the one asserted, trimmed and resolved.
        write(base, "conf/web.xml", "<web-app>",
                "  <servlet>",
                "  <!-- the next block is not used",
                "    <servlet-class>org.apache.catalina.servlets.DefaultServlet</servlet-class>",
                "      <param-name>listings</param-name>",
                "      <param-value>true</param-value>",
                "      <param-name>readonly</param-name>",
                "      <param-value>false</param-value>",
                "  -->",
                "    <servlet-class>org.apache.catalina.servlets.DefaultServlet</servlet-class>",
                "      <param-name>readonly</param-name>",
                "      <param-value>",
                "        true",
                "      </param-value>",
                "  </servlet>",
                "  <transport-guarantee>",
                "    NONE",
                "  </transport-guarantee>",
                "  <transport-guarantee>${test.a}${test.b}</transport-guarantee>",
                "</web-app>");
        // The trailing slash checks that the instance name still comes out as base2.
        System.setProperty("catalina.base", base.getPath() + "/");
        System.setProperty("test.a", "CONFI");
        System.setProperty("test.b", "DENTIAL");

        // Sending the after-start event directly avoids booting Tomcat; a bare StandardServer is
        // enough as the event source.
        new TomcatMBeanExtractor().lifecycleEvent(
                new LifecycleEvent(new StandardServer(), Lifecycle.AFTER_START_EVENT, null));

        Document dump = readDump();
        assertEquals("instance.base2", dump.getDocumentElement().getTagName());
        // listings appears only inside the comment, so the dump reports false for it.
        assertEquals("false", at(dump, "DefaultWebXMLParameters/listings"));
        assertEquals("true", at(dump, "DefaultWebXMLParameters/readonly"));
        assertEquals("CONFIDENTIAL", at(dump, "DefaultWebXMLParameters/transport-guarantee"));
    }

    @Test
    public void startsOnWhenTheDumpFileCannotBeOpened() throws Exception {
        // Turning the dump path into a non-empty directory makes it impossible to open for
        // writing. The test passes if lifecycleEvent does not throw and the directory's content
        // survives.
        File inside = new File(DUMP, "inside");
        write(tmp.getRoot(), "conf/web.xml", "<web-app>", "</web-app>");
        System.setProperty("catalina.base", tmp.getRoot().getPath());
        DUMP.delete();
        DUMP.mkdir();
        inside.createNewFile();
        try {
            new TomcatMBeanExtractor().lifecycleEvent(
                    new LifecycleEvent(new StandardServer(), Lifecycle.AFTER_START_EVENT, null));
            assertTrue(inside.exists());
        } finally {
            inside.delete();
            // The inner file is deleted first because File.delete cannot remove a directory that
            // still has entries.
            DUMP.delete();
        }
    }

    @Test
    public void ignoresOtherEvents() {
        DUMP.delete();
        // Only the after-start event should produce a dump, so a before-start event must leave no
        // file.
        new TomcatMBeanExtractor().lifecycleEvent(
                new LifecycleEvent(new StandardServer(), Lifecycle.BEFORE_START_EVENT, null));
        assertFalse(DUMP.exists());
    }

    static void write(File base, String path, String... lines) throws Exception {
        File file = new File(base, path);
        file.getParentFile().mkdirs();
        // Writes each line followed by the platform line separator, creating or truncating the
        // file.
        Files.write(file.toPath(), Arrays.asList(lines));
    }

    static Document readDump() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(DUMP);
    }

    static String at(Document dump, String path) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate("/*/" + path, dump);
    }
}
