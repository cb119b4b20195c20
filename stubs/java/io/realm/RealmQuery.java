// Stand-in for Realm (io.realm): Realm's native library cannot load on this JVM. A query is a list
// of conditions, or(), not() and groups; consecutive conditions are joined with AND, which binds
// tighter than or(). Field names may follow links ("animal.farm.id"); a null link on the way
// matches no condition.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    private enum Op { OR, NOT, BEGIN, END }

    /** What a path yields when a link on the way is null. */
    private static final Object NO_VALUE = new Object();

    private final RealmStore store;
    private final Class<E> clazz;
    /** Conditions (Predicate) and Op markers, in call order. */
    private final List<Object> tokens = new ArrayList<>();
    private Comparator<Object> order;

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    // region Conditions

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, v -> v != NO_VALUE && same(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, v -> v != NO_VALUE && same(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return condition(fieldName, v -> v != NO_VALUE && same(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return condition(fieldName, v -> v != NO_VALUE && same(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return condition(fieldName, v -> v != NO_VALUE && !same(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return condition(fieldName, v -> v != NO_VALUE && !same(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return condition(fieldName, v -> v instanceof String && value != null && (casing == Case.INSENSITIVE
                ? ((String) v).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))
                : ((String) v).contains(value)));
    }

    public RealmQuery<E> in(String fieldName, Long[] values) {
        return condition(fieldName, v -> {
            if (v == NO_VALUE) return false;
            for (Long value : values) {
                if (same(v, value, Case.SENSITIVE)) return true;
            }
            return false;
        });
    }

    public RealmQuery<E> isNull(String fieldName) {
        return condition(fieldName, v -> v == null);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return condition(fieldName, v -> (v instanceof Number || v instanceof Date) && compare(v, value) > 0);
    }

    public RealmQuery<E> beginGroup() {
        tokens.add(Op.BEGIN);
        return this;
    }

    public RealmQuery<E> endGroup() {
        tokens.add(Op.END);
        return this;
    }

    public RealmQuery<E> or() {
        tokens.add(Op.OR);
        return this;
    }

    /** Negates the next condition or group. */
    public RealmQuery<E> not() {
        tokens.add(Op.NOT);
        return this;
    }

    private RealmQuery<E> condition(String fieldName, Predicate<Object> test) {
        Field[] path = path(clazz, fieldName);
        tokens.add((Predicate<Object>) row -> test.test(valueAt(path, row)));
        return this;
    }

    // endregion

    // region Sort

    public RealmQuery<E> sort(String fieldName) {
        return sort(new String[]{fieldName}, new Sort[]{Sort.ASCENDING});
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    /** Sorts by the first field, then the next for ties; a later call replaces the order. */
    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        Comparator<Object> result = (a, b) -> 0;
        for (int i = 0; i < fieldNames.length; i++) {
            Field[] path = path(clazz, fieldNames[i]);
            Comparator<Object> byField = (a, b) -> compare(valueAt(path, a), valueAt(path, b));
            result = result.thenComparing(sortOrders[i] == Sort.DESCENDING ? byField.reversed() : byField);
        }
        order = result;
        return this;
    }

    // endregion

    // region Results

    /** Live results: they run this query again once the store has changed. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(store, clazz, compile(), order);
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    public long count() {
        return findAll().size();
    }

    // endregion

    // region Evaluation

    /** Turns the tokens into one test: or-separated runs of ANDed conditions, groups and nots. */
    private Predicate<Object> compile() {
        int[] at = {0};
        Predicate<Object> result = anyOf(at);
        if (at[0] != tokens.size()) {
            throw new IllegalStateException("endGroup() without a matching beginGroup()");
        }
        return result;
    }

    private Predicate<Object> anyOf(int[] at) {
        Predicate<Object> result = allOf(at);
        while (at[0] < tokens.size() && tokens.get(at[0]) == Op.OR) {
            at[0]++;
            result = result.or(allOf(at));
        }
        return result;
    }

    private Predicate<Object> allOf(int[] at) {
        Predicate<Object> result = row -> true;
        while (at[0] < tokens.size() && tokens.get(at[0]) != Op.OR && tokens.get(at[0]) != Op.END) {
            result = result.and(one(at));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private Predicate<Object> one(int[] at) {
        Object token = tokens.get(at[0]++);
        if (token == Op.NOT) {
            if (at[0] == tokens.size()) throw new IllegalStateException("not() must be followed by a condition");
            return one(at).negate();
        }
        if (token == Op.BEGIN) {
            Predicate<Object> group = anyOf(at);
            if (at[0] == tokens.size()) throw new IllegalStateException("beginGroup() without a matching endGroup()");
            at[0]++;
            return group;
        }
        return (Predicate<Object>) token;
    }

    /** The fields a dotted name walks through; every step but the last must be a link. */
    static Field[] path(Class<?> type, String fieldName) {
        String[] names = fieldName.split("\\.");
        Field[] path = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            Map<String, Field> fields = RealmStore.fields(type);
            path[i] = fields.get(names[i]);
            if (path[i] == null) {
                throw new IllegalArgumentException("Invalid query: field '" + names[i] + "' not found in class '" + type.getSimpleName() + "'.");
            }
            type = path[i].getType();
            if (i < names.length - 1 && !RealmObject.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException("Invalid query: '" + names[i] + "' in '" + fieldName + "' is not a link.");
            }
        }
        return path;
    }

    static Object valueAt(Field[] path, Object row) {
        for (int i = 0; i < path.length - 1; i++) {
            row = RealmStore.read(path[i], row);
            if (row == null) return NO_VALUE;
        }
        return RealmStore.read(path[path.length - 1], row);
    }

    /** Numbers compare by value whatever their type (int, long, Long); strings exactly or ignoring case. */
    private static boolean same(Object a, Object b, Case casing) {
        if (a == null || b == null) return a == b;
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        if (a instanceof String && b instanceof String && casing == Case.INSENSITIVE) {
            return ((String) a).equalsIgnoreCase((String) b);
        }
        return a.equals(b);
    }

    /**
     * Order used by sorts and greaterThan: null first, numbers by value, dates by time, false
     * before true, strings alphabetically ignoring case with capitals first among equals.
     */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a == NO_VALUE) a = null;
        if (b == NO_VALUE) b = null;
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            if (isIntegral(a) && isIntegral(b)) return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String && b instanceof String) {
            int c = ((String) a).compareToIgnoreCase((String) b);
            return c != 0 ? c : ((String) a).compareTo((String) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable<Object>) a).compareTo(b);
        return 0;
    }

    private static boolean isIntegral(Object n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    // endregion
}
