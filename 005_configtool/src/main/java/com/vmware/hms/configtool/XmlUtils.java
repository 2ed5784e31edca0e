/*
 * Reads, queries, edits and rewrites XML configuration files through the DOM. getDocument parses a
 * file with external entities, external DTD loading and XInclude turned off, and saveXml later
 * replaces the file with the serialized tree. The XPath methods work on that Document or any node
 * inside it. getAssociatedElements combines getNodeUsingXPath with getPreviousNodes, so an element
 * is returned together with the comments and whitespace written just above it.
 */
package com.vmware.hms.configtool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlUtils {

    /**
     * Walks backward over consecutive comment and text siblings and stops at any other node type
     * or at the first child, so the list is nearest-first, in reverse document order; it is empty
     * when an element directly precedes the node.
     */
    public List<Node> getPreviousNodes(Node node) {
        List<Node> nodes = new ArrayList<>();

        while (node.getPreviousSibling() != null && (node.getPreviousSibling().getNodeType() == Node.COMMENT_NODE
                        || node.getPreviousSibling().getNodeType() == Node.TEXT_NODE)) {
            node = node.getPreviousSibling();
            nodes.add(node);
        }

        return nodes;
    }

    public Document getDocument(String xmlFilePath) throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities or external DTDs
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        docBuilderFactory.setXIncludeAware(false);
        // Entity references are kept as reference nodes rather than being replaced by their
        // content.
        docBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        return docBuilder.parse(xmlFilePath);
    }

    /**
     * A new XPath is built and compiled on each call. The expression must yield a node set, or
     * evaluate throws; the first match in document order is returned, or null when nothing
     * matches.
     */
    public Node getNodeUsingXPath(Object item, String XPath) throws XPathExpressionException {

        XPath xpath = XPathFactory.newInstance().newXPath();
        XPathExpression expr = xpath.compile(XPath);

        NodeList result = (NodeList) expr.evaluate(item, XPathConstants.NODESET);
        if (result.getLength() >= 1) {
            return result.item(0);
        }
        return null;
    }

    /**
     * String evaluation yields the text of the first matching node, and an empty string rather
     * than null when nothing matches.
     */
    public String getValueUsingXPath(Object item, String XPath) throws XPathExpressionException {

        XPath xpath = XPathFactory.newInstance().newXPath();
        XPathExpression expr = xpath.compile(XPath);

        return (String) expr.evaluate(item, XPathConstants.STRING);
    }

    /**
     * setTextContent replaces all children of each matched element with one text node, or sets the
     * value of a matched attribute; with no match the document is left unchanged.
     */
    public void updateXml(Document doc, String XPath, String value) throws XPathExpressionException {

        XPath xpath = XPathFactory.newInstance().newXPath();
        XPathExpression expr = xpath.compile(XPath);

        Object result = expr.evaluate(doc, XPathConstants.NODESET);
        NodeList nodes = (NodeList) result;

        for (int i = 0; i < nodes.getLength(); i++) {
            nodes.item(i).setTextContent(value);
        }
    }

    public void saveXml(String xmlFilePath, Document doc) throws IOException, TransformerException {
        File configFile = new File(xmlFilePath);

        TransformerFactory transFactory = TransformerFactory.newInstance();
        // A transformer with no stylesheet copies the tree unchanged using default output
        // settings, so no indentation is added.
        Transformer transformer = transFactory.newTransformer();
        Source src = new DOMSource(doc);

        // write content to disk
        if (configFile.exists()) {
            configFile.delete();
            App.LOG.debug("Old configuration \"" + xmlFilePath + "\" deleted.");
        }
        configFile.createNewFile();

        App.LOG.debug("New configuration \"" + xmlFilePath + "\" created.");
        // Try-with-resources closes the stream even when transform throws, so the final debug line
        // is logged only after a complete write.
        try (OutputStream configStream = new FileOutputStream(configFile)) {
            Result dest = new StreamResult(configStream);

            transformer.transform(src, dest);
        }
        App.LOG.debug("New configuration successfully written to file " + xmlFilePath);
    }

    /**
     * The first match comes last, after its leading siblings; for a first child <!--a--> followed
     * by a line break, <!--b-->, a line break and <e/>, the result is [break, b, break, a, e].
     * When nothing matches, an empty mutable list is returned.
     */
    public List<Node> getAssociatedElements(Document doc, String XPath) throws XPathExpressionException {
        Node mainElement = getNodeUsingXPath(doc, XPath);

        if (mainElement != null) {
            List<Node> nodes = getPreviousNodes(mainElement);
            nodes.add(mainElement);
            return nodes;
        }

        return new ArrayList<>();
    }

}
