// The host stand-in's query builder: the predicates that callers give (path, type, nodename, property,
// daterange, orderby, group with p.or, p.limit/p.offset) turned into one JCR-SQL2 query on the repository,
// values bound as parameters. Hits resolve through a resolver of their own that the caller may close.
package host;

import com.day.cq.search.PredicateGroup;
import com.day.cq.search.Query;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import org.apache.jackrabbit.util.ISO8601;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.resource.api.JcrResourceConstants;

final class HostQueryBuilder implements QueryBuilder {

    private static final Pattern NUMBERED = Pattern.compile("\\d+_(.*)");
    private static final int DEFAULT_LIMIT = 10;

    private final Host host;

    HostQueryBuilder(Host host) {
        this.host = host;
    }

    @Override
    public Query createQuery(PredicateGroup predicates, Session session) {
        return new HostQuery(predicates, session);
    }

    /** The SQL2 statement and its bound values built from one predicate group. */
    static final class Statement {
        final StringBuilder where = new StringBuilder();
        final Map<String, Value> values = new LinkedHashMap<>();
        String type = "nt:base";
        String orderBy;
        long limit = DEFAULT_LIMIT;
        long offset;
        private final ValueFactory factory;

        Statement(ValueFactory factory) {
            this.factory = factory;
        }

        String bind(Value value) {
            String name = "v" + (values.size() + 1);
            values.put(name, value);
            return "$" + name;
        }

        String bind(String value) {
            return bind(factory.createValue(value));
        }

        String sql() {
            String sql = "SELECT n.* FROM [" + type + "] AS n";
            if (where.length() > 0) {
                sql += " WHERE " + where;
            }
            return orderBy == null ? sql : sql + " ORDER BY " + orderBy;
        }
    }

    static Statement build(Map<String, String> parameters, ValueFactory factory) throws RepositoryException {
        Statement st = new Statement(factory);
        String limit = first(parameters, "p.limit", "limit");
        String offset = first(parameters, "p.offset", "offset");
        if (limit != null) {
            st.limit = Long.parseLong(limit.trim());
        }
        if (offset != null) {
            st.offset = Long.parseLong(offset.trim());
        }
        String type = parameters.get("type");
        if (type != null && !type.isEmpty()) {
            st.type = type;
        }
        Map<String, String> top = new LinkedHashMap<>(parameters);
        top.remove("type");
        String orderBy = top.remove("orderby");
        String sort = top.remove("orderby.sort");
        // Only an orderby that names a property with @ becomes an ORDER BY here; AEM also accepts
        // an orderby that names another predicate, which this stub drops without ordering.
        if (orderBy != null && orderBy.startsWith("@")) {
            st.orderBy = column(orderBy.substring(1)) + ("desc".equalsIgnoreCase(sort) ? " DESC" : "");
        }
        st.where.append(group(top, st));
        return st;
    }

    private static String first(Map<String, String> parameters, String... names) {
        for (String name : names) {
            if (parameters.containsKey(name)) {
                return parameters.get(name);
            }
        }
        return null;
    }

    /** The condition of a group: its predicates joined by AND, or by OR when p.or is true. */
    private static String group(Map<String, String> parameters, Statement st) throws RepositoryException {
        boolean or = "true".equals(first(parameters, "p.or", "or"));
        Map<String, Map<String, String>> predicates = new TreeMap<>();
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            String key = e.getKey();
            if (key.startsWith("p.") || key.equals("limit") || key.equals("offset") || key.equals("guessTotal")
                    || key.equals("or") || key.equals("orderby")) {
                continue;
            }
            int dot = key.indexOf('.');
            String id = dot < 0 ? key : key.substring(0, dot);
            predicates.computeIfAbsent(id, k -> new LinkedHashMap<>()).put(dot < 0 ? "" : key.substring(dot + 1),
                    e.getValue());
        }
        List<String> conditions = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> p : predicates.entrySet()) {
            Matcher m = NUMBERED.matcher(p.getKey());
            String kind = m.matches() ? m.group(1) : p.getKey();
            String condition = predicate(kind, p.getValue(), st);
            if (condition != null) {
                conditions.add(condition);
            }
        }
        return conditions.size() == 1 ? conditions.get(0)
                : conditions.isEmpty() ? "" : "(" + String.join(or ? " OR " : " AND ", conditions) + ")";
    }

    private static String predicate(String kind, Map<String, String> p, Statement st) throws RepositoryException {
        String main = p.get("");
        switch (kind) {
            case "group":
                String inner = group(p, st);
                return inner.isEmpty() ? null : inner;
            case "path":
                if (main == null || main.isEmpty()) {
                    return null;
                }
                String path = main.length() > 1 && main.endsWith("/") ? main.substring(0, main.length() - 1) : main;
                String function = "true".equals(p.get("flat")) ? "ISCHILDNODE" : "ISDESCENDANTNODE";
                return function + "(n, [" + path.replace("]", "]]") + "])";
            case "type":
                // Inside a group this matches only nodes whose primary or mixin type is exactly
                // this name, not its subtypes, while AEM's type predicate also takes subtypes; the
                // top-level type goes to FROM, which in JCR-SQL2 does take subtypes.
                return main == null || main.isEmpty() ? null : "(n.[jcr:primaryType] = " + st.bind(main)
                        + " OR n.[jcr:mixinTypes] = " + st.bind(main) + ")";
            case "nodename":
                return main == null ? null : "NAME(n) LIKE " + st.bind(likePattern(main));
            case "property":
                return property(main, p, st);
            case "daterange":
                return dateRange(p, st);
            default:
                throw new IllegalArgumentException("query predicate not known to the host: " + kind);
        }
    }

    private static String property(String name, Map<String, String> p, Statement st) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        String column = column(name);
        String operation = p.getOrDefault("operation", "equals");
        // exists gives IS NOT NULL whatever property.value says, whereas AEM's property predicate
        // with operation exists and value false matches the nodes that lack the property.
        if ("exists".equals(operation)) {
            return column + " IS NOT NULL";
        }
        if ("not".equals(operation)) {
            return column + " IS NULL";
        }
        List<String> values = new ArrayList<>();
        if (p.containsKey("value")) {
            values.add(p.get("value"));
        }
        new TreeMap<>(p).forEach((k, v) -> {
            if (k.matches("\\d+_value")) {
                values.add(v);
            }
        });
        if (values.isEmpty()) {
            return column + " IS NOT NULL";
        }
        String op = "like".equals(operation) ? " LIKE " : "unequals".equals(operation) ? " <> " : " = ";
        List<String> parts = new ArrayList<>();
        for (String value : values) {
            parts.add(column + op + st.bind(value));
        }
        String joiner = "true".equals(p.get("and")) ? " AND " : " OR ";
        return parts.size() == 1 ? parts.get(0) : "(" + String.join(joiner, parts) + ")";
    }

    private static String dateRange(Map<String, String> p, Statement st) throws RepositoryException {
        String name = p.get("property");
        if (name == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        String column = column(name);
        if (p.get("lowerBound") != null && !p.get("lowerBound").isEmpty()) {
            String op = ">".equals(p.get("lowerOperation")) ? " > " : " >= ";
            parts.add(column + op + st.bind(st.factory.createValue(date(p.get("lowerBound")))));
        }
        if (p.get("upperBound") != null && !p.get("upperBound").isEmpty()) {
            String op = "<".equals(p.get("upperOperation")) ? " < " : " <= ";
            parts.add(column + op + st.bind(st.factory.createValue(date(p.get("upperBound")))));
        }
        return parts.isEmpty() ? null : "(" + String.join(" AND ", parts) + ")";
    }

    /** A bound given as milliseconds, as an ISO 8601 date-time, or as a plain yyyy-MM-dd date. */
    static Calendar date(String bound) throws RepositoryException {
        String b = bound.trim();
        if (b.matches("\\d{9,}")) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(Long.parseLong(b));
            return c;
        }
        Calendar c = ISO8601.parse(b);
        if (c == null) {
            try {
                c = Calendar.getInstance();
                c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(b));
            } catch (java.text.ParseException e) {
                throw new RepositoryException("not a date: " + bound, e);
            }
        }
        return c;
    }

    /** The column of a (relative) property path. */
    private static String column(String name) {
        return "n.[" + name.replace("]", "]]") + "]";
    }

    /** A name pattern with * and ? as wildcards, as a LIKE pattern. */
    static String likePattern(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*') {
                sb.append('%');
            } else if (c == '?') {
                sb.append('_');
            } else if (c == '%' || c == '_' || c == '\\') {
                sb.append('\\').append(c);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    final class HostQuery implements Query {

        private final PredicateGroup predicates;
        private final Session session;
        private Long start;

        HostQuery(PredicateGroup predicates, Session session) {
            this.predicates = predicates;
            this.session = session;
        }

        @Override
        public SearchResult getResult() {
            try {
                Statement st = build(predicates.getParameters(), session.getValueFactory());
                javax.jcr.query.Query q = session.getWorkspace().getQueryManager()
                        .createQuery(st.sql(), javax.jcr.query.Query.JCR_SQL2);
                for (Map.Entry<String, Value> v : st.values.entrySet()) {
                    q.bindValue(v.getKey(), v.getValue());
                }
                long offset = start != null ? start : Math.max(0, st.offset);
                List<String> paths = new ArrayList<>();
                long total = 0;
                for (NodeIterator it = q.execute().getNodes(); it.hasNext(); total++) {
                    Node node = it.nextNode();
                    if (total >= offset && (st.limit <= 0 || paths.size() < st.limit)) {
                        paths.add(node.getPath());
                    }
                }
                return new Result(paths, total, offset);
            } catch (RepositoryException e) {
                throw new IllegalStateException("query " + predicates + " failed: " + e.getMessage(), e);
            }
        }

        @Override
        public void setStart(long start) {
            this.start = start;
        }

        @Override
        public PredicateGroup getPredicates() {
            return predicates;
        }

        final class Result implements SearchResult {
            private final List<Hit> hits = new ArrayList<>();
            private final long total;
            private final long offset;
            private ResourceResolver resolver;

            Result(List<String> paths, long total, long offset) {
                for (String path : paths) {
                    hits.add(new PathHit(path, this));
                }
                this.total = total;
                this.offset = offset;
            }

            /** The resolver over the query's session; closing it leaves the session open. */
            ResourceResolver resolver() {
                if (resolver == null) {
                    try {
                        resolver = host.getService(ResourceResolverFactory.class).getResourceResolver(
                                Map.of(JcrResourceConstants.AUTHENTICATION_INFO_SESSION, session));
                    } catch (LoginException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return resolver;
            }

            @Override
            public List<Hit> getHits() {
                return hits;
            }

            @Override
            public Iterator<Resource> getResources() {
                List<Resource> resources = new ArrayList<>();
                for (Hit hit : hits) {
                    try {
                        Resource r = hit.getResource();
                        if (r != null) {
                            resources.add(r);
                        }
                    } catch (RepositoryException e) {
                        // a hit removed since the query ran is left out
                    }
                }
                return resources.iterator();
            }

            @Override
            public long getTotalMatches() {
                return total;
            }

            @Override
            public boolean hasMore() {
                return offset + hits.size() < total;
            }
        }

        final class PathHit implements Hit {
            private final String path;
            private final Result result;

            PathHit(String path, Result result) {
                this.path = path;
                this.result = result;
            }

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public Node getNode() throws RepositoryException {
                return session.getNode(path);
            }

            @Override
            public Resource getResource() {
                return result.resolver().getResource(path);
            }
        }
    }
}
