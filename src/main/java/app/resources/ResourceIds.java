/*
 * Gathers integer resource ids under named constants in one class. The first group holds 116 fixed
 * integer literals, named by letter case and letter with a 0 or 1 suffix. The second group copies
 * values from R.id, and several of those values appear under two names. Every member is a public
 * static final int, with no methods or mutable state, so nothing has to be initialised or called
 * in any order. CHILD_RECYCLER_VIEW is the one constant whose name differs wholly from the R.id
 * field it copies, mGuideChild.
 */
package app.resources;

import com.obsatec.mobile.tv.viginet.R;

/**
 * The class is final and holds only static fields, so callers use the class name and never need an
 * instance. The literal fields below are compile-time constants and are inlined into any code that
 * reads them.
 */
public final class ResourceIds {

    // Resource ids
    public static final int idUpperA = 2131427826;
    /**
     * Each uppercase letter has a base id and a 0 id. Across the literal block the values ascend
     * in the order lowercase base, uppercase base, lowercase 0, uppercase 0, lowercase 1. For
     * example, idLowerZ at 2131427825 sits one below idUpperA at 2131427826.
     */
    public static final int idUpperA0 = 2131427922;
    public static final int idUpperB = 2131427827;
    public static final int idUpperB0 = 2131427923;
    public static final int idUpperC = 2131427828;
    public static final int idUpperC0 = 2131427924;
    public static final int idUpperD = 2131427829;
    public static final int idUpperD0 = 2131427925;
    public static final int idUpperE = 2131427830;
    public static final int idUpperE0 = 2131427926;
    public static final int idUpperF = 2131427831;
    public static final int idUpperF0 = 2131427927;
    /**
     * Series can have gaps: idUpperF is 2131427831 but idUpperG is 2131427837, so a neighbour's id
     * can't be found by adding one.
     */
    public static final int idUpperG = 2131427837;
    public static final int idUpperG0 = 2131427928;
    public static final int idUpperH = 2131427844;
    public static final int idUpperH0 = 2131427929;
    public static final int idUpperI = 2131427846;
    public static final int idUpperI0 = 2131427930;
    public static final int idUpperJ = 2131427847;
    public static final int idUpperJ0 = 2131427931;
    public static final int idUpperK = 2131427848;
    public static final int idUpperK0 = 2131427932;
    public static final int idUpperL = 2131427849;
    public static final int idUpperL0 = 2131427934;
    public static final int idUpperM = 2131427850;
    public static final int idUpperM0 = 2131427935;
    public static final int idUpperN = 2131427851;
    public static final int idUpperN0 = 2131427936;
    public static final int idUpperO = 2131427853;
    public static final int idUpperO0 = 2131427937;
    public static final int idUpperP = 2131427854;
    public static final int idUpperP0 = 2131427938;
    public static final int idUpperQ = 2131427855;
    public static final int idUpperQ0 = 2131427940;
    public static final int idUpperR = 2131427856;
    public static final int idUpperR0 = 2131427941;
    public static final int idUpperS = 2131427857;
    public static final int idUpperS0 = 2131427942;
    public static final int idUpperT = 2131427859;
    public static final int idUpperT0 = 2131427943;
    public static final int idUpperU = 2131427860;
    public static final int idUpperU0 = 2131427944;
    public static final int idUpperV = 2131427864;
    public static final int idUpperV0 = 2131427945;
    public static final int idUpperW = 2131427867;
    public static final int idUpperW0 = 2131427946;
    public static final int idUpperX = 2131427868;
    public static final int idUpperX0 = 2131427953;
    public static final int idUpperY = 2131427869;
    public static final int idUpperY0 = 2131427954;
    public static final int idUpperZ = 2131427870;
    public static final int idUpperZ0 = 2131427956;
    /**
     * Lowercase letters start the lowest series. idLowerA, at 2131427520, is the smallest value in
     * the class, and idUpperZ at 2131427870 is one below idLowerA0 at 2131427871.
     */
    public static final int idLowerA = 2131427520;
    public static final int idLowerA0 = 2131427871;
    public static final int idLowerA1 = 2131427957;
    public static final int idLowerB = 2131427598;
    public static final int idLowerB0 = 2131427872;
    public static final int idLowerB1 = 2131427958;
    public static final int idLowerC = 2131427605;
    public static final int idLowerC0 = 2131427882;
    public static final int idLowerC1 = 2131427961;
    public static final int idLowerD = 2131427674;
    public static final int idLowerD0 = 2131427883;
    public static final int idLowerD1 = 2131427962;
    public static final int idLowerE = 2131427802;
    public static final int idLowerE0 = 2131427884;
    public static final int idLowerE1 = 2131427965;
    public static final int idLowerF = 2131427803;
    public static final int idLowerF0 = 2131427885;
    public static final int idLowerF1 = 2131427968;
    public static final int idLowerG = 2131427804;
    public static final int idLowerG0 = 2131427887;
    public static final int idLowerG1 = 2131427972;
    public static final int idLowerH = 2131427805;
    public static final int idLowerH0 = 2131427888;
    /**
     * The 1 series widens here: idLowerG1 is 2131427972 while idLowerH1 is 2131428107, a step of
     * 135. idLowerL1, at 2131428216, is the largest literal.
     */
    public static final int idLowerH1 = 2131428107;
    public static final int idLowerI = 2131427808;
    public static final int idLowerI0 = 2131427890;
    public static final int idLowerI1 = 2131428129;
    public static final int idLowerJ = 2131427809;
    public static final int idLowerJ0 = 2131427891;
    public static final int idLowerJ1 = 2131428138;
    public static final int idLowerK = 2131427810;
    public static final int idLowerK0 = 2131427893;
    public static final int idLowerK1 = 2131428181;
    public static final int idLowerL = 2131427811;
    public static final int idLowerL0 = 2131427894;
    public static final int idLowerL1 = 2131428216;
    /**
     * From m to z there is no idLower…1 field; each of these letters has only a base id and a 0
     * id.
     */
    public static final int idLowerM = 2131427812;
    public static final int idLowerM0 = 2131427895;
    public static final int idLowerN = 2131427813;
    public static final int idLowerN0 = 2131427897;
    public static final int idLowerO = 2131427814;
    public static final int idLowerO0 = 2131427898;
    public static final int idLowerP = 2131427815;
    public static final int idLowerP0 = 2131427901;
    public static final int idLowerQ = 2131427816;
    public static final int idLowerQ0 = 2131427903;
    public static final int idLowerR = 2131427817;
    public static final int idLowerR0 = 2131427911;
    public static final int idLowerS = 2131427818;
    public static final int idLowerS0 = 2131427914;
    public static final int idLowerT = 2131427819;
    public static final int idLowerT0 = 2131427915;
    public static final int idLowerU = 2131427820;
    public static final int idLowerU0 = 2131427916;
    public static final int idLowerV = 2131427821;
    public static final int idLowerV0 = 2131427917;
    public static final int idLowerW = 2131427822;
    public static final int idLowerW0 = 2131427918;
    public static final int idLowerX = 2131427823;
    public static final int idLowerX0 = 2131427919;
    public static final int idLowerY = 2131427824;
    public static final int idLowerY0 = 2131427920;
    /**
     * idLowerZ0, at 2131427921, is one below idUpperA0 at 2131427922, which keeps the ascending
     * order between the lowercase 0 and uppercase 0 series.
     */
    public static final int idLowerZ = 2131427825;
    public static final int idLowerZ0 = 2131427921;

    // Views the code looks up by these names; each is the layout id of the same name, or of the
    // one view that two screens look up under different names.
    public static final int CHILD_RECYCLER_VIEW = R.id.mGuideChild;
    /**
     * From here on, each value is read from the generated R.id class, so it follows whatever id
     * the build assigns rather than a fixed number.
     */
    public static final int aboutButton = R.id.aboutButton;
    public static final int accountPromptText = R.id.accountPromptText;
    public static final int action_categories = R.id.action_categories;
    public static final int alternateButton = R.id.alternateButton;
    public static final int backButton = R.id.backButton;
    public static final int captionsButton = R.id.captionsButton;
    public static final int categories_recycler_view = R.id.categories_recycler_view;
    public static final int dvr_current_usage = R.id.dvr_current_usage;
    public static final int dvr_percent = R.id.dvr_percent;
    public static final int emailInput = R.id.emailInput;
    public static final int exitButton = R.id.exitButton;
    public static final int homeRecyclerView = R.id.homeRecyclerView;
    public static final int languageSwitch = R.id.languageSwitch;
    public static final int languageSwitchRow = R.id.languageSwitchRow;
    public static final int list = R.id.list;
    public static final int loginLinkButton = R.id.loginLinkButton;
    public static final int mBackBtn = R.id.mBackBtn;
    /**
     * Same id as categories_recycler_view, so looking up either name finds the same view, and
     * renaming that layout id affects both constants.
     */
    public static final int mCategoriesRecycler = R.id.categories_recycler_view;
    public static final int mCategoryBtn = R.id.mCategoryBtn;
    public static final int mChannelImage = R.id.mChannelImage;
    public static final int mDvrStorageLayout = R.id.mDvrStorageLayout;
    public static final int mEpisodeCountText = R.id.mEpisodeCountText;
    public static final int mEpisodesRecycler = R.id.mEpisodesRecycler;
    public static final int mLanguageRecycler = R.id.mLanguageRecycler;
    public static final int mNavigationView = R.id.mNavigationView;
    public static final int mPlaybackDeleteBtn = R.id.mPlaybackDeleteBtn;
    /**
     * The four mPlayback text and image names reuse the program_* ids, so they equal
     * program_description, program_duration, program_image and program_title below. The resume,
     * start and delete buttons keep ids of their own.
     */
    public static final int mPlaybackDescriptionText = R.id.program_description;
    public static final int mPlaybackDurationText = R.id.program_duration;
    public static final int mPlaybackImage = R.id.program_image;
    public static final int mPlaybackResumeBtn = R.id.mPlaybackResumeBtn;
    public static final int mPlaybackStartBtn = R.id.mPlaybackStartBtn;
    public static final int mPlaybackTitleText = R.id.program_title;
    public static final int mProgramDescriptionText = R.id.mProgramDescriptionText;
    public static final int mProgramImage = R.id.mProgramImage;
    public static final int mProgramTitleText = R.id.mProgramTitleText;
    public static final int mProgramTypeText = R.id.mProgramTypeText;
    /**
     * mRatingBar likewise equals program_rating, so renaming program_rating in the layout breaks
     * both constants at build time.
     */
    public static final int mRatingBar = R.id.program_rating;
    public static final int noConnectionView = R.id.noConnectionView;
    public static final int passwordInput = R.id.passwordInput;
    /**
     * These five program_* names are the direct forms of the aliases above, so each of these
     * values appears twice in the class.
     */
    public static final int program_description = R.id.program_description;
    public static final int program_duration = R.id.program_duration;
    public static final int program_image = R.id.program_image;
    public static final int program_rating = R.id.program_rating;
    public static final int program_title = R.id.program_title;
    public static final int recoverButton = R.id.recoverButton;
    public static final int sapButton = R.id.sapButton;
    public static final int selected_category = R.id.selected_category;
    public static final int settingTitle = R.id.settingTitle;
    public static final int signUpButton = R.id.signUpButton;
    /**
     * Last constant. The class declares no constructor, so Java's implicit public no-argument one
     * stays in place.
     */
    public static final int wifiSettingsButton = R.id.wifiSettingsButton;
}
