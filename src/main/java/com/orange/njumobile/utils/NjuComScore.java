/*
 * Wraps the comScore analytics calls behind one shared object that checks a persisted on/off flag
 * before each call. The flag lives in SharedPrefs under IS_COMSCORE_ACTIVE and defaults to on.
 * setComScoreState writes it and isComScoreActive rereads it every time, so a change applies from
 * the next call without a restart. initializeNjuComScore gives the library its context, site
 * label, customer and publisher ids and transmission modes. The view, hidden and foreground
 * methods do not repeat that setup; the view and hidden methods build a fresh label map through
 * createExtraLabelsMap.
 */
package com.orange.njumobile.utils;

import android.content.Context;
import android.os.Build;

import com.comscore.analytics.comScore;
import com.comscore.utils.TransmissionMode;
import com.orange.njumobile.exception.NjuException;

import java.util.HashMap;

public class NjuComScore {

    private static NjuComScore instance = null;

    /**
     * Preference key of the enable flag, shared with the SharedPrefs file that every other helper
     * here also writes to.
     */
    public static final String IS_COMSCORE_ACTIVE = "flag_active_comscore";

    // Context
    private Context mContext;

    // ComScore held variables
    private final String ORANGE_CS_ID = "CS_CUSTOMER_ID_PLACEHOLDER";
    private final String ORANGE_CS_PUBLISHER_SECRET = "CS_PUBLISHER_SECRET_PLACEHOLDER";
    private final String ORANGE_CS_NS_AP_AN = "ns_ap_an";
    private final String ORANGE_CS_APP_NAME = "njumobile app";
    private final String ORANGE_CS_C12 = "c12";
    private final String ORANGE_CS_SIMPLE_LABEL = "nju_label";


    private final String NS_SITE = "ns_site";
    private final String NS_SITE_VALUE = "opl-mobile-app-njumobile";
    private final String ORANGE_CS_NAME = "name";
    private final String ORANGE_CS_NS_TYPE = "ns_type";
    private final String ORANGE_CS_NS_AP_VER = "ns_ap_ver";
    private final String ORANGE_CS_NS_AP_VER_VALUE = "2.0";
    private final String ORANGE_CS_OR_MANUFACTURER = "or_manufacturer";
    private final String ORANGE_CS_OR_MODEL = "or_model";
    private final String ORANGE_CS_PHASE = "phase";
    private final String ORANGE_CS_COUNTRY = "country";

    // flag that indicates whether comScore events are enabled
    private boolean mComScoreState = true;

    /**
     * Chooses the ns_type label value: VIEW gives "view" and anything else gives "hidden".
     */
    public enum NSType{
        VIEW,
        HIDDEN
    }

    private NjuComScore(Context context){
        mContext = context;
    }

    /**
     * Lazily creates the single instance. The Context from the first call is kept, and contexts
     * passed on later calls are ignored.
     */
    public static NjuComScore getInstance(Context context){
        if (instance == null)
            instance = new NjuComScore(context);
        return instance;
    }

    public void initializeNjuComScore(){

        // When the flag is off nothing is configured, so the library is left without a context.
        if (isComScoreActive()) {
            comScore.setAppContext(mContext);
            comScore.setLabel(NS_SITE, NS_SITE_VALUE);
            comScore.setCustomerC2(ORANGE_CS_ID);
            comScore.setPublisherSecret(ORANGE_CS_PUBLISHER_SECRET);
            comScore.allowLiveTransmission(TransmissionMode.DEFAULT);
            comScore.allowOfflineTransmission(TransmissionMode.DEFAULT);
            // Installation id from IdGenerator, which fills the c12 entry of the label map below.
            String instFileID = IdGenerator.getId(mContext, IdGenerator.INSTALLATION_FILE);
            HashMap<String, String> extraLabels = new HashMap<String, String>();
            extraLabels.put(ORANGE_CS_NS_AP_AN, ORANGE_CS_APP_NAME);
            extraLabels.put(ORANGE_CS_C12, instFileID);
            extraLabels.put(ORANGE_CS_NAME, "Nju comScore init");
            extraLabels.put(ORANGE_CS_NS_TYPE, "hidden");
            extraLabels.put(ORANGE_CS_OR_MANUFACTURER, Build.MANUFACTURER);
            extraLabels.put(ORANGE_CS_OR_MODEL, Build.MODEL);
            extraLabels.put(ORANGE_CS_PHASE, "test");
            extraLabels.put(ORANGE_CS_COUNTRY, "OPL");
            extraLabels.put(ORANGE_CS_NS_AP_VER, ORANGE_CS_NS_AP_VER_VALUE);
            comScore.setAutoStartLabel(ORANGE_CS_SIMPLE_LABEL,"Nju.moblie application starts");
            Log.i(getClass().getName(),"comScore initialized");
        }
    }

    /**
     * Builds a new map for each event: site, view name, ns_type from the enum, device maker and
     * model, phase, app version and country. A null type falls into the else branch and is
     * labelled hidden. Example: ("Login", VIEW) yields name=Login and ns_type=view.
     */
    private HashMap<String, String> createExtraLabelsMap(String viewName,NSType type){
        isComScoreActive();
        HashMap<String,String> extraLabels = new HashMap<>();
        extraLabels.put(NS_SITE, NS_SITE_VALUE);
        extraLabels.put(ORANGE_CS_NAME, viewName);
        if (type==NSType.VIEW){
            extraLabels.put(ORANGE_CS_NS_TYPE, "view");
        }
        else {
            extraLabels.put(ORANGE_CS_NS_TYPE, "hidden");
        }
        extraLabels.put(ORANGE_CS_OR_MANUFACTURER, Build.MANUFACTURER);
        extraLabels.put(ORANGE_CS_OR_MODEL, Build.MODEL);
        extraLabels.put(ORANGE_CS_PHASE, "test");
        extraLabels.put(ORANGE_CS_NS_AP_VER, ORANGE_CS_NS_AP_VER_VALUE);
        extraLabels.put(ORANGE_CS_COUNTRY, "OPL");
        return extraLabels;
    }

    /**
     * Persists the enable flag. If SharedPrefs cannot be opened (null context), the error is only
     * logged and the stored state stays as it was.
     */
    public void setComScoreState(boolean value){
        SharedPrefs prefs = null;
        try {
            prefs = new SharedPrefs(mContext);
            prefs.Save(IS_COMSCORE_ACTIVE,value);
        } catch (NjuException e) {
            Log.e(this,"Can't open sharedPrefs");
        }

    }

    /**
     * Reads the flag fresh on every call. It returns true when the key was never saved, the stored
     * value otherwise, and false if SharedPrefs cannot be opened, which turns every tracking call
     * into a no-op.
     */
    public boolean isComScoreActive() {
        SharedPrefs prefs = null;
        boolean result = false;
        try {
            prefs = new SharedPrefs(mContext);
            result = prefs.Load(IS_COMSCORE_ACTIVE, true);
        } catch (NjuException e) {
            Log.e(this,"Can't open sharedPrefs");
        }
        return result;
    }


    /**
     * Reports a screen view labelled ns_type=view, and does nothing while tracking is off.
     */
    public void sendViewAction(String viewName){
        if (isComScoreActive())
            comScore.view(this.createExtraLabelsMap(viewName, NSType.VIEW));
    }

    /**
     * Works like sendViewAction but sends a hidden event labelled ns_type=hidden.
     */
    public void sendHiddenAction(String viewName){
        if (isComScoreActive())
            comScore.hidden(this.createExtraLabelsMap(viewName, NSType.HIDDEN));
    }

    /**
     * Foreground enter and exit notices are gated by the same flag, so turning tracking off also
     * stops these.
     */
    public void onEnterForeground(){
        if (isComScoreActive())
            comScore.onEnterForeground();
    }
    public void onExitForeground(){
        if (isComScoreActive())
            comScore.onExitForeground();
    }

}
