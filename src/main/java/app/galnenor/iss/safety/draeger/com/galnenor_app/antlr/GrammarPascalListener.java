/*
 * Evaluates a parsed requirement expression for one person. enterExpression walks the expression
 * tree recursively and combines operands with 'and' or 'or'. enterFunction matches each
 * upper-cased function name against the configured names and checks it through the DAO, with the
 * parameters stripped of single quotes. Each failed check adds a readable message to the static
 * unfulfilledRequirements list, which enterStart clears, and exitExpression stores the evaluated
 * value in the static overallResult. Both statics are shared by every instance, so a walk must
 * finish before GrammarUtil.notMetRequirements reads them, and the next walk overwrites them.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.antlr;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.GrammarEvaluationDAO;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrammarPascalListener implements GrammarListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(GrammarPascalListener.class);

    /**
     * Messages for failed checks, in order of first failure; each message appears at most once
     * because every add is guarded by contains.
     */
    public static List<String> unfulfilledRequirements = new ArrayList<>();
    private final int pvLfdNr;
    private final GalnenorApp app;
    private final GrammarEvaluationDAO grammarEvaluationDAO;

    /**
     * enterStart does not reset this, so it keeps the previous walk's value until an expression of
     * the new walk is exited.
     */
    public static boolean overallResult = false;

    /**
     * Builds its own DAO from the app; pvLfdNr is the person number GrammarUtil passes in, and
     * every DAO check uses it.
     */
    public GrammarPascalListener(GalnenorApp galnenorApp, int pvLfdNr) {
        this.pvLfdNr = pvLfdNr;
        this.app = galnenorApp;
        this.grammarEvaluationDAO = new GrammarEvaluationDAO(galnenorApp);
    }

    /**
     * Same as the other constructor but uses the given DAO instead of creating one.
     */
    public GrammarPascalListener(int pvLfdNr, GalnenorApp app, GrammarEvaluationDAO dao) {
        this.pvLfdNr = pvLfdNr;
        this.app = app;
        this.grammarEvaluationDAO = dao;
    }

    @Override
    public void enterStart(GrammarParser.StartContext ctx) {
        // clear the list
        unfulfilledRequirements.clear();
    }

    @Override
    public boolean enterExpression(GrammarParser.ExpressionContext ctx) {

        // a single function call
        if (ctx.children.size() == 1) return enterFunction(ctx.function());

        // expression in parentheses
        if(ctx.getChild(0).getText().equals("(")){

            return enterExpression((GrammarParser.ExpressionContext) ctx.getChild(1));

        }

        // between two expressions
        else {
            // evaluate both operands
            boolean left = enterExpression((GrammarParser.ExpressionContext) ctx.getChild(0));
            // Both sides are evaluated before the operator is looked at, with no short-circuit, so
            // every failing function on either side records its message even when the result is
            // already decided.
            boolean right = enterExpression((GrammarParser.ExpressionContext) ctx.getChild(2));

            String s = ctx.getChild(1).getText();
            if ("and".equals(s)) {
                return left && right;
            }
            if ("or".equals(s)) {
                return left || right;
            }
        }

        // we have an error here
        LOGGER.error("Unknown operator: {}", ctx.getChild(1).getText());
        // Reached only when the middle child is neither 'and' nor 'or'; the match is
        // case-sensitive, which is why GrammarUtil rewrites the configured operators to these
        // lowercase words before parsing.
        return false;
    }

    @Override
    public void exitExpression(GrammarParser.ExpressionContext ctx) {
        // The walker exits child expressions before their parent, and each exit re-evaluates that
        // whole subtree, so nested checks run once per enclosing expression and the last
        // expression exited decides overallResult; the contains guard keeps repeated failures from
        // duplicating messages.
        overallResult = enterExpression(ctx);
    }

    @Override
    public boolean enterFunction(GrammarParser.FunctionContext ctx) {

        // the function is always a func(param, param) function
        String functionName;
        boolean result;
        // An empty name yields false without adding any message.
        if (ctx.ID().getText() != null && !ctx.ID().getText().isEmpty()) {
            // Compared upper-cased, so a configured name only matches if it is upper case;
            // Objects.equals lets an unset configured name simply not match.
            functionName = ctx.ID().getText().toUpperCase();

            if (Objects.equals(functionName, app.getSystemInfo().getPlausibLehrgang())) {
                    result = evaluateLehrang(ctx);
            }else if (Objects.equals(functionName, app.getSystemInfo().getPlausibTauglichkeit())) {
                result = evaluateTauglichkeit(ctx);
            }else if (Objects.equals(functionName, app.getSystemInfo().getPlausibFahrerlaubnis())) {
                result = evaluateFahrerlaubnis(ctx);
            }else if (Objects.equals(functionName, app.getSystemInfo().getPlausibAbzeichen())) {
                result = evaluateAbzeichen(ctx);
            }else if (Objects.equals(functionName, app.getSystemInfo().getPlausibAusweis())) {
                result = evaluateAusweis(ctx);
            }else if (Objects.equals(functionName, app.getSystemInfo().getPlausibAktivejahre())) {
                result = evaluateAktivejahre(ctx);
            }else if (Objects.equals(functionName, app.getSystemInfo().getPlausibDienstgrad())) {
                result = evaluateDienstgrad(ctx);
            }else if (Objects.equals(functionName, app.getSystemInfo().getPlausibDienstellung())) {
                result = evaluateDienstellung(ctx);
            }else if (Objects.equals(functionName, app.getSystemInfo().getPlausibMindestalter())) {
                result = evaluateMindestalter(ctx);
            } else {
                // we have a special function name that cannot be matched to any evaluation function -> something went really wrong here
                LOGGER.error("Unknown function: {}", functionName);
                // An unknown name is false but adds no message, so the overall result can be false
                // with an empty list, which GrammarUtil.notMetRequirements then does not report.
                result = false;
            }

        }
        else {
            result = false;
        }
        return result;
    }

    boolean evaluateLehrang(GrammarParser.FunctionContext ctx) {

        // Only the first parameter is checked; any further parameters are ignored here but still
        // appear in the message built by evaluateResult.
        return evaluateResult(this.grammarEvaluationDAO.evaluateLehrgang(ctx.paramList().param(0).getText().replace("'", ""), pvLfdNr), ctx);

    }

    boolean evaluateTauglichkeit(GrammarParser.FunctionContext ctx) {

        // Tauglichkeit, Abzeichen and Ausweis share evaluateGeneralRequirements with different
        // fixed names and a flag; only Abzeichen passes true.
        return evaluateResult(this.grammarEvaluationDAO.evaluateGeneralRequirements("PV_UNTSU", "UNTERSUCH", ctx.paramList().param(0).getText().replace("'", ""), false, pvLfdNr), ctx);

    }

    boolean evaluateFahrerlaubnis(GrammarParser.FunctionContext ctx) {

        // Unlike the single-value checks, all parameters are passed as one list.
        return evaluateResult(this.grammarEvaluationDAO.evaluateGeneralRequirementsList("PV_FSCHE", "FSCHEIN", convertParamsToList(ctx.paramList()), false, pvLfdNr), ctx);

    }
    boolean evaluateAbzeichen(GrammarParser.FunctionContext ctx) {

        return evaluateResult(this.grammarEvaluationDAO.evaluateGeneralRequirements("PV_ABZNA", "ABZNACHW", ctx.paramList().param(0).getText().replace("'", ""), true, pvLfdNr), ctx);

    }
    boolean evaluateAusweis(GrammarParser.FunctionContext ctx) {

        return evaluateResult(this.grammarEvaluationDAO.evaluateGeneralRequirements("PV_AUSW", "BEZEICH", ctx.paramList().param(0).getText().replace("'", ""), false, pvLfdNr), ctx);

    }

    /**
     * Always fails, so any expression using it records its message and is false unless it is or-ed
     * with a true operand.
     */
    private boolean evaluateAktivejahre(GrammarParser.FunctionContext ctx) {

        // always counted as unfulfilled
        return evaluateResult(false, ctx);
    }

    boolean evaluateDienstgrad(GrammarParser.FunctionContext ctx) {
        // gender-specific menu texts? Then we get the matching values here
        List<String> params = convertParamsToList(ctx.paramList());
        List<String> resultParams = new ArrayList<>();

        for (String param : params) {

            // check if the param is gender specific
            List<String> resultGenderMenuList = this.grammarEvaluationDAO.getGenderMenuValues(param, "DIENSTGRAD/BEFÖRDERUNG");

            // Example: if a parameter has gender-specific values X and Y, those two replace it and
            // the parameter itself is searched only if it is among them; with no such values it is
            // searched as given.
            if (resultGenderMenuList.isEmpty()){
                // is not gender specific
                resultParams.add(param);
            }else {
                resultParams.addAll(resultGenderMenuList);
            }
        }
        return evaluateResult(this.grammarEvaluationDAO.evaluateGeneralRequirementsList("PV_DN_GR", "DNST_GR", resultParams, false, pvLfdNr), ctx);
    }
    boolean evaluateDienstellung(GrammarParser.FunctionContext ctx) {
        // gender-specific menu texts? Then we get the matching values here
        List<String> params = convertParamsToList(ctx.paramList());
        List<String> resultParams = new ArrayList<>();

        for (String param : params) {

            // check if the param is gender specific
            List<String> resultGenderMenuList = this.grammarEvaluationDAO.getGenderMenuValues(param, "DIENSTSTELLUNG/FUNKTION");
            // Same expansion as for Dienstgrad, against the other menu name.
            if (resultGenderMenuList.isEmpty()){
                // is not gender specific
                resultParams.add(param);
            }else {
                resultParams.addAll(resultGenderMenuList);
            }
        }

        return evaluateResult(this.grammarEvaluationDAO.evaluateGeneralRequirementsList("PV_DN_ST", "DNST_ST", resultParams, false, pvLfdNr), ctx);

    }
    boolean evaluateMindestalter(GrammarParser.FunctionContext ctx) {

        // A null age from the DAO is treated as unfulfilled.
        Integer resultMindestalter = this.grammarEvaluationDAO.evaluateMindestalter(pvLfdNr);

        // The required minimum is the first parameter without quotes and must parse as an integer.
        return evaluateMindestalterResult(resultMindestalter, ctx, ctx.paramList().param(0).getText().replace("'", ""));

    }

    List<String> convertParamsToList(GrammarParser.ParamListContext ctx) {

        // Every single quote is removed, including any inside a value.
        List<String> val = new ArrayList<>();
        //all params
        for (GrammarParser.ParamContext paramContext : ctx.param()) {
            // add the params to the list in given order
            val.add(paramContext.getText().replace("'", ""));
        }
        return val;
    }

    private boolean evaluateResult(boolean result, GrammarParser.FunctionContext ctx) {
        // The message uses the function name as written, not upper-cased, followed by the
        // parameter text without quotes; a successful check adds nothing.
        String errorType = ctx.ID().getText() + ": " + ctx.paramList().getText().replace("'", "");
        if (!result  && !unfulfilledRequirements.contains(errorType)) {
            unfulfilledRequirements.add(errorType);
        }
        return result;
    }

    private boolean evaluateMindestalterResult(Integer result, GrammarParser.FunctionContext ctx, String param) {

        boolean resultbool = false;
        String errorType = ctx.ID().getText() + ": " + ctx.paramList().getText().replace("'", "") + " (ist )";

        // With a null age the message ends in '(ist )'. If that message is already listed, the
        // method falls through, builds a '(ist null)' message that the null checks below never
        // add, and still returns false.
        if(result==null&&!unfulfilledRequirements.contains(errorType))
        {
            unfulfilledRequirements.add(errorType);
            return false;
        }


        errorType = ctx.ID().getText() + ": " + ctx.paramList().getText().replace("'", "") + " (ist " + result + ")";
        // Example: minimum '18' and age 17 adds a message ending '(ist 17)' and returns false; age
        // 18 or more returns true with no message. parseInt runs only for a non-null age.
        if (result != null && result < Integer.parseInt(param) && !unfulfilledRequirements.contains(errorType)) {
            unfulfilledRequirements.add(errorType);
        }
        if(result != null && result >= Integer.parseInt(param))
            resultbool = true;
        return resultbool;
    }

    /**
     * The remaining callbacks do nothing: parameters are read directly from the FunctionContext
     * during evaluation, and results live only in the two static fields.
     */
    @Override
    public void enterEveryRule(ParserRuleContext ctx) {
        // NOOP
    }

    @Override
    public void enterParamList(GrammarParser.ParamListContext ctx) {
        // NOOP
    }

    @Override
    public void enterParam(GrammarParser.ParamContext ctx) {
        // NOOP
    }

    @Override
    public void visitTerminal(TerminalNode node) {
        // NOOP
    }

    @Override
    public void visitErrorNode(ErrorNode node) {
        // NOOP
    }

    @Override
    public void exitEveryRule(ParserRuleContext ctx) {
        // NOOP
    }

    @Override
    public void exitFunction(GrammarParser.FunctionContext ctx) {
        // NOOP
    }

    @Override
    public void exitStart(GrammarParser.StartContext ctx) {
        // NOOP
    }

    @Override
    public void exitParamList(GrammarParser.ParamListContext ctx) {
        // NOOP
    }

    @Override
    public void exitParam(GrammarParser.ParamContext ctx) {
        // NOOP
    }

}
