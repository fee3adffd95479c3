/*
 * Static helpers around the "setting" preferences and the device. They save, reload and clear the
 * signed-in user's profile and session keys, turn stored profile codes into display text, and
 * encode and decode photos. SaveUserInfo_Login stores the session and then the profile, and
 * ClearUserInfo removes the same key set that the save methods write. Code-to-text helpers give
 * "-" for codes out of range.
 */
package com.syvetor.swindr.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvetor.swindr.R;
import com.syvetor.swindr.SwindrApplication;
import com.syvetor.swindr.model.PhotoInfo;
import com.syvetor.swindr.model.TokenInfo;
import com.syvetor.swindr.model.UserInfo;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The app's helpers: the signed-in user kept in the "setting" preferences, the texts of the
 * profile values, pictures and device facts.
 */
public class MarketUtils {

    /** Keeps the signed-in user's profile in the preferences, where the screens read it. */
    public static void SaveUserInfo(SharedPreferences sp, UserInfo userInfo) {
        // The keys written here are the same ones ClearUserInfo removes; a new field has to be
        // added to both lists.
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("user_id", userInfo.user_id);
        editor.putString("nickname", userInfo.nickname);
        editor.putString("email", userInfo.email);
        editor.putInt("gender", userInfo.gender);
        editor.putInt("is_vip", userInfo.is_vip);
        editor.putLong("vip_start_time", userInfo.vip_start_time);
        // A missing country, state or city is stored as empty strings instead of keeping its old
        // value.
        editor.putString("country_id", userInfo.country == null ? "" : userInfo.country.id);
        editor.putString("country_name", userInfo.country == null ? "" : userInfo.country.name);
        editor.putString("country_iso", userInfo.country == null ? "" : userInfo.country.iso);
        editor.putString("state_id", userInfo.state == null ? "" : userInfo.state.id);
        editor.putString("state_name", userInfo.state == null ? "" : userInfo.state.name);
        editor.putString("city_id", userInfo.city == null ? "" : userInfo.city.id);
        editor.putString("city_name", userInfo.city == null ? "" : userInfo.city.name);
        // When plus, lookfor or push_switch is null, their keys are not written, so values from an
        // earlier save remain.
        if (userInfo.plus != null) {
            editor.putString("bio", userInfo.plus.bio);
            editor.putString("tagline", userInfo.plus.tagline);
            editor.putString("date_idea", userInfo.plus.date_idea);
        }
        if (userInfo.lookfor != null) {
            editor.putString("lookfor_dating_type", userInfo.lookfor.dating_type);
            editor.putInt("lookfor_min_age", userInfo.lookfor.min_age);
            editor.putInt("lookfor_max_age", userInfo.lookfor.max_age);
            editor.putInt("lookfor_drinking", userInfo.lookfor.drinking);
            editor.putInt("lookfor_smoking", userInfo.lookfor.smoking);
        }
        if (userInfo.push_switch != null) {
            editor.putInt("push_notification", userInfo.push_switch.push_notification);
            editor.putInt("email_notification", userInfo.push_switch.email_notification);
        }
        // Photos are kept as a Gson JSON string for GetPhotoListByJson to read back; a null photos
        // list is stored as an empty string.
        editor.putString("photos", userInfo.photos == null ? "" : new Gson().toJson(userInfo.photos));
        // commit writes synchronously, so a screen that reads the preferences right after sees the
        // new values.
        editor.commit();
        // The members list goes to the application object instead of the preferences.
        SwindrApplication.getInstance().set_memberInfoList(userInfo.members);
    }

    /** Keeps the session of a sign-in or sign-up, then the profile. */
    public static void SaveUserInfo_Login(SharedPreferences sp, UserInfo userInfo) {
        // Without access, the token and secret already saved are left as they were.
        if (userInfo.access != null) {
            sp.edit().putString("token", userInfo.access.token)
                    .putString("secret", userInfo.access.secret).commit();
        }
        // The profile is saved after the session, in a separate commit.
        SaveUserInfo(sp, userInfo);
    }

    public static void saveTokenInfo(TokenInfo tokenInfo) {
        // Same file and keys as SaveUserInfo_Login; expires is not kept.
        SwindrApplication.getGlobalContext().getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                .putString("token", tokenInfo.token).putString("secret", tokenInfo.secret).commit();
    }

    /** Drops the signed-in user; the device's own settings stay. */
    public static void ClearUserInfo(SharedPreferences sp) {
        // Only these keys are removed; any other key in the same file stays.
        String[] keys = {"token", "secret", "user_id", "nickname", "email", "gender", "is_vip", "vip_start_time",
                "country_id", "country_name", "country_iso", "state_id", "state_name", "city_id", "city_name",
                "bio", "tagline", "date_idea", "lookfor_dating_type", "lookfor_min_age", "lookfor_max_age",
                "lookfor_drinking", "lookfor_smoking", "push_notification", "email_notification", "photos"};
        SharedPreferences.Editor editor = sp.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.commit();
        // The application's member list is set to null as well, matching the list SaveUserInfo
        // hands over.
        SwindrApplication.getInstance().set_memberInfoList(null);
    }

    /** The form in which a password leaves the device: lowercase hex MD5. */
    public static String encrypt(String password) {
        try {
            // Two hex digits per byte give 32 characters; b & 0xff turns a negative byte such as
            // -1 into 255, printed as ff.
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // MD5 and UTF-8 are always present on the platform, so this is not expected; any
            // failure is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isNetConnect() {
        ConnectivityManager manager = (ConnectivityManager) SwindrApplication.getGlobalContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncation rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // plus 0.5 gives 5.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Age in whole years of a "yyyy-MM-dd" birthday, "" when there is none. */
    public static String GetUserAgeByBirthday(String birth) {
        try {
            Calendar born = Calendar.getInstance();
            // A null or badly formed birth ends in the catch and gives an empty string.
            born.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birth));
            Calendar now = Calendar.getInstance();
            int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
            // One year comes off while this year's day number has not reached the birth day
            // number: born on day 335, today day 152, a year difference of 20 gives 19.
            if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) {
                age--;
            }
            return String.valueOf(age);
        } catch (Exception e) {
            return "";
        }
    }

    /** Stored profile values are 1-based indexes into their choice arrays; 0 is unset. */
    private static String GetArrayItem(Context context, int arrayId, int value) {
        String[] arr = context.getResources().getStringArray(arrayId);
        // Value 3 gives arr[2]; 0, negatives and values past the end of the array give "-".
        return value < 1 || value > arr.length ? "-" : arr[value - 1];
    }

    public static String GetUserHeightByInt(Context context, int height) {
        return GetArrayItem(context, R.array.height_content, height);
    }

    /** 1 is "80- lbs", 2 to 46 are 80 to 300 lbs in steps of 5, 47 is "300+ lbs". */
    public static String GetUserWeightByInt(Context context, int weight) {
        if (weight < 1 || weight > 47) return "-";
        if (weight == 1) return "80- lbs";
        if (weight == 47) return "300+ lbs";
        // Weight 2 is 80 lbs, 10 is 80 + 8*5 = 120 lbs, and 46 is 80 + 44*5 = 300 lbs.
        return (80 + (weight - 2) * 5) + " lbs";
    }

    public static String GetUserSexualByInt(Context context, int sexual) {
        return GetArrayItem(context, R.array.sexual_orientation_content, sexual);
    }

    public static String GetUserDrinkByInt(Context context, int drink) {
        return GetArrayItem(context, R.array.drink_content, drink);
    }

    public static String GetUserSmokeByInt(Context context, int smoke) {
        return GetArrayItem(context, R.array.smoke_content, smoke);
    }

    public static String GetFilterActivityByInt(Context context, int activity) {
        return GetArrayItem(context, R.array.activity_content, activity);
    }

    /** The genders flagged "1" in a dating type such as "101", joined: "Men, Couples". */
    public static String GetUserLike_to_meetInfo(Context context, String dating_type) {
        String[] arr = context.getResources().getStringArray(R.array.like_to_meet_content);
        StringBuilder sb = new StringBuilder();
        // Position i of the flag string picks arr[i]; the loop stops at the shorter of the two,
        // and a null string gives an empty result.
        for (int i = 0; dating_type != null && i < dating_type.length() && i < arr.length; i++) {
            if (dating_type.charAt(i) == '1') {
                if (sb.length() > 0) sb.append(", ");
                sb.append(arr[i]);
            }
        }
        return sb.toString();
    }

    /** "City, State, Country", leaving out the empty parts. */
    public static String GetUserInfoByCondition(Context context, String country, String state, String city) {
        // The context is not used; because the order is city, state, country, a missing state
        // gives "City, Country".
        return JoinNotEmpty(city, state, country);
    }

    /** "State, ISO" for the short info line of a list row. */
    public static String GetUserInfoByCondition_2(Context context, String country_iso, String state) {
        // Same joining with state first and then ISO; when both are empty the result is an empty
        // string.
        return JoinNotEmpty(state, country_iso);
    }

    private static String JoinNotEmpty(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Null and empty parts are both skipped, and the separator goes only between parts
            // that are kept.
            if (part == null || part.equals("")) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(part);
        }
        return sb.toString();
    }

    public static List<PhotoInfo> GetPhotoListByJson(String photos) {
        List<PhotoInfo> list = null;
        try {
            // Bad JSON or a null string falls through to an empty list, so callers always get a
            // non-null list.
            list = new Gson().fromJson(photos, new TypeToken<List<PhotoInfo>>() {}.getType());
        } catch (Exception e) {
        }
        return list == null ? new ArrayList<PhotoInfo>() : list;
    }

    /** The rotation saved in a photo's EXIF data, in degrees. */
    public static int getBitmapDegree(String path) {
        try {
            // A missing tag reads as ORIENTATION_NORMAL and gives 0; mirrored orientations and
            // unreadable files also give 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /** A photo file, scaled to at most 1024 px and turned by degree, as base64 JPEG. */
    public static String GetBase64ByImagePath(String path, int degree) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass reads only the size and allocates no pixels.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample, using integer division, until the longer side fits 1024: a 4000 px
        // side needs 4, since 4000/2 is 2000 and 4000/4 is 1000.
        while (Math.max(options.outWidth, options.outHeight) / sample > 1024) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // A file that cannot be decoded gives an empty string.
        if (bitmap == null) {
            return "";
        }
        // 0 and 360 skip the rotation; any other value, including a negative one such as -90,
        // builds a rotated copy.
        if (degree % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 85; NO_WRAP keeps the Base64 text on one line with no newlines.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap base64ToBitmap(String base64) {
        // DEFAULT decoding also accepts the unwrapped output of GetBase64ByImagePath. Malformed
        // Base64 makes decode throw IllegalArgumentException, and bytes that are not an image give
        // null.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static String GetClientVersion(Context context) {
        try {
            // Any lookup failure gives an empty string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** The device's id, sent with each request. */
    public static String getTelImei(Context context) {
        // Reads Settings.Secure.ANDROID_ID; a null becomes an empty string.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** Whether the Play Store is installed. */
    public static boolean CheckSupportGooglePlay(Context context) {
        try {
            // Only whether the package is present is tested; a missing package throws and gives
            // false.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the app's page in the store. */
    public static void launchAppDetail(Context context, String appPkg) {
        // Needs an installed handler for the market scheme; without one, startActivity throws and
        // the catch makes the call do nothing.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPkg));
        // NEW_TASK lets a non-activity context, such as the application, start the store page.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }
}
