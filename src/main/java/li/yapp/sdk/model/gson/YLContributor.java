/*
 * Gson model for a contributor with a switching restriction code, which is 0 for no limit or 1 for
 * purchase.
 */
package li.yapp.sdk.model.gson;

public class YLContributor {

    /* SWITCHING_RESTRICTION
    0: nolimit
    1: purchase
    */
    public static final int SWITCHING_RESTRICTION_NOLIMIT = 0;
    public static final int SWITCHING_RESTRICTION_PURCHASE = 1;
    
    public String name;
    public String uri;
    public int switching_restriction = SWITCHING_RESTRICTION_NOLIMIT;

    public boolean hasActivationCode(String code) {
        // True only for a non-empty code that the uri ends with right after "=". For example, code
        // "A1" matches a uri ending in "=A1".
        return (code != null && ! code.isEmpty()) ? (uri.endsWith("=" + code)) : false;
    }
}
