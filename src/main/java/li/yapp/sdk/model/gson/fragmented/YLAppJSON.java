/*
 * Gson model for an app JSON whose entries carry a base64-encoded image in content.
 * getBitmapContent decodes that string to bytes through decodeBase64Content and then to a Bitmap.
 * It returns null when content is null or empty.
 */
package li.yapp.sdk.model.gson.fragmented;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import li.yapp.sdk.model.gson.YLCommonEntry;
import li.yapp.sdk.model.gson.YLCommonFeed;

public class YLAppJSON {
    // fragmentedモデルのjsonなので
    // ベースとなる feedの中身については共通の YLCommonFeed　をつかいます
    public static class Entry extends YLCommonEntry {
        /**
         * base64でエンコードされた イメージが帰ってきます
         */
        public String content="";

        /**
         * base64 文字列をbyte[] まで変換
         * @return base64文字列 byte[]
         */
        public byte[] decodeBase64Content() {
            if(content != null && !content.isEmpty()) {
                // Base64.decode throws IllegalArgumentException if content is not valid base64.
                byte[] byteArray = Base64.decode(content, Base64.DEFAULT);
                return byteArray;
            }
            return null;
        }

        /**
         * base64 文字列をbyte[] まで変換して、ImageBitmapをデコード
         * @return　Bitmap
         */
        public Bitmap getBitmapContent() {
            byte[] dataByte = decodeBase64Content();
            Bitmap bmp=null;

            if ( dataByte != null ) {
                // BitmapFactory.decodeByteArray returns null when the bytes are not a decodable
                // image. A null result therefore means either no content or bad image data.
                bmp = BitmapFactory.decodeByteArray(dataByte, 0, dataByte.length);
            }

            return bmp;
        }
    }

    public static class Feed extends YLCommonFeed<Entry> {}

    public Feed feed = new Feed();
}
