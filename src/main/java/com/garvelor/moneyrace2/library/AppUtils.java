/*
 * Static helpers shared across the app: store and login navigation, Crouton message banners, JSON
 * and number parsing, text formatting, AES encryption wrappers, and game-rule arithmetic. Many
 * helpers read the static appContext field, directly or as a fallback when no Context is passed,
 * so it must be assigned before they run. evaluateFormula substitutes asset or player values into
 * a formula string and hands the result to evaluateExpression, a small recursive-descent
 * arithmetic parser. The banner helpers all get their look from buildDialogStyle and differ only
 * in color and display time. Most failures are caught, printed and turned into a default value
 * such as 0, -1, null, "" or the unchanged input, instead of being thrown.
 */
package com.garvelor.moneyrace2.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.drawee.view.SimpleDraweeView;
import com.garvelor.moneyrace2.library.billing.BillingManager;
import com.garvelor.moneyrace2.library.model.MarketOffer;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.nineoldandroids.animation.Animator;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * Static context used by openStorePage, getDrawableByName, getStringArrayByName, dpToPx and
     * buildOfferItem, and as the fallback in getAppVersionName and saveToFile; it must be assigned
     * before any of these run or they throw NullPointerException.
     */
    public static Context appContext;
    /**
     * Package ids accepted by isMoneyRacePackage; matching is exact and case-sensitive.
     */
    public static final String[] moneyRacePackages = new String[] {"com.moneyracestudios.moneyrace2", "com.moneyracestudios.moneyrace2.mirror0", "com.moneyracestudios.moneyrace2.mirror1", "com.moneyracestudios.moneyrace2.amazon", "com.moneyracestudios.moneyrace2.amazon.mirror0"};
    /**
     * Second switch for logChunked: while this is false, logChunked and logDebug print nothing
     * whatever MyApplication.debugMode holds.
     */
    static final Boolean DEBUG_ENABLED = false;

    public static Intent buildViewIntent(String storeUrl, String packageId) {
        Uri uri = Uri.parse(storeUrl + packageId);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        return marketIntent;
    }

    /**
     * A null value simply fails every equals check, so null input returns false rather than
     * throwing.
     */
    public static Boolean isMoneyRacePackage(String value) {
        try {
            for (int x = 0; x < moneyRacePackages.length; x++) {
                if (moneyRacePackages[x].equals(value)) {
                    return true;
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Messages over 4000 characters are logged in slices. For a 9000-character message chunkCount
     * is 2, so the loop runs for i of 0, 1 and 2 and logs [0,4000), [4000,8000), then
     * substring(8000) because max 12000 passes the end.
     */
    public static void logChunked(String tag, String message) {
        if (MyApplication.debugMode && DEBUG_ENABLED) {
            if (message.length() > 4000) {
                Log.i(tag, "sb.length = " + message.length());
                int chunkCount = message.length() / 4000;     // integer division
                for (int i = 0; i <= chunkCount; i++) {
                    int max = 4000 * (i + 1);
                    if (max >= message.length()) {
                        Log.i(tag, "chunk " + i + " of " + chunkCount + ":" + message.substring(4000 * i));
                    } else {
                        Log.i(tag, "chunk " + i + " of " + chunkCount + ":" + message.substring(4000 * i, max));
                    }
                }
            } else {
                Log.i(tag, message);
            }
        }
    }

    public static void openStorePage() {
        String storeUrl;
        String webUrl;
        if (BillingManager.detectMode(AppUtils.appContext) == 2) {
            storeUrl = "amzn://apps/android?p=";
            webUrl = "http://www.amazon.com/gp/mas/dl/android?p=";
        } else {
            storeUrl = "market://details?id=";
            webUrl = "http://play.google.com/store/apps/details?id=";
        }
        // Try to found market app and display game
        try {
            // The app's own package name is used, so the listing shown is always this app's.
            Intent marketIntent = buildViewIntent(storeUrl, AppUtils.appContext.getPackageName());
            AppUtils.appContext.startActivity(marketIntent);
        } catch (android.content.ActivityNotFoundException anfe) {
            // Market app not found, open in Browser then
            Intent marketIntent = buildViewIntent(webUrl, AppUtils.appContext.getPackageName());
            AppUtils.appContext.startActivity(marketIntent);
        }
    }

    /**
     * Returns -1 both when the text is not a JSON object and when it has no integer
     * "responsecode", so callers cannot tell those failures from a server-sent -1.
     */
    public static int getResponseCode(String jsonString) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (jsonObject != null)
            try {
                int responseCode = jsonObject.getInt("responsecode");
                return responseCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
        return -1;
    }

    /**
     * Tries to parse as an object first and then as an array, returning the compact re-serialized
     * text; null means neither parse worked. An array input always prints one stack trace from the
     * failed object attempt before succeeding.
     */
    public static String normalizeJson(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            return jsonArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void logDebug(String message) {
        logChunked("MoneyRace2", message);
    }

    /**
     * Returns the MD5 digest of the UTF-8 bytes of message as 32 lowercase hex characters.
     */
    public static String md5Hex (String message) {
        byte[] buffer = null;
        try {
            buffer = message.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] digest = md.digest(buffer);

        // Signum 1 makes the digest read as a positive number; toString(16) drops leading zeros,
        // so a digest whose first byte is 0x0A yields 31 characters and the loop below pads it
        // back to 32.
        BigInteger bigInt = new BigInteger(1, digest);
        String hashText = bigInt.toString(16);
        while (hashText.length() < 32) {
            hashText = "0" + hashText;
        }
        return hashText;

    }

    /**
     * Parses with the default-locale NumberFormat, which stops at the first character it cannot
     * use: "12abc" gives 12, and "1,234" gives 1234 where the comma is a grouping mark. Null or
     * unparsable input gives 0.
     */
    public static long parseLongOrZero(String input) {
        try {
            NumberFormat format = NumberFormat.getInstance();
            Number number = format.parse(input);
            long l = number.longValue();
            return l;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Also treats the literal text "null" as empty, so a value read back as that string counts as
     * missing.
     */
    public static boolean isNotEmptyText(String value) {
        return value != null && !value.equals("") && value.length() > 0
                && !value.equals("null");
    }

    /**
     * Throws on null; appendPeriod only calls this after isNotEmptyText has passed.
     */
    public static boolean isBlank(String value) {
        return !(value.trim().length() > 0);
    }

    /**
     * Uses MyApplication.getInstance() rather than appContext, and returns 0 if the package info
     * cannot be found.
     */
    public static int getAppVersionCode() {
        Context context = MyApplication.getInstance();
        try {
            String pName = context.getPackageName();
            int vCode = context.getPackageManager().getPackageInfo(pName, 0).versionCode;
            return vCode;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        return 0;
    }

    public static boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;
        Boolean result = !TextUtils.isEmpty(target)
                && Patterns.EMAIL_ADDRESS.matcher(target).matches();
        if(result) return result;
        else
            return target.toString().matches("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+");
    }
    
    /**
     * getActiveNetworkInfo gives null when there is no active network, which returns false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
    
    /**
     * Both bounds are inclusive: for 3 and 5, Math.random()*3 lies in [0,3), adding 3 and flooring
     * gives 3, 4 or 5.
     */
    public static int randomIntInRange(int lowest, int highest) {
                   return (int)Math.floor(Math.random() * (highest - lowest + 1) + lowest);
    }
    
    /**
     * Null counts as disabled.
     */
    public static boolean isAdsEnabled(Boolean adsEnabled) {
        return Boolean.TRUE.equals(adsEnabled);
    }

    /**
     * Math.random() lies in [0,1), so a chance of 1 or more is always true and 0.25 succeeds about
     * a quarter of the time.
     */
    public static boolean randomChance(double chance) {
        return Math.random() <= chance;
       }

       /**
        * A null context falls back to appContext; a missing package is rethrown as an unchecked
        * RuntimeException, unlike getAppVersionCode, which returns 0.
        */
       public static String getAppVersionName(Context context) {
           Context uiContext;
           if (context != null)
               uiContext = context;
           else
               uiContext = AppUtils.appContext;
           PackageInfo pinfo;
           try {
               pinfo = uiContext.getPackageManager().getPackageInfo(uiContext.getPackageName(), 0);
           } catch (PackageManager.NameNotFoundException e) {
               throw new RuntimeException("Could not get version name: " + e);
           }
           return pinfo.versionName;
       }

       /**
        * jsonString maps language codes to text, e.g. {"en":"Hi","es":"Hola"}: with default
        * language "es" this returns "Hola", with "fr" it falls back to "Hi". Bad JSON, or no "en"
        * entry when the language is missing, returns "".
        */
       public static String getLocalizedText(String jsonString) {
           String language = Locale.getDefault().getLanguage();
           try {
               JSONObject jsonObject = new JSONObject(jsonString);
               if (jsonObject.has(language)) {
                   return jsonObject.getString(language);
               } else {
                   return jsonObject.getString("en");
               }

           } catch (Exception ex) {
               ex.printStackTrace();
           }
           return "";
       }

       /**
        * Groups digits for the default locale, e.g. 1234567 becomes "1,234,567" under an English
        * locale.
        */
       public static String formatNumber(long number) {
           NumberFormat nf = NumberFormat.getInstance();
           return nf.format(number);
       }

       /**
        * Takes milliseconds and returns {hours, minutes, seconds}; hours wrap at 24, so whole days
        * are dropped. Example: 3723000 ms gives seconds 3723 % 60 = 3, minutes 62 % 60 = 2, hours
        * 1, so {1, 2, 3}.
        */
       public static long[] splitDuration(long duration) {
           int roundingFactor = 1000;
           int seconds = (int) (duration / roundingFactor) % 60;
           roundingFactor *= 60;
           int minutes = (int) (duration / roundingFactor % 60);
           roundingFactor *= 60;
           int hours = (int) (duration / roundingFactor % 24);
           return new long[] {hours, minutes, seconds};
       }

       /**
        * The italic span covers the whole text with no span flags.
        */
       public static CharSequence makeItalic(CharSequence text) {
           StyleSpan ITALIC = new StyleSpan(Typeface.ITALIC);
           SpannableString spanText = new SpannableString(text);
           spanText.setSpan(ITALIC, 0, text.length(), 0);
           return spanText;
       }

       /**
        * Encrypts with AesCipher and returns Base64 text; on failure the plaintext message is
        * returned unchanged and the error is only logged. Base64.DEFAULT is the same flag
        * decryptMessage decodes with.
        */
       public static String encryptMessage(String message, String keyString, String ivString ) {
           AesCipher cipher = new AesCipher(keyString, ivString);
           byte[] encrypted = null;
           try {
               encrypted = cipher.encrypt(message);
           } catch (Exception ex) {
               ex.printStackTrace();
               AppUtils.logDebug("ERROR: Message could not be encrypted");
               return message;
           } 
           return Base64.encodeToString(encrypted, Base64.DEFAULT);
       }

       /**
        * An anonymous object holds the cursor state: pos starts at -1 so the first advance reads
        * index 0, and current becomes -1 at end of input. Example "2+3*4": parseSum takes 2 from
        * parseTerm, sees '+', and parseTerm returns 3*4 = 12, so the result is 14.
        */
       public static double evaluateExpression(final String str) {
           return new Object() {
               int pos = -1, current;

               void advance() {
                   // Moves to the next character, storing -1 once past the end so every loop test
                   // stops there.
                   current = ++pos < str.length() ? str.charAt(pos) : -1;
               }

               void skipWhitespace() {
                   while (Character.isWhitespace(current)) advance();
               }

               double parse() {
                   advance();
                   double x = parseSum();
                   // Anything left unparsed at the top level is an error, e.g. "2)" throws
                   // "Unexpected: )".
                   if (current != -1) throw new RuntimeException("Unexpected: " + (char)current);
                   return x;
               }

               // Grammar:
               // sum = term | sum `+` term | sum `-` term
               // term = factor | term `*` factor | term `/` factor
               // factor = `+` factor | `-` factor | `(` sum `)` | number
               //        | factor `^` factor

               double parseSum() {
                   // The loop makes + and - left-associative: "8-3-2" is (8-3)-2 = 3.
                   double x = parseTerm();
                   for (;;) {
                       skipWhitespace();
                       if (current == '+') { // addition
                           advance();
                           x += parseTerm();
                       } else if (current == '-') { // subtraction
                           advance();
                           x -= parseTerm();
                       } else {
                           return x;
                       }
                   }
               }

               double parseTerm() {
                   double x = parseFactor();
                   for (;;) {
                       skipWhitespace();
                       if (current == '/') { // division
                           advance();
                           // Division is in doubles, so dividing by zero yields Infinity or NaN
                           // instead of throwing.
                           x /= parseFactor();
                       } else if (current == '*' || current == '(') { // multiplication
                           if (current == '*') advance();
                           x *= parseFactor();
                       } else {
                           return x;
                       }
                   }
               }

               // Parses an optionally signed number or bracketed sum, then an optional '^'. The
               // sign is applied after the power, so "-2^2" is -4, and the recursive call makes
               // '^' right-associative: "2^3^2" is 2^9 = 512.
               double parseFactor() {
                   skipWhitespace();
                   boolean negate = false;
                   if (current == '+' || current == '-') { // unary plus & minus
                       negate = current == '-';
                       advance();
                       skipWhitespace();
                   }
                   double x;
                   if (current == '(') { // parentheses
                       advance();
                       x = parseSum();
                       // A missing closing bracket is tolerated: "(1+2" evaluates to 3.
                       if (current == ')') advance();
                   } else if ((current >= '0' && current <= '9') || current == '.') { // numbers
                       StringBuilder sb = new StringBuilder();
                       // Digits and dots are gathered together, so "1.2.3" reaches
                       // Double.parseDouble and throws NumberFormatException.
                       while ((current >= '0' && current <= '9') || current == '.') {
                           sb.append((char)current);
                           advance();
                       }
                       if (sb.length() == 0)
                           throw new RuntimeException("Unexpected: " + (char)current);
                       x = Double.parseDouble(sb.toString());

                   } else {
                       // Letters, such as a name evaluateFormula did not replace, end up here and
                       // throw.
                       throw new RuntimeException("Unexpected: " + (char)current);
                   }

                   skipWhitespace();
                   if (current == '^') { // exponentiation
                       advance();
                       x = Math.pow(x, parseFactor());
                   }

                   if (negate) x = -x;

                   return x;
               }
           }.parse();
       }

   /**
    * A period is added only when the text is non-empty, not blank and does not end in '.', '!' or
    * '?'; trimming happens only then, so "Done " becomes "Done." while "Done! " comes back
    * untouched.
    */
   public static String appendPeriod(String text) {
       if (isNotEmptyText(text) && !isBlank(text) && !text.trim().endsWith(".")
               && !text.trim().endsWith("!") && !text.trim().endsWith("?")) {
           return text.trim() + ".";
       } else {
           return text;
       }
   }

   /**
    * Returns the default locale's symbol for infinity from DecimalFormatSymbols.
    */
   public static String getInfinitySymbol() {
       DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
       return symbols.getInfinity();
   }

       /**
        * Unlike encryptMessage, the IV arrives as hex and is decoded with AesCipher.fromHex, and
        * the result is hex-encoded with AesCipher.toHex instead of Base64.
        */
       public static String encryptMessageWithKey(String message, String keyString, String ivHexString) {
           byte[] ivBytes = AesCipher.fromHex(ivHexString);
           AesCipher cipher = new AesCipher(keyString, ivBytes);
           byte[] encrypted = null;
           try {
               encrypted = cipher.encrypt(message);
           } catch (Exception ex) {
               ex.printStackTrace();
               AppUtils.logDebug("ERROR: Message could not be encrypted");
           }
           return AesCipher.toHex(encrypted);
       }
   
   /**
    * Picks a uniform index in [0, size); an empty list makes nextInt throw
    * IllegalArgumentException.
    */
   public static int randomIndex(ArrayList list) {
       Random rand = new Random();
       int index = rand.nextInt(list.size());
       return index;
   }

   /**
    * Shows an accept-colored Crouton banner with no configuration set, so Crouton's default
    * duration applies.
    */
   public static void showMessageDialog(Activity activity, String text) {
       Crouton cardErrorDialog = Crouton.makeText(activity, text,
               AppUtils.buildDialogStyle(R.color.accept, activity));
       cardErrorDialog.show();

   }

   /**
    * Null or anything shorter than minLength fails; otherwise returns true.
    */
   public static boolean hasMinLength( String value, int minLength ) {
       if( value == null || value == "" || value.length() < minLength ) {
           return false;
       }
       return true;
   }

   /**
    * Characters are drawn uniformly with repetition; characters must be non-empty or nextInt
    * throws.
    */
   public static String randomString(int length, String characters) {

       StringBuilder sb = new StringBuilder(length);
       Random random = new Random();
       for (int i = 0; i < length; i++)
           sb.append(characters.charAt(random.nextInt(characters.length())));
       return sb.toString();

   }

   public static String getCurrentLanguage() {
       return getLocaleName(true);
   }

   /**
    * true gives the bare language code such as "en", false the display name such as "English
    * (United States)"; a null argument throws on unboxing.
    */
   public static String getLocaleName(Boolean languageOnly) {
       if (languageOnly)
           return Locale.getDefault().getLanguage();
       else
           return Locale.getDefault().getDisplayName();
   }

   /**
    * Shows a banner in the flat_blue color that stays for 6000 ms.
    */
   public static void showLoadingDialog(Activity activity, String text) {
       Crouton loadingDialog = Crouton.makeText(
               activity, text,
               AppUtils.buildDialogStyle(R.color.flat_blue, activity));
       Configuration.Builder configBuilder = new Configuration.Builder();
       configBuilder.setDuration(6000);
       loadingDialog.setConfiguration(configBuilder.build());
       loadingDialog.show();
   }

   /**
    * getIdentifier returns 0 when no drawable has that name, and getDrawable(0) then throws
    * Resources.NotFoundException. The name is looked up in appContext's package but resolved
    * through the given context's resources.
    */
   public static Drawable getDrawableByName(String name, Context context) {
       int resId = context.getResources().getIdentifier(name, "drawable", AppUtils.appContext.getPackageName());
       Drawable drawable = context.getResources().getDrawable(resId);
       return drawable;
   }

   /**
    * Draws from the 36 digits and lowercase letters through randomString.
    */
   public static String randomBase36(int length) {
       String initialString = "0123456789abcdefghijklmnopqrstuvwxyz";

       return randomString(length, initialString);
   }

   /**
    * Truncates toward zero: 1 of 3 is 33. A zero total counts as 100, whereas percentage returns 0
    * in that case.
    */
   public static int percentOf(long amount, long totalAmount) {
       if (totalAmount != 0)
           return (int) (amount * 100L / totalAmount);
       else return 100;
   }

    /**
     * Returns on the first element found inside subject; an empty array gives false, and an empty
     * string element matches any subject.
     */
    public static boolean containsAny(String subject, String[] elements) {
        for (int i = 0; i < elements.length; i++) {
            if (subject.contains(elements[i]))
                return true;
        }

        return false;
    }

    /**
     * Resets only the device code and user id; other stored values, such as the encrypted
     * credentials from applyProfileKeys, stay in place.
     */
    public static void clearSession(Context context) {
        PreferencesStore session = new PreferencesStore(context);
        session.setVersionDeviceCode("");
        session.setUserId(null);
    }

    /**
     * Removes only the first item with the given id, changing the list in place; the break stops
     * the loop before the shifted indexes matter.
     */
    public static Boolean removeItemById(ArrayList<AssetSale> items, int id) {
        Boolean removed = false;
        for (int counter = 0; counter < items.size(); counter++) {
            if (items.get(counter).id == id) {
                items.remove(counter);
                removed = true;
                break;
            }
        }
        return removed;
    }

    /**
     * Base64-decodes and decrypts message; on failure the input is returned unchanged, still in
     * its encrypted form. The bytes are turned into text with the platform default charset.
     */
    public static String decryptMessage(String message, String keyString, String ivString) {
        AesCipher cipher = new AesCipher(keyString, ivString);
        try {
            message = new String(cipher.decrypt(Base64.decode(message, Base64.DEFAULT)));
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.logDebug("ERROR: No se pudo desencriptar la cadena");
        }
        return message;
    }

    /**
     * An uploaded picture file wins over facebookId; the server host comes from the
     * "moneyrace.host" system property, with a default. With neither value this returns the
     * literal "nopic", which callers must check for.
     */
    public static String getProfilePictureUrl(String facebookId, String pictureFile) {
        if (isNotEmptyText(pictureFile)) {
            return System.getProperty("moneyrace.host", "https://api.gameservice.example") + "/uploads/profilepics/" + pictureFile;
        }
        if (isNotEmptyText(facebookId)) {
            return "http://graph.facebook.com/" + facebookId + "/picture?width=100&height=100";
        }
        return "nopic";
    }

    /**
     * Builds one white line series from yVals, labeling the x axis with the indices "0", "1", and
     * so on; each Entry takes the value and its x index.
     */
    public static LineData buildLineChart(ArrayList<Integer> yVals) {

        ArrayList<String> xVals = new ArrayList<String>();
        for (int i = 0; i < yVals.size(); i++)
            xVals.add(String.valueOf(i));

        // create a dataset and give it a type
        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        for (int i = 0; i < yVals.size(); i++)
            yVals1.add(new Entry(yVals.get(i).intValue(), i));
        LineDataSet set1 = new LineDataSet(yVals1, "DataSet 1");

        set1.setLineWidth(1.75f);
        set1.setCircleSize(3f);
        set1.setColor(Color.WHITE);
        set1.setCircleColor(Color.WHITE);
        set1.setHighLightColor(Color.WHITE);

        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
        dataSets.add(set1); // add the datasets

        // create a data object with the datasets
        LineData data = new LineData(xVals,
                dataSets);

        return data;
    }

    /**
     * MODE_PRIVATE replaces any existing file content instead of appending, and a null context
     * falls back to appContext. try-with-resources closes the stream even if writing fails; IO
     * errors are only printed.
     */
    public static void saveToFile(String fileName, String value, Context context) {
        Log.v("TEST", "Guardando " + value + " en el fichero " + fileName);

        if (context == null)
            context = AppUtils.appContext;

        try (FileOutputStream fos = context.openFileOutput(
                    fileName, Context.MODE_PRIVATE)) {
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(value);
            osw.flush();
            osw.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

    }

    /**
     * Sends the boolean extra "not_logged_in" set to true through redirectToLogin.
     */
    public static void redirectToLoginNotLoggedIn(Activity originActivity) {
        redirectToLogin(originActivity,
                "not_logged_in");
    }

    /**
     * Shows message in the cancel color for 6000 ms through showDialog.
     */
    public static void showErrorDialog(Activity activity, String message) {
        showDialog(activity, message, false);
    }

    /**
     * Truncates like percentOf, but returns 0 when total is zero or negative.
     */
    public static int percentage(long current, long total) {
        if (total > 0)
            return (int) (current * 100 / total);
        else return 0;
    }

    /**
     * Returns the first state flagged isClient, or null; buildOfferItem dereferences this result
     * without a check.
     */
    public static GameState findClientPlayer(ArrayList<GameState> data) {

        GameState model = null;
        int counter;
        for (counter = 0; counter < data.size(); counter++) {
            model = data.get(counter);
            if (model.isClient) {
                return model;
            }
        }
        return null;
    }

    /**
     * Copies the list starting at startIndex and wrapping to the front: start 2 on [A,B,C,D] gives
     * [C,D,A,B]. An empty list returns empty at once; with a non-empty list startIndex must lie in
     * [0, size) or get throws.
     */
    public static ArrayList<GameState> rotateList(ArrayList<GameState> originalList,
                                                  int startIndex) {
        ArrayList<GameState> rotatedList = new ArrayList<GameState>();

        while (rotatedList.size() != originalList.size()) {
            rotatedList.add(originalList.get(startIndex));
            startIndex++;
            if (startIndex >= originalList.size())
                startIndex = 0;
        }

        return rotatedList;
    }

    public static String joinStrings(String separatorString,
                                     ArrayList<String> data) {
        return TextUtils.join(separatorString, data);
    }

    /**
     * Elements that getInt cannot turn into an int are skipped after printing the error; numeric
     * strings like "5" are converted and 2.7 becomes 2. A null array gives an empty list.
     */
    public static ArrayList<Integer> jsonArrayToIntList(JSONArray incomingList) {

        ArrayList<Integer> returnedList = new ArrayList<Integer>();
        if (incomingList != null) {
            int length = incomingList.length();
            for (int i = 0; i < length; i++) {
                try {
                    int val = incomingList.getInt(i);
                    returnedList.add(val);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return returnedList;
    }

    /**
     * Copies every element except itemIndex into a new array, leaving the input unchanged; an
     * index out of range yields a full copy.
     */
    public static JSONArray removeJsonItem(JSONArray incomingList, int itemIndex) {
                   JSONArray nj = new JSONArray();
                   int len = incomingList.length(); for (int i=0;i<len;i++){ if (i != itemIndex) {
                           //Excluding the item at position
                           try {
                                   nj.put(incomingList.get(i));
                               } catch (JSONException ex) {
                                           throw new RuntimeException(ex);
                                   }
                           }
                   }
                return nj;
       }

    /**
     * Same lookup as getDrawableByName but for "array" resources; an unknown name gives id 0 and
     * getStringArray throws.
     */
    public static String[] getStringArrayByName(String name, Context context) {

        int resId = context.getResources().getIdentifier(name, "array", AppUtils.appContext.getPackageName());

        return context.getResources().getStringArray(resId);

    }

    /**
     * Does nothing unless the view already has margin-capable layout params; requestLayout makes
     * the new margins take effect.
     */
    public static void setViewMargins(View view, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            view.requestLayout();
        }
    }

    /**
     * Fades the view out to the left for 300 ms, swaps the text in onAnimationEnd while it is
     * hidden, then fades it in from the right for 300 ms, so the new text never shows
     * mid-animation.
     */
    public static void animateTextChange(final TextView textView, final Spanned text) {
        YoYo.AnimationComposer fadeOutToLeft = YoYo.with(Techniques.FadeOutLeft);
        fadeOutToLeft.duration(300L);
        fadeOutToLeft.withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                textView.setText(text);
                YoYo.AnimationComposer fadeInFromRight = YoYo.with(Techniques.FadeInRight);
                fadeInFromRight.duration(300L);
                fadeInFromRight.playOn(textView);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        fadeOutToLeft.playOn(textView);
    }

    /**
     * Scales by screen density and adds 0.5 before truncating to round to nearest: 3 dp at density
     * 1.5 is 4.5 + 0.5 = 5 px.
     */
    public static Integer dpToPx(Integer dp) {
        float scale = AppUtils.appContext.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Changes only the border color, keeping the current border width.
     */
    public static void setRoundingColor(SimpleDraweeView simpleDraweeView, int color) {
        com.facebook.drawee.generic.RoundingParams roundingParams = simpleDraweeView.getHierarchy().getRoundingParams();
        roundingParams.setBorder(color, roundingParams.getBorderWidth());
        simpleDraweeView.getHierarchy().setRoundingParams(roundingParams);
    }

   /**
    * Each non-empty value is encrypted with its own key and IV pair through encryptMessage before
    * storing; null or empty values leave the stored entry as it was.
    */
   public static void applyProfileKeys(PreferencesStore session, String username, String password) {
       if (AppUtils.isNotEmptyText(username)) {
           session.setMecredOne(AppUtils.encryptMessage(username, "YOUR_AES_KEY_001", "YOUR_AES_IV_0001"));
       }
       if (AppUtils.isNotEmptyText(password)) {
           session.setMecredTwo(AppUtils.encryptMessage(password, "YOUR_AES_KEY_002", "YOUR_AES_IV_0002"));
       }
   }

    /**
     * Opens the login screen with extraName set to true, reuses an existing login activity through
     * REORDER_TO_FRONT, and finishes the origin so Back does not return to it.
     */
    public static void redirectToLogin(Activity originActivity,
                                       String extraName) {
        Intent loginActivityIntent = new Intent(originActivity,
                ActivityLogin.class);
        Bundle data = new Bundle();
        data.putBoolean(extraName, true);
        loginActivityIntent.putExtras(data);
        loginActivityIntent
                .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        originActivity.startActivity(loginActivityIntent);
        originActivity.finish();
    }

    /**
     * Both branches use the cancel color; indefinite sets the Crouton duration to -1, otherwise
     * the banner lasts 6000 ms.
     */
    public static void showDialog(Activity activity, String message, Boolean indefinite) {

        Style style = AppUtils.buildDialogStyle(R.color.cancel, activity);
        if (indefinite) {
            Configuration.Builder configBuilder = new Configuration.Builder();
            configBuilder.setDuration(-1);
            Configuration style2 = configBuilder.build();
            Crouton dialog = Crouton.makeText(activity, message,
                    style);
            dialog.setConfiguration(style2);
            dialog.show();

        } else {
            Crouton dialog = Crouton.makeText(activity, message,
                    style);
            Configuration.Builder configBuilder = new Configuration.Builder();
            configBuilder.setDuration(6000);
            dialog.setConfiguration(configBuilder.build());
            dialog.show();
        }
    }

   /**
    * getDimension returns pixels, so the size is divided by density before being passed to
    * Crouton: 24 px at density 2 gives 12. The background color is resolved from colorReference.
    */
   public static Style buildDialogStyle(int colorReference, Activity callingActivity) {
       float dimension = callingActivity.getResources().getDimension(R.dimen.card_list_item_value_text_size);
       int textSize =  (int) (((int)dimension) / callingActivity.getResources().getDisplayMetrics().density);
       Style.Builder styleBuilder = new Style.Builder();
       styleBuilder.setTextSize(textSize);
       styleBuilder.setBackgroundColorValue(callingActivity.getResources().getColor(colorReference));
       return styleBuilder.build();
   }

   /**
    * Returns the first item whose id matches, or null.
    */
   public static AssetSale findItemById(ArrayList<AssetSale> items,
                                                int id) {
        AssetSale model = null;

        for (int counter = 0; counter < items.size(); counter++) {
            model = items.get(counter);
            if (model.id == id) {
                return model;
            }
        }

        return null;
    }

   /**
    * Adds quantity times unitPrice over all items; an empty list gives 0.
    */
   public static long sumItemTotals(ArrayList<AssetSale> items) {
       long total = 0;
       int counter;
       for (counter = 0; counter < items.size(); counter++) {
           AssetSale item = items.get(counter);
           total += item.quantity * item.unitPrice;
       }
       return total;
   }

    /**
     * Calls equals on each stored player id, so every state must have a user with a non-null id;
     * the first match wins, otherwise null.
     */
    public static GameState findPlayerById(ArrayList<GameState> items,
                                                   String playerId) {
        GameState model = null;

        for (int counter = 0; counter < items.size(); counter++) {
            model = items.get(counter);
            if (model.user.getPlayerId().equals(playerId)) {
                return model;
            }
        }
        return null;
    }

    /**
     * Refills a counter by one per elapsed period, capped at maxValue, and moves lastExecution
     * forward by the periods used. Example: value 2, max 5, period 60, now 130000 ms after
     * lastExecution: baseTime is one period earlier, elapsed is 190 s, 190/60 is 3 in long
     * division, 2+3 = 5 fits the cap, and lastExecution advances by 3*60*1000. Returns {value,
     * lastExecution}.
     */
    public static long[] calculateRecurrence(int actualValue, int maxValue, int period, long lastExecution, long currentTime) {

        if (actualValue < maxValue) {
            long baseTime = lastExecution - (period * 1000);
            long elapsed = (currentTime - baseTime) / 1000;

            if (elapsed > period) {
                long newActualValue = 0;
                newActualValue = (int) Math.ceil(elapsed / period);
                if (newActualValue > 0) {
                    int previousValue = actualValue;
                    actualValue += newActualValue;
                if (actualValue > maxValue)
                    actualValue = maxValue;
                lastExecution = lastExecution + ((actualValue - previousValue) * period * 1000L);
                }
            }
        }
        return new long[]{actualValue, lastExecution};
    }

    /**
     * Both bounds are inclusive.
     */
    public static Boolean isInRange(int value, int low, int high) {
        if (value >= low && value <= high) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Clamps a scroll offset around the client player's column. Example: width 100, cycles 2,
     * three phases, client at index 1: blockWidth 200, viewOffset 500, min 700, max 800; offset
     * 900 gives 300, 650 gives 200 and 750 gives 250. Expense index 1 or 5 adds one more pixel.
     */
    public static int calculateScrollOffset(int expenseIndex,
                                            ArrayList<GameState> phases, int cycles,
                                            int currentOffset, int width) {

        int playerIndex = 0;
        for (int i = 0; i < phases.size(); i++) {
            GameState p = phases.get(i);
            if (p.isClient) {
                playerIndex = i;
                break;
            }
        }

        int blockWidth = width * cycles;
        int viewOffset = ((phases.size() - 1) * blockWidth)
                + (width * playerIndex);
        int newPosition = currentOffset - viewOffset;

        int minWidth = ((phases.size()) * blockWidth) + (width * (playerIndex));
        int maxWidth = (blockWidth * phases.size()) + (width * (playerIndex + 1));

        if (currentOffset > maxWidth) {
            newPosition = maxWidth - viewOffset;
        } else if (currentOffset < minWidth) {
            newPosition = minWidth - viewOffset;
        }

        if ((expenseIndex == 1) || (expenseIndex == 5)) {
            newPosition += 1;
        }
        return newPosition;
    }

    /**
     * "constant" parses formula as a long; "percent" takes formula percent of baseValue, e.g. "15"
     * of 2000 is 300; the two property types substitute values into formula and evaluate it. Any
     * other type returns 0, and evaluated results are truncated toward zero.
     */
    public static long evaluateFormula(String type, long baseValue, String formula,
                                        GameState item, int dataIndex) {

        long result = 0;
        if (type.equals("constant")) {
            result = Long.valueOf(formula);
        } else if (type.equals("percent")) {
            result = (int) (Long.valueOf(formula) * baseValue / 100L);
        } else if (type.equals("asset_property")) { // Eg (cost - payment) *
            // 1.00
            GameItem asset = item.inventory.get(dataIndex);
            // "original_cost" goes first so that replacing "cost" does not break it
            formula = formula.replaceAll("original_cost",
                            String.valueOf(asset.getOriginalCost()))
                    .replaceAll("cost", String.valueOf(asset.getCost()))
                    .replaceAll("payment",
                            String.valueOf(asset.getPayment()))
                    .replaceAll("income",
                            String.valueOf(asset.getIncome()));

            // An expression that cannot be parsed, for example one still holding a name that was
            // not replaced, makes the method return 0.
            double evalResult = 0;
            try {
                evalResult = evaluateExpression(formula);
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
            return (long) evalResult;
        } else if (type.equals("player_property")) {
            formula = formula.replaceAll("salary", String.valueOf(item.salary))
                    .replaceAll("available_money", String.valueOf(item.availableMoney))
                    .replaceAll("children", String.valueOf(item.children))
                    .replaceAll("child_expenses", String.valueOf(item.childExpenses));
            // Parse errors return 0, as in the asset branch.
            double evalResult = 0;
            try {
                evalResult = evaluateExpression(formula);
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }

            return (long) evalResult;
        }
        return result;
    }

    /**
     * Recognized keys are "replace", "add" and "substract"; any other value resets the number to
     * 0.
     */
    public static long applyOperation(String operation, long number, long value) {
        if (operation.equals("replace")) {
            number = value;
        } else if (operation.equals("add")) {
            number += value;
        } else if (operation.equals("substract")) {
            number -= value;
        } else {
            number = 0;
        }
        return number;
    }

    /**
     * Returns null when the item is not for sale. Status 1 is a table asset and is always offered;
     * otherwise an offer is built only if the first type-511 event for this item was made by the
     * client player. The id is rollResult, ";;" and the phase code, which is the object id for a
     * non-negative roll and pid otherwise.
     */
    public static MarketOffer buildOfferItem(int rollResult, GameItem item,
                                    ArrayList<GameState> items, ArrayList<GameEvent> events) {
        if (item.getForSale() == 0)
            return null;

        String phaseCode;
        if (rollResult >= 0)
            phaseCode = item.getObjectId();
        else
            phaseCode = String.valueOf(item.pid);

        Boolean isTableAsset = item.getForSale() == 1;
        Boolean itemAlreadyOffered = false;
        if (!isTableAsset) {
            for (int i = 0; i < events.size(); i++) {
                GameEvent event = events.get(i);
                if (event.getType() == 511) {
                    if (event.getItemId().equals(phaseCode)) {
                        String offeringPlayerId = event.getPlayerId();
                        if (offeringPlayerId != null) {
                            itemAlreadyOffered = offeringPlayerId.equals(findClientPlayer(items).user.getPlayerId());
                        }
                        break;
                    }
                }
            }
        }

        if (isTableAsset || itemAlreadyOffered) {
            Map<String, Long> cost = item.getForSaleFigures();
            MarketOffer costingItem = new MarketOffer(item.getName(),
                    formatNumber(cost
                            .get("for_sale_cost")),
                    formatNumber(cost
                            .get("for_sale_downpayment")),
                    formatNumber(subtract(item.getIncome(),
                            cost.get("for_sale_payment")))
            );
            costingItem.setId(String.valueOf(rollResult) + ";;" + phaseCode);
            // For an offer the client already made, the message is filled from a string resource;
            // if that lookup fails no offer is returned.
            if (itemAlreadyOffered) {
                try {
                    costingItem.message = AppUtils.appContext.getString(R.string.market_offer_already_made, item.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return costingItem;
        } else
            return null;
    }

    /**
     * True only when mode is true and the running package is in moneyRacePackages; a null mode
     * throws on unboxing.
     */
    public static Boolean isDebugAndValidPackage(Boolean mode) {
        return mode && AppUtils.isMoneyRacePackage(MyApplication.getInstance().getPackageName());
    }

    /**
     * Produces the platform string resource, "--" and the version code, or 0 when that cannot be
     * read.
     */
    public static String getPlatformName(Context context) {
        return context.getString(R.string.platform) + "--" + getAppVersionCode();
    }

    /**
     * Turns Appodeal testing on only in debug mode. The activity's layout must contain
     * appodealBannerView, which is drawn in a software layer and registered as the banner view
     * before initialize is called.
     */
    public static void initAppodeal(Activity activity) {
        if (MyApplication.debugMode) Appodeal.setTesting(true);
        else Appodeal.setTesting(false);
        activity.findViewById(R.id.appodealBannerView).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        Appodeal.setBannerViewId(R.id.appodealBannerView);
        Appodeal.initialize(activity, activity.getString(R.string.appodeal_app_key), 135);
    }

    public static long subtract(long a, long b) {
        return a - b;
    }

    /**
     * Returns ifZero when reference is 0 and ifNotZero for any other value.
     */
    public static int selectIfNonZero(int reference, int ifZero, int ifNotZero) {
                   return reference == 0 ? ifZero : ifNotZero;
           }
}
