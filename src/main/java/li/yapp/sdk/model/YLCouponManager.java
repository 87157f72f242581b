/*
 * Keeps an in-memory cache of coupons by id, backed by one file whose name comes from a hash of
 * the activation code and which holds the whole coupon list AES-encrypted inside a SealedObject.
 * getCoupon fills the cache from that file or creates a new coupon; buildCoupon refreshes a coupon
 * from a feed item and ends by letting it persist itself. Coupons call updatePreference, which
 * reads the file again, replaces the coupon's entry by id and writes the full list back, so every
 * save costs a full read and write.
 */
package li.yapp.sdk.model;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.model.gson.fragmented.YLCouponDetailJSON;
import li.yapp.sdk.model.gson.fragmented.YLCouponJSON;
import li.yapp.sdk.util.YLStringUtil;

public class YLCouponManager {
    private static final String TAG = YLCouponManager.class.getSimpleName();

    /**
     * Package-private so YLCoupon can reach it through its manager field.
     */
    Context context;

    /**
     * Cache of coupons handed out by getCoupon; the same instance is returned on each later call,
     * so changes made through it are shared.
     */
    private Map<String, YLCoupon> coupons = new HashMap<String, YLCoupon>();

    public YLCouponManager(Context _context) {
         this.context = _context;
    }

    /**
     * On a cache miss the whole file is read; an unknown id gets a new unsaved coupon that reaches
     * disk only once update() finds it available.
     */
    public YLCoupon getCoupon(String id) {
        if(!coupons.containsKey(id)) {
            Map<String, YLCoupon> localCoupons = loadCoupons();
            if(localCoupons.containsKey(id)) {
                coupons.put(id, localCoupons.get(id));
            } else {
                coupons.put(id, new YLCoupon(this, id, false, 0, 0, false));
            }
        }
        return coupons.get(id);
    }

    /**
     * If the stored list holds an id twice, the later one wins; a missing or unreadable file
     * yields an empty map.
     */
    private Map<String, YLCoupon> loadCoupons() {
        YLCouponList list = YLCouponList.read(context, this);
        Map<String, YLCoupon> map = new HashMap<String, YLCoupon>();
        for(YLCoupon coupon: list) {
            map.put(coupon.getId(), coupon);
        }
        return map;
    }

    /**
     * Extends ArrayList so the whole list is Serializable and can be sealed as one object.
     */
    public static final class YLCouponList extends ArrayList<YLCoupon> {
        /**
         * The same bytes encrypt on write and decrypt on read; changing them makes an existing
         * file fail to decrypt, and read then returns an empty list.
         */
        private static byte[] aesKey = "PLACEHOLDER_KEY_".getBytes();
        /**
         * Appended to the activation code before hashing, so changing it changes the file name and
         * the old file is no longer found.
         */
        static String fileNameSalt = "PLACEHOLDER_SALT";
        /**
         * File name is the first five hex digits of the MD5 digest of activation code plus salt;
         * BigInteger's hex form has no leading zeros. If hashing throws, the substring is taken
         * from activationCode as it stood at that point.
         */
        private static String computeFileHash(Context context) {
            String activationCode = YLActivationCodeManager.getInstance(context).getActivationCode();
            try {
                MessageDigest m = MessageDigest.getInstance("MD5");
                activationCode += fileNameSalt;
                byte[] bytes = activationCode.getBytes("UTF-8");
                bytes = m.digest(bytes);
                activationCode = new BigInteger(1, bytes).toString(16);
            } catch (Exception e) {
            }
            return activationCode.substring(0, 5);
        }
        /**
         * Seals this list with AES under the provider's default mode and padding, matching read;
         * listed exceptions are printed and not rethrown, so callers cannot tell a failed write.
         */
        public final void write(Context context) {
            File storage = YLStringUtil.getAvailableExternalPath(context, computeFileHash(context));
            try {
                FileOutputStream fos = new FileOutputStream(storage);
                try {
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    SecretKeySpec key = new SecretKeySpec(aesKey, "AES");
                    Cipher cipher = Cipher.getInstance("AES");
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    // The object stream is closed before the file stream, whose close in finally
                    // runs even if sealing fails.
                    oos.writeObject(new SealedObject(this, cipher));
                    oos.close();
                } finally {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            }
        }
        /**
         * Returns an empty list when the file is absent or any listed exception occurs, then
         * reattaches the manager and marks each coupon saved, since both are transient.
         */
        public static YLCouponList read(Context context, YLCouponManager couponManager) {
            File file = YLStringUtil.getAvailableExternalPath(context, computeFileHash(context));
            YLCouponList couponList = new YLCouponList();
            if(file.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(file);
                    try {
                        // Only SealedObject and byte-array classes may be resolved from this
                        // stream; any other class throws InvalidClassException, which is caught
                        // below as an IOException.
                        ObjectInputStream ois = new ObjectInputStream(fis) {
                            @Override
                            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                String name = desc.getName();
                                if (!SealedObject.class.getName().equals(name) && !"[B".equals(name)) {
                                    throw new InvalidClassException(name, "Unexpected class in coupon file");
                                }
                                return super.resolveClass(desc);
                            }
                        };
                        SealedObject sobj = (SealedObject)ois.readObject();
                        SecretKeySpec key = new SecretKeySpec(aesKey, "AES");
                        Cipher cipher = Cipher.getInstance("AES");
                        cipher.init(Cipher.DECRYPT_MODE, key);
                        // If this fails, couponList stays the empty list created above.
                        couponList = (YLCouponList) sobj.getObject(cipher);
                        ois.close();
                    } finally {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                }
            }
            for(YLCoupon coupon: couponList) {
                coupon.setManager(couponManager);
                coupon.setSaved();
            }
            return couponList;
        }
    }

    /**
     * Merges by id into what is on disk rather than into the cache; the rewritten list takes the
     * HashMap's iteration order.
     */
    public void updatePreference(YLCoupon coupon) {
        Map<String, YLCoupon> map = loadCoupons();
        map.put(coupon.getId(), coupon);
        YLCouponList couponList = new YLCouponList();
        couponList.addAll(map.values());
        couponList.write(context);
    }

    /**
     * Only drops the cache; the file is left as is.
     */
    public void clear() {
        coupons = new HashMap<String, YLCoupon>();
    }

    /**
     * updatedDate is set only for new coupons, so a stored coupon's countdown keeps its first
     * start time. currentDate is set before setExpiration because isEnd and getRemain read it, and
     * setAvailableToGetNew runs last because its update() persists the finished state.
     */
    public YLCoupon buildCoupon(Context context, YLCouponDetailJSON.Feed feed, Date currentDate) {
        String id = feed.id;
        Date date = feed.updated;
        YLCoupon coupon = getCoupon(id);
        if(coupon.isNew()) {
            if(date != null) {
                coupon.setUpdatedDate(date);
            } else {
                coupon.setUpdatedDate(currentDate);
            }
        }
        if(date != null) {
            coupon.setCurrentDate(date);
        } else {
            coupon.setCurrentDate(currentDate);
        }
        YLCouponJSON.ParsedCategory category = feed.getParsedCategory(context);
        if (category.expiration != null) {
            coupon.setExpiration(context, category.expiration);
        }
        // Called even for −1 here; since −1 & 1 = 1, that value never resets a used coupon anyway.
        coupon.setConsumable(category.consumable);
        coupon.setAvailableToGetNew(category.available);
        return coupon;
    }

    /**
     * Same steps as the feed version, except consumable −1 skips setConsumable.
     */
    public YLCoupon buildCoupon(Context context, YLCouponJSON.Entry entry, Date currentDate) {
        String id = entry.id;
        Date date = entry.updated;
        YLCoupon coupon = getCoupon(id);
        if(coupon.isNew()) {
            if(date != null) {
                coupon.setUpdatedDate(date);
            } else {
                coupon.setUpdatedDate(currentDate);
            }
        }
        if(date != null) {
            coupon.setCurrentDate(date);
        } else {
            coupon.setCurrentDate(currentDate);
        }
        YLCouponJSON.ParsedCategory category = entry.getParsedCategory(context);
        if (category.expiration != null) {
            coupon.setExpiration(context, category.expiration);
        }
        if (category.consumable != -1) {
            coupon.setConsumable(category.consumable);
        }
        coupon.setAvailableToGetNew(category.available);
        return coupon;
    }
}
