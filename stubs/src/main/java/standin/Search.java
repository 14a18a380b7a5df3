/* Stand-in for Alfresco Content Services' search: evaluates, against the in-memory nodes, the
 * query forms that the jalradex module builds. Anything outside them throws. */
package standin;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.namespace.QName;

import standin.Repository.Node;

/**
 * Languages: "xpath", one association path; "fts-alfresco" and "solr-fts-alfresco", with
 * TYPE:"p:t", PATH:"...", ISNULL:p\:name, @p\:name:[A TO B] or p:name:[A TO B] (bounds MIN, MAX,
 * NOW, NOW+nDAY, NOW-nDAY; a d:date property compares by day), AND, OR and parentheses. Paths take
 * XPath's meaning of / and //, and * for any name.
 */
class Search implements SearchService {

    private static final long DAY = 24L * 3600 * 1000;
    private final Repository repo;

    Search(Repository repo) { this.repo = repo; }

    @Override
    public ResultSet query(StoreRef store, String language, String query) {
        synchronized (repo) {
            Predicate<Node> match;
            if (LANGUAGE_XPATH.equals(language)) {
                match = path(query)::contains;
            } else if (LANGUAGE_FTS_ALFRESCO.equals(language) || LANGUAGE_SOLR_FTS_ALFRESCO.equals(language)) {
                Parser parser = new Parser(query);
                match = parser.or();
                if (parser.more()) {
                    throw parser.error();
                }
            } else {
                throw new AlfrescoRuntimeException("Unsupported query language " + language);
            }
            // store is ignored and every node under the root is searched, and results reflect
            // writes at once, unlike Solr-backed Alfresco search, whose index can lag behind
            // recent changes.
            List<Node> all = new ArrayList<>();
            Repository.below(repo.root, all);
            return new ResultSet(all.stream().filter(match).map(n -> n.ref).collect(Collectors.toList()));
        }
    }

    /** The nodes that an absolute association path names. */
    private Set<Node> path(String path) {
        if (!path.startsWith("/")) {
            throw new AlfrescoRuntimeException("Not an absolute path: " + path);
        }
        Set<Node> context = Set.of(repo.root);
        boolean descendants = false;
        for (String step : path.substring(1).split("/")) {
            if (step.isEmpty()) {
                descendants = true;
                continue;
            }
            QName name = step.equals("*") ? null : repo.resolve(step);
            Set<Node> next = new LinkedHashSet<>();
            for (Node n : context) {
                List<Node> from = new ArrayList<>();
                if (descendants) {
                    Repository.below(n, from);
                } else {
                    from.add(n);
                }
                for (Node f : from) {
                    for (Node c : f.children.values()) {
                        if (name == null || name.equals(c.assoc)) {
                            next.add(c);
                        }
                    }
                }
            }
            context = next;
            descendants = false;
        }
        return context;
    }

    private class Parser {
        private final String q;
        private int pos;

        Parser(String q) { this.q = q; }

        AlfrescoRuntimeException error() {
            return new AlfrescoRuntimeException("Unsupported query at " + pos + ": " + q);
        }

        boolean more() {
            while (pos < q.length() && Character.isWhitespace(q.charAt(pos))) {
                pos++;
            }
            return pos < q.length();
        }

        boolean eat(String token) {
            if (more() && q.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        void expect(String token) {
            if (!eat(token)) {
                throw error();
            }
        }

        Predicate<Node> or() {
            Predicate<Node> p = and();
            while (eat("OR ")) {
                p = p.or(and());
            }
            return p;
        }

        Predicate<Node> and() {
            Predicate<Node> p = primary();
            while (eat("AND ")) {
                p = p.and(primary());
            }
            return p;
        }

        /** A name up to an unescaped ':', a space or a parenthesis; "\:" stands for ':'. */
        String name() {
            more();
            StringBuilder s = new StringBuilder();
            while (pos < q.length() && ":() []".indexOf(q.charAt(pos)) < 0) {
                if (q.startsWith("\\:", pos)) {
                    pos++;
                }
                s.append(q.charAt(pos++));
            }
            return s.toString();
        }

        String quoted() {
            expect("\"");
            int end = q.indexOf('"', pos);
            if (end < 0) {
                throw error();
            }
            String s = q.substring(pos, end);
            pos = end + 1;
            return s;
        }

        Predicate<Node> primary() {
            if (eat("(")) {
                Predicate<Node> p = or();
                expect(")");
                return p;
            }
            String field = name();
            expect(":");
            switch (field) {
                case "TYPE":
                    QName type = repo.resolve(quoted());
                    return n -> repo.isA(n.type, type);
                case "PATH":
                    return path(quoted())::contains;
                case "ISNULL":
                    QName property = repo.resolve(name());
                    return n -> n.props.get(property) == null;
                default:
                    if (field.startsWith("@")) {
                        field = field.substring(1);
                    } else if (!eat("[")) {
                        field = field + ":" + name();
                        expect(":");
                    } else {
                        pos--;
                    }
                    return range(repo.resolve(field));
            }
        }

        Predicate<Node> range(QName property) {
            expect("[");
            Long from = bound(name());
            expect("TO ");
            Long to = bound(name());
            expect("]");
            boolean byDay = "date".equals(repo.dataType(property));
            return n -> {
                Serializable value = n.props.get(property);
                if (!(value instanceof Date)) {
                    return false;
                }
                long v = ((Date) value).getTime();
                if (byDay) {
                    return (from == null || day(v) >= day(from)) && (to == null || day(v) <= day(to));
                }
                return (from == null || v >= from) && (to == null || v <= to);
            };
        }

        /** Milliseconds, or null for MIN and MAX. */
        Long bound(String s) {
            if (s.equals("MIN") || s.equals("MAX")) {
                return null;
            }
            if (s.matches("NOW([+-]\\d+DAY)?")) {
                long days = s.length() == 3 ? 0 : Long.parseLong(s.substring(3, s.length() - 3));
                return System.currentTimeMillis() + days * DAY;
            }
            throw error();
        }

        long day(long millis) {
            return LocalDate.ofInstant(new Date(millis).toInstant(), ZoneId.systemDefault()).toEpochDay();
        }
    }
}
