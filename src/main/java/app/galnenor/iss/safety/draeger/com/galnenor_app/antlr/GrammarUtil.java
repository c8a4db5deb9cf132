package app.galnenor.iss.safety.draeger.com.galnenor_app.antlr;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

import java.util.regex.Pattern;

public class GrammarUtil {

    // ANTLR stuff
    private GrammarParser paser;

    //Params
    private String input;
    private final int personId;
    private final GalnenorApp app;

    public GrammarUtil(String input, int personId, GalnenorApp app) {
        this.input = input;
        this.personId = personId;
        this.app = app;
    }

    /**
     * Must run before walkTree, which uses the parser created here. Operators are translated first
     * because the listener only handles "and" and "or".
     */
    public void initLexerAndParser() {

        // translate the configured operators to [and, or]
        translateInput();

        //Init Antlr
        GrammarLexer lexer = new GrammarLexer(CharStreams.fromString(this.input));
        CommonTokenStream commonTokenStream = new CommonTokenStream(lexer);
        paser = new GrammarParser(commonTokenStream);

    }

    /**
     * Only whole words outside the quoted parameters are replaced, so function names and parameters
     * that contain the operator stay as they are. Only the configured spelling and its upper-case
     * form are replaced; with "und" configured, "Und" stays. Newlines are dropped rather than
     * turned into spaces, so text on adjacent lines is joined.
     */
    void translateInput() {

        // replace the configured AND and OR operators
        this.input = this.input.replaceAll(operator(app.getSystemInfo().getPlausibAndOperator()), "and");
        this.input = this.input.replaceAll(operator(app.getSystemInfo().getPlausibAndOperator().toUpperCase()), "and");
        this.input = this.input.replaceAll(operator(app.getSystemInfo().getPlausibOrOperator()), "or");
        this.input = this.input.replaceAll(operator(app.getSystemInfo().getPlausibOrOperator().toUpperCase()), "or");
        // only single line input possible
        this.input = this.input.replace("\n", "");
    }

    /**
     * Matches the word where no letter, digit or underscore adjoins it and an even number of single
     * quotes follows, i.e. not inside a quoted parameter.
     */
    private static String operator(String word) {
        return "(?<![\\p{L}\\p{N}_])" + Pattern.quote(word) + "(?![\\p{L}\\p{N}_])(?=(?:[^']*'[^']*')*[^']*$)";
    }

    public void walkTree() {
        GrammarParser.StartContext startContext = paser.start();

        GrammarPascalListener pascalListener = new GrammarPascalListener(app, personId);

        ParseTreeWalker walker = ParseTreeWalker.DEFAULT;
        walker.walk(pascalListener, startContext);
    }

    /**
     * Reads the listener's static state from the last walk. It is true only if some requirement
     * failed and the whole expression was false, so a failure inside a satisfied "or" does not
     * count.
     */
    public boolean notMetRequirements() {
        return !GrammarPascalListener.unfulfilledRequirements.isEmpty() && !GrammarPascalListener.overallResult;
    }

    public String getInput () {
        return this.input;
    }

}
