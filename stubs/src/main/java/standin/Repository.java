/* Stand-in for Alfresco Content Services: the in-memory repository behind the services that the
 * jalradex module calls (node, file-folder, permission, content and namespace services). */
package standin;

import java.io.PrintStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.model.FileExistsException;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.model.FileInfo;
import org.alfresco.service.cmr.model.FileNotFoundException;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.Path;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.ISO9075;

public class Repository implements ServiceRegistry, NodeService, FileFolderService, PermissionService, ContentService,
        NamespaceService {

    static final String APP = "http://www.alfresco.org/model/application/1.0";
    static final String ST = "http://www.alfresco.org/model/site/1.0";
    static final String SYS = "http://www.alfresco.org/model/system/1.0";
    static final String[] SITE_ROLES = { "SiteManager", "SiteCollaborator", "SiteContributor", "SiteConsumer" };

    static class Node {
        final NodeRef ref = new NodeRef(UUID.randomUUID().toString());
        final QName type;
        final Map<QName, Serializable> props = new HashMap<>();
        final Map<String, Node> children = new LinkedHashMap<>();
        final Set<String> tags = new LinkedHashSet<>();
        final List<AccessPermission> permissions = new ArrayList<>();
        QName assoc;
        Node parent;
        byte[] content;

        Node(QName type) { this.type = type; }

        String name() { return (String) props.get(ContentModel.PROP_NAME); }
    }

    private final Map<NodeRef, Node> nodes = new HashMap<>();
    private final Map<String, String> namespaces = new LinkedHashMap<>();
    private final Map<QName, QName> typeParents = new HashMap<>();
    private final Map<QName, String> propertyTypes = new HashMap<>();
    private final SearchService searchService = new Search(this);
    private PolicyComponent policyComponent = new PolicyComponent();
    final Node root = new Node(QName.createQName(SYS, "store_root"));
    final Node sites;

    public Repository() {
        registerNamespace("cm", CONTENT_MODEL_1_0_URI);
        registerNamespace("app", APP);
        registerNamespace("st", ST);
        registerNamespace("sys", SYS);
        registerType(ContentModel.TYPE_FOLDER, null);
        registerType(ContentModel.TYPE_CONTENT, null);
        registerType(QName.createQName(ST, "sites"), ContentModel.TYPE_FOLDER);
        registerType(QName.createQName(ST, "site"), ContentModel.TYPE_FOLDER);
        registerProperty(ContentModel.PROP_NAME, "d:text");
        registerProperty(ContentModel.PROP_CREATED, "d:datetime");
        registerProperty(ContentModel.PROP_MODIFIED, "d:datetime");
        nodes.put(root.ref, root);
        Node companyHome = add(root, "Company Home", ContentModel.TYPE_FOLDER, QName.createQName(APP, "company_home"));
        sites = add(companyHome, "Sites", QName.createQName(ST, "sites"), QName.createQName(ST, "sites"));
    }

    public void setPolicyComponent(PolicyComponent policyComponent) { this.policyComponent = policyComponent; }

    // ---- dictionary

    public synchronized void registerNamespace(String prefix, String uri) { namespaces.put(prefix, uri); }

    public synchronized void registerType(QName type, QName parent) { typeParents.put(type, parent); }

    public synchronized void registerProperty(QName property, String dataType) { propertyTypes.put(property, dataType); }

    /** The data type's local name ("date", "boolean"...), or null for a property no model names. */
    synchronized String dataType(QName property) {
        String type = propertyTypes.get(property);
        return type == null ? null : type.substring(type.indexOf(':') + 1);
    }

    synchronized boolean isA(QName type, QName ancestor) {
        for (QName t = type; t != null; t = typeParents.get(t)) {
            if (t.equals(ancestor)) {
                return true;
            }
        }
        return false;
    }

    /** "prefix:local" to a QName; an unknown prefix throws. */
    public synchronized QName resolve(String prefixed) {
        int colon = prefixed.indexOf(':');
        String uri = colon < 0 ? null : namespaces.get(prefixed.substring(0, colon));
        if (uri == null) {
            throw new AlfrescoRuntimeException("Unknown namespace prefix in " + prefixed);
        }
        return QName.createQName(uri, prefixed.substring(colon + 1));
    }

    @Override
    public synchronized String getNamespaceURI(String prefix) { return namespaces.get(prefix); }

    @Override
    public synchronized Collection<String> getPrefixes(String namespaceURI) {
        List<String> prefixes = new ArrayList<>();
        namespaces.forEach((prefix, uri) -> { if (uri.equals(namespaceURI)) prefixes.add(prefix); });
        return prefixes;
    }

    // ---- nodes

    synchronized Node node(NodeRef ref) {
        Node n = nodes.get(ref);
        if (n == null) {
            throw new AlfrescoRuntimeException("Node does not exist: " + ref);
        }
        return n;
    }

    private Node add(Node parent, String name, QName type, QName assoc) {
        if (!typeParents.containsKey(type)) {
            throw new AlfrescoRuntimeException("Unknown type " + type);
        }
        // Names clash here only when they match exactly, whereas Alfresco also treats child names
        // that differ only in case as duplicates.
        if (parent.children.containsKey(name)) {
            throw new FileExistsException(name);
        }
        Node n = new Node(type);
        n.parent = parent;
        n.assoc = assoc;
        n.props.put(ContentModel.PROP_NAME, name);
        parent.children.put(name, n);
        nodes.put(n.ref, n);
        return n;
    }

    /** Creates a node with its properties (strings take the model's type) and content, then calls OnCreateNode. */
    public NodeRef createNode(NodeRef parentRef, String name, QName type, Map<QName, Serializable> props, byte[] content) {
        Node n;
        synchronized (this) {
            n = add(node(parentRef), name, type, QName.createQName(CONTENT_MODEL_1_0_URI, ISO9075.encode(name)));
            if (props != null) {
                props.forEach((k, v) -> n.props.put(k, typed(k, v)));
            }
            Date now = new Date();
            // A caller's cm:created and cm:modified are kept and cm:creator is never set, whereas
            // Alfresco's auditable behaviour sets cm:creator, cm:created, cm:modifier and
            // cm:modified itself unless that behaviour is disabled.
            n.props.putIfAbsent(ContentModel.PROP_CREATED, now);
            n.props.putIfAbsent(ContentModel.PROP_MODIFIED, now);
            n.props.put(ContentModel.PROP_MODIFIER, modifier());
            n.content = content;
        }
        policyComponent.invoke(NodeServicePolicies.OnCreateNodePolicy.QNAME, c -> isA(type, c),
                new ChildAssociationRef(parentRef, n.ref));
        return n.ref;
    }

    /** A site with its role groups' permissions and its documentLibrary folder. */
    public NodeRef createSite(String shortName) {
        NodeRef site = createNode(sites.ref, shortName, QName.createQName(ST, "site"), null, null);
        synchronized (this) {
            for (String role : SITE_ROLES) {
                node(site).permissions.add(new AccessPermission("GROUP_site_" + shortName + "_" + role, role));
            }
        }
        createNode(site, "documentLibrary", ContentModel.TYPE_FOLDER, null, null);
        return site;
    }

    private static String modifier() {
        return AuthenticationUtil.getRunAsUser() == null ? "system" : AuthenticationUtil.getRunAsUser();
    }

    private Serializable typed(QName property, Serializable value) {
        String type = dataType(property);
        if (!(value instanceof String) || type == null) {
            return value;
        }
        String s = (String) value;
        switch (type) {
            case "date":
            case "datetime":
                LocalDateTime t = s.contains("T") ? LocalDateTime.parse(s) : LocalDate.parse(s).atStartOfDay();
                return Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
            case "boolean":
                return Boolean.valueOf(s);
            case "int":
                return Integer.valueOf(s);
            case "long":
                return Long.valueOf(s);
            default:
                return s;
        }
    }

    private void changed(Node n) {
        n.props.put(ContentModel.PROP_MODIFIED, new Date());
        n.props.put(ContentModel.PROP_MODIFIER, modifier());
    }

    private void updated(Node n) {
        policyComponent.invoke(NodeServicePolicies.OnUpdateNodePolicy.QNAME, c -> isA(n.type, c), n.ref);
    }

    @Override
    public synchronized boolean exists(NodeRef nodeRef) { return nodes.containsKey(nodeRef); }

    @Override
    public synchronized Map<QName, Serializable> getProperties(NodeRef nodeRef) { return new HashMap<>(node(nodeRef).props); }

    @Override
    public synchronized Serializable getProperty(NodeRef nodeRef, QName qname) { return node(nodeRef).props.get(qname); }

    @Override
    public void setProperty(NodeRef nodeRef, QName qname, Serializable value) {
        Node n;
        synchronized (this) {
            n = node(nodeRef);
            n.props.put(qname, typed(qname, value));
            changed(n);
        }
        // Only OnUpdateNode is called, whereas Alfresco's setProperty also calls
        // OnUpdateProperties with the old and new property maps.
        updated(n);
    }

    @Override
    public synchronized Path getPath(NodeRef nodeRef) {
        StringBuilder qnames = new StringBuilder();
        StringBuilder names = new StringBuilder();
        Node n = node(nodeRef);
        for (Node a = n; a.parent != null; a = a.parent) {
            qnames.insert(0, "/" + a.assoc.toPrefixString(this));
            if (a != n) {
                names.insert(0, "/" + a.name());
            }
        }
        return new Path(qnames.toString(), names.toString());
    }

    /**
     * primaryOnly is ignored: each node here has one parent, so the list always holds one path,
     * whereas Alfresco also lists the paths through secondary parents when primaryOnly is false.
     */
    @Override
    public List<Path> getPaths(NodeRef nodeRef, boolean primaryOnly) { return List.of(getPath(nodeRef)); }

    @Override
    public synchronized ChildAssociationRef getPrimaryParent(NodeRef nodeRef) {
        Node n = node(nodeRef);
        return new ChildAssociationRef(n.parent == null ? null : n.parent.ref, n.ref);
    }

    @Override
    public synchronized List<ChildAssociationRef> getChildAssocs(NodeRef nodeRef) {
        List<ChildAssociationRef> assocs = new ArrayList<>();
        for (Node c : node(nodeRef).children.values()) {
            assocs.add(new ChildAssociationRef(nodeRef, c.ref));
        }
        return assocs;
    }

    @Override
    public synchronized NodeRef getChildByName(NodeRef nodeRef, QName assocTypeQName, String childName) {
        // assocTypeQName is ignored, whereas Alfresco looks only among children of that
        // association type.
        Node c = node(nodeRef).children.get(childName);
        return c == null ? null : c.ref;
    }

    // ---- files and folders

    @Override
    public FileInfo create(NodeRef parentNodeRef, String name, QName typeQName) {
        return getFileInfo(createNode(parentNodeRef, name, typeQName, null, null));
    }

    @Override
    public FileInfo rename(NodeRef fileFolderRef, String newName) throws FileNotFoundException {
        return moveFrom(fileFolderRef, null, null, newName);
    }

    @Override
    public FileInfo moveFrom(NodeRef sourceNodeRef, NodeRef sourceParentRef, NodeRef targetParentRef, String newName)
            throws FileNotFoundException {
        Node n;
        boolean renamed;
        synchronized (this) {
            n = nodes.get(sourceNodeRef);
            // sourceParentRef is ignored, and the node always leaves its one parent.
            Node target = targetParentRef == null ? n == null ? null : n.parent : nodes.get(targetParentRef);
            if (n == null || target == null) {
                throw new FileNotFoundException("No node " + sourceNodeRef + " or target " + targetParentRef);
            }
            String name = newName == null ? n.name() : newName;
            if (target.children.containsKey(name)) {
                throw new FileExistsException(name);
            }
            n.parent.children.remove(n.name());
            target.children.put(name, n);
            n.parent = target;
            n.assoc = QName.createQName(CONTENT_MODEL_1_0_URI, ISO9075.encode(name));
            renamed = !name.equals(n.name());
            if (renamed) {
                n.props.put(ContentModel.PROP_NAME, name);
                changed(n);
            }
        }
        // No OnMoveNode policy is called, unlike Alfresco's move, so a move that keeps the name
        // calls no policy at all.
        if (renamed) {
            updated(n);
        }
        return getFileInfo(sourceNodeRef);
    }

    @Override
    public synchronized void delete(NodeRef nodeRef) {
        // No BeforeDeleteNode or OnDeleteNode policy is called, unlike Alfresco's node deletion.
        Node n = node(nodeRef);
        n.parent.children.remove(n.name());
        List<Node> below = new ArrayList<>();
        below(n, below);
        below.forEach(b -> nodes.remove(b.ref));
    }

    /** The node and every node below it, parents before their children. */
    static void below(Node n, List<Node> out) {
        out.add(n);
        for (Node c : n.children.values()) {
            below(c, out);
        }
    }

    @Override
    public synchronized FileInfo getFileInfo(NodeRef nodeRef) {
        Node n = node(nodeRef);
        return new FileInfo(nodeRef, n.name(), isA(n.type, ContentModel.TYPE_FOLDER));
    }

    // ---- permissions, content, tags

    @Override
    public synchronized Set<AccessPermission> getAllSetPermissions(NodeRef nodeRef) {
        Set<AccessPermission> set = new HashSet<>();
        for (Node n = node(nodeRef); n != null; n = n.parent) {
            set.addAll(n.permissions);
        }
        return set;
    }

    @Override
    public synchronized ContentReader getReader(NodeRef nodeRef, QName propertyQName) {
        // propertyQName is ignored because each node holds at most one content, whereas Alfresco
        // reads the named content property.
        byte[] content = node(nodeRef).content;
        return content == null ? null : new ContentReader(content);
    }

    public synchronized void addTags(NodeRef nodeRef, Collection<String> tags) { node(nodeRef).tags.addAll(tags); }

    public synchronized Set<String> getTags(NodeRef nodeRef) { return new LinkedHashSet<>(node(nodeRef).tags); }

    // ---- services

    @Override public NodeService getNodeService() { return this; }
    @Override public PermissionService getPermissionService() { return this; }
    @Override public FileFolderService getFileFolderService() { return this; }
    @Override public SearchService getSearchService() { return searchService; }
    @Override public NamespaceService getNamespaceService() { return this; }

    /** Prints each node below Sites: display path, name, type, properties and tags. */
    public synchronized void printTree(PrintStream out) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        List<Node> all = new ArrayList<>();
        below(sites, all);
        for (Node n : all) {
            Map<String, Object> props = new TreeMap<>();
            n.props.forEach((k, v) -> props.put(k.toPrefixString(this), v instanceof Date ? format.format(v) : v));
            out.println(getPath(n.ref).toDisplayPath(this, this) + "/" + n.name() + "  [" + n.type.toPrefixString(this)
                    + "] " + props + (n.tags.isEmpty() ? "" : " tags=" + n.tags));
        }
    }
}
