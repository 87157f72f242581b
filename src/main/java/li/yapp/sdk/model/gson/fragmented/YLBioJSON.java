/*
 * Gson model for a bio feed whose entries are laid out by appearance settings read from each
 * entry's categories. generateCategoryAppearance turns the "appearance?" category values into a
 * CategoryAppearance of sizes, colors and gravities. That appearance is built lazily by
 * getCategoryAppearance, or for all top-level entries at once by
 * Feed.generateEntryCategoryAppearance. getViewType then combines it with the entry's text, image,
 * video and link checks to pick one of four view types. The JSON signature is the feed's updated
 * date as a string.
 */
package li.yapp.sdk.model.gson.fragmented;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.gson.YLCommonJSON;
import li.yapp.sdk.model.gson.YLContent;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLFeed;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.YLVideo;
import li.yapp.sdk.util.YLStringUtil;

public class YLBioJSON extends YLCommonJSON {

    /**
     * Entry of the bio feed. It can itself hold a list of child entries and a carousel appearance
     * block.
     */
    public static class Entry extends YLEntry {

        /**
         * View types returned by getViewType.
         */
        public static final int IMAGE_TYPE_ELSE = 0;
        public static final int IMAGE_TYPE_IMAGE_ONLY = 1;
        public static final int IMAGE_TYPE_TEXT_ONLY = 2;
        public static final int IMAGE_TYPE_COUNTDOWN = 3;

        public String published = "";
        public YLVideo video = new YLVideo();
        @SerializedName(value = "expiration-date")
        public String expiration_date = "";
        @SerializedName(value = "summary-used")
        public String summary_used = "";
        public List<Entry> entry = new ArrayList<>();
        public CarouselAppearance appearance = new CarouselAppearance();

        /**
         * Transient fields are neither read from nor written to JSON by Gson; they only keep
         * runtime values on the entry. isCarouselAutoScroll starts as null rather than false.
         */
        public transient Boolean isCarouselAutoScroll = null;
        public transient int carouselScrollPosition = 0;
        public transient int carouselScrollOffset = 0;
        public transient String searchText = "";

        public String placeholder = "";

        private transient CategoryAppearance categoryAppearance = null;

        /**
         * Builds the appearance on first use and returns the same object afterwards.
         */
        public CategoryAppearance getCategoryAppearance(Context context) {
            if (categoryAppearance == null) {
                generateCategoryAppearance(context);
            }
            return categoryAppearance;
        }

        private void generateCategoryAppearance(Context context) {
            if (categoryAppearance == null) {
                // Each value is read from the category list under the key "appearance?" plus its
                // name. A missing key falls back either to the values set below or to the
                // CategoryAppearance defaults.
                float density = YLApplication.getDensity(context);
                TextView textView = new TextView(context);
                // The fallback color and text size come from a fresh TextView made with this
                // context; getTextSize gives the size in pixels.
                int defaultColor = textView.getTextColors().getDefaultColor();
                float defaultTextSize = textView.getTextSize();

                CategoryAppearance a = new CategoryAppearance();
                if (category.hasCategoryAppearance(context, "margin")) {
                    // The CSS-style value is handed to YLStringUtil.cssPositionToAndroidPosition
                    // together with the screen density. When the key is absent, margin, padding
                    // and border width stay empty arrays.
                    a.margin = YLStringUtil.cssPositionToAndroidPosition(category.getCategoryAppearance(context, "margin"), density);
                }
                if (category.hasCategoryAppearance(context, "padding")) {
                    a.padding = YLStringUtil.cssPositionToAndroidPosition(category.getCategoryAppearance(context, "padding"), density);
                }
                if (category.hasCategoryAppearance(context, "border-width")) {
                    a.border_width = YLStringUtil.cssPositionToAndroidPosition(category.getCategoryAppearance(context, "border-width"), density);
                }
                if (category.hasCategoryAppearance(context, "border-color")) {
                    // border_color has no fallback and stays 0 when the key is absent.
                    a.border_color = Color.parseColor(category.getCategoryAppearance(context, "border-color"));
                }
                if (category.hasCategoryAppearance(context, "text-color")) {
                    // Color.parseColor throws IllegalArgumentException on a string it does not
                    // accept. Nothing here catches it, so the exception leaves
                    // generateCategoryAppearance before categoryAppearance is set.
                    a.text_color = Color.parseColor(category.getCategoryAppearance(context, "text-color"));
                } else {
                    a.text_color = defaultColor;
                }
                if (category.hasCategoryAppearance(context, "text-font-size")) {
                    // This size and the detail size are parsed as floats, while the accessory size
                    // uses Integer.parseInt. For that one, a value such as "14.5" throws
                    // NumberFormatException.
                    a.text_font_size = Float.parseFloat(category.getCategoryAppearance(context, "text-font-size"));
                } else {
                    a.text_font_size = defaultTextSize;
                }
                if (category.hasCategoryAppearance(context, "text-align")) {
                    // Alignment 1 maps to Gravity.CENTER and 2 to END with vertical centering. 0,
                    // or any other number such as 7, maps to START with vertical centering.
                    // text_align itself stays -1 when the key is absent.
                    a.text_align = Integer.parseInt(category.getCategoryAppearance(context, "text-align"));
                    if (a.text_align != CategoryAppearance.TEXT_ALIGN_LEFT) {
                        if (a.text_align == CategoryAppearance.TEXT_ALIGN_CENTER) {
                            a.text_gravity = Gravity.CENTER;
                        } else if (a.text_align == CategoryAppearance.TEXT_ALIGN_RIGHT) {
                            a.text_gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                        } else {
                            a.text_gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                        }
                    } else {
                        a.text_gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                    }
                } else {
                    a.text_gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                }
                if (category.hasCategoryAppearance(context, "detailtext-color")) {
                    a.detailtext_color = Color.parseColor(category.getCategoryAppearance(context, "detailtext-color"));
                } else {
                    a.detailtext_color = defaultColor;
                }
                if (category.hasCategoryAppearance(context, "detailtext-font-size")) {
                    // Parsed as a float so that fractional sizes are accepted.
                    a.detailtext_font_size = Float.parseFloat(category.getCategoryAppearance(context, "detailtext-font-size"));
                } else {
                    a.detailtext_font_size = defaultTextSize;
                }
                if (category.hasCategoryAppearance(context, "detailtext-align")) {
                    // Same mapping as for the main text: "1" gives CENTER, "2" gives END, and
                    // anything else gives START.
                    a.detailtext_align = Integer.parseInt(category.getCategoryAppearance(context, "detailtext-align"));
                    if (a.detailtext_align != CategoryAppearance.TEXT_ALIGN_LEFT) {
                        if (a.detailtext_align == CategoryAppearance.TEXT_ALIGN_CENTER) {
                            a.detailtext_gravity = Gravity.CENTER;
                        } else if (a.detailtext_align == CategoryAppearance.TEXT_ALIGN_RIGHT) {
                            a.detailtext_gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                        } else {
                            a.detailtext_gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                        }
                    } else {
                        a.detailtext_gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                    }
                } else {
                    a.detailtext_gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                }
                if (category.hasCategoryAppearance(context, "primary-column-width-fraction")) {
                    // Defaults to 1. getViewType picks the image-only or text-only type only when
                    // this is exactly 1, so a value of "0.5" sends the entry to IMAGE_TYPE_ELSE.
                    a.primary_column_width_fraction = Float.parseFloat(category.getCategoryAppearance(context, "primary-column-width-fraction"));
                } else {
                    a.primary_column_width_fraction = 1;
                }
                if (category.hasCategoryAppearance(context, "width-fraction")) {
                    a.width_fraction = Float.parseFloat(category.getCategoryAppearance(context, "width-fraction"));
                } else {
                    a.width_fraction = 1;
                }
                if (category.hasCategoryAppearance(context, "background-color")) {
                    // Without the key, the background is 0, a fully transparent color int.
                    a.background_color = Color.parseColor(category.getCategoryAppearance(context, "background-color"));
                } else {
                    a.background_color = 0;
                }
                if (category.hasCategoryAppearance(context, "accessorytext-color")) {
                    a.accessorytext_color = Color.parseColor(category.getCategoryAppearance(context, "accessorytext-color"));
                } else {
                    a.accessorytext_color = defaultColor;
                }
                if (category.hasCategoryAppearance(context, "accessorytext-font-size")) {
                    // When present, the size must be a whole number; the fallback is the TextView
                    // size in pixels.
                    a.accessorytext_font_size = Integer.parseInt(category.getCategoryAppearance(context, "accessorytext-font-size"));
                } else {
                    a.accessorytext_font_size = defaultTextSize;
                }
                if (category.hasCategoryAppearance(context, "accessorytext-align")) {
                    a.accessorytext_align = Integer.parseInt(category.getCategoryAppearance(context, "accessorytext-align"));
                    if (a.accessorytext_align != CategoryAppearance.TEXT_ALIGN_LEFT) {
                        if (a.accessorytext_align == CategoryAppearance.TEXT_ALIGN_CENTER) {
                            // The gravity field is spelled accessoryext_gravity, and it follows
                            // the same 1/2/other mapping as the other texts.
                            a.accessoryext_gravity = Gravity.CENTER;
                        } else if (a.accessorytext_align == CategoryAppearance.TEXT_ALIGN_RIGHT) {
                            a.accessoryext_gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                        } else {
                            a.accessoryext_gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                        }
                    } else {
                        a.accessoryext_gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                    }
                } else {
                    a.accessoryext_gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                }
                if (category.hasCategoryAppearance(context, "background-repeat")) {
                    // Without the key, background_repeat keeps its default of 1.
                    a.background_repeat = Integer.parseInt(category.getCategoryAppearance(context, "background-repeat"));
                }
                // Assigned only after every step succeeds. A failed parse therefore leaves the
                // field null, and the next getCategoryAppearance call tries again.
                categoryAppearance = a;
            }
        }

        @Override
        public boolean hasText() {
            // Adds published, so an entry with only a published value counts as having text.
            return super.hasText() || (published != null && ! published.isEmpty());
        }

        public boolean hasImage() {
            String url = getContentImageUrl();
            // getContentImageUrl yields "" when content is not an image, so this is false in that
            // case.
            return (url != null && ! url.isEmpty());
        }

        public boolean hasVideo() {
            return (video != null && video._src != null && ! video._src.isEmpty());
        }

        public boolean hasImageLink() {
            YLLink link = findImageLink();
            // Uses the first link whose type starts with "image/" and requires its href to be
            // non-empty.
            return (link != null && link._href != null && ! link._href.isEmpty());
        }

        public boolean isSearchBar() {
            return cell_type.equals("searchbar");
        }

        /**
         * Checks run in order, and a "countdown" cell wins outright. An entry with image or video,
         * full primary width, no text, no image link and not a search bar is image only. One with
         * text, no image, video or image link, full width and not a search bar is text only.
         * Everything else is IMAGE_TYPE_ELSE. Example: an image entry with width fraction 1 and no
         * text is image only, and adding a title turns it into ELSE.
         */
        public int getViewType() {
            getContentImageUrl();
            // categoryAppearance must already be built, through getCategoryAppearance or
            // Feed.generateEntryCategoryAppearance, before this method is called.
            float primary_column_width_fraction = categoryAppearance.primary_column_width_fraction;
            if (cell_type.equals("countdown")) {
                return IMAGE_TYPE_COUNTDOWN;
            } else if ((hasImage() || hasVideo()) && primary_column_width_fraction == 1 && !hasText() && !hasImageLink() && !isSearchBar()) {
                return IMAGE_TYPE_IMAGE_ONLY;
            } else if (hasText() && (!hasImage() && !hasVideo()) && !hasImageLink() && primary_column_width_fraction == 1 && !isSearchBar()) {
                return IMAGE_TYPE_TEXT_ONLY;
            } else {
                return IMAGE_TYPE_ELSE;
            }
        }

        /**
         * A value of -1 in the size, align and gravity fields marks a value that is not set.
         * generateCategoryAppearance always sets the font sizes, fractions and gravities, but the
         * align fields stay -1 when their keys are absent.
         */
        public static class CategoryAppearance {
            /**
             * These constants are static but not final, and generateCategoryAppearance compares
             * the parsed alignment numbers against them.
             */
            public static int TEXT_ALIGN_LEFT = 0;
            public static int TEXT_ALIGN_CENTER = 1;
            public static int TEXT_ALIGN_RIGHT = 2;

            public int[]    margin = {};
            public int[]    padding = {};
            public int[]    border_width = {};
            public int      border_color = 0;
            public int      text_color = 0;
            public float    text_font_size = -1;
            public int      text_align = -1;
            public int      detailtext_color = 0;
            public float    detailtext_font_size = -1;
            public int      detailtext_align = -1;
            public float    primary_column_width_fraction = -1;
            public float    width_fraction = -1;
            public int      background_color = 0;
            public float    accessorytext_font_size = -1;
            public int      accessorytext_align = -1;
            public int      accessorytext_color = 0;
            public int      text_gravity = -1;
            public int      detailtext_gravity = -1;
            public int      accessoryext_gravity = -1;
            public int      background_repeat = 1;
        }

        /**
         * Carousel settings read by Gson from the hyphenated keys. Absent keys keep the defaults,
         * such as 5 for the auto-scroll interval and a null background.
         */
        public static class CarouselAppearance {
            public int loop = 0;
            public int paging = 0;
            @SerializedName(value = "vertical-align")
            public int vertical_align = 0;
            @SerializedName(value = "auto-scroll")
            public int auto_scroll = 0;
            @SerializedName(value = "auto-scroll-time-interval")
            public int auto_scroll_time_interval = 5;
            public CarouselBackground background = null;
        }

        public static class CarouselBackground {
            /**
             * getColor parses this string with Color.parseColor, which throws
             * IllegalArgumentException for a string it does not accept; the default parses to 0.
             */
            public String color = "#00000000";
            public int repeat = 0;
            public YLContent image = null;

            public int getColor() {
                return Color.parseColor(color);
            }
        }
    }

    public static class Feed extends YLFeed<Entry> {
        public String icon;

        /**
         * Builds the appearance of each top-level entry so that getViewType can run on it. Entries
         * nested in an entry's own list are not visited, and entries already built are skipped.
         */
        public void generateEntryCategoryAppearance(Context context) {
            for (Entry entry: entry) {
                entry.generateCategoryAppearance(context);
            }
        }
    }

    public Feed feed = new Feed();

    @Override
    public String signature() {
        // The feed's updated date, as text, identifies this JSON, so updated must be set before
        // this is called.
        return this.feed.updated.toString();
    }
}
