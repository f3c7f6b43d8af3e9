/*
 * Defines fixed label strings: paired category and action names for user interactions, and names
 * of views, each ending with the same suffix taken from ver. The class holds only static constants
 * and no behaviour; callers read the values directly. Constants whose names end in _I start with a
 * space, and one action holds format placeholders to be filled with String.format.
 */
package com.weldevan.tickalook.data;

public class GATrackerData {

    /**
     * Must stay declared above the constants: they read it by simple name during static
     * initialization, and a use before this line is an illegal forward reference that will not
     * compile. Because it is not final, the constants are not compile-time constants, so their
     * values are built when the class initializes rather than copied into callers; reassigning ver
     * afterwards does not change constants already built.
     */
    private static String ver = " - (Android Version)";

    /**
     * Each label is the text plus the suffix, e.g. "Login" becomes "Login - (Android Version)".
     */
    public static final String Category_Login = "Login" + ver;
    public static final String Action_Login_FB = "Login By Facebook" + ver;
    public static final String Action_Login_Email = "Login By Email" + ver;

    public static final String Category_Registration = "Registration" + ver;
    public static final String Action_Registration_Email = "Registration By Email" + ver;

    // User State of page
    public static final String Self = "Self" + ver;
    public static final String Other_User = "Other user" + ver;

    // Views
    public static final String View_Home = "Home page" + ver;
    public static final String View_Leaderboard = "Leaderboard page" + ver;
    public static final String View_Brands = "All Brands page" + ver;
    public static final String View_Highlight = "Highlight page" + ver;
    public static final String View_Parties = "Parties page" + ver;
    public static final String View_Parties_Look = "Parties Look page" + ver;
    public static final String View_Suggested_Users = "Suggested Users page" + ver;
    public static final String View_Suggested_Brands = "Suggested Brands page" + ver;
    public static final String View_Articles = "Articles page" + ver;
    public static final String View_Articles_Web = "Articles web page" + ver;
    public static final String View_Most_Ticked = "Most Ticked page" + ver;
    public static final String View_Editors = "Editors page" + ver;
    public static final String View_Notification = "Notification page" + ver;
    /**
     * This and the following _I view names begin with a space, unlike the other view names, so any
     * text joined before them stays separated; with nothing joined, the label starts with a blank.
     */
    public static final String View_Profile_I = " Profile page" + ver;
    public static final String View_My_Look_I = " My Look page" + ver;
    public static final String View_My_Ticks_I = " My Ticks page" + ver;
    public static final String View_Following_I = " Following page" + ver;
    public static final String View_Follower_I = " Follower page" + ver;
    public static final String View_Profile_Leaderboard_I = " Leaderboard page" + ver;
    public static final String View_Add_Tags = "Add Tags page" + ver;
    public static final String View_Info = "Info page" + ver;
    public static final String View_Upload = "Upload page" + ver;
    public static final String View_Look = "Look page" + ver;
    public static final String View_Related_Looks = "Related Looks page" + ver;
    public static final String View_Comment = "Comment page" + ver;
    public static final String View_Top_Parties = "Top Parties page" + ver;

    /**
     * Post Item Button Behavior
     */
    // Tick & Untick
    public static final String Category_Tick_Untick = "Tick or Untick" + ver;
    /**
     * Category and action are separate constants, so a single event uses one of each; one action
     * covers both directions, so the label alone does not tell tick from untick.
     */
    public static final String Action_Tick_Untick = "Tick or Untick the look" + ver;

    // Click Comments
    public static final String Category_Click_Comment = "Click Comment" + ver;
    public static final String Action_Click_Comment = "Go to Comment page" + ver;

    // Click More and show share panel
    public static final String Category_Click_More = "Click More" + ver;
    public static final String Action_Click_More = "Show up share panel" + ver;

    /**
     * Link Behavior to Leaderboard
     */
    public static final String Category_Click_Leaderboard = "Click Leaderboard" + ver;
    public static final String Action_Click_Leaderboard = "Go to Leaderboard page" + ver;
    /**
     * Shares Category_Click_Leaderboard with the action above; only the action string separates
     * the two destinations.
     */
    public static final String Action_Click_Profile_Leaderboard = "Go to Profile Leaderboard page" + ver;

    /**
     * All Brands Link Behavior
     */
    // Go to All Brands
    public static final String Category_Click_Brands = "Click Brands" + ver;
    public static final String Action_Click_Brands = "Go to All Brands page" + ver;

    /**
     * Setting Link Behavior
     */
    // Go to setting
    public static final String Category_Click_Setting = "Click Setting" + ver;
    public static final String Action_Click_Setting = "Go to Setting page" + ver;

    /**
     * Text Tag Link Behavior
     */
    public static final String Category_Click_Tag_Link = "Click Tag Link" + ver;
    public static final String Action_Click_Tag_Link = "Open tag link" + ver;

    /**
     * Search Behavior
     */
    // Search By Tags
    public static final String Category_Search_Tag = "Search Tag" + ver;
    /**
     * Equal in text to its category, so the two values cannot be told apart by content.
     */
    public static final String Action_Search_Tag = "Search Tag" + ver;

    /**
     * Related Looks Behavior
     */
    // Go To Related Looks Page
    public static final String Category_Click_Related_Looks = "Click Related Looks" + ver;
    public static final String Action_Click_Related_Looks = "Go to Related Looks page" + ver;

    /**
     * Top Parties Behavior
     */
    public static final String Category_Click_Top_Parties = "Click Top Parties" + ver;
    public static final String Action_Click_Top_Parties = "Go to Top Parties page" + ver;

    /**
     * Share Behavior
     */
    public static final String Category_Share = "Share" + ver;
    public static final String Action_Share_FB = "Share to Facebook" + ver;
    public static final String Action_Share_Twitter = "Share to Twitter" + ver;
    public static final String Action_Share_Pint = "Share to Pinterest" + ver;
    /**
     * The four share actions all belong to Category_Share; the action alone names the target
     * service.
     */
    public static final String Action_Share_Weibo = "Share to Weibo" + ver;

    // Delete the look
    public static final String Category_Delete_Look = "Delete Look" + ver;
    public static final String Action_Delete_Look = "Delete the look" + ver;

    // Click Following Pages
    public static final String Action_List_Selected_I = " list selected" + ver;

    // Click Leaderboard Pages
    public static final String Category_Leaderboard_Selected_I = " Leaderboard" + ver;
    /**
     * Both leaderboard-selected labels begin with a space, like the _I view names.
     */
    public static final String Action_Leaderboard_Selected_I = " Leaderboard selected" + ver;

    /**
     * Search Function Tracker
     */
    public static final String Category_Search = "Search" + ver;
    public static final String Action_Search = "Go to Search page" + ver;
    public static final String Category_Search_Keywords = "Search Keywords" + ver;
    /**
     * Holds format placeholders for String.format, with the suffix after them:
     * String.format(Action_Search_Keywords, "shoes", "3") gives "Search shoes [3] - (Android
     * Version)". Used as-is, the placeholders stay in the text.
     */
    public static final String Action_Search_Keywords = "Search %1$s [%2$s]" + ver;

    /**
     * Camera Shooting Behavior
     */
    public static final String Category_Shooting = "Camera Shooting mode" + ver;
    /**
     * The four shooting actions cover the timer and flash combinations: neither, timer only, flash
     * only, both.
     */
    public static final String Action_Shooting_D = "Default Shooting mode" + ver;
    public static final String Action_Shooting_T = "Timer Shooting mode" + ver;
    public static final String Action_Shooting_F = "Flash Shooting mode" + ver;
    public static final String Action_Shooting_TF = "Timer Shooting with Flash" + ver;

    /**
     * Grid labels name layouts by cell count and arrangement; L2R1 and L1R2 are the two three-cell
     * layouts, with two cells on the left or on the right.
     */
    public static final String Category_Selected_Grid = "Selected Grid" + ver;
    public static final String Action_Selected_Grid_1 = "One grid" + ver;
    public static final String Action_Selected_Grid_4 = "Four grid" + ver;
    public static final String Action_Selected_Grid_L2R1 = "Left two right one grid" + ver;
    public static final String Action_Selected_Grid_L1R2 = "Left one right two grid" + ver;
    public static final String Action_Selected_Grid_2 = "Two grid" + ver;

    // Upload Look Data
    public static final String Category_Upload = "Upload" + ver;
    public static final String Action_Upload = "Upload Look" + ver;

    // Swift Tag Column
    public static final String Category_Swift = "Swipe" + ver;
    /**
     * Despite Swift in the names, the category and action texts say Swipe, so the stored labels
     * read Swipe.
     */
    public static final String Action_Swift = "Swipe the tag column" + ver;


    /**
     * Send Comment
     */
    public static final String Category_Send_Comment = "Send" + ver;
    public static final String Action_Send_Comment = "Send a comment" + ver;

    /**
     * Load More Data
     */
    public static final String Category_Load_More = "Load More" + ver;
    public static final String Action_Load_More = "Load more data" + ver;

    /**
     * Refresh Data
     */
    public static final String Category_Refresh_Data = "Refresh" + ver;
    public static final String Action_Refresh_Data = "Refresh data" + ver;

    /**
     * Swift Look Data
     */
    public static final String Category_Swift_Look = "Swipe Look" + ver;
    /**
     * The swipe-look pair uses the text Swipe Look, distinct from the tag-column swipe category,
     * so the two events stay separate.
     */
    public static final String Action_Swift_Look = "Swipe to prev / next look" + ver;
}
