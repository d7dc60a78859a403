/*
 * Keeps the app's string resources (STO objects from ResourceManager) in step with the device's
 * local language and notifies registered listeners when a new language file arrives.
 * updateLanguage starts a background download when the app state and stored preferences call for
 * one, then selects the STO to use; canReadCurrentLanguage makes the same selection without
 * changing anything. Each download task switches the current STO before it runs and either parses
 * the downloaded file or restores the previous STO when it finishes. The lazily created singleton,
 * the static listener list and the showErrorMesssage flag are shared by every task.
 */
package com.oblezo.android.pico.language;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.PopUpActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.StringManagerObject;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageManager {
    private final static String TAG = "LanguageManager";
    private Context context;
    /**
     * Lets the language-change popup appear once per run of failed downloads: a failure clears it
     * and a successful download sets it again. Both task classes are inner classes, so they read
     * and write this same field.
     */
    private boolean showErrorMesssage = true;
    /**
     * Static, so registrations outlive the singleton. Duplicates are kept: a listener added twice
     * is called twice, and unregistering removes one occurrence.
     */
    private static ArrayList<LanguageChangeCallback> languageChangeCallbackListeners = new ArrayList<LanguageChangeCallback>();

    private static LanguageManager _instance;

    private LanguageManager() {
        context = AndroidAdapter.getContext();
    }

    /**
     * Created on first call, capturing the context at that moment; updateLanguage refreshes the
     * context later.
     */
    public static LanguageManager getInstance() {
        if (_instance == null) {
            _instance = new LanguageManager();
        }
        return _instance;
    }

    public void saveDomainLanguages(List<String> languages) {
        Prefs2.setStringList(Prefs2.PF.AVAILABLE_LANGUAGES, languages);
    }

    /**
     * Builds one entry per stored language code, in stored order; no stored languages gives an
     * empty list.
     */
    public ArrayList<DomainLanguage> getDomainLanguages() {
        ArrayList<DomainLanguage> list = new ArrayList<LanguageManager.DomainLanguage>();

        List<String> langList = Prefs2.getStringList(Prefs2.PF.AVAILABLE_LANGUAGES);
        for (String lan : langList) {
            DomainLanguage domainLanguage = new DomainLanguage();
            domainLanguage.languageCode = lan;

            // With no argument, getDisplayLanguage renders the name in the default locale, so
            // switching the default gives each language's name in its own language. For example,
            // "fr" gives "français". Restoring the default afterwards keeps the rest of the app
            // unaffected.
            final Locale tmp = Locale.getDefault(); //temp default
            // The code is used as both language and country, so "de" becomes de_DE; only the
            // language part affects the display name.
            Locale myLocale = new Locale(lan, lan);
            Locale.setDefault(myLocale);
            domainLanguage.languageDisplayName = myLocale.getDisplayLanguage();
            Locale.setDefault(tmp);//restore default
            list.add(domainLanguage);
        }

        return list;
    }

    public String getCurrentLanguageID() {
        return getCurrentLanguage(false);
    }

    public String getCurrentLanguageDisplayname() {
        return getCurrentLanguage(true);
    }

    /**
     * Reads the STO for the device's local language rather than the STO currently set, and derives
     * the code or name from that STO's language ID.
     */
    private String getCurrentLanguage(boolean displayName) {
        String language = "";
        StringManagerObject sto = ResourceManager.getInstance().readSto(ResourceManager.getLocalLanguage());
        final Locale tmp = Locale.getDefault(); //temp default
        Locale myLocale = new Locale(sto.getLanguageID(), sto.getLanguageID());
        Locale.setDefault(myLocale);
        if (displayName) {
            language = myLocale.getDisplayLanguage();
        } else {
            // getLanguage does not depend on the default locale; the temporary default only
            // changes the display-name branch.
            language = myLocale.getLanguage();
        }

        Log.d(TAG, "display language " + language);
        Locale.setDefault(tmp);//restore default
        return language;
    }

    /**
     * Refreshes the context first, so the popup started by a task uses the current context.
     */
    public void updateLanguage() {
        Log.d(TAG, "updateLanguage");
        context = AndroidAdapter.getContext();
        String newLanguageNative = ResourceManager.getLocalLanguage();
        String lastLanguageNative = Prefs2.getString(Prefs2.PF.LAST_LANGUAGE_LOCAL);
        String lastLanguageFile = Prefs2.getString(Prefs2.PF.LAST_LANGUAGE_FILE);

        Log.d(TAG, "lastLanguageFile: " + lastLanguageFile);
        Log.d(TAG, "lastLanguageNative: " + lastLanguageNative);
        Log.d(TAG, "newLanguageNative: " + newLanguageNative);

        // A download is considered only while the app is not CLOSED or push service is enabled;
        // otherwise only the local STO selection below runs.
        if (LoginManager.getAppState() != LoginManager.AppLoginState.CLOSED
                || Prefs.isPushServiceEnabled()) {
            if (needUpdate(newLanguageNative, lastLanguageNative, lastLanguageFile)) {
                getLanguageFile();
            }
        }

        // This runs right after the async fetch starts, before any result arrives. The task's
        // onPreExecute has already switched the STO and taken the language and version it asks
        // for, and onPostExecute may switch the STO again later.
        setCurrentLanguage();
    }

    /**
     * Uses the same selection as setCurrentLanguage but only reports whether the chosen STO can be
     * read. Any change to one selection must be made in the other.
     */
    public boolean canReadCurrentLanguage() {
        String newLanguageNative = ResourceManager.getLocalLanguage();
        String setLanguage = newLanguageNative;
        String lastLanguageFile = Prefs2.getString(Prefs2.PF.LAST_LANGUAGE_FILE);
        // With no stored file language, the fallback becomes the local language, so both branches
        // then pick the local language.
        if (lastLanguageFile == null) {
            lastLanguageFile = newLanguageNative;
            Log.d(TAG, "using last Language File: " + lastLanguageFile);
        }

        if (ResourceManager.getInstance().isStoExist(newLanguageNative)) {
            Log.d(TAG, "sto exist: " + newLanguageNative);
            setLanguage = newLanguageNative;
        } else {
            Log.d(TAG, "sto not exist: " + newLanguageNative);
            setLanguage = lastLanguageFile;
        }
        Log.d(TAG, "set STO: " + setLanguage);
        return ResourceManager.getInstance().canReadSto(setLanguage);
    }

    /**
     * Uses the local language's STO when it exists, otherwise the last downloaded file's language,
     * then makes it current.
     */
    public void setCurrentLanguage() {
        String newLanguageNative = ResourceManager.getLocalLanguage();
        String setLanguage = newLanguageNative;
        String lastLanguageFile = Prefs2.getString(Prefs2.PF.LAST_LANGUAGE_FILE);
        if (lastLanguageFile == null) {
            lastLanguageFile = newLanguageNative;
            Log.d(TAG, "using last Language File: " + lastLanguageFile);
        }

        if (ResourceManager.getInstance().isStoExist(newLanguageNative)) {
            Log.d(TAG, "sto exist: " + newLanguageNative);
            setLanguage = newLanguageNative;
        } else {
            Log.d(TAG, "sto not exist: " + newLanguageNative);
            setLanguage = lastLanguageFile;
        }
        Log.d(TAG, "set STO: " + setLanguage);
        ResourceManager.getInstance().setCurrentSto(ResourceManager.getInstance().readSto(setLanguage));
        ResourceManager.getInstance().printCurrentVersionInfo();
    }

    /**
     * Fetch only when the local language matches neither the last local language nor the last file
     * language. For example, new "fr", last local "en", last file "fr" gives false, while new "fr"
     * with "en" and "de" gives true.
     */
    private boolean needUpdate(String newLanguageNative, String lastLanguageNative,
            String lastLanguageFile) {
        boolean update = false;

        // A null local language never triggers a download.
        if (newLanguageNative == null) {
            Log.d(TAG, "native language is null");
            update = false;
        } else if (!newLanguageNative.equals(lastLanguageNative) && !newLanguageNative.equals(lastLanguageFile)) {
            Log.d(TAG, "language file need an update");
            update = true;
        }

        Log.d(TAG, "language file dose not need an update");
        return update;
    }

    /**
     * A boolean string resource chooses the CMMS client or the older service client; exactly one
     * task starts per call.
     */
    private void getLanguageFile() {
        if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
            Log.d(TAG, "RetrieveStringsTaskFromCMMS");
            new RetrieveStringsTaskFromCMMS().execute();
        } else {
            Log.d(TAG, "RetrieveStringsTask");
            new RetrieveStringsTask().execute();
        }
    }

    public static void registerLanguageChangeCallback(LanguageChangeCallback listener) {
        languageChangeCallbackListeners.add(listener);
    }

    public static void unregisterLanguageChangeCallback(LanguageChangeCallback listener) {
        languageChangeCallbackListeners.remove(listener);
    }

    /**
     * Callbacks run on the thread that calls this, which for the tasks is the main thread. A
     * callback must not register or unregister listeners, because changing an ArrayList during a
     * for-each can throw ConcurrentModificationException.
     */
    private void languageChanged() {
        for (LanguageChangeCallback languageChangeCallback : languageChangeCallbackListeners) {
            languageChangeCallback.languageChanged();
        }
    }

    public interface LanguageChangeCallback {
        void languageChanged();
    }

    /**
     * Non-static inner class, so code outside needs a LanguageManager instance to create one;
     * getDomainLanguages fills both fields.
     */
    public class DomainLanguage {
        public String languageCode;
        public String languageDisplayName;
    }

    /**
     * onPreExecute runs on the main thread before doInBackground, and onPostExecute runs on the
     * main thread after it. The fields carry state between these steps.
     */
    private class RetrieveStringsTask extends AsyncTask<Void, Void, Void> {
        private ClientLanguageResourceResultWrapper clrrw;
        private StringManagerObject currentSto;
        private String languageId;
        private String version;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Three outcomes are possible. Success with reason NONE parses the file and notifies
            // listeners. A successful operation with any other reason does nothing, so the STO
            // chosen in onPreExecute stays current. A null or failed result restores the saved STO
            // and may show the popup.
            if (clrrw != null && clrrw.isOperationResult()) {
                if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {
                    XmlParser xmlParser = new XmlParser();
                    Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode()
                            + " version: " + clrrw.getLanguageVerion());
                    xmlParser.parse(clrrw.getLanguageCode());
                    showErrorMesssage = true;
                    languageChanged();
                }
            } else {
                // set last language file
                ResourceManager.getInstance().setCurrentSto(currentSto);

                Log.d(TAG, "showErrorMesssage " + showErrorMesssage);
                if (showErrorMesssage) {
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context
                    // that is not an Activity.
                    Intent intent = new Intent(context, PopUpActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("popup_option", PopUpActivity.PopupType.DIALOG_LANGUAGE_CHANGE);
                    context.startActivity(intent);
                    showErrorMesssage = false;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The STO is saved first so a failed download can restore it. The language ID and
            // version are read after the switch, so they describe the local-language STO that the
            // request asks about.
            currentSto = ResourceManager.getInstance().getCurrentSto();
            ResourceManager.getInstance().setCurrentSto(
                    ResourceManager.getInstance().readSto(ResourceManager.getLocalLanguage()));
            languageId = ResourceManager.getInstance().getLanguageID();
            version = String.valueOf(ResourceManager.getInstance().getVersion());
        }

        @Override
        protected Void doInBackground(Void... param) {
            // Look for the file on the server.
            if (ConnectionManager.getNetworkType() != ConnectionManager.ConnectionState.NO_CONNECTION) {
                // Without a connection, clrrw stays null and onPostExecute takes the failure path.
                try {
                    String dominName = Prefs.getDomain();
                    if (dominName == null) {
                        dominName = AndroidAdapter.getContext().getString(R.string.default_domain_name);
                    }
                    // A missing domain falls back to a string resource. Any exception leaves clrrw
                    // null, which is treated as a failure.
                    clrrw = CmsWrapper.getClientLanguageResource(dominName, languageId, "Android", version,
                            XmlParser.xmlfileName);
                } catch (Exception e) {
                    clrrw = null;
                }
            }
            return null;
        }
    }

    /**
     * Follows the same flow as RetrieveStringsTask, with CMMS client types and an extra final
     * argument to the request.
     */
    private class RetrieveStringsTaskFromCMMS extends AsyncTask<Void, Void, Void> {
        private com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper clrrw;
        private StringManagerObject currentSto;
        private String languageId;
        private String version;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (clrrw != null && clrrw.isOperationResult()) {
                if (clrrw.getFailureReason() == com.ixlator.android.cmmsclient.api.LanguageResourceFailureReason.NONE) {
                    XmlParser xmlParser = new XmlParser();
                    Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode()
                            + " version: " + clrrw.getLanguageVerion());
                    xmlParser.parse(clrrw.getLanguageCode());
                    showErrorMesssage = true;
                    languageChanged();
                }
            } else {
                // set last language file
                ResourceManager.getInstance().setCurrentSto(currentSto);

                Log.d(TAG, "showErrorMesssage " + showErrorMesssage);
                if (showErrorMesssage) {
                    Intent intent = new Intent(context, PopUpActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("popup_option", PopUpActivity.PopupType.DIALOG_LANGUAGE_CHANGE);
                    context.startActivity(intent);
                    showErrorMesssage = false;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Saves the current STO for restoring, then takes the language ID and version from the
            // local-language STO, as the other task does.
            currentSto = ResourceManager.getInstance().getCurrentSto();
            ResourceManager.getInstance().setCurrentSto(
                    ResourceManager.getInstance().readSto(ResourceManager.getLocalLanguage()));
            languageId = ResourceManager.getInstance().getLanguageID();
            version = String.valueOf(ResourceManager.getInstance().getVersion());
        }

        @Override
        protected Void doInBackground(Void... param) {
            // Look for the file on the server.
            if (ConnectionManager.getNetworkType() != ConnectionManager.ConnectionState.NO_CONNECTION) {
                try {
                    String dominName = Prefs.getDomain();
                    if (dominName == null) {
                        dominName = AndroidAdapter.getContext().getString(R.string.default_domain_name);
                    }
                    // A null domain falls back the same way, and an exception again becomes a null
                    // result handled as a failure.
                    clrrw = CmmsApi.getClientLanguageResource(dominName, languageId, "Android", version,
                            XmlParser.xmlfileName, false);
                } catch (Exception e) {
                    clrrw = null;
                }
            }
            return null;
        }
    }

}
