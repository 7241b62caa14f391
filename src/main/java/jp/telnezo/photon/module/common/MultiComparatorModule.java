/*
 * Decides a yes/no outcome from several named comparisons combined by a boolean layout.
 * evaluateConditionValues computes a boolean for each key of conditionValues from operator and
 * value items resolved against the DTO, embedValuesToLayout writes those booleans into
 * conditionLayout in place of the keys, and the nested Parser evaluates the resulting text of
 * true, false, and, or and parentheses. The steps must run in that order, and dto must be set
 * first because both resolution steps read it. A true outcome gives result code "is_equal", a
 * false one "is_not_equal", each with its configurable result_code value in the return data.
 */
package jp.telnezo.photon.module.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import jp.telnezo.photon.action.ActionDispatcher;
import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.annotation.ModuleVersion;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.ParamUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

@ModuleVersion("1.0.0")
public class MultiComparatorModule implements PhotonModule {

    /**
     * Value put under result_code in the return data when the layout evaluates to true; the result
     * code itself stays "is_equal".
     */
    @ModuleParam(required = false)
    @DefaultParamSetting(transferType = "static", transferVal = "is_equal")
    private String isEqualRetCode;

    /**
     * Value put under result_code when the layout evaluates to false; the result code stays
     * "is_not_equal".
     */
    @ModuleParam(required = false)
    @DefaultParamSetting(transferType = "static", transferVal = "is_not_equal")
    private String isNotEqualRetCode;

    /**
     * Boolean expression whose operands are keys of conditionValues, joined by lowercase and/or
     * with optional parentheses, for example "(a and b) or c".
     */
    @ModuleParam(required = true)
    private String conditionLayout;

    /**
     * Maps each key to a list of items with operate_type "operator" or "value" and a content; see
     * evaluateConditionValues for how the items are combined.
     */
    @ModuleParam(required = true)
    private Map<String, Object> conditionValues;

    protected final LogUtil logger = new LogUtil(ActionDispatcher.class);

    private ActionDto dto;

    /**
     * Read cursor over a string: peek returns the current character or -1 at the end, and next
     * advances one position.
     */
    public class Source {
        private final String str;
        private int pos;

        public Source(String str) {
            this.str = str;
        }

        public final int peek() {
            if (this.pos < this.str.length()) {
                return this.str.charAt(this.pos);
            }
            // EOF
            return -1;
        }

        public final void next() {
            this.pos++;
        }
    }

    public class Parser extends Source {
        /**
         * The distinct letters of true and false; bool reads the longest run of them, so only
         * lowercase literals are read.
         */
        private static final String specifiedValueChars = "truefals";

        public Parser(String str) {
            super(str);
        }

        public final boolean isSpecifiedChar(int ch) {
            return specifiedValueChars.indexOf(ch) >= 0;
        }

        /**
         * Fails unless the run spells exactly true or false, so an operand left unreplaced, such
         * as "x1", reads as an empty run and throws PhotonModuleException.
         */
        public final boolean bool() throws PhotonModuleException {
            StringBuilder sb = new StringBuilder();
            int ch;
            while ((ch = peek()) >= 0 && isSpecifiedChar(ch)) {
                sb.append((char) ch);
                this.next();
            }
            if (!"true".equals(sb.toString().toLowerCase()) && !"false".equals(sb.toString().toLowerCase())) {
                throw new PhotonModuleException("評価済みの文字列で、\"true\"でも\"false\"でもない文字列が混入しています。", null);
            }
            return Boolean.parseBoolean(sb.toString());
        }

        /**
         * Evaluates left to right with no precedence between and and or: "true or false and false"
         * becomes (true or false) and false, which is false. Every operand is parsed and
         * evaluated, with no short-circuiting.
         */
        public final boolean expr() throws PhotonModuleException {
            boolean x = this.factor();
            while (true) {
                switch (this.peek()) {
                    case 'a':
                        StringBuffer sb = new StringBuffer();
                        sb.append((char) this.peek());
                        // The cursor moves onto the third character and passes it only when the
                        // three characters spell and.
                        for (int i = 0; i < 2; i++) {
                            this.next();
                            sb.append((char) this.peek());
                        }
                        if ("and".equals(sb.toString())) {
                            this.next();
                            boolean r = this.factor();
                            x &= r;
                        }
                        break;

                    case 'o':
                        sb = new StringBuffer();
                        sb.append((char) this.peek());
                        for (int i = 0; i < 1; i++) {
                            this.next();
                            sb.append((char) this.peek());
                        }
                        if ("or".equals(sb.toString())) {
                            this.next();
                            boolean r = this.factor();
                            x |= r;
                        }
                        break;

                    // Any other character, including ')' and the end marker -1, ends this
                    // expression so that factor can consume the closing parenthesis.
                    default:
                        return x;
                }
            }
        }

        /**
         * Skips spaces, reads a parenthesised sub-expression or a literal, then skips trailing
         * spaces so that expr sees the next operator letter; a missing ')' is not reported.
         */
        public final boolean factor() throws PhotonModuleException {
            this.spaces();

            boolean ret;

            if (this.peek() == '(') {
                this.next();
                ret = this.expr();
                if (this.peek() == ')') {
                    this.next();
                }
            } else {
                ret = bool();
            }

            this.spaces();

            return ret;
        }

        /**
         * Only the space character is skipped, not tabs or line breaks.
         */
        public void spaces() {
            while (this.peek() == ' ') {
                this.next();
            }
        }
    }

    protected static class SettingValueType {
        public static final String OPERATOR = "operator";
        public static final String VALUE = "value";
    }

    protected static class OperatorType {
        public static final String EQUALS = "==";
        public static final String NOT_EQUALS = "!=";
        public static final String IS_EMPTY = "isempty";
    }

    @Override
    public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
        this.dto = context.getDto();
        this.logger.info(String.format("---->[condition_layout]:[%s]", this.conditionLayout));
        // A key that gets no entry here stays as text in the layout and makes the parser throw.
        Map<String, Boolean> cond = this.evaluateConditionValues();
        String embededCond = this.embedValuesToLayout(cond);
        this.logger.info(String.format("---->[embedValuesToLayout]:[%s]", embededCond));

        // 計算
        boolean ret = new Parser(embededCond).expr();

        ModuleResult result = new ModuleResult();
        if (ret) {
            // 一致の場合
            this.logger.info("---->[is_equals]");
            result.getReturnData().put("result_code", this.getIsEqualRetCode());
            result.setResultCode("is_equal");
        } else {
            // 一致じゃない場合
            this.logger.info("---->[is_not_equal]");
            result.getReturnData().put("result_code", this.getIsNotEqualRetCode());
            result.setResultCode("is_not_equal");
        }

        return result;
    }

    /**
     * For each key, the first operator item gives the operator, the first value item becomes the
     * source and the second the destination, each resolved against the DTO. For example value X,
     * operator "==", value Y puts Objects.equals(X, Y) under the key. Keys lacking a source,
     * operator or destination, or whose operator is not ==, != or isempty, get no entry.
     */
    private Map<String, Boolean> evaluateConditionValues() {
        Map<String, Boolean> ret = new HashMap<>();

        for (Map.Entry<String, Object> e : this.conditionValues.entrySet()) {
            String key = e.getKey();
            List<Map<String, Object>> list = (List<Map<String, Object>>) e.getValue();

            Object src = null;
            boolean srcSet = false;
            String op = null;
            boolean opSet = false;
            Object dst = null;
            boolean dstSet = false;
            for (Map<String, Object> mp : list) {
                String operateType = (String) mp.get("operate_type");
                Object content = mp.get("content");
                if (SettingValueType.OPERATOR.equals(operateType)) {
                    if (!opSet) {
                        op = (String) content;
                        opSet = true;
                    }
                    // An isempty operator needs no destination, so it marks the destination as
                    // already supplied.
                    if (OperatorType.IS_EMPTY.equals(content)) {
                        dstSet = true;
                    }
                    continue;
                }

                if (SettingValueType.VALUE.equals(operateType)) {
                    if (!srcSet) {
                        src = ParamUtil.getParamObjectValueByType(content, this.dto);
                        srcSet = true;
                        continue;
                    }
                    if (!dstSet) {
                        dst = ParamUtil.getParamObjectValueByType(content, this.dto);
                        dstSet = true;
                    }
                }
            }

            if (srcSet && opSet && dstSet) {
                if (OperatorType.EQUALS.equals(op)) {
                    ret.put(key, Objects.equals(src, dst));
                } else if (OperatorType.NOT_EQUALS.equals(op)) {
                    ret.put(key, !Objects.equals(src, dst));
                } else if (OperatorType.IS_EMPTY.equals(op)) {
                    boolean retVal = true;

                    // A null source counts as empty; Lists, Maps and Strings are tested for
                    // emptiness.
                    if (src != null) {
                        if (src instanceof List) {
                            retVal = CollectionUtils.isEmpty((List) src);
                        } else if (src instanceof Map) {
                            retVal = MapUtils.isEmpty((Map) src);
                        } else if (src instanceof String) {
                            retVal = StringUtils.isEmpty((String) src);
                        }
                    }

                    ret.put(key, retVal);
                }
            }
        }

        return ret;
    }

    /**
     * 比較結果をconditionLayoutに埋め込む
     * 
     * @param values
     * @return
     */
    private String embedValuesToLayout(Map<String, Boolean> values) {
        String ret = this.conditionLayout;

        for (Map.Entry<String, Boolean> e : values.entrySet()) {
            // The key is replaced only where it stands alone, bounded by the start, the end,
            // whitespace or a parenthesis, so with a=true and ab=false "(a and ab)" becomes "(true
            // and false)"; Pattern.quote makes regex characters in keys literal.
            ret = ret.replaceAll("(?<=^|[\\s()])" + Pattern.quote(e.getKey()) + "(?=$|[\\s()])", e.getValue().toString());
        }

        return ret;
    }

    public String getIsEqualRetCode() {
        return isEqualRetCode;
    }

    public void setIsEqualRetCode(String isEqualRetCode) {
        this.isEqualRetCode = isEqualRetCode;
    }

    public String getIsNotEqualRetCode() {
        return isNotEqualRetCode;
    }

    public void setIsNotEqualRetCode(String isNotEqualRetCode) {
        this.isNotEqualRetCode = isNotEqualRetCode;
    }

    public String getConditionLayout() {
        return conditionLayout;
    }

    public void setConditionLayout(String conditionLayout) {
        this.conditionLayout = conditionLayout;
    }

    public Map<String, Object> getConditionValues() {
        return conditionValues;
    }

    public void setConditionValues(Map<String, Object> conditionValues) {
        this.conditionValues = conditionValues;
    }

}
