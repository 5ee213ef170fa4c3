package app.resources;

import com.vk.sdk.api.VKError;

/**
 * Errors are reported through a separate method that receives a VKError.
 */
public interface ResultListener<RESULT> {
    void onResult(RESULT response);

    void onError(VKError error);
}
