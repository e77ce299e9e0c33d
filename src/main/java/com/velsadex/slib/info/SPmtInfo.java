package com.velsadex.slib.info;

/**
 * Holds one promoted-app record and moves it to and from the SConfigsBase store: load reads every
 * field from it, save writes every field back, and clear resets only the in-memory copy until save
 * is called.
 */
public class SPmtInfo {
    private static final boolean DEBUG = false;
    private static final String TAG = "SPmtInfo";

    public int id;
    public String pkg;
    public String name;
    public String logo;
    public String brief;
    public int score;
    public String promotion;

    public SPmtInfo() {}

    /**
     * Field-by-field copy, so later assignments to either object's fields do not affect the other.
     */
    public SPmtInfo copy() {
        SPmtInfo info = new SPmtInfo();

        info.id = id;
        info.pkg = pkg;
        info.name = name;
        info.logo = logo;
        info.brief = brief;
        info.score = score;
        info.promotion = promotion;

        return info;
    }

    public void load() {
        id = SConfigsBase.getPmtId();
        pkg = SConfigsBase.getPmtPkg();
        name = SConfigsBase.getPmtName();
        logo = SConfigsBase.getPmtLogo();
        brief = SConfigsBase.getPmtBrief();
        score = SConfigsBase.getPmtScore();
        promotion = SConfigsBase.getPmtPromotion();
    }

    public void save() {
        SConfigsBase.setPmtId(id);
        SConfigsBase.setPmtPkg(pkg);
        SConfigsBase.setPmtName(name);
        SConfigsBase.setPmtLogo(logo);
        SConfigsBase.setPmtBrief(brief);
        SConfigsBase.setPmtScore(score);
        SConfigsBase.setPmtPromotion(promotion);
    }

    public void clear() {
        id = 0;
        pkg = "";
        name = "";
        logo = "";
        brief = "";
        score = 0;
        promotion = "";
    }

    public boolean isEmpty() {
        // Empty when the id is zero or less or the package is null or empty, whatever the other
        // fields hold.
        return (id <= 0 || pkg == null || pkg.isEmpty());
    }

    private static void log(String msg) {
        if (DEBUG)
            android.util.Log.d(TAG, (msg == null) ? "null" : msg);
    }
}
