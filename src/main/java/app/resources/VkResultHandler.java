/*
 * Abstract callback whose single onResult receives two VKAccessToken arguments, res and err.
 */
package app.resources;

import com.vk.sdk.VKAccessToken;

public abstract class VkResultHandler {
    public abstract void onResult(VKAccessToken res, VKAccessToken err);
}
