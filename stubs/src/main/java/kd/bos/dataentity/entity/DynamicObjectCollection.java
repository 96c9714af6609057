// Stand-in for the platform's entry collection: a list of rows of one entry type, owned by a row.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private transient DynamicObjectType type;

    private transient Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Takes the type (when it has none) and owner of the row it is set into. */
    void adopt(DynamicObjectType entryType, Object owner) {
        if (type == null) {
            type = entryType;
        }
        parent = owner;
        forEach(r -> r.setParent(owner));
    }

    /** Appends a new empty row of the element type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        own(row);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        own(row);
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        rows.forEach(this::own);
        return super.addAll(rows);
    }

    private void own(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
    }
}
