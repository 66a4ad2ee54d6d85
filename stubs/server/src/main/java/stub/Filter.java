// Part of the stand-in for the app's backend, written from the client's calls: the records API's filter
// expressions (= != ~ !~ > < >= <=, && ||, parentheses, 'quoted' values with \' and \\ escapes).
package stub;

import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;

public class Filter {
    private final String s;
    private int i;

    private Filter(String s) {
        this.s = s;
    }

    /** Parses a filter; an empty one lets everything through. Bad syntax is a 400. */
    public static Predicate<JSONObject> parse(String f) throws Fail {
        if (f == null || f.trim().isEmpty()) return o -> true;
        Filter p = new Filter(f);
        try {
            Predicate<JSONObject> e = p.or();
            p.ws();
            if (p.i != p.s.length()) throw new Fail(400, "筛选条件有误");
            return e;
        } catch (IndexOutOfBoundsException x) {
            throw new Fail(400, "筛选条件有误");
        }
    }

    private void ws() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private boolean eat(String t) {
        ws();
        if (s.startsWith(t, i)) { i += t.length(); return true; }
        return false;
    }

    private Predicate<JSONObject> or() throws Fail {
        Predicate<JSONObject> a = and();
        while (eat("||")) a = a.or(and());
        return a;
    }

    private Predicate<JSONObject> and() throws Fail {
        Predicate<JSONObject> a = unary();
        while (eat("&&")) a = a.and(unary());
        return a;
    }

    private Predicate<JSONObject> unary() throws Fail {
        if (eat("(")) {
            Predicate<JSONObject> e = or();
            if (!eat(")")) throw new Fail(400, "筛选条件有误");
            return e;
        }
        ws();
        int st = i;
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_.@".indexOf(s.charAt(i)) >= 0)) i++;
        String field = s.substring(st, i);
        if (field.isEmpty()) throw new Fail(400, "筛选条件有误");
        String op = null;
        for (String o : new String[]{"!~", "!=", ">=", "<=", "?=", "=", "~", ">", "<"})
            if (eat(o)) { op = o; break; }
        if (op == null) throw new Fail(400, "筛选条件有误");
        Object v = value();
        final String fop = op.equals("?=") ? "=" : op;
        return rec -> test(rec.opt(field), fop, v);
    }

    private Object value() throws Fail {
        ws();
        char c = s.charAt(i);
        if (c == '\'' || c == '"') {
            i++;
            StringBuilder b = new StringBuilder();
            while (s.charAt(i) != c) {
                if (s.charAt(i) == '\\') i++;
                b.append(s.charAt(i++));
            }
            i++;
            return b.toString();
        }
        int st = i;
        while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && "()&|".indexOf(s.charAt(i)) < 0) i++;
        String w = s.substring(st, i);
        if (w.equals("true")) return Boolean.TRUE;
        if (w.equals("false")) return Boolean.FALSE;
        if (w.equals("null")) return "";
        return w;
    }

    /** Text form of a value, as the client reads it (integral numbers without ".0", null → ""). */
    static String text(Object v) {
        if (v == null || v == JSONObject.NULL) return "";
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d)) return String.valueOf((long) d);
        }
        return String.valueOf(v);
    }

    static boolean truthy(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        String t = text(v).trim().toLowerCase();
        return t.equals("1") || t.equals("true") || t.equals("yes");
    }

    /** Compares numerically when both sides are numbers, else as text. */
    static int cmp(Object a, Object b) {
        String x = text(a), y = text(b);
        try {
            return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
        } catch (NumberFormatException e) {
            return x.compareTo(y);
        }
    }

    private static boolean test(Object fv, String op, Object v) {
        if (fv instanceof JSONArray) {
            JSONArray a = (JSONArray) fv;
            boolean any = false;
            for (int k = 0; k < a.length() && !any; k++) {
                Object e = a.opt(k);
                any = test(e, "=", v);
            }
            switch (op) {
                case "=": case "~": return any;
                case "!=": case "!~": return !any;
                default: return false;
            }
        }
        if (v instanceof Boolean && (op.equals("=") || op.equals("!="))) {
            boolean eq = truthy(fv) == (Boolean) v;
            return op.equals("=") == eq;
        }
        switch (op) {
            case "=": return text(fv).equals(text(v));
            case "!=": return !text(fv).equals(text(v));
            case "~": return like(fv, v);
            case "!~": return !like(fv, v);
            case ">": return cmp(fv, v) > 0;
            case "<": return cmp(fv, v) < 0;
            case ">=": return cmp(fv, v) >= 0;
            case "<=": return cmp(fv, v) <= 0;
            default: return false;
        }
    }

    /** Case-insensitive substring; '%' at either end of the value is a wildcard. */
    private static boolean like(Object fv, Object v) {
        String n = text(v).toLowerCase();
        while (n.startsWith("%")) n = n.substring(1);
        while (n.endsWith("%")) n = n.substring(0, n.length() - 1);
        String h = fv instanceof JSONArray || fv instanceof JSONObject ? fv.toString() : text(fv);
        return h.toLowerCase().contains(n);
    }
}
