/*
 * Declares the Retrofit service interface through which the app talks to its backend: each method
 * describes one form-encoded POST and returns an unexecuted Call, typed to the model that the
 * response body is converted into. A Retrofit instance built elsewhere turns the interface into a
 * working implementation. Fixed paths that begin with a slash resolve against the root of that
 * instance's base URL, while the methods with a bare @POST take their address from a @Url
 * argument. Every request repeats device, appversion and passkey, all but three also send lang,
 * and the signed-in calls add a token, so callers must pass these values on each call. No state
 * lives here: the order of calls, such as cart, then checkout, then submit, is left to callers.
 */
package com.example.fourdliveresults.api;

import com.example.fourdliveresults.models.AccountListResponse;
import com.example.fourdliveresults.models.AccountSettingResponse;
import com.example.fourdliveresults.models.AccountStatusResponse;
import com.example.fourdliveresults.models.BankResponse;
import com.example.fourdliveresults.models.BannersResponse;
import com.example.fourdliveresults.models.BetCartDeleteResponse;
import com.example.fourdliveresults.models.BetCheckoutResponse;
import com.example.fourdliveresults.models.BetResponse;
import com.example.fourdliveresults.models.BetSubmitResponse;
import com.example.fourdliveresults.models.BetVoidResponse;
import com.example.fourdliveresults.models.CompanyResponse;
import com.example.fourdliveresults.models.DataResponse;
import com.example.fourdliveresults.models.FightNumberWinningResponse;
import com.example.fourdliveresults.models.ForgotResponse;
import com.example.fourdliveresults.models.GuideLineResponse;
import com.example.fourdliveresults.models.HistoryCommissionDetailResponse;
import com.example.fourdliveresults.models.HistoryCommissionResponse;
import com.example.fourdliveresults.models.HistoryResponse;
import com.example.fourdliveresults.models.HistoryResultResponse;
import com.example.fourdliveresults.models.InvoiceResponse;
import com.example.fourdliveresults.models.InvoiceResultBankResponse;
import com.example.fourdliveresults.models.InvoiceResultDetailResponse;
import com.example.fourdliveresults.models.InvoiceResultResponse;
import com.example.fourdliveresults.models.LoginCheckResponse;
import com.example.fourdliveresults.models.LoginResponse;
import com.example.fourdliveresults.models.MeaningResponse;
import com.example.fourdliveresults.models.NextDrawResponse;
import com.example.fourdliveresults.models.OpenTicketResponse;
import com.example.fourdliveresults.models.PaymentResponse;
import com.example.fourdliveresults.models.PrizeResponse;
import com.example.fourdliveresults.models.ReferenceCodeResponse;
import com.example.fourdliveresults.models.RegisterResponse;
import com.example.fourdliveresults.models.ReportWlResponse;
import com.example.fourdliveresults.models.ResultResponse;
import com.example.fourdliveresults.models.TicketReceiptResponse;
import com.example.fourdliveresults.models.TransferResponse;
import com.example.fourdliveresults.models.TransferResultResponse;
import com.example.fourdliveresults.models.WinningResponse;
import com.example.fourdliveresults.models.WithdrawLoadResponse;
import com.example.fourdliveresults.models.WithdrawResponse;
import com.example.fourdliveresults.models.WithdrawResultResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Retrofit implements this interface with a runtime proxy, so each method needs an HTTP annotation
 * and each parameter a Retrofit parameter annotation; a method missing either is rejected when
 * Retrofit parses it. Each returned Call runs once through execute or enqueue, and clone gives a
 * fresh copy for a retry.
 */
public interface Api {

    /**
     * Sends no token, unlike the signed-in calls below. Form fields are written in parameter
     * order, so here passkey comes before appversion. Almost every parameter is a String, so
     * swapping two arguments at a call site still compiles and silently sends wrong values.
     * Retrofit skips a field whose argument is null, so a null device drops that key from the
     * body.
     */
    @FormUrlEncoded
    @POST("/users/login.json")
    Call<LoginResponse> userLogin(@Field("user-email") String userEmail,
                                  @Field("user-password") String userPassword,
                                  @Field("device") String device,
                                  @Field("passkey") String userPasskey,
                                  @Field("appversion") String appversion,
                                  @Field("lang") String lang);

    /**
     * The argument order here is token, device, appversion, passkey, lang, which differs from
     * userLogin's device, passkey, appversion order. Each call site must follow its own method's
     * signature rather than reuse one argument list.
     */
    @FormUrlEncoded
    @POST("/users/check_status.json")
    Call<LoginCheckResponse> checkLogin(@Field("token") String token,
                                        @Field("device") String device,
                                        @Field("appversion") String appversion,
                                        @Field("passkey") String userPasskey,
                                        @Field("lang") String lang);

    /**
     * Takes the same fields in the same order as checkLogin and appends user-password last. Both
     * decode into LoginCheckResponse, so one response handler can serve both requests.
     */
    @FormUrlEncoded
    @POST("/users/check_password.json")
    Call<LoginCheckResponse> checkPasswordLogin(@Field("token") String token,
                                                @Field("device") String device,
                                                @Field("appversion") String appversion,
                                                @Field("passkey") String userPasskey,
                                                @Field("lang") String lang,
                                                @Field("user-password") String userPassword);

    /**
     * The four profile values follow the common fields. A null argument leaves its key out of the
     * body, while an empty string sends the key with no value. For example, a null userPhone omits
     * user-phone, but "" sends "user-phone=".
     */
    @FormUrlEncoded
    @POST("/users/profile.json")
    Call<RegisterResponse> editProfile(@Field("token") String token,
                                       @Field("device") String device,
                                       @Field("appversion") String appversion,
                                       @Field("passkey") String userPasskey,
                                       @Field("lang") String lang,
                                       @Field("user-firstname") String userFirstname,
                                       @Field("user-lastname") String userLastname,
                                       @Field("user-phone") String userPhone,
                                       @Field("user-email") String userEmail);

    /**
     * Unlike the other methods, account-id here is an Integer and the three taking values are
     * Doubles. With the default string conversion they are sent through toString, so 12 goes out
     * as "12", 0.5 as "0.5" and 1.0 as "1.0", not "1".
     */
    @FormUrlEncoded
    @POST("/users/setting.json")
    Call<RegisterResponse> editSetting(@Field("token") String token,
                                       @Field("device") String device,
                                       @Field("appversion") String appversion,
                                       @Field("passkey") String userPasskey,
                                       @Field("lang") String lang,
                                       @Field("account-id") Integer accountId,
                                       @Field("user-position_taking") Double UserPositionTaking,
                                       @Field("user-gdl_taking") Double UserGdlTaking,
                                       @Field("user-lotto_taking") Double UserLottoTaking);

    /**
     * Old and new passwords travel together in one form body. Nothing in this interface checks
     * them, so empty or identical values are sent exactly as given.
     */
    @FormUrlEncoded
    @POST("/users/password.json")
    Call<RegisterResponse> changePassword(@Field("token") String token,
                                          @Field("device") String device,
                                          @Field("appversion") String appversion,
                                          @Field("passkey") String userPasskey,
                                          @Field("lang") String lang,
                                          @Field("user-oldpassword") String userOldpassword,
                                          @Field("user-newpassword") String userNewpassword);

    /**
     * Shares ForgotResponse and the argument layout device, passkey, appversion, lang with
     * userForgot. The two differ only in the path and in whether the leading field is user-phone
     * or user-email.
     */
    @FormUrlEncoded
    @POST("/users/forgot_by_phonenumber.json")
    Call<ForgotResponse> userForgotPhoneNumber(@Field("user-phone") String userPhone,
                                               @Field("device") String device,
                                               @Field("passkey") String userPasskey,
                                               @Field("appversion") String appversion,
                                               @Field("lang") String lang);

    /**
     * Sends no token and takes an email where userForgotPhoneNumber takes a phone. The reply
     * decodes into the same ForgotResponse model.
     */
    @FormUrlEncoded
    @POST("/users/forgot.json")
    Call<ForgotResponse> userForgot(@Field("user-email") String userEmail,
                                    @Field("device") String device,
                                    @Field("passkey") String userPasskey,
                                    @Field("appversion") String appversion,
                                    @Field("lang") String lang);

    /**
     * Sends the phone number and user-code together. resetPassword takes these same two values
     * again along with the new password, so a caller going through both steps has to keep both
     * values until the second call.
     */
    @FormUrlEncoded
    @POST("/users/password_reset_by_phonenumber.json")
    Call<ForgotResponse> userCheckResetCode(@Field("user-phone") String userPhone,
                                            @Field("user-code") String userCode,
                                            @Field("device") String device,
                                            @Field("passkey") String userPasskey,
                                            @Field("appversion") String appversion,
                                            @Field("lang") String lang);

    /**
     * The new and confirmation passwords go out as separate fields, and nothing here compares
     * them. Unlike the earlier reset steps, this call also carries a token. It decodes into
     * RegisterResponse, as editProfile and changePassword do.
     */
    @FormUrlEncoded
    @POST("/users/reset_password.json")
    Call<RegisterResponse> resetPassword(@Field("token") String token,
                                         @Field("device") String device,
                                         @Field("appversion") String appversion,
                                         @Field("passkey") String userPasskey,
                                         @Field("lang") String lang,
                                         @Field("user-code") String userCode,
                                         @Field("user-phone") String userPhone,
                                         @Field("user-newpassword") String userNewpassword,
                                         @Field("user-confirmpassword") String userConfirmpassword);

    /**
     * Takes the same five fields in the same order as checkLogin and returns the same
     * LoginCheckResponse. Only the path differs, so an argument list built for one fits the other.
     */
    @FormUrlEncoded
    @POST("/users/check_version.json")
    Call<LoginCheckResponse> checkVersion(@Field("token") String token,
                                          @Field("device") String device,
                                          @Field("appversion") String appversion,
                                          @Field("passkey") String userPasskey,
                                          @Field("lang") String lang);

    /**
     * Sends no token. Nine String parameters follow one another, so argument order at the call
     * site is the main thing to get right. user-mlsid is passed through as given, and a null one
     * is left out of the body entirely.
     */
    @FormUrlEncoded
    @POST("/accounts/register.json")
    Call<RegisterResponse> userRegister(@Field("user-name") String userName,
                                        @Field("user-phone") String userPhone,
                                        @Field("user-email") String userEmail,
                                        @Field("user-password") String userPassword,
                                        @Field("user-mlsid") String userMlsid,
                                        @Field("device") String device,
                                        @Field("passkey") String userPasskey,
                                        @Field("appversion") String appversion,
                                        @Field("lang") String lang);

    /**
     * The id, amounts, games, types and packages each go as a single String field. Any list
     * therefore has to be joined into one string by the caller, and this interface fixes no format
     * for it. Here account-id is a String, where editSetting takes an Integer.
     */
    @FormUrlEncoded
    @POST("/accounts/package_games.json")
    Call<RegisterResponse> accountPackageGames(@Field("token") String token,
                                               @Field("device") String device,
                                               @Field("appversion") String appversion,
                                               @Field("passkey") String userPasskey,
                                               @Field("lang") String lang,
                                               @Field("account-id") String accountId,
                                               @Field("account-amounts") String accountAmounts,
                                               @Field("account-games") String accountGames,
                                               @Field("account-types") String accountTypes,
                                               @Field("account-packages") String accountPackages);

    @FormUrlEncoded
    @POST
    Call<AccountListResponse> accountList(@Url String url,
                                          @Field("token") String token,
                                          @Field("device") String device,
                                          @Field("appversion") String appversion,
                                          @Field("passkey") String userPasskey,
                                          @Field("lang") String lang,
                                          @Field("keyword") String keyword);

    /**
     * Carries only the token and the common client fields, with no account-id. Nothing in the
     * request but the token identifies whose settings are asked for.
     */
    @FormUrlEncoded
    @POST("/accounts/setting.json")
    Call<AccountSettingResponse> accountSetting(@Field("token") String token,
                                                @Field("device") String device,
                                                @Field("appversion") String appversion,
                                                @Field("passkey") String userPasskey,
                                                @Field("lang") String lang);

    /**
     * Has the same argument list as accountSetting; only the path and the AccountStatusResponse
     * result differ.
     */
    @FormUrlEncoded
    @POST("/accounts/check_status.json")
    Call<AccountStatusResponse> checkAccountStatus(@Field("token") String token,
                                                   @Field("device") String device,
                                                   @Field("appversion") String appversion,
                                                   @Field("passkey") String userPasskey,
                                                   @Field("lang") String lang);

    /**
     * Sends account-mlsid and decodes into ReferenceCodeResponse. connectReferenceCode, below,
     * posts the same fields in the same order to another path.
     */
    @FormUrlEncoded
    @POST("/accounts/check_reference_code.json")
    Call<ReferenceCodeResponse> checkReferenceCode(@Field("token") String token,
                                                   @Field("device") String device,
                                                   @Field("appversion") String appversion,
                                                   @Field("passkey") String userPasskey,
                                                   @Field("lang") String lang,
                                                   @Field("account-mlsid") String accountMlsid);

    /**
     * Matches checkReferenceCode field for field but decodes into the shared DataResponse model,
     * so callers get only what that general type exposes, not a reference-specific result.
     */
    @FormUrlEncoded
    @POST("/accounts/connect_reference_code.json")
    Call<DataResponse> connectReferenceCode(@Field("token") String token,
                                            @Field("device") String device,
                                            @Field("appversion") String appversion,
                                            @Field("passkey") String userPasskey,
                                            @Field("lang") String lang,
                                            @Field("account-mlsid") String accountMlsid);

    /**
     * Needs no token. Its arguments run device, passkey, appversion, lang, while banners just
     * below runs device, appversion, passkey, lang, so the two argument lists are not
     * interchangeable.
     */
    @FormUrlEncoded
    @POST("/setting/guideline.json")
    Call<GuideLineResponse> guide(@Field("device") String device,
                                  @Field("passkey") String userPasskey,
                                  @Field("appversion") String appversion,
                                  @Field("lang") String lang);

    /**
     * Needs no token. banner-type is sent as the exact String passed, and no set of allowed values
     * is enforced here.
     */
    @FormUrlEncoded
    @POST("/setting/banners.json")
    Call<BannersResponse> banners(@Field("device") String device,
                                  @Field("appversion") String appversion,
                                  @Field("passkey") String userPasskey,
                                  @Field("lang") String lang,
                                  @Field("banner-type") String bannerType);

    /**
     * Returns DataResponse, the same model used by shareFriend, connectReferenceCode,
     * transferBalance, transferReceive and withdraw_add. Code reading the result must not count on
     * any field specific to notifications.
     */
    @FormUrlEncoded
    @POST("/users/notifications.json")
    Call<DataResponse> notifications(@Field("token") String token,
                                     @Field("device") String device,
                                     @Field("appversion") String appversion,
                                     @Field("passkey") String userPasskey,
                                     @Field("lang") String lang);

    /**
     * Posts to the packages index path but decodes into PrizeResponse. Tracing this request from
     * the server side means searching by path, not by the method name.
     */
    @FormUrlEncoded
    @POST("/packages/index.json")
    Call<PrizeResponse> prize(@Field("token") String token,
                              @Field("device") String device,
                              @Field("appversion") String appversion,
                              @Field("passkey") String userPasskey,
                              @Field("lang") String lang);

    /**
     * Takes only the common signed-in fields and decodes into the shared DataResponse.
     */
    @FormUrlEncoded
    @POST("/users/share_to_friend.json")
    Call<DataResponse> shareFriend(@Field("token") String token,
                                   @Field("device") String device,
                                   @Field("appversion") String appversion,
                                   @Field("passkey") String userPasskey,
                                   @Field("lang") String lang);

    /**
     * BetController
     */

    @FormUrlEncoded
    @POST("/bets/index.json")
    Call<OpenTicketResponse> openTicket(@Field("token") String token,
                                        @Field("device") String device,
                                        @Field("appversion") String appversion,
                                        @Field("passkey") String userPasskey,
                                        @Field("lang") String lang);

    /**
     * Sends no token, so no session value is needed to build it. Its arguments run device,
     * appversion, passkey, lang.
     */
    @FormUrlEncoded
    @POST("/bets/next_draw.json")
    Call<NextDrawResponse> nextDraw(@Field("device") String device,
                                    @Field("appversion") String appversion,
                                    @Field("passkey") String userPasskey,
                                    @Field("lang") String lang);

    @FormUrlEncoded
    @POST
    Call<MeaningResponse> meaning(@Url String url,
                                  @Field("device") String device,
                                  @Field("appversion") String appversion,
                                  @Field("passkey") String userPasskey,
                                  @Field("lang") String lang,
                                  @Field("betnumber") String betNumber,
                                  @Field("betdescription") String betDescription,
                                  @Field("betkeyword") String betKeyword);

    /**
     * history-id is sent as a String. historyCommissionDetail takes the identical fields in the
     * identical order, so the list and detail requests differ only in path and response model.
     */
    @FormUrlEncoded
    @POST("/bets/history_commission.json")
    Call<HistoryCommissionResponse> historyCommission(@Field("token") String token,
                                                      @Field("device") String device,
                                                      @Field("appversion") String appversion,
                                                      @Field("passkey") String userPasskey,
                                                      @Field("lang") String lang,
                                                      @Field("history-id") String historyId);

    /**
     * Same arguments as historyCommission; the reply decodes into HistoryCommissionDetailResponse.
     */
    @FormUrlEncoded
    @POST("/bets/history_commission_detail.json")
    Call<HistoryCommissionDetailResponse> historyCommissionDetail(@Field("token") String token,
                                                                  @Field("device") String device,
                                                                  @Field("appversion") String appversion,
                                                                  @Field("passkey") String userPasskey,
                                                                  @Field("lang") String lang,
                                                                  @Field("history-id") String historyId);

    /**
     * Takes its address from url and sends account-id, bet-sessionid and history-id together.
     * voidTicket, at a fixed path, sends only the first two. Both decode into BetVoidResponse.
     */
    @FormUrlEncoded
    @POST
    Call<BetVoidResponse> voidBet(@Url String url,
                                  @Field("token") String token,
                                  @Field("device") String device,
                                  @Field("appversion") String appversion,
                                  @Field("passkey") String userPasskey,
                                  @Field("lang") String lang,
                                  @Field("account-id") String accountId,
                                  @Field("bet-sessionid") String betSessionId,
                                  @Field("history-id") String historyId);

    /**
     * Fixed-path counterpart of voidBet without history-id. bet-sessionid is the same field that
     * buyTicketCheckout and submitTicket take.
     */
    @FormUrlEncoded
    @POST("/bets/cart_void.json")
    Call<BetVoidResponse> voidTicket(@Field("token") String token,
                                     @Field("device") String device,
                                     @Field("appversion") String appversion,
                                     @Field("passkey") String userPasskey,
                                     @Field("lang") String lang,
                                     @Field("account-id") String accountId,
                                     @Field("bet-sessionid") String betSessionId);

    /**
     * One of five methods returning BetVoidResponse. The invoice, transfer and withdraw variants
     * each take a url plus one id field named for their record type, so a single result handler
     * can serve them all.
     */
    @FormUrlEncoded
    @POST
    Call<BetVoidResponse> voidInvoice(@Url String url,
                                      @Field("token") String token,
                                      @Field("device") String device,
                                      @Field("appversion") String appversion,
                                      @Field("passkey") String userPasskey,
                                      @Field("lang") String lang,
                                      @Field("invoice-id") String invoiceId);

    /**
     * Same shape as voidInvoice, with transfer-id as the only record field.
     */
    @FormUrlEncoded
    @POST
    Call<BetVoidResponse> voidTransfer(@Url String url,
                                       @Field("token") String token,
                                       @Field("device") String device,
                                       @Field("appversion") String appversion,
                                       @Field("passkey") String userPasskey,
                                       @Field("lang") String lang,
                                       @Field("transfer-id") String transferId);

    /**
     * Same shape as voidInvoice, with withdraw-id as the only record field.
     */
    @FormUrlEncoded
    @POST
    Call<BetVoidResponse> voidWithdraw(@Url String url,
                                       @Field("token") String token,
                                       @Field("device") String device,
                                       @Field("appversion") String appversion,
                                       @Field("passkey") String userPasskey,
                                       @Field("lang") String lang,
                                       @Field("withdraw-id") String withdrawId);

    /**
     * bet-date is a free-form String. This interface fixes no date format, so callers must send
     * the form the server accepts.
     */
    @FormUrlEncoded
    @POST("/admin/companies/index.json")
    Call<CompanyResponse> listCompany(@Field("token") String token,
                                      @Field("device") String device,
                                      @Field("appversion") String appversion,
                                      @Field("passkey") String userPasskey,
                                      @Field("lang") String lang,
                                      @Field("bet-date") String betDate);

    /**
     * Sends the cart as seven String fields, from bet-listcart to the company game format type,
     * plus a note. Each is one form value, so structured cart data must be turned into strings by
     * the caller. The key bet-listCartCompanyGameFormatType goes out with its capitals exactly as
     * written, unlike the all-lowercase keys beside it.
     */
    @FormUrlEncoded
    @POST("/bets/buy_ticket_cart.json")
    Call<BetResponse> buyTicket(@Field("token") String token,
                                @Field("device") String device,
                                @Field("appversion") String appversion,
                                @Field("passkey") String userPasskey,
                                @Field("lang") String lang,
                                @Field("account-id") String accountId,
                                @Field("bet-listcart") String betListCart,
                                @Field("bet-listcartcompany") String betListCartCompany,
                                @Field("bet-listcartdate") String betListCartDate,
                                @Field("bet-listcartdategame") String betListCartDateGame,
                                @Field("bet-listcartdategameso") String betListCartDateGameSo,
                                @Field("bet-listcartcompanygametype") String betListCartCompanyGameType,
                                @Field("bet-listCartCompanyGameFormatType") String betListCartCompanyGameFormatType,
                                @Field("bet-note") String betNote);

    /**
     * Picks the entry to remove by bet-companyid, bet-number and bet-sessionid, together with
     * account-id. All four are Strings and are sent as passed.
     */
    @FormUrlEncoded
    @POST("/bets/cart_delete.json")
    Call<BetCartDeleteResponse> buyTicketCartDelete(@Field("token") String token,
                                                    @Field("device") String device,
                                                    @Field("appversion") String appversion,
                                                    @Field("passkey") String userPasskey,
                                                    @Field("lang") String lang,
                                                    @Field("account-id") String accountId,
                                                    @Field("bet-companyid") String betCompanyId,
                                                    @Field("bet-number") String betNumber,
                                                    @Field("bet-sessionid") String betSessionId);

    /**
     * Has exactly the same parameters as submitTicket, in the same order; only the path and the
     * result model differ.
     */
    @FormUrlEncoded
    @POST("/bets/checkout.json")
    Call<BetCheckoutResponse> buyTicketCheckout(@Field("token") String token,
                                                @Field("device") String device,
                                                @Field("appversion") String appversion,
                                                @Field("passkey") String userPasskey,
                                                @Field("lang") String lang,
                                                @Field("account-id") String accountId,
                                                @Field("bet-sessionid") String betSessionId);

    /**
     * Same fields as buyTicketCheckout. The reply decodes into BetSubmitResponse.
     */
    @FormUrlEncoded
    @POST("/bets/submit_ticket.json")
    Call<BetSubmitResponse> submitTicket(@Field("token") String token,
                                         @Field("device") String device,
                                         @Field("appversion") String appversion,
                                         @Field("passkey") String userPasskey,
                                         @Field("lang") String lang,
                                         @Field("account-id") String accountId,
                                         @Field("bet-sessionid") String betSessionId);

    /**
     * Takes its address from url and four String filters: a from date, a to date, a draw number
     * and a draw status. Any null filter is left out of the body, which is not the same as sending
     * an empty value. invoices, transfers and withdraws follow the same pattern.
     */
    @FormUrlEncoded
    @POST
    Call<HistoryResponse> history(@Url String url,
                                  @Field("token") String token,
                                  @Field("device") String device,
                                  @Field("appversion") String appversion,
                                  @Field("passkey") String userPasskey,
                                  @Field("lang") String lang,
                                  @Field("bet-datefrom") String betDatefrom,
                                  @Field("bet-dateto") String betDateto,
                                  @Field("bet-drawnumber") String betDrawnumber,
                                  @Field("bet-drawstatus") String betDrawstatus);

    /**
     * Fixed-path lookup by history-id, decoded into HistoryResultResponse.
     */
    @FormUrlEncoded
    @POST("/bets/history.json")
    Call<HistoryResultResponse> historyResult(@Field("token") String token,
                                              @Field("device") String device,
                                              @Field("appversion") String appversion,
                                              @Field("passkey") String userPasskey,
                                              @Field("lang") String lang,
                                              @Field("history-id") String historyId);

    /**
     * Sends bet-id with account-id, both as Strings, and decodes into TicketReceiptResponse.
     */
    @FormUrlEncoded
    @POST("/bets/receipt.json")
    Call<TicketReceiptResponse> ticketReceipt(@Field("token") String token,
                                              @Field("device") String device,
                                              @Field("appversion") String appversion,
                                              @Field("passkey") String userPasskey,
                                              @Field("lang") String lang,
                                              @Field("account-id") String accountId,
                                              @Field("bet-id") String betId);

    /**
     * bet-ipaddress comes from the caller; nothing here fills it in, so it is whatever string is
     * passed. Shares PaymentResponse with topupCheckout and topupPayment.
     */
    @FormUrlEncoded
    @POST("/bets/ticket_payment.json")
    Call<PaymentResponse> ticketPayment(@Field("token") String token,
                                        @Field("device") String device,
                                        @Field("appversion") String appversion,
                                        @Field("passkey") String userPasskey,
                                        @Field("lang") String lang,
                                        @Field("bet-sessionid") String betSessionId,
                                        @Field("bet-ipaddress") String betIpaddress,
                                        @Field("bet-bankcode") String betBankcode);

    /**
     * Posts under the /admin path and sends datesingle as a free-form String. Unlike the three
     * report calls that follow, it includes lang.
     */
    @FormUrlEncoded
    @POST("/admin/bets/draw_result_ui.json")
    Call<ResultResponse> drawResult(@Field("token") String token,
                                    @Field("device") String device,
                                    @Field("appversion") String appversion,
                                    @Field("passkey") String userPasskey,
                                    @Field("lang") String lang,
                                    @Field("datesingle") String datesingle);

    /**
     * Admin
     */

    @FormUrlEncoded
    @POST("/admin/reports/draw_winning.json")
    Call<WinningResponse> winningAgent(@Field("token") String token,
                                       @Field("device") String device,
                                       @Field("appversion") String appversion,
                                       @Field("passkey") String userPasskey,
                                       @Field("datesingle") String datesingle);

    /**
     * Like winningAgent just above, it carries no lang field, only the token, the client fields
     * and datesingle. Both decode into WinningResponse.
     */
    @FormUrlEncoded
    @POST("/admin/reports/draw_personal_winning.json")
    Call<WinningResponse> winningPersonal(@Field("token") String token,
                                          @Field("device") String device,
                                          @Field("appversion") String appversion,
                                          @Field("passkey") String userPasskey,
                                          @Field("datesingle") String datesingle);

    /**
     * Same five fields as the two winning reports, with no lang; the reply decodes into
     * FightNumberWinningResponse.
     */
    @FormUrlEncoded
    @POST("/admin/reports/fight_number_winning.json")
    Call<FightNumberWinningResponse> fightNumberWinning(@Field("token") String token,
                                                        @Field("device") String device,
                                                        @Field("appversion") String appversion,
                                                        @Field("passkey") String userPasskey,
                                                        @Field("datesingle") String datesingle);

    /**
     * Report Controller
     */

    @FormUrlEncoded
    @POST
    Call<ReportWlResponse> report_wl(@Url String url,
                                     @Field("token") String token,
                                     @Field("device") String device,
                                     @Field("appversion") String appversion,
                                     @Field("passkey") String userPasskey,
                                     @Field("lang") String lang,
                                     @Field("report-datefrom") String reportDatefrom,
                                     @Field("report-dateto") String reportDateto,
                                     @Field("report-parent") String reportParent);

    /**
     * Takes its address from url and four String filters: date range, invoice number and invoice
     * status. Null filters are left out of the body.
     */
    @FormUrlEncoded
    @POST
    Call<InvoiceResponse> invoices(@Url String url,
                                   @Field("token") String token,
                                   @Field("device") String device,
                                   @Field("appversion") String appversion,
                                   @Field("passkey") String userPasskey,
                                   @Field("lang") String lang,
                                   @Field("invoice-datefrom") String invoiceDatefrom,
                                   @Field("invoice-dateto") String invoiceDateto,
                                   @Field("invoice-number") String invoiceNumber,
                                   @Field("invoice-status") String invoiceStatus);

    /**
     * Looks up one invoice by invoice-id. invoiceResultDetail and invoiceResultBank take the same
     * fields in the same order.
     */
    @FormUrlEncoded
    @POST("/transactions/invoice.json")
    Call<InvoiceResultResponse> invoiceResult(@Field("token") String token,
                                              @Field("device") String device,
                                              @Field("appversion") String appversion,
                                              @Field("passkey") String userPasskey,
                                              @Field("lang") String lang,
                                              @Field("invoice-id") String invoiceId);

    /**
     * Same arguments as invoiceResult; the reply decodes into InvoiceResultDetailResponse.
     */
    @FormUrlEncoded
    @POST("/transactions/invoice_detail.json")
    Call<InvoiceResultDetailResponse> invoiceResultDetail(@Field("token") String token,
                                                          @Field("device") String device,
                                                          @Field("appversion") String appversion,
                                                          @Field("passkey") String userPasskey,
                                                          @Field("lang") String lang,
                                                          @Field("invoice-id") String invoiceId);

    /**
     * Same arguments as invoiceResult, posted to the change-bank path and decoded into
     * InvoiceResultBankResponse.
     */
    @FormUrlEncoded
    @POST("/transactions/invoice_change_bank.json")
    Call<InvoiceResultBankResponse> invoiceResultBank(@Field("token") String token,
                                                      @Field("device") String device,
                                                      @Field("appversion") String appversion,
                                                      @Field("passkey") String userPasskey,
                                                      @Field("lang") String lang,
                                                      @Field("invoice-id") String invoiceId);


    /**
     * Fund Transfer Controller
     */

    @FormUrlEncoded
    @POST("/banks/index.json")
    Call<BankResponse> banks(@Field("token") String token,
                             @Field("device") String device,
                             @Field("appversion") String appversion,
                             @Field("passkey") String userPasskey,
                             @Field("lang") String lang,
                             @Field("bet-sessionid") String betSessionId);

    /**
     * invoice-amount is a String, so the caller formats the number and Retrofit sends it
     * unchanged; "50.00" and "50" go out as different values. This request takes no invoice-id,
     * while topupPayment does.
     */
    @FormUrlEncoded
    @POST("/banks/topup_checkout.json")
    Call<PaymentResponse> topupCheckout(@Field("token") String token,
                                        @Field("device") String device,
                                        @Field("appversion") String appversion,
                                        @Field("passkey") String userPasskey,
                                        @Field("lang") String lang,
                                        @Field("invoice-amount") String invoiceAmount,
                                        @Field("invoice-ipaddress") String invoiceIpaddress,
                                        @Field("invoice-payment_method") String invoicePaymentMethod);

    /**
     * Takes invoice-id, the caller's IP string and a bank code. It decodes into the same
     * PaymentResponse as topupCheckout and ticketPayment.
     */
    @FormUrlEncoded
    @POST("/banks/topup_payment.json")
    Call<PaymentResponse> topupPayment(@Field("token") String token,
                                       @Field("device") String device,
                                       @Field("appversion") String appversion,
                                       @Field("passkey") String userPasskey,
                                       @Field("lang") String lang,
                                       @Field("invoice-id") String invoiceId,
                                       @Field("invoice-ipaddress") String invoiceIpaddress,
                                       @Field("invoice-bankcode") String invoiceBankcode);


    /**
     * Transfer Controller
     */

    @FormUrlEncoded
    @POST
    Call<TransferResponse> transfers(@Url String url,
                                     @Field("token") String token,
                                     @Field("device") String device,
                                     @Field("appversion") String appversion,
                                     @Field("passkey") String userPasskey,
                                     @Field("lang") String lang,
                                     @Field("transfer-datefrom") String transferDatefrom,
                                     @Field("transfer-dateto") String transferDateto,
                                     @Field("transfer-number") String transferNumber,
                                     @Field("transfer-status") String transferStatus);

    /**
     * Shares its path with transferDetail. The two send different key fields, transfer-id here and
     * transfer-mlsid there, and decode into the same TransferResultResponse.
     */
    @FormUrlEncoded
    @POST("/transactions/transfer.json")
    Call<TransferResultResponse> transferResult(@Field("token") String token,
                                                @Field("device") String device,
                                                @Field("appversion") String appversion,
                                                @Field("passkey") String userPasskey,
                                                @Field("lang") String lang,
                                                @Field("transfer-id") String transferId);

    /**
     * Amount, recipient phone number, remark and IP all travel as Strings. An empty remark sends
     * the key with no value, whereas a null remark leaves the key out.
     */
    @FormUrlEncoded
    @POST("/transactions/transfer_add.json")
    Call<DataResponse> transferBalance(@Field("token") String token,
                                       @Field("device") String device,
                                       @Field("appversion") String appversion,
                                       @Field("passkey") String userPasskey,
                                       @Field("lang") String lang,
                                       @Field("transfer-amount") String transferAmount,
                                       @Field("transfer-phonenumber") String transferPhonenumber,
                                       @Field("transfer-remark") String transferRemark,
                                       @Field("transfer-ipaddress") String transferIpaddress);

    /**
     * Same path and result type as transferResult, but the record is picked by transfer-mlsid
     * instead of transfer-id.
     */
    @FormUrlEncoded
    @POST("/transactions/transfer.json")
    Call<TransferResultResponse> transferDetail(@Field("token") String token,
                                                @Field("device") String device,
                                                @Field("appversion") String appversion,
                                                @Field("passkey") String userPasskey,
                                                @Field("lang") String lang,
                                                @Field("transfer-mlsid") String transferMlsid);

    /**
     * Sends transfer-mlsid with the caller's IP string and decodes into the shared DataResponse.
     */
    @FormUrlEncoded
    @POST("/transactions/transfer_receive.json")
    Call<DataResponse> transferReceive(@Field("token") String token,
                                       @Field("device") String device,
                                       @Field("appversion") String appversion,
                                       @Field("passkey") String userPasskey,
                                       @Field("lang") String lang,
                                       @Field("transfer-mlsid") String transferMlsid,
                                       @Field("transfer-ipaddress") String transferIpaddress);

    /**
     * Withdraw Controller
     */

    @FormUrlEncoded
    @POST("/transactions/withdraw_add.json")
    Call<WithdrawLoadResponse> withdraw_load(@Field("token") String token,
                                             @Field("device") String device,
                                             @Field("appversion") String appversion,
                                             @Field("passkey") String userPasskey,
                                             @Field("lang") String lang);

    /**
     * Posts to /withdraws/add.json, whereas withdraw_load posts to
     * /transactions/withdraw_add.json. When tracing a request, match on the path rather than the
     * method name. All five withdraw values, including the amount, are Strings sent as passed.
     */
    @FormUrlEncoded
    @POST("/withdraws/add.json")
    Call<DataResponse> withdraw_add(@Field("token") String token,
                                    @Field("device") String device,
                                    @Field("appversion") String appversion,
                                    @Field("passkey") String userPasskey,
                                    @Field("lang") String lang,
                                    @Field("withdraw-bank_option_id") String withdrawBankOptionId,
                                    @Field("withdraw-account_name") String withdrawAccountName,
                                    @Field("withdraw-account_number") String withdrawAccountNumber,
                                    @Field("withdraw-amount") String withdrawAmount,
                                    @Field("withdraw-ip_address") String withdrawIpAddress);

    /**
     * Looks up one withdrawal by withdraw-id and decodes into WithdrawResultResponse.
     */
    @FormUrlEncoded
    @POST("/transactions/withdraw.json")
    Call<WithdrawResultResponse> withdrawResult(@Field("token") String token,
                                                @Field("device") String device,
                                                @Field("appversion") String appversion,
                                                @Field("passkey") String userPasskey,
                                                @Field("lang") String lang,
                                                @Field("withdraw-id") String withdrawId);

    /**
     * Takes its address from url and four String filters: date range, withdraw number and withdraw
     * status. A null filter is left out of the body.
     */
    @FormUrlEncoded
    @POST
    Call<WithdrawResponse> withdraws(@Url String url,
                                     @Field("token") String token,
                                     @Field("device") String device,
                                     @Field("appversion") String appversion,
                                     @Field("passkey") String userPasskey,
                                     @Field("lang") String lang,
                                     @Field("withdraw-datefrom") String withdrawDatefrom,
                                     @Field("withdraw-dateto") String withdrawDateto,
                                     @Field("withdraw-number") String withdrawNumber,
                                     @Field("withdraw-status") String withdrawStatus);
}
