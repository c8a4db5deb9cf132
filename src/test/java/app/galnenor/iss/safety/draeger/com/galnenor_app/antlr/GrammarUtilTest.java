package app.galnenor.iss.safety.draeger.com.galnenor_app.antlr;

import static org.junit.Assert.*;

import org.junit.Test;

import app.galnenor.iss.safety.draeger.com.galnenor_app.AppTest;

/**
 * A qualification rule evaluated for persons of the database as ChooseTestActivity
 * evaluates it (function names and operators from the served settings; trainings, medical checks
 * and badges from the served person tables).
 */
public class GrammarUtilTest extends AppTest {

    private static final String RULE = "Lehrgang('AGT') and (Tauglichkeit('G26.3') or Abzeichen('LA-Gold'))";

    private GrammarUtil evaluate(String rule, int personId) {
        GrammarUtil grammarUtil = new GrammarUtil(rule, personId, app());
        grammarUtil.initLexerAndParser();
        grammarUtil.walkTree();
        return grammarUtil;
    }

    @Test
    public void ruleWithAndOrParenthesesHoldsForOnePersonOnly() throws Exception {
        loadSampleData();

        // Max Muster: course AGT passed, G26.3 valid, no badge
        assertFalse(evaluate(RULE, 1).notMetRequirements());
        assertTrue(GrammarPascalListener.overallResult);

        // Lea Lager: course AGT failed, badge LA-Gold: the badge satisfies the bracket, not the rule
        assertTrue(evaluate(RULE, 2).notMetRequirements());
        assertFalse(GrammarPascalListener.overallResult);
        assertTrue(GrammarPascalListener.unfulfilledRequirements.contains("Lehrgang: AGT"));
        assertFalse(GrammarPascalListener.unfulfilledRequirements.contains("Abzeichen: LA-Gold"));

        // without the brackets "and" binds first, so the badge alone is enough
        assertFalse(evaluate("Lehrgang('AGT') and Tauglichkeit('G26.3') or Abzeichen('LA-Gold')", 2).notMetRequirements());
    }

    @Test
    public void configuredOperatorsAreTranslated() throws Exception {
        loadSampleData();
        app().getSystemInfo().setPlausibAndOperator("und");
        app().getSystemInfo().setPlausibOrOperator("oder");

        GrammarUtil grammarUtil = evaluate("Lehrgang('AGT') UND (Abzeichen('LA-Gold') oder Tauglichkeit('G26.3'))", 1);
        assertEquals("Lehrgang('AGT') and (Abzeichen('LA-Gold') or Tauglichkeit('G26.3'))", grammarUtil.getInput());
        assertFalse(grammarUtil.notMetRequirements());
        assertTrue(GrammarPascalListener.overallResult);

        // an operator word inside a name stays: Max Muster passed the course named in full (GrUNDlehrgang)
        grammarUtil = evaluate("Lehrgang('ATEMSCHUTZ-GRUNDLEHRGANG') und Tauglichkeit('G26.3')", 1);
        assertEquals("Lehrgang('ATEMSCHUTZ-GRUNDLEHRGANG') and Tauglichkeit('G26.3')", grammarUtil.getInput());
        assertFalse(grammarUtil.notMetRequirements());
    }
}
