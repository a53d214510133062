/*
 * Declares the catalog's GET endpoints for Retrofit. Each method returns an unstarted Call whose
 * path resolves against the base URL that StickerApplication sets, and its arguments go out as
 * query parameters; callers enqueue the call themselves.
 */
package api;

import com.welriren.stickers.external.model.StickerGroupsResponse;
import com.welriren.stickers.external.model.StickerPacksResponse;
import com.welriren.stickers.external.model.StickersResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The sticker catalog's HTTP API. Pages are zero-based.
 */
public interface StickerEngine {

    @GET("newstickerpacks")
    Call<StickerPacksResponse> getStickerPackList(@Query("page") int page, @Query("size") int size);

    @GET("newstickerpacks/search")
    Call<StickerPacksResponse> getElasticStickerPackList(@Query("keyword") String keyword, @Query("page") int page, @Query("size") int size);

    @GET("newstickerpacks/identifier")
    Call<StickerPacksResponse> getStickerPackByPackIdentifier(@Query("page") int page, @Query("size") int size, @Query("identifier") String identifier);

    /**
     * The group value is a group identifier, as StickerPackListInCategoryActivity passes it from
     * its StickerGroup.
     */
    @GET("newstickerpacks/group")
    Call<StickerPacksResponse> getStickerPacksByGroup(@Query("page") int page, @Query("size") int size, @Query("group") String groupIdentifier);

    @GET("newstickers/search")
    Call<StickersResponse> getElasticStickers(@Query("keyword") String keyword, @Query("page") int page, @Query("size") int size);

    @GET("newstickers")
    Call<StickersResponse> getStickerList(@Query("page") int page, @Query("size") int size);

    /**
     * The sort string goes out unchanged as the sort parameter.
     */
    @GET("groups")
    Call<StickerGroupsResponse> getCategories(@Query("page") int page, @Query("size") int size, @Query("sort") String sort);
}
