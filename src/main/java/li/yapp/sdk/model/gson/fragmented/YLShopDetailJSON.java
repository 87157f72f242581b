/*
 * A shop detail response, which reuses the shop feed model unchanged.
 */
package li.yapp.sdk.model.gson.fragmented;

public class YLShopDetailJSON extends YLShopJSON {
}
