// Stand-in for the suite's declarative request parameter schema (one node: name, type, required, persisted, children).
package kd.sit.sitbp.common.model;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * A "list" node describes each element with its first child, a "map" node its keys with its
 * children; other nodes are scalars converted to their data type (DataTypeEnum names). A failed
 * element map of a list is marked with success=false and message and fails only itself.
 */
public class ParamConfig<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    static final String LIST = "list";
    static final String MAP = "map";
    private static final Map<String, Class<?>> TYPES = ImmutableMap.of("STRING", String.class, "DATE", Date.class, "BOOLEAN", Boolean.class);

    private String name;
    private String dataType;
    private boolean persist;
    private boolean required;
    private List<ParamConfig<?>> children;

    /** The live child list, created with the given capacity on first call. */
    public List<ParamConfig<?>> computeChildrenIfAbsent(int capacity) {
        if (children == null) {
            children = new ArrayList<>(capacity);
        }
        return children;
    }

    List<ParamConfig<?>> children() {
        return children == null ? Collections.emptyList() : children;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setPersist(boolean persist) {
        this.persist = persist;
    }

    public boolean isPersist() {
        return persist;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    static boolean isEmpty(Object value) {
        return value == null || value instanceof CharSequence && value.toString().isBlank();
    }

    static String message(boolean empty, String label) {
        return empty ? ResManager.loadKDString("参数{0}不能为空。", "ParamConfig_0", "sit-sitbp-common", label)
                : ResManager.loadKDString("参数{0}格式不正确。", "ParamConfig_1", "sit-sitbp-common", label);
    }

    /** Checks a value against this node; a converted value is handed to setter. Returns the failure or null. */
    @SuppressWarnings("unchecked")
    String check(Object value, String label, Consumer<Object> setter) {
        if (name != null) {
            label = name;
        }
        if (isEmpty(value)) {
            return required ? message(true, label) : null;
        }
        if (LIST.equals(dataType)) {
            List<Object> list;
            if (value instanceof List) {
                list = (List<Object>) value;
            } else if (value instanceof Collection || value instanceof Object[]) {
                list = value instanceof Object[] ? Lists.newArrayList((Object[]) value) : new ArrayList<>((Collection<?>) value);
                setter.accept(list);
            } else {
                return message(false, label);
            }
            ParamConfig<?> each = children().isEmpty() ? null : children.get(0);
            for (int i = 0; each != null && i < list.size(); i++) {
                Object element = list.get(i);
                if (MAP.equals(each.dataType) && element instanceof Map) {
                    Map<String, Object> row = (Map<String, Object>) element;
                    String failure = each.checkMap(row);
                    if (failure != null) {
                        row.put("success", Boolean.FALSE);
                        row.put("message", failure);
                    }
                } else {
                    int index = i;
                    String failure = MAP.equals(each.dataType) ? message(false, label) : each.check(element, label, v -> list.set(index, v));
                    if (failure != null) {
                        return failure;
                    }
                }
            }
            return null;
        }
        if (MAP.equals(dataType)) {
            return value instanceof Map ? checkMap((Map<String, Object>) value) : message(false, label);
        }
        Class<?> type = dataType == null ? null : TYPES.get(dataType.toUpperCase());
        if (type == null) {
            return null;
        }
        Object converted;
        try {
            converted = type == String.class ? BaseDataConverter.toString(value) : BaseDataConverter.convert(value, type);
        } catch (RuntimeException e) {
            converted = null;
        }
        if (converted == null) {
            return message(false, label);
        }
        if (converted != value) {
            setter.accept(converted);
        }
        return null;
    }

    /** Checks the named children in a map (converted values replace the originals); the first failure or null. */
    String checkMap(Map<String, Object> map) {
        String first = null;
        for (ParamConfig<?> child : children()) {
            if (child.name != null) {
                String failure = child.check(map.get(child.name), child.name, v -> map.put(child.name, v));
                first = first == null ? failure : first;
            }
        }
        return first;
    }
}
