// Stand-in for the host program: loads a scenario, makes the calls another app would make, prints what comes back.
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.mq.MQFactory;
import kd.bos.orm.EntityStore;
import kd.sit.sitbp.common.api.BizService;
import kd.sit.sitbp.common.util.BizServiceFactory;

/**
 * Runs a scenario file: {"data": {entity: [rows]}, "cache": [{region, key, value, class?, base64?}],
 * "calls": [{service, method, params} | {queue: "region.queue", message}], "print": [entities]}.
 */
public final class Host {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_LONG_FOR_INTS)
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .enable(SerializationFeature.INDENT_OUTPUT)
            .setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Host scenario.json");
            System.exit(2);
        }
        run(MAPPER.readValue(new File(args[0]), Map.class), System.out);
        System.exit(0);
    }

    /** Runs one scenario and prints each call's result, then the rows of the printed entities. */
    @SuppressWarnings("unchecked")
    public static void run(Map<String, Object> scenario, PrintStream out) throws Exception {
        Map<String, List<Map<String, Object>>> data = (Map<String, List<Map<String, Object>>>) scenario.get("data");
        if (data != null) {
            data.forEach((entity, rows) -> rows.forEach(row -> EntityStore.put(entity, row)));
        }
        List<Map<String, Object>> cache = (List<Map<String, Object>>) scenario.get("cache");
        if (cache != null) {
            for (Map<String, Object> entry : cache) {
                AppCache.get((String) entry.get("region")).put((String) entry.get("key"), cacheValue(entry));
            }
        }
        List<Map<String, Object>> calls = (List<Map<String, Object>>) scenario.get("calls");
        int index = 0;
        for (Map<String, Object> call : calls == null ? List.<Map<String, Object>>of() : calls) {
            Object result = call(call);
            PendingWork.awaitIdle();
            Map<String, Object> printed = new LinkedHashMap<>();
            printed.put("call", ++index);
            printed.put("service", call.containsKey("service") ? call.get("service") + "." + call.get("method") : call.get("queue"));
            printed.put("result", plain(result));
            out.println(MAPPER.writeValueAsString(printed));
        }
        List<String> print = (List<String>) scenario.get("print");
        for (String entity : print == null ? List.<String>of() : print) {
            out.println(MAPPER.writeValueAsString(Map.of("entity", entity, "rows", EntityStore.dump(entity))));
        }
    }

    @SuppressWarnings("unchecked")
    private static Object call(Map<String, Object> call) throws Exception {
        if (call.containsKey("queue")) {
            String[] queue = ((String) call.get("queue")).split("\\.", 2);
            MQFactory.get().createSimplePublisher(queue[0], queue[1]).publish(call.get("message"));
            return "published";
        }
        BizService service = BizServiceFactory.lookup((String) call.get("service"));
        try {
            return service.getClass().getMethod((String) call.get("method"), Map.class).invoke(service, call.get("params"));
        } catch (InvocationTargetException e) {
            return "exception: " + e.getCause();
        }
    }

    private static Object cacheValue(Map<String, Object> entry) throws Exception {
        Object value = entry.get("value");
        if (entry.get("class") != null) {
            // DTO dates as the README gives them: yyyy-MM-dd; a list value gives a list of the class
            ObjectMapper mapper = MAPPER.copy().setDateFormat(new SimpleDateFormat("yyyy-MM-dd"));
            Class<?> type = Class.forName((String) entry.get("class"));
            value = mapper.convertValue(value, value instanceof List
                    ? mapper.getTypeFactory().constructCollectionType(ArrayList.class, type) : mapper.constructType(type));
        }
        if (Boolean.TRUE.equals(entry.get("base64"))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream stream = new ObjectOutputStream(bytes)) {
                stream.writeObject((Serializable) value);
            }
            value = Base64.getEncoder().encodeToString(bytes.toByteArray());
        }
        return value;
    }

    /** Rows in results are printed as plain maps. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return EntityStore.plain((DynamicObject) value);
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().map(Host::plain).toList();
        }
        return value;
    }

}
