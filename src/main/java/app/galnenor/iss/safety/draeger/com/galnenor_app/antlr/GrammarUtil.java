package app.galnenor.iss.safety.draeger.com.galnenor_app.antlr;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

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
     * Plain text replacement hits every occurrence, including inside function names or parameters.
     * Only the configured spelling and its upper-case form are replaced; with "und" configured,
     * "Und" stays. Newlines are dropped rather than turned into spaces, so text on adjacent lines
     * is joined.
     */
    void translateInput() {

        // replace the configured AND and OR operators
        this.input = this.input.replace(app.getSystemInfo().getPlausibAndOperator(), "and");
        this.input = this.input.replace(app.getSystemInfo().getPlausibAndOperator().toUpperCase(), "and");
        this.input = this.input.replace(app.getSystemInfo().getPlausibOrOperator(), "or");
        this.input = this.input.replace(app.getSystemInfo().getPlausibOrOperator().toUpperCase(), "or");
        // only single line input possible
        this.input = this.input.replace("\n", "");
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
