package li.yapp.sdk.delegate;

import java.util.List;

import li.yapp.sdk.model.gson.fragmented.YLProductDetailJSON;

/**
 * What a product's page of images tells the product detail: the image in focus, the images
 * loaded from a page URL and the image tapped.
 */
public interface YLProductDetailItemDelegate {
    void productDetailItemDidFocus(YLProductDetailJSON.Entry entry, int entryIndex);

    void productDetailItemDidLoad(String pageUrl, List<YLProductDetailJSON.Entry> entries);

    void productDetailItemDidClick(YLProductDetailJSON.Entry entry);
}
