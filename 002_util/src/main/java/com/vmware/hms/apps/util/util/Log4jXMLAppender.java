/*
 * Rewrites a log4j 2 style XML configuration in place so that logging is also sent to a syslog
 * server over UDP. init runs the steps in a required order. initAppender parses the file into the
 * shared doc field and puts a Syslog appender named SYSLOG first under Appenders.
 * insertAppenderRef and insertRootAppenderRef then point every logger and root element at it, and
 * save writes doc back over the same path. Host, port, facility and pattern come from the
 * constructor and are copied verbatim into attributes and the layout.
 */
package com.vmware.hms.apps.util.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Log4jXMLAppender {

    private static final String APPENDER_NAME = "SYSLOG";
    private Logger log = LoggerFactory.getLogger(Log4jXMLAppender.class);
    /**
     * Parsed configuration shared by all steps; it is null until initAppender runs, so the other
     * steps must follow it.
     */
    private Document doc;
    private String syslogHost;
    private String syslogPort;
    private String facility;
    private String conversionPattern;

    /**
     * ctor with arguments to use to init the appender
     *
     * @param syslogHost
     * @param syslogPort
     * @param facility
     * @param conversionPattern
     */
    public Log4jXMLAppender(String syslogHost, String syslogPort, String facility,
            String conversionPattern) {
        this.syslogHost = syslogHost;
        this.syslogPort = syslogPort;
        this.facility = facility;
        this.conversionPattern = conversionPattern;
    }

    /**
     * Simple method which initializes and saves a new Syslog appender and appender references
     * ref.
     * 
     * @param filepath - the log4j xml file location
     * @throws IOException
     */
    public void init(String filepath) throws IOException {
        try {
            // Each call adds one more appender and one more reference per logger, so running init
            // twice on the same file leaves duplicate SYSLOG entries.
            try (InputStream stream = new FileInputStream(new File(filepath))) {
                initAppender(stream);
            }
            insertAppenderRef();
            insertRootAppenderRef();
            save(filepath);
        } catch (SAXException | IOException | ParserConfigurationException e) {
            log.error("Exception occurred while modifying log4j xml.", e);
            throw new IOException(e);
        }
    }

    /**
     * Method to add a syslog appender to the Document under the "Appenders" node
     * 
     * @param stream
     * @throws SAXException
     * @throws IOException
     * @throws ParserConfigurationException
     */
    protected void initAppender(InputStream stream) throws SAXException, IOException,
            ParserConfigurationException {
        DocumentBuilder docBuilder = initDocumentBuilder();
        doc = docBuilder.parse(stream);
        Node appenderNode = createSyslogAppender();
        // The file must contain an Appenders element, and only the first one is used; without it
        // item(0) is null and the next line throws.
        Node element = doc.getElementsByTagName("Appenders").item(0);
        // Inserted ahead of the first child, which may be a whitespace text node; when Appenders
        // has no children, insertBefore with a null reference appends instead.
        element.insertBefore(appenderNode, element.getFirstChild());
    }

    /**
     * Inserts an appender reference for each logger in the xml
     */
    protected void insertAppenderRef() {
        NodeList loggers = doc.getElementsByTagName("logger");
        // Tag names match case-sensitively, so only lowercase logger elements get a reference, and
        // the new AppenderRef is placed first inside each one.
        for (int i = 0; i < loggers.getLength(); i++) {
            Node logger = loggers.item(i);
            Element appenderRefNode = doc.createElement("AppenderRef");
            appenderRefNode.setAttribute("ref", APPENDER_NAME);
            logger.insertBefore(appenderRefNode, logger.getFirstChild());
        }
    }

    /**
     * Makes appender ref for the root node.
     */
    protected void insertRootAppenderRef() {
        // Unlike the logger references, the root reference is appended after existing children;
        // every lowercase root element found gets one.
        NodeList roots = doc.getElementsByTagName("root");
        for (int i = 0; i < roots.getLength(); i++) {
            Node root = roots.item(i);
            Element appenderRefNode = doc.createElement("AppenderRef");
            appenderRefNode.setAttribute("ref", APPENDER_NAME);
            root.appendChild(appenderRefNode);
        }
    }

    /**
     * Creates a Syslog appender node
     * 
     * @return - the appender Node
     */

    private Node createSyslogAppender() {
        Element appenderNode = doc.createElement("Syslog");
        appenderNode.setAttribute("name", APPENDER_NAME);
        appenderNode.setAttribute("host", syslogHost);
        appenderNode.setAttribute("port", syslogPort);
        // Transport is fixed to UDP; only host, port and facility come from the constructor.
        appenderNode.setAttribute("protocol", "UDP");
        appenderNode.setAttribute("facility", facility);
        createLayout(doc, appenderNode, conversionPattern);
        return appenderNode;
    }

    /**
     * initializes the DocBuilder with an EntityResolver
     * 
     * @return the DocumentBuilder
     * @throws ParserConfigurationException
     */
    private DocumentBuilder initDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities.
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        // A systemId containing log4j.dtd resolves to an empty input, so a DOCTYPE naming the
        // log4j DTD parses without loading it; returning null leaves any other entity to the
        // parser's default handling.
        docBuilder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                if (systemId.contains("log4j.dtd")) {
                    return new InputSource(new StringReader(""));
                } else {
                    return null;
                }
            }
        });
        return docBuilder;
    }

    /**
     * creates a layout node
     *
     * @param doc
     * @param parent
     * @param conversionPattern
     * @return the node
     */
    private Node createLayout(Document doc, Node parent, String conversionPattern) {
        // Builds PatternLayout with a Pattern child whose text is the conversion pattern, and
        // attaches it to the given parent, here the Syslog element.
        Element layout = doc.createElement("PatternLayout");
        Element pattern = doc.createElement("Pattern");
        pattern.setTextContent(conversionPattern);
        layout.appendChild(pattern);
        parent.appendChild(layout);
        return layout;
    }

    private Node createParam(Document doc, Node parent, String name, String value) {
        Element param = doc.createElement("param");
        param.setAttribute("name", name);
        param.setAttribute("value", value);
        parent.appendChild(param);
        return param;
    }

    /**
     * Transformer failures are only logged, so init returns normally even when the file was not
     * rewritten.
     */
    protected void save(String filepath) {
        // java magic for nice formatting to keep xml human readable.
        try {
            TransformerFactory tranFactory = TransformerFactory.newInstance();
            Transformer transformer = tranFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Output has no XML declaration and is indented by two spaces; indent-amount is an
            // extension property read by the JDK's default transformer.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            Source src = new DOMSource(doc);
            // Writes to the same path that init read, replacing the original configuration.
            Result dest = new StreamResult(filepath);
            transformer.transform(src, dest);
        } catch (TransformerException e) {
            log.error("Exception occurred while saving XML file.", e);
        }
    }

}
