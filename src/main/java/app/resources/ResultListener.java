package app.resources;

import api.ApiError;

/**
 * Errors are reported through a separate method that receives an ApiError.
 */
public interface ResultListener<RESULT> {
    void onResult(RESULT response);

    void onError(ApiError error);
}
