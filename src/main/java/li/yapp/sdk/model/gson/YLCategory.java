package li.yapp.sdk.model.gson;

public class YLCategory {
    /**
     * scheme
     */
    public String _scheme;
    /**
     * term
     */
    public String _term;

    /**
     * label
     */
    public String _label;

    /**
     * static factory method
     * @param scheme スキーマ
     * @param term　値
     */
    public static YLCategory build(String scheme, String term) {
        // Only scheme and term are set; _label stays null.
        YLCategory ret = new YLCategory();
        ret._scheme = scheme;
        ret._term = term;
        return ret;

    }
}
