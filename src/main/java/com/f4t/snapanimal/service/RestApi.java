/*
 * Declares the app's HTTP endpoints as a Retrofit interface, so each method returns a Call that
 * the caller executes or enqueues. Relative paths such as "api/v1/..." resolve against the base
 * URL of whichever Retrofit instance creates the proxy. The token, logout and vision-api methods
 * use absolute URLs, so they reach their own hosts whatever that base URL is. Model bodies go
 * through the converter that the Retrofit instance registers, while Call<Void> methods drop the
 * body and report success only through the HTTP status.
 */
package com.f4t.snapanimal.service;

import com.f4t.snapanimal.restmodel.AccountResponse;
import com.f4t.snapanimal.restmodel.AnimalImageResponse;
import com.f4t.snapanimal.restmodel.AnimalRequest;
import com.f4t.snapanimal.restmodel.AnimalResponse;
import com.f4t.snapanimal.restmodel.AuthResponse;
import com.f4t.snapanimal.restmodel.FarmResponse;
import com.f4t.snapanimal.restmodel.LanguageResponse;
import com.f4t.snapanimal.restmodel.PhaidAnimalRequest;
import com.f4t.snapanimal.restmodel.PhaidAnimalResponse;
import com.f4t.snapanimal.restmodel.PhaidFarmRequest;
import com.f4t.snapanimal.restmodel.PhaidFarmResponse;
import com.f4t.snapanimal.restmodel.PhaidResponse;
import com.f4t.snapanimal.restmodel.PhaidTokenResponse;
import com.f4t.snapanimal.restmodel.RestImage;
import com.f4t.snapanimal.restmodel.RestQuery;
import com.f4t.snapanimal.restmodel.RestSuiteAppSettingRequest;
import com.f4t.snapanimal.restmodel.RestSuiteCollection;
import com.f4t.snapanimal.restmodel.RestSuiteEnrollmentRequest;
import com.f4t.snapanimal.restmodel.RestSuiteEnrollmentResponse;
import com.f4t.snapanimal.restmodel.RestSuiteUserInfo;
import com.f4t.snapanimal.restmodel.StaticDataResponse2;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Url;

/**
 * Declares only signatures, so a proxy from Retrofit.create supplies the implementation and shares
 * that Retrofit's OkHttpClient, interceptors and TLS setup.
 */
public interface RestApi {

    @FormUrlEncoded
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("https://login.example/auth/realms/app-dev/protocol/openid-connect/token")
    Call<AuthResponse> refreshToken(@Field("grant_type") String grantType, @Field("client_id") String clientId, @Field("scope") String scope, @Field("refresh_token") String refreshToken);

    /**
     * Passes the refresh token as a form field rather than a header, in the same way refreshToken
     * does.
     */
    @FormUrlEncoded
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("https://login.example/auth/realms/app-dev/protocol/openid-connect/logout")
    Call<AuthResponse> logout(@Field("client_id") String clientId, @Field("refresh_token") String refreshToken);



    @GET("api/v1/staffs/mine")
    Call<FarmResponse[]> farms();

    @GET("api/v1/me")
    Call<AccountResponse> me();


    /**
     * The farm id fills the {farm} segment; postAnimal2 uses the same path string, and putAnimal2
     * extends it with /{id} for one animal.
     */
    @GET("api/v1/farms/{farm}/indv_animals")
    Call<AnimalResponse[]> myAnimalsByFarm2(@Path("farm") long farm);

    /**
     * Both values are URL-encoded into the path; name is a free string, while languageId is
     * numeric.
     */
    @GET("api/v1/lov/{languageId}/{name}")
    Call<StaticDataResponse2[]> getStaticData2(@Path("languageId") long languageId, @Path("name") String name);

    @POST("api/v1/farms/{farm}/indv_animals")
    Call<Void> postAnimal2(@Path("farm") long farm, @Body AnimalRequest request);

    @PUT("api/v1/farms/{farm}/indv_animals/{id}")
    Call<Void> putAnimal2(@Path("farm") long farm, @Path("id") long id, @Body AnimalRequest request);

    /**
     * Sends the caller-built RequestBody without conversion, so its content type is whatever the
     * caller gave it, unlike postAnimalPhotos, which posts a RestImage as JSON.
     */
    @POST("api/v1/farms/{farm}/animals/{animalId}/animal_photos/{photoId}/photo-upload")
    Call<Void> postAnimalPhotoFile(@Path("farm") long farm, @Path("animalId") long animalId, @Path("photoId") long photoId, @Body RequestBody body);

    /**
     * The single animalId argument fills both {animalId} placeholders, because Retrofit
     * substitutes every occurrence of a named placeholder.
     */
    @GET("api/v1/farms/{farm}/animals/{animalId}/animal_photos/all/{animalId}")
    Call<AnimalImageResponse[]> getAnimalPhotoFile(@Path("farm") long farm, @Path("animalId") long animalId);
    @DELETE("api/v1/farms/{farm}/animals/{animalId}/animal_photos/{photoId}")
    Call<Void> deleteAnimalPhotoFile(@Path("farm") long farm, @Path("animalId") long animalId, @Path("photoId") long photoId);

    @GET("api/v1/acc/profiles/myProfile")
    Call<RestSuiteEnrollmentRequest.RestSuiteEnrProfile> getMyProfile();

    /**
     * Uses the same path as getMyProfile; the profile goes out as JSON and the server's version of
     * it is parsed back.
     */
    @PUT("api/v1/acc/profiles/myProfile")
    Call<RestSuiteEnrollmentRequest.RestSuiteEnrProfile> myProfile(@Body RestSuiteEnrollmentRequest.RestSuiteEnrProfile profile);

    /**
     * The picture is a raw RequestBody, so unlike myProfile it skips JSON conversion.
     */
    @PUT("api/v1/acc/profiles/myProfile/picture")
    Call<Void> profileImage(@Body RequestBody body);

    /**
     * The converter has to parse the reply as a bare JSON boolean.
     */
    @GET("api/v1/acc/billingaccount/organizations/create/isavailabile")
    Call<Boolean> isavailabile();

    /**
     * Posts the whole enrollment request, whose nested RestSuiteEnrProfile type is the one
     * getMyProfile and myProfile exchange.
     */
    @POST("api/v1/acc/profiles/enrollment")
    Call<RestSuiteEnrollmentResponse> enrollment(@Body RestSuiteEnrollmentRequest request);

    /**
     * Declared as a List rather than an array; both are parsed from a JSON array.
     */
    @GET("api/v1/acc/lookup/collection/{collection}")
    Call<List<RestSuiteCollection>> getCollection(@Path("collection") String collection);

    @GET("api/v1/acc/auth/userInfo")
    Call<RestSuiteUserInfo> userinfoSuite();

    @GET("api/v1/lov/langs")
    Call<LanguageResponse[]> getLanguages();

    @POST("api/v1/farms/{farm}/animals/{animalId}/animal_photos")
    Call<Void> postAnimalPhotos(@Path("farm") long farm, @Path("animalId") long animalId, @Body RestImage image);

    @POST("api/v1/appsettings")
    Call<Void> appSettings(@Body RestSuiteAppSettingRequest request);

    /**
     * Posts the query as JSON and reads back a JSON array of boxed Integers, so a null entry
     * arrives as a null element.
     */
    @POST("api/v1/farms/{farm}/query")
    Call<Integer[]> queryCount(@Path("farm") long farm, @Body RestQuery query);

    @GET
    @Headers("Content-Type: application/octet-stream")
    Call<ResponseBody> fetchImg(@Url String img);


    //phaid api
    @FormUrlEncoded
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("https://vision-api.example/login/token")
    Call<PhaidTokenResponse> loginPhaid(@Field("grant_type") String grantType, @Field("username") String username, @Field("password") String password);

    /**
     * None of the vision-api methods after loginPhaid takes a token parameter, so any
     * authorization must be added by the client that executes them.
     */
    @POST("https://vision-api.example/farms/")
    Call<PhaidFarmResponse> createfarm(@Body PhaidFarmRequest request);

    /**
     * Both ids are numeric and go into the path in company-then-farm order.
     */
    @GET("https://vision-api.example/farms/get-farm/{company}/{farm}")
    Call<PhaidFarmResponse> getfarm(@Path("company") long company, @Path("farm") long farm);

    /**
     * Creation is scoped by farm_pk, while updateAnimal addresses the same request type only by
     * the animal's id.
     */
    @POST("https://vision-api.example/animals/create-animal/{farm_pk}")
    Call<PhaidAnimalResponse> createAnimal(@Path("farm_pk") long farmPk, @Body PhaidAnimalRequest request);

    /**
     * Returns an array, so a national id can yield zero, one or several animals.
     */
    @GET("https://vision-api.example/animals/get-animal-by-national-id/{national_id}")
    Call<PhaidAnimalResponse[]> getAnimal(@Path("national_id") String nationalId);


    @PUT("https://vision-api.example/animals/{id}")
    Call<PhaidAnimalResponse> updateAnimal(@Path("id") long id, @Body PhaidAnimalRequest request);

    @Multipart
    @POST("https://vision-api.example/model/multi-predictions-async/{farm_pk}")
    Call<PhaidResponse> prediction(@Path("farm_pk") long farmPk, @Part List<MultipartBody.Part> parts);

    /**
     * The caller builds the whole body, including its content type, and the reply body is
     * discarded.
     */
    @POST("https://vision-api.example/acquisition/metadata-and-files-embeddings/")
    Call<Void> acquisition(@Body RequestBody body);
}
