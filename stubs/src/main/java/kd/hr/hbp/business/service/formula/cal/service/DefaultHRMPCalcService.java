// Stand-in for the HR formula engine: evaluates each formula's JEXL text per record.
package kd.hr.hbp.business.service.formula.cal.service;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlInfo;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalRecordVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.hr.hbp.business.service.formula.cal.vo.DataGradeVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/**
 * A formula text is a JEXL script that names items by their unique codes verbatim and assigns its
 * result item(s): "TI_1002 = TI_1001 > 5000 ? (TI_1001 - 5000) * 0.03 : 0". Codes (and function
 * names) are rewritten to generated variables, longest first, outside string literals. Numbers are
 * BigDecimal, null counts as 0 in arithmetic, an unknown name is an error. A formula runs after the
 * formulas assigning the codes it reads; data grades are looked up when first read; assigned items
 * are rounded to their scale. Every handle is self-contained, so "cal1" may be used by many threads.
 */
public class DefaultHRMPCalcService {

    private static final Log LOG = LogFactory.getLog(DefaultHRMPCalcService.class);

    private static final DefaultHRMPCalcService INSTANCE = new DefaultHRMPCalcService();

    private static final JexlEngine JEXL =
        new JexlBuilder().strict(true).safe(false).debug(false).arithmetic(new Arith(false)).cache(512).create();

    private static final Pattern VAR = Pattern.compile("__v(\\d+)_");

    public static DefaultHRMPCalcService getInstance() {
        return INSTANCE;
    }

    /** Keeps the formulas (nulls and blanks skipped) and the functions (first of each name). */
    public FormulaParse createClassImpl(String className, List<FormulaVO> formulas, List<FunctionVO> functions) {
        Handle handle = new Handle();
        for (FormulaVO formula : formulas == null ? List.<FormulaVO>of() : formulas) {
            if (formula != null && formula.getExecuteCode() != null && !formula.getExecuteCode().isBlank()) {
                handle.formulas.add(formula);
            }
        }
        for (FunctionVO function : functions == null ? List.<FunctionVO>of() : functions) {
            if (function != null && function.getName() != null) {
                handle.functions.putIfAbsent(function.getName(), function);
            }
        }
        return handle;
    }

    /** Nothing is registered by name, so there is nothing to clear. */
    public void clear(String className) {
        LOG.info("formula class {} cleared", className);
    }

    /**
     * Evaluates every paramId; a record's failure is reported in its CalRecordVO. Throws only when a
     * formula or function text does not parse.
     */
    public Map<String, CalResultDetailVO> calc(FormulaParse impl, Object unused, CalAllParamVO param,
        List<String> paramIds) {
        Handle handle = (Handle) impl;
        Map<String, Map<String, Object>> values = orEmpty(param.getParamIdToParamMap());
        Map<String, Map<String, AddSumVO>> sums = orEmpty(param.getParamIdAddSumMap());
        Program program = new Program(handle, orEmpty(param.getUniqueCodeCalItemMap()),
            orEmpty(param.getDataGradeVOMap()), values, sums, paramIds);
        Map<String, CalResultDetailVO> result = new HashMap<>(paramIds.size() * 2);
        for (String paramId : paramIds) {
            result.put(paramId, program.record(orEmpty(values.get(paramId)), sums.get(paramId)));
        }
        LOG.info("calculated {} formulas for {} records", handle.formulas.size(), paramIds.size());
        return result;
    }

    private static <K, V> Map<K, V> orEmpty(Map<K, V> map) {
        return map == null ? Collections.emptyMap() : map;
    }

    private static boolean ident(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    /** JEXL messages start with "name@line:column"; a cause's message is appended. */
    private static String message(String name, RuntimeException e) {
        String message = e instanceof JexlException ? e.getMessage() : name + ": " + e.getMessage();
        Throwable cause = e.getCause();
        return cause == null || cause.getMessage() == null ? message : message + ": " + cause.getMessage();
    }

    private static BigDecimal dec(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }

    private static final class Handle implements FormulaParse {
        private final List<FormulaVO> formulas = new ArrayList<>();
        private final Map<String, FunctionVO> functions = new LinkedHashMap<>();
    }

    /** One compiled formula: the codes it reads and the codes it assigns. */
    private static final class Compiled {
        private final String name;
        private final JexlScript script;
        private final Set<String> in = new LinkedHashSet<>();
        private final Set<String> out = new LinkedHashSet<>();

        private Compiled(String name, JexlScript script) {
            this.name = name;
            this.script = script;
        }
    }

    /** The formulas of one calc call, compiled against the codes known to it. */
    private static final class Program {
        private final Map<String, CalItemVO> items;
        private final Map<String, DataGradeVO> grades;
        private final List<String> names = new ArrayList<>();
        private final Map<String, String> vars = new HashMap<>();
        private final Map<Character, List<String>> byFirst = new HashMap<>();
        private final Map<String, Object> closures = new HashMap<>();
        private final Map<String, Object> namespaces = new HashMap<>();
        private final List<Compiled> formulas = new ArrayList<>();
        private final Map<String, Compiled> producers = new HashMap<>();

        private Program(Handle handle, Map<String, CalItemVO> items, Map<String, DataGradeVO> grades,
            Map<String, Map<String, Object>> values, Map<String, Map<String, AddSumVO>> sums, List<String> ids) {
            this.items = items;
            this.grades = grades;
            Set<String> known = new HashSet<>(items.keySet());
            known.addAll(grades.keySet());
            grades.values().forEach(g -> known.addAll(orNone(g.getConditionHeadList())));
            known.addAll(handle.functions.keySet());
            for (String id : ids) {
                known.addAll(orEmpty(values.get(id)).keySet());
                known.addAll(orEmpty(sums.get(id)).keySet());
            }
            known.remove(null);
            known.remove("");
            for (String code : known) {
                vars.put(code, "__v" + names.size() + "_");
                names.add(code);
                byFirst.computeIfAbsent(code.charAt(0), c -> new ArrayList<>()).add(code);
            }
            byFirst.values().forEach(l -> l.sort(Comparator.comparingInt(String::length).reversed()));
            for (FunctionVO function : handle.functions.values()) {
                function.getImportCodes().forEach(this::addImport);
                Compiled body = compile(function.getName(), "var __fn = " + function.getFuncExp() + ";\n__fn");
                Object closure = body.script.execute(null);
                if (!(closure instanceof JexlScript)) {
                    throw new KDBizException("function " + function.getName() + " is not a function literal");
                }
                closures.put(vars.get(function.getName()), closure);
            }
            for (FormulaVO formula : handle.formulas) {
                Compiled compiled = compile(formula.getName(), formula.getExecuteCode());
                formulas.add(compiled);
                compiled.out.forEach(code -> producers.putIfAbsent(code, compiled));
            }
        }

        private void addImport(String className) {
            try {
                namespaces.put(className.substring(className.lastIndexOf('.') + 1), Class.forName(className));
            } catch (ClassNotFoundException e) {
                throw new KDBizException("import " + className + " not found");
            }
        }

        private static <T> List<T> orNone(List<T> list) {
            return list == null ? List.of() : list;
        }

        /** Rewrites known names to variables (recording reads and assignments) and parses. */
        private Compiled compile(String name, String text) {
            StringBuilder sb = new StringBuilder(text.length() + 16);
            Set<String> in = new LinkedHashSet<>();
            Set<String> out = new LinkedHashSet<>();
            int n = text.length();
            int i = 0;
            while (i < n) {
                char c = text.charAt(i);
                if (c == '\'' || c == '"' || c == '`') {
                    int j = i + 1;
                    while (j < n && text.charAt(j) != c) {
                        j += text.charAt(j) == '\\' ? 2 : 1;
                    }
                    j = Math.min(j + 1, n);
                    sb.append(text, i, j);
                    i = j;
                    continue;
                }
                String code = match(text, i);
                if (code == null) {
                    sb.append(c);
                    i++;
                    continue;
                }
                sb.append(vars.get(code));
                i += code.length();
                int k = i;
                while (k < n && Character.isWhitespace(text.charAt(k))) {
                    k++;
                }
                (assigns(text, k) ? out : in).add(code);
            }
            try {
                Compiled compiled = new Compiled(name, JEXL.createScript(new JexlInfo(name, 1, 1), sb.toString()));
                compiled.in.addAll(in);
                compiled.out.addAll(out);
                return compiled;
            } catch (RuntimeException e) {
                throw new KDBizException(readable(message(name, e)));
            }
        }

        private String match(String text, int i) {
            char c = text.charAt(i);
            char prev = i > 0 ? text.charAt(i - 1) : ' ';
            if (ident(c) && (ident(prev) || prev == '.')) {
                return null;
            }
            for (String code : byFirst.getOrDefault(c, List.of())) {
                int end = i + code.length();
                if (text.startsWith(code, i)
                    && (end >= text.length() || !ident(text.charAt(end)) || !ident(code.charAt(code.length() - 1)))) {
                    return code;
                }
            }
            return null;
        }

        private static boolean assigns(String text, int k) {
            int n = text.length();
            if (k >= n) {
                return false;
            }
            char c = text.charAt(k);
            if (c == '=') {
                return k + 1 >= n || (text.charAt(k + 1) != '=' && text.charAt(k + 1) != '~');
            }
            return "+-*/%".indexOf(c) >= 0 && k + 1 < n && text.charAt(k + 1) == '=';
        }

        private String readable(String message) {
            Matcher m = VAR.matcher(message == null ? "" : message);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                int index = Integer.parseInt(m.group(1));
                m.appendReplacement(sb, Matcher.quoteReplacement(index < names.size() ? names.get(index) : m.group()));
            }
            return m.appendTail(sb).toString();
        }

        private CalResultDetailVO record(Map<String, Object> values, Map<String, AddSumVO> sums) {
            Map<String, CalResultVO> results = new LinkedHashMap<>();
            Map<String, AddSumVO> addSums = sums == null ? new HashMap<>() : sums;
            Run run = new Run(values);
            try {
                for (Compiled formula : formulas) {
                    run.formula(formula);
                }
                for (Compiled formula : formulas) {
                    formula.out.forEach(code -> results.put(code, new CalResultVO(code, run.value(code))));
                }
                for (AddSumVO sum : addSums.values()) {
                    accumulate(sum, run);
                }
                return new CalResultDetailVO(new CalRecordVO(true, null), results, addSums);
            } catch (RuntimeException e) {
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                return new CalResultDetailVO(new CalRecordVO(false, readable(message)), results, addSums);
            }
        }

        private void accumulate(AddSumVO sum, Run run) {
            BigDecimal current = BigDecimal.ZERO;
            Map<String, BigDecimal> proportions = orEmpty(sum.getItemProportionMap());
            for (Map.Entry<String, Boolean> member : orEmpty(sum.getItemIsAddMap()).entrySet()) {
                BigDecimal value = dec(run.value(member.getKey()));
                BigDecimal proportion = proportions.get(member.getKey());
                value = proportion == null ? value : value.multiply(proportion);
                current = Boolean.FALSE.equals(member.getValue()) ? current.subtract(value) : current.add(value);
            }
            if (sum.getScale() != null) {
                RoundingMode mode = sum.getRoundingMode() == null ? RoundingMode.HALF_UP : sum.getRoundingMode();
                current = current.setScale(sum.getScale(), mode);
            }
            sum.setCurrentCalValue(current);
            sum.setTotalValue(dec(sum.getOriginalValue()).add(current));
        }

        /** Rounds an assigned value to its item: numbers become BigDecimal, text items become text. */
        private Object round(String code, Object value) {
            CalItemVO item = items.get(code);
            DataTypeEnum type = item == null ? null : item.getDataType();
            if (value == null || type != null && !type.isNumeric()) {
                return value == null || type != DataTypeEnum.TEXT ? value : String.valueOf(value);
            }
            if (!(value instanceof Number) && type == null) {
                return value;
            }
            BigDecimal number = dec(value);
            RoundingMode mode = item == null || item.getRoundingMode() == null ? RoundingMode.HALF_UP : item.getRoundingMode();
            return item == null ? number : number.setScale(item.getScale(), mode);
        }

        /** The evaluation of one record. */
        private final class Run {
            private final Map<String, Object> values;
            private final Ctx ctx = new Ctx(namespaces);
            private final Map<Object, Boolean> done = new IdentityHashMap<>();

            private Run(Map<String, Object> values) {
                this.values = values;
                vars.forEach((code, var) -> {
                    Object value = values.get(code);
                    ctx.set(var, value instanceof Number ? dec(value) : value);
                });
                closures.forEach(ctx::set);
            }

            private Object value(String code) {
                String var = vars.get(code);
                return var == null ? values.get(code) : ctx.get(var);
            }

            private void formula(Compiled formula) {
                Boolean state = done.get(formula);
                if (state != null) {
                    if (!state) {
                        throw new KDBizException("circular reference through formula " + formula.name);
                    }
                    return;
                }
                done.put(formula, false);
                for (String code : formula.in) {
                    Compiled producer = producers.get(code);
                    if (producer != null && producer != formula) {
                        formula(producer);
                    }
                    DataGradeVO grade = grades.get(code);
                    if (grade != null && !done.containsKey(grade)) {
                        done.put(grade, true);
                        ctx.set(vars.get(code), grade(code, grade));
                    }
                }
                try {
                    formula.script.execute(ctx);
                } catch (RuntimeException e) {
                    throw new KDBizException(message(formula.name, e));
                }
                for (String code : formula.out) {
                    ctx.set(vars.get(code), round(code, ctx.get(vars.get(code))));
                }
                done.put(formula, true);
            }

            /** The result map of the first row whose every condition holds, else the default result. */
            private Map<String, Object> grade(String code, DataGradeVO grade) {
                List<String> heads = orNone(grade.getConditionHeadList());
                List<List<Object>> rows = orNone(grade.getConditionList());
                for (int r = 0; r < rows.size(); r++) {
                    List<Object> cells = orNone(rows.get(r));
                    boolean hit = true;
                    for (int h = 0; h < heads.size() && hit; h++) {
                        Compiled producer = producers.get(heads.get(h));
                        if (producer != null) {
                            formula(producer);
                        }
                        hit = h >= cells.size() || holds(cells.get(h), value(heads.get(h)));
                    }
                    if (hit && r < orNone(grade.getResultList()).size()) {
                        return new HashMap<>(grade.getResultList().get(r));
                    }
                }
                if (!orEmpty(grade.getDataGradeResultMap()).isEmpty()) {
                    return new HashMap<>(grade.getDataGradeResultMap());
                }
                throw new KDBizException("no row of data grade " + code + " matches");
            }

            private boolean holds(Object cell, Object value) {
                if (cell instanceof List) {
                    List<?> range = (List<?>) cell;
                    Object low = range.isEmpty() ? null : range.get(0);
                    Object high = range.size() < 2 ? null : range.get(1);
                    BigDecimal v = dec(value);
                    return (low == null || v.compareTo(dec(low)) > 0) && (high == null || v.compareTo(dec(high)) <= 0);
                }
                if (cell == null) {
                    return true;
                }
                if (cell instanceof Number && value instanceof Number) {
                    return dec(cell).compareTo(dec(value)) == 0;
                }
                return String.valueOf(cell).equals(String.valueOf(value));
            }
        }
    }

    /** A record's variables; namespaces are the functions' imports. */
    private static final class Ctx extends MapContext implements JexlContext.NamespaceResolver {
        private final Map<String, Object> namespaces;

        private Ctx(Map<String, Object> namespaces) {
            this.namespaces = namespaces;
        }

        @Override
        public Object resolveNamespace(String name) {
            return name == null ? null : namespaces.get(name);
        }
    }

    /** Decimal arithmetic for numbers: 10 / 4 is 2.5 and 0.1 + 0.2 is 0.3; null counts as 0. */
    private static final class Arith extends JexlArithmetic {
        private Arith(boolean strict) {
            super(strict, MathContext.DECIMAL128, -1);
        }

        @Override
        protected JexlArithmetic createWithOptions(boolean strict, MathContext context, int scale) {
            return new Arith(strict);
        }

        private static boolean numbers(Object left, Object right) {
            return (left == null || left instanceof Number) && (right == null || right instanceof Number);
        }

        @Override
        public Object add(Object left, Object right) {
            return numbers(left, right) ? dec(left).add(dec(right)) : super.add(left, right);
        }

        @Override
        public Object subtract(Object left, Object right) {
            return numbers(left, right) ? dec(left).subtract(dec(right)) : super.subtract(left, right);
        }

        @Override
        public Object multiply(Object left, Object right) {
            return numbers(left, right) ? dec(left).multiply(dec(right)) : super.multiply(left, right);
        }

        @Override
        public Object divide(Object left, Object right) {
            if (!numbers(left, right)) {
                return super.divide(left, right);
            }
            if (dec(right).signum() == 0) {
                throw new KDBizException("division by zero");
            }
            return dec(left).divide(dec(right), MathContext.DECIMAL128);
        }

        @Override
        public Object mod(Object left, Object right) {
            return numbers(left, right) ? dec(left).remainder(dec(right)) : super.mod(left, right);
        }
    }
}
