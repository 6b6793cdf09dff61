/*
 * Collects static helpers for the diary screens: hiding the keyboard, switching the UI language
 * and looking up strings in it, mailing a password-recovery PIN, reporting the connection type,
 * formatting times, and building audio file paths and MIME types. applyLocale sets the JVM default
 * locale, and every getLocalized* helper reads that default, so strings follow the chosen language
 * only after applyLocale has run. Recovery works through the private SharedPreferences file named
 * after the package: sendRecoveryMail stores a new PIN there and starts SendRecoveryMailTask. That
 * task delivers the PIN over SMTPS on a background thread and writes the previous PIN back if
 * delivery fails.
 */
package com.alvilio.diary.helpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.sun.mail.smtp.SMTPTransport;
import com.tupe.my.baby.diary.R;

import java.io.File;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class AppUtils {
    //region Keyboard
    public static void hideKeyboard(Activity activity) {
        // Hides the soft keyboard of the focused view; with no focused view getCurrentFocus
        // returns null, and the resulting NullPointerException is caught and printed, so the call
        // then does nothing.
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region Localization
    public static void applyLocale(Context context, int localeIndex) {
        Resources res = context.getResources();
        Locale locale;
        try {
            // localeIndex picks a tag from the locale_tags array resource; any index outside the
            // array, negative included, falls back to the first tag.
            locale = new Locale(res.getStringArray(R.array.locale_tags)[localeIndex]);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            locale = new Locale(res.getStringArray(R.array.locale_tags)[0]);
        }
        Configuration config = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();
        // The getLocalized* helpers below read this JVM default, so strings fetched after this
        // call follow the chosen locale, even through contexts that existed before it.
        Locale.setDefault(locale);
        // From API 17 the locale is set with setLocale on the resources' Configuration; older
        // releases assign the public locale field and push it with updateConfiguration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            context.getApplicationContext().createConfigurationContext(config);
        } else {
            config.locale = locale;
            res.updateConfiguration(config, dm);
        }
    }

    /**
     * Looks the string up in a copy of the context's configuration whose locale is replaced by the
     * JVM default, so the result follows applyLocale rather than the context's own locale, and the
     * context's configuration is left as it was.
     */
    public static String getLocalizedString(Context context, int resourceId) {
        String localizedString;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            android.content.res.Configuration conf = new android.content.res.Configuration(context.getResources().getConfiguration());
            conf.setLocale(Locale.getDefault());
            Log.v("LOCALE_TEST", "1 "+ Locale.getDefault().toString());
            localizedString = context.createConfigurationContext(conf).getResources().getString(resourceId);
        } else {
            // Before API 17 there is no configuration context, so a temporary Resources is built
            // over the same AssetManager with the default locale.
            Resources currentResources = context.getResources();
            AssetManager assets = currentResources.getAssets();
            DisplayMetrics metrics = currentResources.getDisplayMetrics();
            Configuration config = new Configuration(currentResources.getConfiguration());
            Locale current = Locale.getDefault();
            Log.v("LOCALE_TEST", "2 "+ current.toString());
            Locale.setDefault(current);
            config.locale = current;
            Resources defaultResources = new Resources(assets, metrics, config);
            localizedString = defaultResources.getString(resourceId);
            // Puts the shared assets back to the original configuration
            new Resources(assets, metrics, currentResources.getConfiguration());
        }
        return localizedString;
    }

    /**
     * Both branches return the JVM default locale's toString, language and country joined by an
     * underscore, such as en_US; a locale built from the tag de gives just de.
     */
    public static String getCurrentLocaleTag(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            android.content.res.Configuration conf = new android.content.res.Configuration(context.getResources().getConfiguration());
            conf.setLocale(Locale.getDefault());
            Log.v("LOCALE_TEST", "1 "+ Locale.getDefault().toString());
            return Locale.getDefault().toString();
        } else {
            Locale current = Locale.getDefault();
            Log.v("LOCALE_TEST", "2 " + current.toString());
            Locale.setDefault(current);
            return current.toString();
        }
    }

    /**
     * Same lookup as getLocalizedString, with arg filled into the resource's format placeholder
     * through getString(id, args).
     */
    public static String getLocalizedStringWithArg(Context context, int resourceId, String arg) {
        String localizedString;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            android.content.res.Configuration conf = new android.content.res.Configuration(context.getResources().getConfiguration());
            conf.setLocale(Locale.getDefault());
            localizedString = context.createConfigurationContext(conf).getResources().getString(resourceId, arg);
        } else {
            Resources currentResources = context.getResources();
            AssetManager assets = currentResources.getAssets();
            DisplayMetrics metrics = currentResources.getDisplayMetrics();
            Configuration config = new Configuration(currentResources.getConfiguration());
            Locale current = Locale.getDefault();
            Locale.setDefault(current);
            config.locale = current;
            Resources defaultResources = new Resources(assets, metrics, config);
            localizedString = defaultResources.getString(resourceId, arg);
            // Puts the shared assets back to the original configuration
            new Resources(assets, metrics, currentResources.getConfiguration());
        }
        return localizedString;
    }

    /**
     * Two-argument variant: arg1 and arg2 fill the first and second format placeholders in order,
     * which is how the recovery mail gets the app name and the PIN.
     */
    public static String getLocalizedStringWithTwoArgs(Context context, int resourceId, String arg1, String arg2) {
        String localizedString;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            android.content.res.Configuration conf = new android.content.res.Configuration(context.getResources().getConfiguration());
            conf.setLocale(Locale.getDefault());
            localizedString = context.createConfigurationContext(conf).getResources().getString(resourceId, arg1, arg2);
        } else {
            Resources currentResources = context.getResources();
            AssetManager assets = currentResources.getAssets();
            DisplayMetrics metrics = currentResources.getDisplayMetrics();
            Configuration config = new Configuration(currentResources.getConfiguration());
            Locale current = Locale.getDefault();
            Locale.setDefault(current);
            config.locale = current;
            Resources defaultResources = new Resources(assets, metrics, config);
            localizedString = defaultResources.getString(resourceId, arg1, arg2);
            // Puts the shared assets back to the original configuration
            new Resources(assets, metrics, currentResources.getConfiguration());
        }
        return localizedString;
    }

    /**
     * Same default-locale handling for a string-array resource.
     */
    public static String[] getLocalizedStringArray(Context context, int resourceId) {
        String[] localizedString;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            android.content.res.Configuration conf = new android.content.res.Configuration(context.getResources().getConfiguration());
            conf.setLocale(Locale.getDefault());
            localizedString = context.createConfigurationContext(conf).getResources().getStringArray(resourceId);
        } else {
            Resources currentResources = context.getResources();
            AssetManager assets = currentResources.getAssets();
            DisplayMetrics metrics = currentResources.getDisplayMetrics();
            Configuration config = new Configuration(currentResources.getConfiguration());
            Locale current = Locale.getDefault();
            Locale.setDefault(current);
            config.locale = current;
            Resources defaultResources = new Resources(assets, metrics, config);
            localizedString = defaultResources.getStringArray(resourceId);
            // Puts the shared assets back to the original configuration
            new Resources(assets, metrics, currentResources.getConfiguration());
        }
        return localizedString;
    }
    //endregion

    //region Password Recovery
    public static String sendRecoveryMail(Context context) {
        String randomPin = "";
        // An unset recovery address reads as an empty string and takes the else branch, which
        // shows a toast and returns an empty string.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        final String recipient = prefs.getString("KEY_RECOVERY_MAIL", "");
        if (!recipient.equals("")) {
            Toast.makeText(context, getLocalizedString(context, R.string.sending_mail), Toast.LENGTH_SHORT).show();
            SecureRandom numberGenerator = new SecureRandom();
            // Builds a four-character PIN; nextInt(9) yields 0 to 8, so each position is one of
            // those nine digits, e.g. draws 3, 0, 8, 1 give 3081.
            for (int i = 0; i < 4; i++) {
                randomPin += String.valueOf(numberGenerator.nextInt(9));
            }
            // The PIN and type 1 are stored before the mail is sent; when delivery fails, the task
            // puts the previous PIN and type back.
            String previousPin = prefs.getString("KEY_PASSWORD_PIN", null);
            int previousType = prefs.getInt("KEY_PASSWORD_TYPE", 0);
            // apply updates the in-memory preferences at once and queues the disk write, so the
            // task and later reads already see the new PIN.
            prefs.edit().putString("KEY_PASSWORD_PIN", randomPin).apply();
            prefs.edit().putInt("KEY_PASSWORD_TYPE", 1).apply();
            // The task runs in the background, so the PIN is returned before delivery is known; on
            // failure the stored values are restored, but the caller still holds the returned PIN.
            new SendRecoveryMailTask(context, recipient, randomPin, previousPin, previousType).execute();
            return randomPin;
        } else {
            Toast.makeText(context, getLocalizedString(context, R.string.no_valid_mail), Toast.LENGTH_SHORT).show();
        }
        return "";
    }

    /**
     * Delivers the PIN by SMTPS and reports the outcome by toast; context is cast to Activity to
     * reach the UI thread, so it must be an Activity.
     */
    static class SendRecoveryMailTask extends AsyncTask<String, String, String> {
        String recoveryMail;
        Context context;
        /**
         * password carries the new PIN for the mail body; previousPin and previousType are what
         * the failure branch writes back.
         */
        String password;
        String previousPin;
        int previousType;

        public SendRecoveryMailTask(Context context, String recoveryMail, String password, String previousPin, int previousType) {
            this.recoveryMail = recoveryMail;
            this.context = context;
            this.password = password;
            this.previousPin = previousPin;
            this.previousType = previousType;
        }

        @Override
        protected String doInBackground(String... strings) {
            // execute() is called with no parameters, so strings is empty and sendMail ignores it;
            // the result is always null.
            return sendMail(strings);
        }

        protected String sendMail(String... strings) {
            try {
                Log.v("SEND_MAIL", "recoveryMail = " + recoveryMail);
                // These are the process-wide system properties, so the host and auth keys set here
                // stay in place for every later Session built from them.
                Properties props = System.getProperties();
                // A host already set in the properties (e.g. a local server) is kept.
                props.putIfAbsent("mail.smtps.host", "smtp.mailgun.org");
                // Authentication is required, and since the Session has no Authenticator, the user
                // name and password are passed directly to connect below.
                props.put("mail.smtps.auth", "true");
                Session session = Session.getInstance(props, null);
                // Create a message
                final javax.mail.Message msg = new MimeMessage(session);
                InternetAddress addressFrom = new InternetAddress("support@diary-app.example");
                msg.setFrom(addressFrom);

                // The false flag parses the stored address without strict syntax checks; an
                // address that still fails to parse throws, and that exception lands in the catch
                // below.
                InternetAddress addressTo = new InternetAddress(recoveryMail, false);
                msg.setRecipient(javax.mail.Message.RecipientType.TO, addressTo);
                msg.setSubject(getLocalizedString(context, R.string.app_name));
                // The body is the recovery_mail_for_sending template, with the app name as first
                // argument and the new PIN as second.
                msg.setText(getLocalizedStringWithTwoArgs(context, R.string.recovery_mail_for_sending, getLocalizedString(context, R.string.app_name), password));
                msg.setSentDate(new Date());

                // Use Transport to deliver the message.
                SMTPTransport transport = (SMTPTransport)session.getTransport("smtps");
                // Dials the mail.smtps.host of the session's properties.
                transport.connect(session.getProperty("mail.smtps.host"), "postmaster@diary-app.example", "YOUR_SMTP_PASSWORD");
                // close runs in finally so the connection is released even when sendMessage
                // throws; that exception still reaches the outer catch.
                try {
                    transport.sendMessage(msg, msg.getAllRecipients());
                } finally {
                    transport.close();
                }
                Log.v("SEND_MAIL", "DONE ");

                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, getLocalizedString(context, R.string.mail_sent), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                // Any failure ends up here: the user never gets the new PIN, so the previous PIN and
                // type are put back and the failure is shown.
                Log.e("SEND_MAIL", "mail not sent", e);
                // previousPin is null when no PIN was stored before; putString with null removes
                // the key, restoring that earlier state.
                context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                        .putString("KEY_PASSWORD_PIN", previousPin).putInt("KEY_PASSWORD_TYPE", previousType).apply();
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, getLocalizedString(context, R.string.mail_not_sent), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }

    }
    //endregion

    //region Network
    // Returns 2 for Wi-Fi, 1 for mobile data, 0 otherwise
    public static int getConnectionType(Context context) {
        // getActiveNetworkInfo returns null when no network is active, and each check below guards
        // against that before reading the type.
        NetworkInfo activeNetwork = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return 2;
        }
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            return 1;
        }
        // Any other connected type and having no network at all both give 0, so callers cannot
        // tell these cases apart.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return 0;
        }
        return 0;
    }
    //endregion

    //region Text utils
    public static String formatTime(int hours, int minutes) {
        // Each part gets a leading zero when it is 9 or less, e.g. 7 and 5 give 07:05 while 12 and
        // 30 give 12:30; values above 99 are written in full.
        String time = "";
        time += hours > 9 ? String.valueOf(hours) : "0" + hours;
        time += ":";
        time += minutes > 9 ? String.valueOf(minutes) : "0" + minutes;
        return time;
    }
    //endregion

    //region Audio file helpers & other file helpers
    public static File getNewAudioFile(Context context) {
        // Audio goes in a backup subdirectory of FileUtils.getInternalDir, created with any
        // missing parents on first use; the returned File is only a path, and nothing is created
        // on disk for it.
        String externalDir = FileUtils.getInternalDir(context.getApplicationContext());
        String fullPath = externalDir + File.separator + "backup" + File.separator;
        String fileName = createAudioFileName();
        File dir = new File(fullPath);
        if (!dir.exists()) dir.mkdirs();
        return new File(fullPath, fileName);
    }

    private static String createAudioFileName() {
        // The timestamp has one-second resolution, so two calls within the same second give the
        // same name: AUDIO_, eight date digits, an underscore, six time digits and .3gp.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = "AUDIO_" + timeStamp + ".3gp";
        return fileName;
    }

    public static String getMimeType(Context context, Uri uri) {
        String mimeType = null;
        // content URIs ask the ContentResolver for the provider's type; other schemes fall back to
        // the extension in the URI string, lowercased so JPG and jpg map alike. Either path can
        // return null for an unknown type.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }
    //endregion
}
