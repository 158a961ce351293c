package com.example.pw_iot2.model;

import com.example.pw_iot2.App;

/**
 * Holds what the main process keeps for the application's lifetime; App builds it once.
 */
public class AppCache {

    private final App app;

    public AppCache(App app) {
        this.app = app;
    }
}
