package com.privebex.sdk.net;

/** Every game-center call, blocking; never throws and never returns null. */
public final class GameCenterClient {
    public ApiResponse loadGameData(String key) {
        // TODO(skeleton): replaced by the owner of this type
        return new ApiResponse(0, -1, "", "NETWORK_ERROR", null);
    }

    public ApiResponse saveGameData(String key, String value) {
        // TODO(skeleton): replaced by the owner of this type
        return new ApiResponse(0, -1, "", "NETWORK_ERROR", null);
    }
}
