/*
 * Models a stamp card feed. The feed has appearance plus header, footer and history blocks of one
 * shared shape. Each entry has background, stamp and badge images with their source, type and
 * size. The feed's updated value serves as the signature.
 */
package li.yapp.sdk.model.gson.fragmented;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.model.gson.YLAppearance;
import li.yapp.sdk.model.gson.YLCommonEntry;
import li.yapp.sdk.model.gson.YLCommonJSON;
import li.yapp.sdk.model.gson.YLContent;
import li.yapp.sdk.model.gson.YLFeed;
import li.yapp.sdk.model.gson.YLLink;

public class YLStampcardJSON extends YLCommonJSON {
    public Feed feed = new Feed();

    @Override
    public String signature() {
        return feed.updated.toString();
    }

    /**
     * アイコン等一覧
     */
    public static class Feed extends YLFeed<Entry> {
        public YLAppearance appearance = new YLAppearance();
        /**
         * Header, footer and history have no initial value, so each stays null when the JSON
         * leaves it out, unlike appearance.
         */
        public Header header;
        public Header footer;
        public Header history;
    }

    /**
     * スタンプカード情報
     */
    public static class Entry extends YLCommonEntry {
        public StampImage image = new StampImage();
    }

    /**
     * 画像
     */
    public static class StampImage {
        public Image background = new Image();
        public Image stamp = new Image();
        public Image badge = new Image();

        /**
         * One image: source, type and a size whose width and height default to 0.
         */
        public static class Image {
            public String _src = "";
            public String _type = "";
            public Size size = new Size();
        }

        public static class Size {
            public int width = 0;
            public int height = 0;
        }
    }

    /**
     * カードヘッダ?
     */
    public static class Header {
        public YLAppearance appearance = new YLAppearance();
        public YLContent content = new YLContent();
        public String title = "";
        public List<YLLink> link = new ArrayList<>();
    }
}
