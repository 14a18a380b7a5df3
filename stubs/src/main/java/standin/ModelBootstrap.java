/* Stand-in for Alfresco Content Services' dictionaryModelBootstrap: reads the namespaces, types
 * (with their parent type) and property types of content model files into the repository. */
package standin;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ModelBootstrap {
    private Repository repository;
    private List<String> models;

    public void setRepository(Repository repository) { this.repository = repository; }

    public void setModels(List<String> models) { this.models = models; }

    public void bootstrap() throws Exception {
        for (String model : models) {
            Document doc;
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(model)) {
                if (in == null) {
                    throw new IllegalArgumentException("No model file " + model + " on the classpath");
                }
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
            NodeList namespaces = ((Element) doc.getElementsByTagName("namespaces").item(0)).getElementsByTagName("namespace");
            for (int i = 0; i < namespaces.getLength(); i++) {
                Element ns = (Element) namespaces.item(i);
                repository.registerNamespace(ns.getAttribute("prefix"), ns.getAttribute("uri"));
            }
            NodeList types = doc.getElementsByTagName("type");
            for (int i = 0; i < types.getLength(); i++) {
                Element type = (Element) types.item(i);
                if (type.hasAttribute("name")) {
                    NodeList parent = type.getElementsByTagName("parent");
                    // Prefixes resolve only against namespaces already registered, either by
                    // Repository's constructor or by an earlier model; a model's import elements
                    // are never read, whereas Alfresco's dictionary binds prefixes through them.
                    repository.registerType(repository.resolve(type.getAttribute("name")),
                            parent.getLength() == 0 ? null : repository.resolve(parent.item(0).getTextContent().trim()));
                }
            }
            NodeList properties = doc.getElementsByTagName("property");
            for (int i = 0; i < properties.getLength(); i++) {
                Element property = (Element) properties.item(i);
                repository.registerProperty(repository.resolve(property.getAttribute("name")),
                        property.getElementsByTagName("type").item(0).getTextContent().trim());
            }
        }
    }
}
