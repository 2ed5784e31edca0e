/*
 * Builds the VMODL body handlers the server uses to read request bodies, once, in the constructor.
 * Each XML resource lists version names. Every name becomes two definitions: the external one and
 * an internal one with "internal" placed before its last segment. Each definition is turned into a
 * class name under com.vmware.vim.binding. The VersionFinder resolves that class to a VMODL
 * version and context, which become a BodyHandlerImpl. The first external/internal pair also
 * serves as the namespace and default-version handlers.
 */
package com.vmware.hms.server;

import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.BodyHandler;
import com.vmware.vim.vmomi.server.impl.BodyHandlerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BodyHandlerFactory {

    public static class VersionDefinition extends BaseVersionDefinition {
        public VersionDefinition(String name) {
            // The name is split on dots and joined again, so "a.b.c" stays "a.b.c".
            super(StringUtils.delimitedListToStringArray(name, "."));
        }
    }

    public static class InternalVersionDefinition extends BaseVersionDefinition {
        public InternalVersionDefinition(String name) {
            // Example: "a.b.c" becomes "a.b.internal.c", and a single-part name "x" becomes
            // "internal.x".
            super(addInternalToVersionName(StringUtils.delimitedListToStringArray(name, ".")));
        }

        /**
         * Copies all parts except the last, then adds INTERNAL and the last part. This needs at
         * least one part, because the last element is read directly.
         */
        private static String[] addInternalToVersionName(String[] parts) {
            List<String> partsList = new ArrayList<String>(parts.length + 1);
            for (int i = 0; i < parts.length - 1; i++) {
                partsList.add(parts[i]);
            }
            partsList.add(INTERNAL);
            partsList.add(parts[parts.length - 1]);
            return partsList.toArray(new String[partsList.size()]);
        }
    }

    public final Logger                 logger                           = LoggerFactory.getLogger("hms.server");

    private static final String         VERSIONS_LIST_ELEMENT_NAME       = "versions-list";
    private static final String         VERSION_ELEMENT_NAME             = "version";
    private static final String         INTERNAL                         = "internal";
    /**
     * Prepended to a definition's dotted name to form the fully qualified binding class name.
     */
    private static final String         VERSION_CLASS_PACKAGE_PREFIX     = "com.vmware.vim.binding.";

    private Resource[]                  vmodlVersionsXmls;
    private AdapterServer               adapterServer;
    private VmodlContext                vmodlContext;
    private VersionFinder               versionFinder;

    /**
     * One handler per definition, in the order the definitions were parsed: each external version
     * followed by its internal one.
     */
    private List<BodyHandler>           versionUriHandlers;

    private List<BodyHandler>           namespaceHandlers;
    private List<BodyHandler>           defaultVersionUriHandlers;

    private static class BaseVersionDefinition {
        private String dotFormatted;

        public BaseVersionDefinition(String[] parts) {
            // Parts are stored only as one dot-joined string, which is all createBodyHandler
            // needs.
            this.dotFormatted = StringUtils.arrayToDelimitedString(parts, ".");
        }

        public String getDotFormatted() {
            return dotFormatted;
        }
    }

    public BodyHandlerFactory(
                              Resource[] hmsVmodlVersionsXml,
                              AdapterServer adapterServer,
                              VmodlContext vmodlContext,
                              VersionFinder versionFinder) throws Exception {
        this.vmodlVersionsXmls = hmsVmodlVersionsXml;
        this.adapterServer = adapterServer;
        this.vmodlContext = vmodlContext;
        this.versionFinder = versionFinder;
        // All parsing and class loading happen here, so a bad resource or an unknown version class
        // makes the constructor throw.
        init();
    }

    private void init() throws Exception {
        List<BaseVersionDefinition> allVersionDefinitions = parseAllVersionDefinitions();

        // One handler per external and per internal version
        this.versionUriHandlers = new ArrayList<BodyHandler>(allVersionDefinitions.size());
        for (BaseVersionDefinition versionDefinition : allVersionDefinitions) {
            BodyHandler bodyHandler = createBodyHandler(versionDefinition);
            this.versionUriHandlers.add(bodyHandler);
        }

        // Latest external and internal versions.
        BodyHandler latestVersionBodyHandler = this.versionUriHandlers.get(0);
        // Index 1 is the internal counterpart of index 0, because getAllVersionDefinitions always
        // adds a pair in that order. Both come from the first version name found across the
        // resources. With no version names, get(0) throws.
        BodyHandler latestInternalVersionBodyHandler = this.versionUriHandlers.get(1);

        this.namespaceHandlers = new ArrayList<BodyHandler>(2);
        this.namespaceHandlers.add(latestVersionBodyHandler);
        this.namespaceHandlers.add(latestInternalVersionBodyHandler);

        // Holds the same two handlers as namespaceHandlers, in a separate list.
        this.defaultVersionUriHandlers = new ArrayList<BodyHandler>(2);
        this.defaultVersionUriHandlers.add(latestVersionBodyHandler);
        this.defaultVersionUriHandlers.add(latestInternalVersionBodyHandler);
    }

    private List<BaseVersionDefinition> parseAllVersionDefinitions() throws ParserConfigurationException,
                                                                    SAXException, IOException,
                                                                    Exception {
        List<BaseVersionDefinition> result = new ArrayList<BaseVersionDefinition>();
        // Resources are read in array order, and their definitions are appended in that order.
        for (Resource vmodlVersionsXml : this.vmodlVersionsXmls) {
            result.addAll(parseVersionDefinitions(vmodlVersionsXml));
        }
        return result;
    }

    private List<BaseVersionDefinition> parseVersionDefinitions(Resource hmsVmodlVersionsXml) throws ParserConfigurationException,
                                                                                             SAXException, IOException,
                                                                                             Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Each resource is parsed with its own builder. Parse or I/O errors propagate to the
        // constructor.
        InputStream versionsStream = hmsVmodlVersionsXml.getInputStream();
        Document versionsDocument;
        try {
            versionsDocument = builder.parse(versionsStream);
        } finally {
            versionsStream.close();
        }

        List<String> externalVersionNames = parseVersionNames(versionsDocument);
        return getAllVersionDefinitions(externalVersionNames);
    }

    private List<String> parseVersionNames(Document document) throws Exception {
        NodeList versionsListNodes = document.getElementsByTagName(VERSIONS_LIST_ELEMENT_NAME);
        // This also throws when no versions-list element exists, not only when there are several.
        if (versionsListNodes.getLength() != 1) {
            throw new Exception("Invalid vmodl versions file. More than one <"
                                + VERSIONS_LIST_ELEMENT_NAME + "> element found.");
        }
        List<String> result = new ArrayList<String>();
        Node versionsListNode = versionsListNodes.item(0);
        // Each child of versions-list is treated as a service node, and only its direct version
        // children are read. Whitespace text children have no child nodes and add nothing. A
        // version element placed directly under versions-list is not picked up.
        NodeList serviceNodes = versionsListNode.getChildNodes();
        for (int i = 0; i < serviceNodes.getLength(); i++) {
            Node serviceNode = serviceNodes.item(i);
            NodeList versionNodes = serviceNode.getChildNodes();
            for (int j = 0; j < versionNodes.getLength(); j++) {
                Node versionNode = versionNodes.item(j);
                if (VERSION_ELEMENT_NAME.equals(versionNode.getNodeName())) {
                    // The text content is used as is, without trimming, so surrounding whitespace
                    // ends up in the class name.
                    String versionName = versionNode.getTextContent();
                    result.add(versionName);
                }
            }
        }
        return result;
    }

    private List<BaseVersionDefinition> getAllVersionDefinitions(List<String> externalVersionNames) {
        // Capacity is doubled because each external name yields two definitions.
        List<BaseVersionDefinition> result = new ArrayList<BaseVersionDefinition>(externalVersionNames.size() * 2);
        for (String externalVersion : externalVersionNames) {
            result.add(new VersionDefinition(externalVersion));
            result.add(new InternalVersionDefinition(externalVersion));
        }
        return result;
    }

    private BodyHandler createBodyHandler(BaseVersionDefinition versionDefinition) throws ClassNotFoundException {
        // Example: "a.b" loads com.vmware.vim.binding.a.b, and its internal form loads
        // com.vmware.vim.binding.a.internal.b. A missing class raises ClassNotFoundException.
        Class<?> versionClass = Class.forName(VERSION_CLASS_PACKAGE_PREFIX
                                              + versionDefinition.getDotFormatted());
        VersionFinder.Result result = this.versionFinder.findVersion(versionClass);
        // The handler uses the VMODL context returned with the found version, not the context
        // passed to the constructor.
        return new BodyHandlerImpl(result.getVmodlVersion(),
                                   this.adapterServer,
                                   result.getVmodlContext());
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<BodyHandler> getVersionUriHandlers() {
        return versionUriHandlers;
    }

    public List<BodyHandler> getNamespaceHandlers() {
        return namespaceHandlers;
    }

    public List<BodyHandler> getDefaultVersionUriHandlers() {
        return defaultVersionUriHandlers;
    }
}
