/*
 * Wraps either outcome of a Retrofit call in one type that LiveData can carry. Only the Throwable
 * factory sets error, so a null error marks an answer the server sent, including HTTP errors. A
 * successful answer with no body gives a successful response whose body is null.
 */
package cz.jalmevel.et_kutils.network.api

import retrofit2.Response

/**
 * The outcome of one Retrofit call: the body of a successful answer, or the error text
 * (the error body the server sent, or the failure's message) and the failure itself.
 */
class ApiResponse<T> private constructor(val isSuccessful: Boolean, val body: T?, val errorMessage: String?, val error: Throwable?) {

    companion object {
        fun <T> create(response: Response<T>): ApiResponse<T> =
            if (response.isSuccessful) ApiResponse(true, response.body(), null, null)
            else ApiResponse(false, null, response.errorBody()?.string(), null)

        fun <T> create(error: Throwable): ApiResponse<T> = ApiResponse(false, null, error.message, error)
    }
}
