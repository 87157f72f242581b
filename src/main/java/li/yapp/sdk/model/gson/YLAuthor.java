/*
 * Gson model of an author's name, empty when the JSON has none.
 */
package li.yapp.sdk.model.gson;

public class YLAuthor {
    public String name = "";
}
