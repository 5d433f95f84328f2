// Stand-in for ObjectBox's Box (its native library isn't served for Linux Arm): the entities of one
// class, in memory, keyed by the long field annotated with @Id. put gives an entity whose id is 0
// the next free id and writes it into the field. Entities are kept by reference (not copied), in
// id order. Synchronized: the app writes from a worker thread and reads on the main thread.
package io.objectbox;

import io.objectbox.annotation.Id;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class Box<T> {
    private final Field idField;
    private final TreeMap<Long, T> entities = new TreeMap<>();

    Box(Class<T> entityClass) {
        idField = findIdField(entityClass);
    }

    public synchronized long put(T entity) {
        long id = getId(entity);
        if (id == 0) {
            id = entities.isEmpty() ? 1 : entities.lastKey() + 1;
            setId(entity, id);
        }
        entities.put(id, entity);
        return id;
    }

    public synchronized void put(Collection<T> entities) {
        for (T entity : entities) put(entity);
    }

    public synchronized List<T> getAll() {
        return new ArrayList<>(entities.values());
    }

    public synchronized void removeAll() {
        entities.clear();
    }

    private long getId(T entity) {
        try {
            Object value = idField.get(entity);
            return value == null ? 0 : (Long) value;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setId(T entity, long id) {
        try {
            idField.set(entity, id);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field findIdField(Class<?> entityClass) {
        for (Class<?> c = entityClass; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Id.class)) {
                    if (field.getType() != long.class && field.getType() != Long.class) {
                        throw new IllegalArgumentException("@Id field must be a long: " + field);
                    }
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new IllegalArgumentException("no @Id field in " + entityClass.getName());
    }
}
