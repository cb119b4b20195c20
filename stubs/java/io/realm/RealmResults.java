// Stand-in for Realm (io.realm): Realm's native library cannot load on this JVM. Results are live:
// once the store has changed (a commit, or any change inside this thread's own transaction) the
// next read runs the query again.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public class RealmResults<E extends RealmObject> extends AbstractList<E> implements OrderedRealmCollection<E> {

    final RealmStore store;
    private final Class<E> clazz;
    private final Predicate<Object> where;
    private final Comparator<Object> order;
    private List<E> rows;
    private long seenVersion;

    RealmResults(RealmStore store, Class<E> clazz, Predicate<Object> where, Comparator<Object> order) {
        this.store = store;
        this.clazz = clazz;
        this.where = where;
        this.order = order;
    }

    private synchronized List<E> rows() {
        if (rows == null || store.changedSince(seenVersion)) {
            long version = store.version();
            List<E> found = new ArrayList<>();
            for (RealmObject row : store.rows(clazz)) {
                if (where.test(row)) found.add(clazz.cast(row));
            }
            if (order != null) found.sort(order);
            rows = found;
            seenVersion = version;
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Walks the rows as they are now, so deleting them in the loop skips none. */
    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(rows())).iterator();
    }

    /** Deletes every object in the results; false when there was none. */
    public boolean deleteAllFromRealm() {
        store.checkInTransaction();
        List<E> all = new ArrayList<>(rows());
        for (E row : all) {
            store.remove(row);
        }
        return !all.isEmpty();
    }

    /** Largest value of a number field (a Long for whole numbers, else a Double); null when empty. */
    public Number max(String fieldName) {
        Field[] path = RealmQuery.path(clazz, fieldName);
        Object max = null;
        for (E row : rows()) {
            Object value = RealmQuery.valueAt(path, row);
            if (!(value instanceof Number)) continue;
            if (max == null || RealmQuery.compare(value, max) > 0) max = value;
        }
        if (max == null) return null;
        Number number = (Number) max;
        return number instanceof Double || number instanceof Float ? (Number) number.doubleValue() : (Number) number.longValue();
    }
}
