/*
 * String helpers for URLs, line endings, CSS-style inset shorthand, HTML attribute filtering,
 * external file paths and MD5 hex digests. The methods share no state. Only
 * fixInnterPathToGlobalPath and getAvailableExternalPath depend on app configuration, through the
 * API endpoint and the activation code.
 */
package li.yapp.sdk.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.config.YLActivationCodeManager;

import okio.ByteString;

public class YLStringUtil {

	public static boolean hasQuery (String url, String query) {
		String strToSearch = "^http.*[?&]" + query + "=.*$";
		return url.matches(strToSearch);
	}

	public static String stripCR(String body)
	{
		// CRLF must be collapsed first, otherwise it would become two newlines: "a\r\nb\rc"
		// becomes "a\nb\nc".
		String ret1 = body.replace("\r\n", "\r");
		String ret = ret1.replace("\r", "\n");
		return ret;
	}

	public static String join(String[] a, String delimiter) {
		StringBuffer sb = new StringBuffer();
		for(String x : a) {
			// The delimiter is added only after non-empty content, so leading empty strings
			// vanish: ["", "b"] joins to "b", but ["a", "", "b"] joins to "a,,b".
			if (sb.length() > 0) sb.append(delimiter);
			sb.append(x);
		}
		return sb.toString();
	}

    public static int[] cssPositionToAndroidPosition(String css) {
        return YLStringUtil.cssPositionToAndroidPosition(css, 1);
    }

    /**
     * Reads CSS shorthand order (top, right, bottom, left) and returns it as [left, top, right,
     * bottom], each multiplied by density and truncated. Example: "10 20" with density 2 gives
     * [40, 20, 40, 20].
     */
    public static int[] cssPositionToAndroidPosition(String css, float density) {
        float lInset = 0;
        float tInset = 0;
        float rInset = 0;
        float bInset = 0;

        if(css != null && !css.isEmpty()) {
            // Splitting on a single space means doubled spaces produce empty tokens. Those become
            // 0 and count toward the number of values.
            String[] parts = css.split(" ");
            List<Float> numbers = new ArrayList<Float>();
            for(String part : parts) {
                try {
                    numbers.add(Float.parseFloat(part));
                } catch (NumberFormatException e) {
                    numbers.add((float)0);
                }
            }

            // Five or more values match no case, so all insets stay 0.
            switch (numbers.size()) {
                case 1:
                    lInset = tInset = rInset = bInset =  numbers.get(0);
                    break;
                case 2:
                    tInset = numbers.get(0);
                    rInset = lInset = numbers.get(1);
                    bInset = numbers.get(0);
                    break;
                case 3:
                    tInset = numbers.get(0);
                    rInset = lInset = numbers.get(1);
                    bInset = numbers.get(2);
                    break;
                case 4:
                    tInset = numbers.get(0);
                    rInset = numbers.get(1);
                    bInset = numbers.get(2);
                    lInset = numbers.get(3);
                    break;
            }
        }
        return new int[] { (int)(lInset * density) , (int)(tInset * density) ,
                (int)(rInset * density) , (int)(bInset * density) };
    }

	/**
	 * 内部パス(native://~)をグローバルパス(http://)に変換する
	 */
	public static String fixInnterPathToGlobalPath(Context ctx, String url) {
		if (url == null || url.isEmpty()) {
			return "";
		}
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        YLAPIUtil.Endpoint endpoint = YLAPIUtil.endpoint(ctx);
        if (scheme != null && (scheme.equals("") || scheme.equals("native"))) {
            // ドメインを補完
            // 内部パス => グローバルパスに
            url = url.replace(scheme+":", endpoint.getScheme()+"://" + endpoint.getHost() + ":" + endpoint.getPort() + "/api");
        }
        return url;
	}

	public static String escapeForHTMLAttribute(String str) {
		if(str == null) {
			return "";
		}

		// Characters outside the allowed set are removed rather than escaped, so "a b\"c" becomes
		// "abc".
		return str.replaceAll("[^a-zA-Z0-9_:\\.\\-\\[\\]]", "");
	}


	public static File getAvailableExternalPath(Context context, String fileName) {
		// The folder is named after the activation code, directly under the external storage root.
		String mExternalPath = Environment.getExternalStorageDirectory()+ "/"+ YLActivationCodeManager.getInstance(context).getActivationCode();
		File mExternalDir = new File (mExternalPath);
		String ret = null;
		if (!mExternalDir.exists()) //フォルダが存在するかをcheck.
		{
			// mkdir creates only the last directory level. If it fails, the fallback below puts
			// the file at the storage root instead.
			if(mExternalDir.mkdir() == true) //作成できたらそのフォルダを使う.
			{
				ret = mExternalPath + "/" + fileName;
			}
		}
		else {
			ret = mExternalPath + "/" + fileName;
		}
		if (ret == null) {
			ret = Environment.getExternalStorageDirectory() + "/" + fileName;
		}
		// Only a File path is returned; no file is created on disk.
		File f = new File(ret);
		return f;
	}

	public static String md5Hex(String arg) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] digestMD5 = messageDigest.digest(arg.getBytes("UTF-8"));
			// Gives 32 lowercase hex characters.
			return ByteString.of(digestMD5).hex();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// MD5 and UTF-8 must be supported on every Java platform, so this branch is not
			// expected to run.
			throw new AssertionError(e);
		}
	}


}
