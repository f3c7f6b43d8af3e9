/*
 * Holds the fixed strings the API layer needs: endpoint paths as format templates, device and
 * version identifiers, and an enum naming each kind of API response. Every path keeps one leading
 * %s, so String.format with a prefix string yields that prefix followed by the path; for example
 * String.format(API_LOGIN, prefix) gives the prefix followed by "login". Nothing here depends on
 * call order except the two version fields, which are read once when the class is first
 * initialized.
 */
package com.weldevan.tickalook.api;

import com.weldevan.tickalook.utils.GeneralUtils;

/**
 * Declared final so it cannot be subclassed; every member is static and is read directly as
 * ApiConfig followed by the member name.
 */
public final class ApiConfig {

	/**
	 * Each path is used verbatim after the prefix, so letter case and spelling here are part of
	 * the request path; for example API_GET_CONFIG formats to the prefix followed by
	 * "talConfigSetup".
	 */
	public static final String API_GET_CONFIG = "%stalConfigSetup";
	public static final String API_GET_BANNER = "%sgetBanner";
	public static final String API_LOGIN = "%slogin";
	public static final String API_FB_CONNECT = "%sfbConnect";
	public static final String API_FB_LINK_UP = "%sfbLinkUp";
	public static final String API_REGISTER = "%smobileRegister";
	public static final String API_LOGOUT = "%slogout";
	public static final String API_UPDATE_PUSH_TOKEN = "%supdatePushToken";
	public static final String API_UPDATE_LANGUAGE = "%supdateMemberLang";
	public static final String API_CHANGE_PWD = "%schangePass";
	public static final String API_GET_USER_PROFILE = "%sgetUserPublicInfo";
	public static final String API_GET_SELF_PROFILE = "%sgetUserSelfInfo";
	public static final String API_UPDATE_PROFILE = "%supdateProfile";
	public static final String API_UPLOAD_PROFILE_PICT = "%supdateProfilePicture";
	
	public static final String API_FOLLOW_USER = "%sfollowUser";
	public static final String API_GET_USER_FOLLOWERS = "%sgetUserFollowers";
	public static final String API_GET_USER_FOLLOWING = "%sgetUserFollowing";
	/**
	 * API_GET_SUGGESTED_USER and API_GET_USER_SUGGESTION below are separate constants with
	 * different path strings, so picking the wrong one sends the request to another path.
	 */
	public static final String API_GET_SUGGESTED_USER = "%sgetSuggestUser";
	public static final String API_GET_SELF_RANKING = "%sgetMemberRankingRange";
	public static final String API_GET_MEMBER_RANKING = "%sgetMemberRanking";
	
	public static final String API_GET_TICKED_LOOKS = "%sgetUserTickedLook";
	public static final String API_GET_USER_LOOKS = "%sgetUserLook";
	public static final String API_GET_USER_PARTIES = "%sgetUserParties";
	public static final String API_UPLOAD_LOOK = "%suploadLook";
	/**
	 * Constant names do not always match their path text, as with API_DELETE_LOOK and "delLook",
	 * so look up a path by its string value rather than by the constant name.
	 */
	public static final String API_DELETE_LOOK = "%sdelLook";

	public static final String API_GET_LOOK_INDEX = "%sgetLookIndex";
	public static final String API_GET_LOOK_DETAIL = "%sgetLookDetail";
	public static final String API_GET_RELATED_LOOKS = "%sgetRelatedLook";
	public static final String API_GET_LOOK_COMMENT = "%sgetLookComment";
	public static final String API_TICK_LOOK = "%stickLook";
	public static final String API_ADD_COMMENT = "%saddComment";
	public static final String API_DELETE_COMMENT = "%sdelLookComment";
	public static final String API_REPORT_SPAM_COMMENT = "%sreportLookComment";

	public static final String API_GET_USER_SUGGESTION = "%snominateUserSuggestion";
	
	public static final String API_GET_ARTICLE_INDEX = "%sgetArticleIndex";
	public static final String API_GET_ARTICLE_DETAIL = "%sgetArticleDetail";
	public static final String API_GET_HIGHLIGHT_INDEX = "%sgetHighLightIndex";
	public static final String API_GET_POPULAR_PARTIES = "%sgetPopularParties";
	public static final String API_GET_HIGHLIGHT_PARTIES = "%sgetHighLightParties";
	public static final String API_GET_HIGHLIGHT_PARTY_DETAIL = "%sgetHighLightPartyDetail";
	
	public static final String API_GET_ALL_BRANDS = "%sgetAllBrand";
	public static final String API_GET_BRAND_TAG = "%sgetSuggestionBrandTag";
	public static final String API_GET_LOOK_ITEM_TAG = "%sgetLookItemTag";
	public static final String API_GET_SUGGESTION_PARTY = "%sgetSuggestionParty";
	public static final String API_GET_GENERAL_TAG = "%sgetGeneralTag";
	public static final String API_GET_ACTIVITY = "%sgetActivity";
	
	public static final String API_SEARCH = "%ssearch";
	public static final String API_SEARCH_ITEM = "%ssearchItem";
	
	// Android
	public static final String DEVICE_TYPE = "android";
	/**
	 * Both version values are computed once, during static initialization of ApiConfig, so they
	 * keep whatever GeneralUtils returned at that moment for the life of the process.
	 */
	public static final String SYSTEM_VERSION = GeneralUtils.getOSVersion();
	public static final String APP_VERSION = GeneralUtils.getAppVersion();
	
	/**
	 * Names one constant per kind of response; nothing in this class ties these constants to the
	 * path strings above, so adding an endpoint does not add a constant here. Ordinals follow
	 * declaration order, so inserting a constant in the middle shifts every later ordinal.
	 */
	public enum ApiNotification {
		ApiGetConfigResponse,
		ApiGetBannerResponse,
		ApiLoginResponse,
		ApiUpdatePushTokenResponse,
		ApiFbConnectResponse,
		ApiFbLinkUpResponse,
		ApiLogoutResponse,
		ApiUpdateLanguageResponse,
		ApiRegisterResponse,
		
		ApiFollowUserResponse,
		ApiGetUserFollowersResponse,
		ApiGetUserFollowingResponse,
		ApiGetUserSuggestionResponse,
		
		ApiChangePwdResponse,
		ApiUpdateProfileResponse,
		ApiGetSelfProfileResponse,
		ApiGetUserProfileResponse,
		
		ApiGetLookResponse,
		ApiGetLookIndexResponse,
		ApiGetLookDetailResponse,
		ApiGetPrevLookDetailResponse,
		ApiGetNextLookDetailResponse,
		ApiGetArticleDetailResponse,
		ApiGetLookCommentResponse,
		ApiAddCommentResponse,
		ApiDeleteCommentResponse,
		ApiReportSpamCommentResponse,
		
		ApiTickLookResponse,
		ApiUploadLookResponse,
		ApiDeleteLookResponse,
		ApiGetRelatedLooksResponse,
		ApiGetUserLooksResponse,
		ApiGetTickedLooksResponse,
		ApiGetCountryListResponse,
		ApiGetZodiacListResponse,
		ApiGetColorListResponse,
		ApiUploadProfilePictResponse,
		
		ApiGetHighLightIndexResponse,
		ApiGetHighLightPartiesResponse,
		ApiGetPopularPartiesResponse,
		ApiGetHighLightPartyDetailResponse,
		ApiGetMemberRankingResponse,
		ApiGetUserRankingResponse,
		ApiGetSuggestUserResponse,
		
		ApiGetAllBrandsResponse,
		ApiGetBrandTagResponse,
		ApiGetSuggestionPartyResponse,
		ApiGetLookItemTagResponse,

		ApiSearchResponse,
		ApiSearchPartiesMatchResponse,
		ApiSearchItemResponse,

		ApiGetArticleIndexResponse,
		ApiGetActivityResponse,
		ApiGetUserPartiesResponse
	};
}
