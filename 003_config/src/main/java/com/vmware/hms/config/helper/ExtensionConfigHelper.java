/*
 * Fills an extension XML template with deployment values and writes the result to a destination
 * file. The public entry point wraps the implementation so that checked failures surface as
 * ExtensionConfigurationError. The implementation parses the template, sets text nodes through
 * updateNode, and rewrites only the host part of icon URLs through patchAddress. Both go through
 * getNode, which expands a "..." shorthand and demands that the node exists. One XPath instance is
 * shared by all calls on a helper.
 */
package com.vmware.hms.config.helper;

import com.vmware.hms.config.error.ExtensionConfigurationError;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Extension config updater.
 */
public class ExtensionConfigHelper {
    /**
     * javax.xml.xpath.XPath objects are not thread-safe, so one helper must not be used by
     * concurrent threads.
     */
    protected final XPath xPath;

    public ExtensionConfigHelper() {
        xPath = XPathFactory.newInstance().newXPath();
    }

    /**
     * Runtime exceptions, including ExtensionConfigurationError from getNode, are rethrown
     * unchanged; checked ones such as I/O, parse or URL errors are wrapped.
     */
    public void updateExtensionConfig(String templateLocation, String destination, String hmsUrl,
                                      String primaryAdminEmail, String secondaryAdminEmail, String thumbprint,
                                      String selfMoId, String vamiUrl, String healthUrl, String[] hostkey) {
        try {
            updateExtensionConfigImpl(templateLocation, destination, hmsUrl, primaryAdminEmail, secondaryAdminEmail,
                    thumbprint, selfMoId, vamiUrl, healthUrl, hostkey);
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new ExtensionConfigurationError("Could not update extension configuration", e);
        }
    }

    protected void updateExtensionConfigImpl(String templateLocation, String destination, String hmsUrl,
                                             String primaryAdminEmail, String secondaryAdminEmail, String thumbprint,
                                             String selfMoId, String vamiUrl, String healthUrl, String[] hostkey)
            throws Exception {
        // A MalformedURLException here aborts before the template is read.
        String hmsAddress = new URL(hmsUrl).getHost();
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // These features stop the parser from resolving external entities declared in the
        // template.
        builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

        Document doc = builderFactory.newDocumentBuilder().parse(templateLocation);

        // Each target must already exist in the template; the first missing one throws and no
        // output file is written.
        updateNode(doc, "...servers/server/url", hmsUrl);
        updateNode(doc, "...servers/server/serverThumbprint", thumbprint);
        updateNode(doc, "...servers/server/adminEmail[1]", primaryAdminEmail);
        updateNode(doc, "...servers/server/adminEmail[2]", secondaryAdminEmail);
        // hostkey needs at least two elements; a null second element leaves the second client URL
        // as it is in the template.
        updateNode(doc, "...clients/client[1]/url", hostkey[0]);
        if (hostkey[1] != null) {
            updateNode(doc, "...clients/client[2]/url", hostkey[1]);
        }
        updateNode(doc, "...solution/healthInfoUrl", healthUrl);
        updateNode(doc, "...solution/managedVm/moId", selfMoId);
        updateNode(doc, "...solution/tab/url", vamiUrl);
        // Icon URLs keep their scheme, port and path; only the host is replaced with the host of
        // hmsUrl.
        patchAddress(doc, "...solution/iconUrl", hmsAddress);
        patchAddress(doc, "...solution/managedEntityType[1]/smallIconUrl", hmsAddress);
        patchAddress(doc, "...solution/managedEntityType[2]/smallIconUrl", hmsAddress);

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // An empty value permits no protocol for external DTDs or stylesheets during
        // serialization.
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer transformer = transformerFactory.newTransformer();

        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(new File(destination));

        // Creates or overwrites the destination file with the whole updated document.
        transformer.transform(source, result);
    }

    protected Node getNode(Document xmlDocument, String xpath) throws XPathExpressionException {
        if (xpath.startsWith("...")) {
            // E.g. "...solution/tab/url" becomes "/config/extension/solution/tab/url"; other
            // expressions are used as given.
            xpath = "/config/extension/"+xpath.substring(3);
        }
        // With NODE as the result type, only the first matching node in document order is
        // returned.
        Node node = (Node)xPath.compile(xpath).evaluate(xmlDocument, XPathConstants.NODE);
        if (node == null) {
            throw new ExtensionConfigurationError("Node not found for expression: "+xpath);
        }
        return node;
    }

    protected void updateNode(Document doc, String xpath, String value) throws DOMException, XPathExpressionException {
        getNode(doc, xpath).setTextContent(value);
    }

    protected void patchAddress(Document doc, String xpath, String addr) throws DOMException, XPathExpressionException,
            URISyntaxException {
        URI hmsIcon = new URI(getNode(doc, xpath).getTextContent());
        hmsIcon = new URI(hmsIcon.getScheme(), hmsIcon.getUserInfo(), addr, hmsIcon.getPort(), hmsIcon.getPath(),
                hmsIcon.getQuery(), hmsIcon.getFragment());
        updateNode(doc, xpath, hmsIcon.toString());
    }
}
