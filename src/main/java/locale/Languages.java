package locale;

/**
 * Language codes the app offers, in the order of the Settings chips.
 */
public class Languages {
    public static final String ENGLISH = "en";
    public static final String HINDI = "hi";
    public static final String TELUGU = "te";
    public static final String BENGALI = "bn";
    public static final String MARATHI = "mr";
    public static final String KANNADA = "kn";
    public static final String TAMIL = "ta";
}
