package app.push

import result.ApiResult
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * @FileName PushApi
 * @Description 上报接口
 */
@JvmSuppressWildcards
interface PushApi {
    /**
     * 上报
     */
    @POST("/devices/report")
    @Headers("useAes:false", "businessType:jpush")
    suspend fun reportDevice(@Body params: Map<String, Any?>): ApiResult<Any>


    /**
     * Mock
     */
    @POST("/mocks/create_push")
    @Headers("useAes:false", "businessType:jpush")
    suspend fun createMockPush(@Body params: Map<String, Any?>): ApiResult<Any>

}
