/*
 * Declares the app's HTTP endpoints as a Retrofit service interface: Retrofit generates the
 * implementation, and each method only builds an unexecuted Call that the caller runs with
 * execute() or enqueue(). The methods fall into three request shapes. Most post JSON to an
 * absolute /api/app path with a userToken header and six query parameters (AppName, AccessKeyId,
 * Env, Ver, Timestamp, Signature), all computed by the caller. The cm/app/v2 methods carry a
 * single sign query parameter, and the /api/v1 methods take the body first plus an Authorization
 * header. Each caller-built RequestBody is sent as given, and the reply is converted into the
 * declared result type by the converter configured on the Retrofit instance.
 */
package com.aldetia.artplatform.ui.utils;

import com.aldetia.artplatform.ui.result.AccountInfoResult;
import com.aldetia.artplatform.ui.result.AcgPaperListResult;
import com.aldetia.artplatform.ui.result.AnswerVideoResult;
import com.aldetia.artplatform.ui.result.AppVersionResult;
import com.aldetia.artplatform.ui.result.AreaResult;
import com.aldetia.artplatform.ui.result.AtaJwtResult;
import com.aldetia.artplatform.ui.result.AuthResult;
import com.aldetia.artplatform.ui.result.BaseResult;
import com.aldetia.artplatform.ui.result.CancelOrderResult;
import com.aldetia.artplatform.ui.result.CardListResult;
import com.aldetia.artplatform.ui.result.CardResult;
import com.aldetia.artplatform.ui.result.CheckSignResult;
import com.aldetia.artplatform.ui.result.DetectResult;
import com.aldetia.artplatform.ui.result.EntryFormSignUpResult;
import com.aldetia.artplatform.ui.result.ErrorCodeListResult;
import com.aldetia.artplatform.ui.result.FaceDetectResult;
import com.aldetia.artplatform.ui.result.FaceResult;
import com.aldetia.artplatform.ui.result.GetCodeResult;
import com.aldetia.artplatform.ui.result.HomePageResult;
import com.aldetia.artplatform.ui.result.IdCardDetectResult;
import com.aldetia.artplatform.ui.result.InfoResult;
import com.aldetia.artplatform.ui.result.IsRegistResult;
import com.aldetia.artplatform.ui.result.JobUserInfoResult;
import com.aldetia.artplatform.ui.result.LevelResult;
import com.aldetia.artplatform.ui.result.LiveInfoResult;
import com.aldetia.artplatform.ui.result.LoginResult;
import com.aldetia.artplatform.ui.result.MyCourseListResult;
import com.aldetia.artplatform.ui.result.MySignUpListResult;
import com.aldetia.artplatform.ui.result.NewsListResult;
import com.aldetia.artplatform.ui.result.NowResult;
import com.aldetia.artplatform.ui.result.OrgListResult;
import com.aldetia.artplatform.ui.result.PayResult;
import com.aldetia.artplatform.ui.result.ResultV2;
import com.aldetia.artplatform.ui.result.SaveUserPaperResult;
import com.aldetia.artplatform.ui.result.SendPostResult;
import com.aldetia.artplatform.ui.result.SignAlipayResult;
import com.aldetia.artplatform.ui.result.SignInfoResult;
import com.aldetia.artplatform.ui.result.SignPaperInfoResult;
import com.aldetia.artplatform.ui.result.StsInfoResult;
import com.aldetia.artplatform.ui.result.SubjectResult;
import com.aldetia.artplatform.ui.result.SubjectResultV1;
import com.aldetia.artplatform.ui.result.SynListResult;
import com.aldetia.artplatform.ui.result.UpdateDeliveryInfoResult;
import com.aldetia.artplatform.ui.result.UpdateIdCardResult;
import com.aldetia.artplatform.ui.result.UpdatePhoneResult;
import com.aldetia.artplatform.ui.result.UpdatePwdResult;
import com.aldetia.artplatform.ui.result.UserPaperInfoResult;
import com.aldetia.artplatform.ui.result.UserPaperListResult;
import com.aldetia.artplatform.ui.result.UserSignInfo;
import com.aldetia.artplatform.ui.result.testResult;
import com.aldetia.artplatform.ui.test.rtc.ObjDetectResult;
import com.aldetia.artplatform.ui.test.rtc.QRDetectResult;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface PostRequest_Interface {
    @POST("/api/app/account/info")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<AccountInfoResult> accountInfo(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Parses into InfoResult, the same class that info uses for /api/app/paper/info. Any field
     * change in InfoResult therefore affects both of these replies.
     */
    @POST("/api/app/paper/acg/info")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<InfoResult> acgInfo(@Header("userToken")String token,@Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * acgLevelList, brushLevelList and levelList all share LevelResult. Their paths differ only by
     * the acg or brush segment, or by having neither.
     */
    @POST("/api/app/paper/acg/levelList")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<LevelResult> acgLevelList(@Header("userToken")String token,@Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Shares OrgListResult with brushOrgList and orgList. The paths again differ only in the acg
     * or brush segment.
     */
    @POST("/api/app/paper/acg/orgList")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<OrgListResult> acgOrgList(@Header("userToken")String token,@Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * AcgPaperListResult is also the result type of brushPaperList, so both paper lists must keep
     * the same reply layout.
     */
    @POST("/api/app/paper/acg/paperList")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<AcgPaperListResult> acgPaperList(@Header("userToken")String token,@Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * SubjectResultV1 is shared with brushSubjectList and subjectListv1, while the plain
     * subjectList uses SubjectResult. Moving between these endpoints can therefore change the
     * parsing class.
     */
    @POST("/api/app/paper/acg/subjectList")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<SubjectResultV1> acgSubjectList(@Header("userToken")String token,@Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Posts to /api/app/event/add, but the reply is read as CancelOrderResult, the class
     * cancelOrder also uses. Both methods depend on that class's fields.
     */
    @POST("/api/app/event/add")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<CancelOrderResult> add(@Header("userToken")String token, @Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Reply parsed as SynListResult. The request shape matches the other signed /api/app
     * endpoints.
     */
    @POST("/api/app/paper/answer/list")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<SynListResult> answerList(@Header("userToken")String token, @Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Lives under paper/userSign, the same prefix as sendPost. Its reply is parsed as
     * AnswerVideoResult.
     */
    @POST("/api/app/paper/userSign/answerVideo")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<AnswerVideoResult> answerVideo(@Header("userToken")String token, @Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * appVersion and device both read AppVersionResult, so one class has to cover both replies.
     */
    @POST("/api/app/account/appVersion")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<AppVersionResult> appVersion(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * areaList and areaListV1 differ only by the v1 path segment and share AreaResult. Switching
     * between them leaves the caller's parsing code unchanged.
     */
    @POST("/api/app/paper/areaList")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<AreaResult> areaList(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    @POST("/api/app/v1/paper/areaList")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<AreaResult> areaListV1(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Under ataCloudLesson, but the reply is parsed as MySignUpListResult, the class used by the
     * four mySignUplist variants.
     */
    @POST("/api/app/ataCloudLesson/synData")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<MySignUpListResult> ataCloudLessonSynData(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Reply parsed as AuthResult. Note the lowercase "authinfo" path segment; URL paths are
     * case-sensitive.
     */
    @POST("/api/app/account/authinfo")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<AuthResult> authinfo(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * bannerList and homePage both decode into HomePageResult.
     */
    @POST("/api/app/banner/list")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<HomePageResult> bannerList(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * This path has no leading slash, so Retrofit resolves it against the base URL's path instead
     * of the host root. For example, with a base path of /x/ the request goes to
     * /x/cm/app/v2/exam/broadcast/list, while an /api/app path always starts at the root. Only a
     * sign query value is sent, with no userToken header or six-part signature.
     */
    @POST("cm/app/v2/exam/broadcast/list")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<ResultV2> broadcastList(@Query("sign")String sign, @Body RequestBody requestBody);
    /**
     * The brush level, org, paper and subject lists mirror their acg counterparts path for path,
     * and use the same result classes.
     */
    @POST("/api/app/paper/brush/levelList")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<LevelResult> brushLevelList(@Header("userToken")String token,@Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Uses OrgListResult, as acgOrgList and orgList do.
     */
    @POST("/api/app/paper/brush/orgList")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<OrgListResult> brushOrgList(@Header("userToken")String token,@Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Read as AcgPaperListResult, the same class acgPaperList uses.
     */
    @POST("/api/app/paper/brush/paperList")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<AcgPaperListResult> brushPaperList(@Header("userToken")String token,@Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Read as SubjectResultV1, like acgSubjectList and subjectListv1.
     */
    @POST("/api/app/paper/brush/subjectList")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<SubjectResultV1> brushSubjectList(@Header("userToken")String token,@Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Reply parsed as CancelOrderResult, a class it shares with add.
     */
    @POST("/api/app/paper/cancel")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<CancelOrderResult> cancelOrder(@Header("userToken")String token,@Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Posts to queryUser/card and parses CardResult. updatePwdByCard returns the same class.
     */
    @POST("/api/app/queryUser/card")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<CardResult> card(@Header("userToken")String token,@Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Reply parsed as CardListResult, a separate type from the single CardResult.
     */
    @POST("/api/app/account/cardList")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<CardListResult> cardList(@Header("userToken")String token,@Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Parsed into the generic BaseResult. stepAdd, synPay and getCodeV1 use this class too.
     */
    @POST("/api/app/paper/question/checkAnswer")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<BaseResult> checkAnswer(@Header("userToken")String token, @Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Reply read as LoginResult, the same class as login, loginV1 and regist, so a phone check and
     * a login share one reply layout.
     */
    @POST("/api/app/account/checkPhone")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<LoginResult> checkPhone(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Reply parsed as CheckSignResult.
     */
    @POST("/api/app/paper/checkSign")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<CheckSignResult> checkSign(@Header("userToken")String token,@Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * This /api/v1 endpoint takes the body first and the Authorization header second, with no
     * query parameters. faceDetect posts to the same path but parses into FaceDetectResult; the
     * same JSON is read through whichever class the chosen method declares.
     */
    @POST("/api/v1/face/detect")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<DetectResult> detect(@Body RequestBody body , @Header("Authorization") String token);
    /**
     * Posts to account/device and reuses AppVersionResult, the class appVersion also returns.
     */
    @POST("/api/app/account/device")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<AppVersionResult> device(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Relative cm/app/v2 path, resolved under the base URL's path. It takes only the sign query
     * value.
     */
    @POST("cm/app/v2/person/deviceInfo")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<ResultV2> deviceInfo(@Query("sign")String sign, @Body RequestBody requestBody);
    /**
     * Posts to paper/signUp and parses EntryFormSignUpResult.
     */
    @POST("/api/app/paper/signUp")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<EntryFormSignUpResult> entryFormSignUp(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Reply parsed as ErrorCodeListResult.
     */
    @POST("/api/app/paper/errorCodeList")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<ErrorCodeListResult> errorCodeList(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Unlike the /api/v1/face endpoints, this one uses the signed /api/app request shape with a
     * userToken header, and parses FaceResult.
     */
    @POST("/api/app/paper/face")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<FaceResult> face(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Same path as detect, parsed into FaceDetectResult. idCardAuth and match also return this
     * class.
     */
    @POST("/api/v1/face/detect")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<FaceDetectResult> faceDetect(@Body RequestBody body , @Header("Authorization") String token);
    /**
     * Posts to banner/ata/url and parses AtaJwtResult.
     */
    @POST("/api/app/banner/ata/url")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<AtaJwtResult> getAtaUrl(@Header("userToken")String token,@Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * getCode and getCodeV1 differ in the v1 segment, in the letter case of getCode versus
     * getcode, and in result type (GetCodeResult versus BaseResult). They are therefore distinct
     * paths with distinct parsing.
     */
    @POST("/api/app/sms/getCode")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<GetCodeResult> getCode(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    @POST("/api/app/v1/sms/getcode")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<BaseResult> getCodeV1(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * getTokenResult has no import, so Java resolves it from this interface's own package.
     */
    @POST("/api/app/account/getToken")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<getTokenResult> getToken(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Shares HomePageResult with bannerList.
     */
    @POST("/api/app/banner/homePage")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<HomePageResult> homePage(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Posts to /api/v1/face/id with body-then-Authorization order, and parses FaceDetectResult.
     */
    @POST("/api/v1/face/id")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<FaceDetectResult> idCardAuth(@Body RequestBody body , @Header("Authorization") String token);
    /**
     * Posts to /api/v1/idcard and parses IdCardDetectResult, a class separate from the face
     * results.
     */
    @POST("/api/v1/idcard")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<IdCardDetectResult> idcard(@Body RequestBody body , @Header("Authorization") String token);

    /**
     * Read as InfoResult, shared with acgInfo.
     */
    @POST("/api/app/paper/info")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<InfoResult> info(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);


    /**
     * Reply parsed as IsRegistResult.
     */
    @POST("/api/app/account/phone/isRegist")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<IsRegistResult> isRegist(@Header("userToken")String token, @Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Reply parsed as JobUserInfoResult.
     */
    @POST("/api/app/paper/jobUser/info")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<JobUserInfoResult> jobUserInfo(@Header("userToken")String token, @Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Posts under ataCloudLesson and parses MyCourseListResult.
     */
    @POST("/api/app/ataCloudLesson/lessonList")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<MyCourseListResult> lessonList(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Shares LevelResult with the acg and brush level lists.
     */
    @POST("/api/app/paper/levelList")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<LevelResult> levelList(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Reply parsed as LiveInfoResult.
     */
    @POST("/api/app/paper/liveInfo")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<LiveInfoResult> liveInfo(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Still declares the userToken header. Because Retrofit drops a header whose value is null, a
     * caller with no token yet can pass null and no header is sent.
     */
    @POST("/api/app/account/login")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<LoginResult> login(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Same result class as login; the path differs only by the v1 segment.
     */
    @POST("/api/app/v1/account/login")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<LoginResult> loginV1(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Posts to /api/v1/face/match with the body first and the Authorization value second, and
     * parses FaceDetectResult.
     */
    @POST("/api/v1/face/match")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<FaceDetectResult> match(@Body RequestBody body , @Header("Authorization") String token);
    /**
     * Posts to exam/buttons under the relative cm/app/v2 prefix, using only a sign query value.
     */
    @POST("cm/app/v2/exam/buttons")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<ResultV2> menuConfig(@Query("sign")String sign, @Body RequestBody requestBody);
    /**
     * One of four mySignUplist variants. All of them parse MySignUpListResult and differ only in
     * the path segment before mySignUplist.
     */
    @POST("/api/app/v1/paper/ataCloudLesson/mySignUplist")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<MySignUpListResult> myLessonSignUplist(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * The variant with no segment between paper and mySignUplist.
     */
    @POST("/api/app/v1/paper/mySignUplist")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<MySignUpListResult> mySignUplist(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Reply parsed as NewsListResult.
     */
    @POST("/api/app/news/list")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<NewsListResult> newsList(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Posts to date/now with the full signed request shape and parses NowResult.
     */
    @POST("/api/app/date/now")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<NowResult> now(@Header("userToken")String token,@Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Uses the Authorization-header shape, and its result class ObjDetectResult comes from the
     * test.rtc package, not the result package.
     */
    @POST("/api/v1/objdet")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<ObjDetectResult> objcetDetect(@Body RequestBody body , @Header("Authorization") String token);
    /**
     * Shares OrgListResult with acgOrgList and brushOrgList.
     */
    @POST("/api/app/paper/orgList")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<OrgListResult> orgList(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Reply parsed as PayResult.
     */
    @POST("/api/app/paper/pay")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<PayResult> pay(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * mySignUplist variant with the performance segment, parsed as MySignUpListResult.
     */
    @POST("/api/app/v1/paper/performance/mySignUplist")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<MySignUpListResult> performanceSignUplist(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Posts to /api/v1/qrcode/scan and parses QRDetectResult from the test.rtc package.
     */
    @POST("/api/v1/qrcode/scan")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<QRDetectResult> qrDetect(@Body RequestBody body , @Header("Authorization") String token);
    /**
     * Relative cm/app/v2 exam path; like the other v2 methods it carries only sign and the body.
     */
    @POST("cm/app/v2/exam/questions")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<ResultV2> questions(@Query("sign")String sign, @Body RequestBody requestBody);
    /**
     * Parsed as LoginResult, the same class the login methods return.
     */
    @POST("/api/app/account/regist")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<LoginResult> regist(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Reply parsed as SaveUserPaperResult.
     */
    @POST("/api/app/paper/saveUserPaper")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<SaveUserPaperResult> saveUserPaper(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Under paper/userSign, like answerVideo; the reply is parsed as SendPostResult.
     */
    @POST("/api/app/paper/userSign/sendPost")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<SendPostResult> sendPost(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);

    /**
     * mySignUplist variant with the shizi segment, parsed as MySignUpListResult.
     */
    @POST("/api/app/v1/paper/shizi/mySignUplist")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<MySignUpListResult> shiziSignUplist(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Reply parsed as SignAlipayResult.
     */
    @POST("/api/app/paper/signAlipay")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<SignAlipayResult> signAlipay(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Reply parsed as SignInfoResult.
     */
    @POST("/api/app/paper/signInfo")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<SignInfoResult> signInfo(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Reply parsed as SignPaperInfoResult.
     */
    @POST("/api/app/paper/signPaperInfo")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<SignPaperInfoResult> signPaperInfo(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * status, updateStatus and updateStatusData have the same path, signature and result type.
     * Retrofit builds a separate handler for each, but the HTTP requests they send are identical.
     */
    @POST("cm/app/v2/person/room/status")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<ResultV2> status(@Query("sign")String sign, @Body RequestBody requestBody);
    /**
     * Posts to step/add and parses the generic BaseResult.
     */
    @POST("/api/app/step/add")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<BaseResult> stepAdd(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Posts to oss/stsInfo and parses StsInfoResult.
     */
    @POST("/api/app/v1/oss/stsInfo")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<StsInfoResult> stsInfo(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);


    /**
     * The only subject list that parses SubjectResult rather than SubjectResultV1.
     */
    @POST("/api/app/paper/subjectList")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<SubjectResult> subjectList(@Header("userToken")String token,@Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * v1 counterpart of subjectList, and it switches the result class to SubjectResultV1.
     */
    @POST("/api/app/v1/paper/subjectList")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<SubjectResultV1> subjectListv1(@Header("userToken")String token,@Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);

    /**
     * Posts to examSign/synPay and reads only the generic BaseResult.
     */
    @POST("/api/app/examSign/synPay")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<BaseResult> synPay(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);

    /**
     * Posts to auth/test and parses testResult.
     */
    @POST("/api/app/auth/test")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<testResult> test(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Reply parsed as UpdateDeliveryInfoResult.
     */
    @POST("/api/app/paper/updateDeliveryInfo")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<UpdateDeliveryInfoResult> updateDeliveryInfo(@Header("userToken")String token, @Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId,@Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * updateIdCard and updateIdCardV1 share UpdateIdCardResult and differ only by the v1 path
     * segment.
     */
    @POST("/api/app/account/updateIdCard")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<UpdateIdCardResult> updateIdCard(@Header("userToken")String token,@Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * v1 path for the same result class as updateIdCard.
     */
    @POST("/api/app/v1/account/updateIdCard")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<UpdateIdCardResult> updateIdCardV1(@Header("userToken")String token,@Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Reply parsed as UpdatePhoneResult.
     */
    @POST("/api/app/account/updatePhone")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<UpdatePhoneResult> updatePhone(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Reply parsed as UpdatePwdResult.
     */
    @POST("/api/app/account/updatePwd")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<UpdatePwdResult> updatePwd(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Reads CardResult, the class card also returns, not UpdatePwdResult.
     */
    @POST("/api/app/account/updatePwdByCard")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<CardResult> updatePwdByCard(@Header("userToken")String token,@Query("AppName")String appName, @Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Same request as status and updateStatusData.
     */
    @POST("cm/app/v2/person/room/status")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<ResultV2> updateStatus(@Query("sign")String sign, @Body RequestBody requestBody);
    /**
     * A third declaration of the room/status request with the same signature.
     */
    @POST("cm/app/v2/person/room/status")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<ResultV2> updateStatusData(@Query("sign")String sign, @Body RequestBody requestBody);
    @POST("cm/app/v2/upload/agora/log")
    Call<ResultV2> uploadLogFile(@Query("sign")String sign, @Body RequestBody requestBody);
    /**
     * Under paper/acg, parsed as UserPaperInfoResult.
     */
    @POST("/api/app/paper/acg/userPaperInfo")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<UserPaperInfoResult> userPaperInfo(@Header("userToken")String token, @Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Under paper/acg, parsed as UserPaperListResult.
     */
    @POST("/api/app/paper/acg/userPaperList")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<UserPaperListResult> userPaperList(@Header("userToken")String token, @Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Posts to paper/last/userSignInfo and parses the class UserSignInfo.
     */
    @POST("/api/app/paper/last/userSignInfo")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<UserSignInfo> userSignInfo(@Header("userToken")String token, @Query("AppName")String appName,@Query("AccessKeyId")String accessKeyId, @Query("Env")String env, @Query("Ver")String ver, @Query("Timestamp")String timestamp, @Query("Signature")String signature, @Body RequestBody requestBody);
    /**
     * Relative cm/app/v2 path authenticated only by the sign query value.
     */
    @POST("cm/app/v2/person/video/add")
    @Headers("Content-Type:application/json; charset=utf-8")
        Call<ResultV2> videoAdd(@Query("sign")String sign, @Body RequestBody requestBody);

}
