/*
 * Another name for response.ErrorBody, the error type of ApiResult.
 */
package data.model.error

typealias ApiError = response.ErrorBody
