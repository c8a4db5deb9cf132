package app.galnenor.iss.safety.draeger.com.galnenor_app.antlr;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link GrammarParser}. Kept here instead of the generated one: enterExpression and
 * enterFunction return the evaluated value (the generated contexts ignore it).
 */
public interface GrammarListener extends ParseTreeListener {

    void enterStart(GrammarParser.StartContext ctx);

    void exitStart(GrammarParser.StartContext ctx);

    boolean enterExpression(GrammarParser.ExpressionContext ctx);

    void exitExpression(GrammarParser.ExpressionContext ctx);

    boolean enterFunction(GrammarParser.FunctionContext ctx);

    void exitFunction(GrammarParser.FunctionContext ctx);

    void enterParamList(GrammarParser.ParamListContext ctx);

    void exitParamList(GrammarParser.ParamListContext ctx);

    void enterParam(GrammarParser.ParamContext ctx);

    void exitParam(GrammarParser.ParamContext ctx);
}
