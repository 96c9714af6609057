// Stand-in for the suite's root parameter schema of a request: splits, checks and converts the request's top-level params.
package kd.sit.sitbp.common.model;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** The children are the top-level params; requireOpLog makes operateKey required and logs the operation. */
public class BaseMapRootConfig<T> extends ParamConfig<T> {

    private static final long serialVersionUID = 1L;

    private static final Log LOG = LogFactory.getLog(BaseMapRootConfig.class);

    private final boolean requireOpLog;

    protected BaseMapRootConfig(boolean requireOpLog) {
        this.requireOpLog = requireOpLog;
        setDataType(MAP);
    }

    /** Puts the request into the context: declared non-persisted params become temp params, every other key a fix param. */
    void fill(ApiParam<?> param, Map<String, Object> rawParam) {
        rawParam.forEach((key, value) -> {
            ParamConfig<?> config = children().stream().filter(c -> key.equals(c.getName())).findFirst().orElse(null);
            if (config == null || config.isPersist()) {
                param.addFixParam(key, value);
            } else {
                param.addTempParam(key, value);
            }
        });
    }

    protected void standardValidate(T apiParam) {
        standardValidate((ApiParam<?>) apiParam);
    }

    /**
     * Checks the declared params in the order declared: a missing required or an unconvertible
     * param fails the request; converted values replace the originals; rows of lists are checked
     * one by one and only marked when they fail.
     */
    protected void standardValidate(ApiParam<?> param) {
        if (requireOpLog) {
            Object operateKey = param.getFixParam("operateKey");
            if (isEmpty(operateKey)) {
                param.requestFail(message(true, "operateKey"));
                return;
            }
            LOG.info("operation " + operateKey + " by " + param.getFixParam("operator"));
        }
        for (ParamConfig<?> config : children()) {
            String name = config.getName();
            if (name == null) {
                continue;
            }
            boolean fix = config.isPersist();
            Object value = fix ? param.getFixParam(name) : param.<Object>getTempParam(name);
            String failure = config.check(value, name, v -> {
                if (fix) {
                    param.addFixParam(name, v);
                } else {
                    param.addTempParam(name, v);
                }
            });
            if (failure != null) {
                param.requestFail(failure);
                return;
            }
        }
    }
}
