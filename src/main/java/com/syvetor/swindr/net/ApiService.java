/*
 * Declares the server endpoints, which ApiClient turns into working calls through Retrofit. Each
 * method returns a Call whose body is a Result wrapping the payload type, or Void when only
 * success or an error matters. @Query values go into the URL, while @FormUrlEncoded methods send
 * their @Field values as a form body; ints go out as decimal text, and Retrofit leaves null
 * strings out. Most calls carry the session token; login, sign-up, password reset and the country,
 * state, city and location lookups don't. Paged calls take page and per_page and answer with a
 * holder that has a total.
 */
package com.syvetor.swindr.net;

import com.syvetor.swindr.model.AppVersion;
import com.syvetor.swindr.model.BuzzInfoList;
import com.syvetor.swindr.model.City;
import com.syvetor.swindr.model.CommentInfoList;
import com.syvetor.swindr.model.Country;
import com.syvetor.swindr.model.LocationInfo;
import com.syvetor.swindr.model.MessageInfoList;
import com.syvetor.swindr.model.MessageInfoSubList;
import com.syvetor.swindr.model.OrderInfo;
import com.syvetor.swindr.model.PurchaseInfoList;
import com.syvetor.swindr.model.State;
import com.syvetor.swindr.model.TokenInfo;
import com.syvetor.swindr.model.UserInfo;
import com.syvetor.swindr.model.UserInfoList;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * ApiClient.loginUser sends a pass already encrypted with this nonce and include_comments as
     * 1.
     */
    @GET("v1/user/login")
    Call<Result<UserInfo>> loginUser(@Query("email") String email,
                                     @Query("pass") String pass,
                                     @Query("nonce") String nonce,
                                     @Query("include_comments") int include_comments);

    /**
     * Takes no parameters and answers with a bare list, not a paged holder.
     */
    @GET("v1/country")
    Call<Result<List<Country>>> listCountries();

    /**
     * States for one country id; a null id leaves the parameter out of the URL.
     */
    @GET("v1/state")
    Call<Result<List<State>>> listStates(@Query("country_id") String country_id);

    /**
     * Cities for one state id; each City carries a state_id field of its own.
     */
    @GET("v1/city")
    Call<Result<List<City>>> listCities(@Query("state_id") String state_id);

    /**
     * Form post, so token and both passwords travel in the body rather than the URL.
     */
    @FormUrlEncoded
    @POST("v1/user/change_password")
    Call<Result<Void>> changePassword(@Field("token") String token,
                                      @Field("old_password") String old_pwd,
                                      @Field("new_password") String new_pwd);

    /**
     * GET with the token as a query value; the Void result only reports success or an error.
     */
    @GET("v1/user/logout")
    Call<Result<Void>> logout(@Query("token") String token);

    /**
     * The password goes along with old and new email in the same form.
     */
    @FormUrlEncoded
    @POST("v1/user/change_email")
    Call<Result<Void>> changeEmail(@Field("token") String token,
                                   @Field("old_email") String old_email,
                                   @Field("new_email") String new_email,
                                   @Field("password") String password);

    /**
     * Needs both the token and the password in the form body.
     */
    @FormUrlEncoded
    @POST("v1/user/set_disabled")
    Call<Result<Void>> disableAccount(@Field("token") String token,
                                   @Field("password") String password);

    /**
     * Second reset step on the same path as resetPwdSendCode: that GET takes only the email, and
     * this POST adds the code and the new password.
     */
    @FormUrlEncoded
    @POST("v1/user/reset_password")
    Call<Result<Void>> resetPwd(@Field("email") String email,
                                   @Field("code") String code,
                                   @Field("password") String password);

    /**
     * Only the email goes out; the answer carries no data.
     */
    @GET("v1/user/reset_password")
    Call<Result<Void>> resetPwdSendCode(@Query("email") String email);

    /**
     * ApiClient.revokeToken calls this synchronously with the stored token and secret and saves
     * the TokenInfo it returns.
     */
    @GET("v1/user/revoke_token")
    Call<Result<TokenInfo>> revokeToken(@Query("token") String token,
                                @Query("secret") String secret);

    /**
     * Page of users liked, as UserInfoList; page and per_page pass through unchanged.
     */
    @GET("v1/user/like_list")
    Call<Result<UserInfoList>> queryYouLikeUsers(@Query("token") String token,
                                                      @Query("page") int page,
                                                      @Query("per_page") int per_page);
    /**
     * The reverse list of like_list, on a v2 path, with the same paging parameters and holder
     * type.
     */
    @GET("v2/user/like_me_list")
    Call<Result<UserInfoList>> queryLikeYouUsers(@Query("token") String token,
                                                 @Query("page") int page,
                                                 @Query("per_page") int per_page);

    /**
     * Bookmarked users, paged into a UserInfoList.
     */
    @GET("v1/user/bookmark_list")
    Call<Result<UserInfoList>> queryBookMarkList(@Query("token") String token,
                                                      @Query("page") int page,
                                                      @Query("per_page") int per_page);

    /**
     * Blocked users, paged; unblockUser takes the to_id of an entry.
     */
    @GET("v1/user/block_list")
    Call<Result<UserInfoList>> queryBlockUserList(@Query("token") String token,
                                                      @Query("page") int page,
                                                      @Query("per_page") int per_page);
    /**
     * The signed-in user's profile; include_comments decides whether UserInfo.comments is asked
     * for.
     */
    @GET("v1/user")
    Call<Result<UserInfo>> getUserInfo(@Query("token") String token,
                                                      @Query("include_comments") int include_comments);

    /**
     * Conversation list; each row's conv_id feeds markRead, deleteMessage and the message query.
     */
    @GET("v2/user/convs")
    Call<Result<MessageInfoList>> queryMessageList(@Query("token") String token,
                                                 @Query("page") int page,
                                                 @Query("per_page") int per_page);

    /**
     * Messages of one conversation; with_id and min_id are ints and so always sent, 0 included,
     * and the answer carries a conv_id beside the list.
     */
    @GET("v2/user/conv")
    Call<Result<MessageInfoSubList>> queryMessageSubList(@Query("token") String token,
                                                         @Query("page") int page,
                                                         @Query("per_page") int per_page,
                                                         @Query("with_id") int with_id,
                                                         @Query("min_id") int min_id);

    /**
     * Reads the buzz path into a BuzzInfoList with its own paging fields.
     */
    @GET("v1/user/buzz")
    Call<Result<BuzzInfoList>> queryMoment(@Query("token") String token,
                                                         @Query("page") int page,
                                                         @Query("per_page") int per_page);

    /**
     * Shares the name searchUserMain with the search below but reaches the recommended path with
     * only the token and returns a bare list.
     */
    @GET("v1/user/recommended")
    Call<Result<List<UserInfo>>> searchUserMain(@Query("token") String token);

    /**
     * This and the next GET actions take the token and a to_id and return Void.
     */
    @GET("v1/user/unblock")
    Call<Result<Void>> unblockUser(@Query("token") String token,
                                        @Query("to_id") int to_id);

    @GET("v1/user/unbookmark")
    Call<Result<Void>> unbookmarkUser(@Query("token") String token,
                                         @Query("to_id") int to_id);

    /**
     * hide_like and hide_like_me form a pair for the two like lists, each keyed by to_id.
     */
    @GET("v1/user/hide_like")
    Call<Result<Void>> deleteYouLikeList(@Query("token") String token,
                                         @Query("to_id") int to_id);

    @GET("v1/user/hide_like_me")
    Call<Result<Void>> deleteLikeYouList(@Query("token") String token,
                                         @Query("to_id") int to_id);

    /**
     * Takes the conv_id of a MessageInfo row, not a user id.
     */
    @GET("v1/user/delete_conv")
    Call<Result<Void>> deleteMessage(@Query("token") String token,
                                         @Query("conv_id") int conv_id);

    /**
     * Also keyed by conv_id, like deleteMessage.
     */
    @GET("v1/user/mark_read_conv")
    Call<Result<Void>> markRead(@Query("token") String token,
                                     @Query("conv_id") int conv_id);
    /**
     * Counterpart of unblockUser, with the same parameters.
     */
    @GET("v1/user/block")
    Call<Result<Void>> blockUser(@Query("token") String token,
                                     @Query("to_id") int to_id);

    /**
     * Counterpart of unbookmarkUser, with the same parameters.
     */
    @GET("v1/user/bookmark")
    Call<Result<Void>> bookmarkUser(@Query("token") String token,
                                 @Query("to_id") int to_id);

    /**
     * Same shape as the other to_id actions: token plus to_id, Void answer.
     */
    @GET("v1/user/like")
    Call<Result<Void>> likeUser(@Query("token") String token,
                                 @Query("to_id") int to_id);

    /**
     * type is a string naming the switch and value an int; UserInfo.PushInfo holds two such int
     * switches.
     */
    @GET("v1/user/push_switch")
    Call<Result<Void>> pushSwitch(@Query("token") String token,
                                   @Query("type") String type,
                                   @Query("value") int value);

    /**
     * Feedback content travels in the form body, not the URL.
     */
    @FormUrlEncoded
    @POST("v1/user/feedback")
    Call<Result<Void>> feedBack(@Field("token") String token,
                                  @Field("content") String content);

    /**
     * Answers with an AppVersion holding the version string, its message and can_use.
     */
    @GET("v1/app/check_version")
    Call<Result<AppVersion>> checkAppversion(@Query("token") String token);

    /**
     * gender is a string here, unlike the int gender of createUser; null place ids drop out of the
     * URL, while min_age, max_age and activity always go out.
     */
    @GET("v2/user/search")
    Call<Result<UserInfoList>> searchUserMain(@Query("token") String token,
                                 @Query("gender") String gender,
                                 @Query("country_id") String country_id,
                                 @Query("state_id") String state_id,
                                 @Query("city_id") String city_id,
                                 @Query("min_age") int min_age,
                                 @Query("max_age") int max_age,
                                 @Query("activity") int activity,
                                 @Query("page") int page,
                                 @Query("per_page") int per_page);

    /**
     * Sends the same path and parameters as the ten-argument searchUserMain under its own name.
     */
    @GET("v2/user/search")
    Call<Result<UserInfoList>> searchUserMainList(@Query("token") String token,
                                                  @Query("gender") String gender,
                                                  @Query("country_id") String country_id,
                                                  @Query("state_id") String state_id,
                                                  @Query("city_id") String city_id,
                                                  @Query("min_age") int min_age,
                                                  @Query("max_age") int max_age,
                                                  @Query("activity") int activity,
                                                  @Query("page") int page,
                                                  @Query("per_page") int per_page);

    /**
     * Token plus to_id, answered with Void like the other user actions.
     */
    @GET("v1/user/report")
    Call<Result<Void>> reportUser(@Query("token") String token,
                                  @Query("to_id") int to_id);

    /**
     * Answers with an OrderInfo whose trx_id is the kind of value VerifyGooglePay takes.
     */
    @GET("v1/app/phurcase")
    Call<Result<OrderInfo>> requestPay(@Query("token") String token,
                                  @Query("product_id") String product_id);

    /**
     * purchase_data and signature travel as query values, so Retrofit URL-encodes them along with
     * the trx_id.
     */
    @GET("v1/app/google_in_app_phurcase")
    Call<Result<Void>> VerifyGooglePay(@Query("token") String token,
                                         @Query("purchase_data") String purchase_data,
                                       @Query("signature") String signature,
                                       @Query("trx_id") String trx_id);

    /**
     * Lists the products in PurchaseInfoList.vips.
     */
    @GET("v1/app/vip_products")
    Call<Result<PurchaseInfoList>> getVIPLevel(@Query("token") String token);

    /**
     * Profile of another user by user_id, with the same include_comments switch as getUserInfo.
     */
    @GET("v1/user/info")
    Call<Result<UserInfo>> getUserInfoById(@Query("token") String token,
                                           @Query("user_id") int user_id,
                                           @Query("include_comments") int include_comments);

    /**
     * Takes three plain strings without _id names and answers with a LocationInfo of Country,
     * State and City objects.
     */
    @GET("v1/location_lookup")
    Call<Result<LocationInfo>> locationLookup(@Query("country") String country,
                                               @Query("state") String state,
                                               @Query("city") String city);

    /**
     * Sign-up without a token: gender as int, place ids, email, password and GPS coordinates as
     * strings in the form; the answer is a UserInfo like login's.
     */
    @FormUrlEncoded
    @POST("v1/user/create")
    Call<Result<UserInfo>> createUser(@Field("gender") int gender,
                                              @Field("nickname") String nickname,
                                              @Field("country_id") String country_id,
                                              @Field("state_id") String state_id,
                                              @Field("city_id") String city_id,
                                              @Field("email") String email,
                                              @Field("password") String password,
                                              @Field("gps_lon") String gps_lon,
                                              @Field("gps_lat") String gps_lat);

    /**
     * The moment text goes in the form body together with the token.
     */
    @FormUrlEncoded
    @POST("v1/user/moment")
    Call<Result<Void>> postMoment(@Field("token") String token,
                                  @Field("moment") String moment);

    /**
     * Coordinates go out as strings in the URL via GET.
     */
    @GET("v1/user/update_gps")
    Call<Result<Void>> updateLonAndLat(@Query("token") String token,
                                                 @Query("gps_lon") String gps_lon,
                                                 @Query("gps_lat") String gps_lat);

    /**
     * Sends every profile part in one form: two member sets with suffixes _1 and _2, the lookfor
     * fields, the bio texts, and photo_cnt with up to six photo strings; null strings are left out
     * while ints always go out.
     */
    @FormUrlEncoded
    @POST("v1/user/more_details")
    Call<Result<Void>> updateUserDetails(@Field("token") String token,
                                                  @Field("birth_1") String birth_1,
                                                  @Field("height_1") int height_1,
                                                  @Field("weight_1") int weight_1,
                                                  @Field("sexuality_1") int sexuality_1,
                                                  @Field("drinking_1") int drinking_1,
                                                  @Field("smoking_1") int smoking_1,
                                                  @Field("birth_2") String birth_2,
                                                  @Field("height_2") int height_2,
                                                  @Field("weight_2") int weight_2,
                                                  @Field("sexuality_2") int sexuality_2,
                                                  @Field("drinking_2") int drinking_2,
                                                  @Field("smoking_2") int smoking_2,
                                                  @Field("dating_type") String dating_type,
                                                  @Field("min_age") int min_age,
                                                  @Field("max_age") int max_age,
                                                  @Field("drinking") int drinking,
                                                  @Field("smoking") int smoking,
                                                  @Field("bio") String bio,
                                                  @Field("tagline") String tagline,
                                                  @Field("date_idea") String date_idea,
                                                  @Field("photo_cnt") int photo_cnt,
                                                  @Field("photo_1") String photo_1,
                                                  @Field("photo_2") String photo_2,
                                                  @Field("photo_3") String photo_3,
                                                  @Field("photo_4") String photo_4,
                                                  @Field("photo_5") String photo_5,
                                                  @Field("photo_6") String photo_6);

    /**
     * Changes nickname and place ids in one form post.
     */
    @FormUrlEncoded
    @POST("v1/user/update/basic")
    Call<Result<Void>> updateUserBasicInfo(@Field("token") String token,
                                        @Field("nickname") String nickname,
                                        @Field("country_id") String country_id,
                                        @Field("state_id") String state_id,
                                        @Field("city_id") String city_id);
    /**
     * updateMale and updateFemale share the members path and differ only in the _1 or _2 suffix of
     * the field names, the two member sets updateUserDetails sends together.
     */
    @FormUrlEncoded
    @POST("v1/user/update/members")
    Call<Result<Void>> updateMale(@Field("token") String token,
                                           @Field("birth_1") String birth_1,
                                           @Field("height_1") int height_1,
                                           @Field("weight_1") int weight_1,
                                           @Field("sexuality_1") int sexuality_1,
                                           @Field("drinking_1") int drinking_1,
                                           @Field("smoking_1") int smoking_1);

    /**
     * Same as updateMale but with the _2 field names.
     */
    @FormUrlEncoded
    @POST("v1/user/update/members")
    Call<Result<Void>> updateFemale(@Field("token") String token,
                                           @Field("birth_2") String birth_2,
                                           @Field("height_2") int height_2,
                                           @Field("weight_2") int weight_2,
                                           @Field("sexuality_2") int sexuality_2,
                                           @Field("drinking_2") int drinking_2,
                                           @Field("smoking_2") int smoking_2);
    /**
     * delete_photo_ids is a single string beside photo_cnt and up to six photo fields; null photo
     * fields drop out of the form.
     */
    @FormUrlEncoded
    @POST("v1/user/update/photos")
    Call<Result<Void>> updateUserPhoto(@Field("token") String token,
                                             @Field("delete_photo_ids") String delete_photo_ids,
                                             @Field("photo_cnt") int photo_cnt,
                                             @Field("photo_1") String photo_1,
                                             @Field("photo_2") String photo_2,
                                             @Field("photo_3") String photo_3,
                                             @Field("photo_4") String photo_4,
                                             @Field("photo_5") String photo_5,
                                             @Field("photo_6") String photo_6);
    /**
     * bio and tagline go together, the fields of UserInfo.Plus apart from date_idea.
     */
    @FormUrlEncoded
    @POST("v1/user/update/bio")
    Call<Result<Void>> updateUserBio(@Field("token") String token,
                                             @Field("bio") String bio,
                                             @Field("tagline") String tagline);

    /**
     * Only date_idea, the third Plus text, goes here.
     */
    @FormUrlEncoded
    @POST("v1/user/update/date_idea")
    Call<Result<Void>> updateUserDateIdea(@Field("token") String token,
                                       @Field("date_idea") String date_idea);

    /**
     * Its fields match UserInfo.Lookfor, ints for the ages and habits and a string for
     * dating_type.
     */
    @FormUrlEncoded
    @POST("v1/user/update/lookfor")
    Call<Result<Void>> updateUserLookfor(@Field("token") String token,
                                             @Field("dating_type") String dating_type,
                                             @Field("min_age") int min_age,
                                             @Field("max_age") int max_age,
                                             @Field("drinking") int drinking,
                                             @Field("smoking") int smoking);

    /**
     * homepage_id picks the page the comment goes to, as CommentInfo.homepage_id records it.
     */
    @FormUrlEncoded
    @POST("v1/user/comment")
    Call<Result<Void>> postComment(@Field("token") String token,
                                  @Field("comment") String comment,
                                  @Field("homepage_id") int homepage_id);

    /**
     * Comments of one homepage_id, paged, with min_comment_id as an int that is always sent.
     */
    @GET("v1/user/comment")
    Call<Result<CommentInfoList>> queryCommentList(@Query("token") String token,
                                                   @Query("page") int page,
                                                   @Query("per_page") int per_page,
                                                   @Query("min_comment_id") int min_comment_id,
                                                   @Query("homepage_id") int homepage_id);

}
