package com.solrito.commentsoldkit.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.solrito.commentsoldkit.api.CSCallback;
import com.solrito.commentsoldkit.api.CSService;
import com.solrito.commentsoldkit.api.CSServiceManager;
import com.solrito.commentsoldkit.entities.CSAppConfig;
import com.solrito.commentsoldkit.entities.CSSearchOptions;
import com.solrito.commentsoldkit.services.data.DataStorage;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The shop's app config, kept in memory and in DataStorage (as JSON under "appConfig") so the last
 * one loaded serves the next start; the defaults of {@link CSAppConfig} until one is loaded. Also
 * holds the search filters chosen in this run.
 */
@Singleton
public class CSSettingsManager {

    /**
     * Key of the saved JSON copy; changing it makes the next start ignore the copy saved earlier
     * and use defaults.
     */
    private static final String KEY_APP_CONFIG = "appConfig";

    private final DataStorage dataStorage;
    private final CSService service;
    private final CSServiceManager serviceManager;
    private final Gson gson;
    /**
     * One instance for the manager's life, changed in place by callers and never written to
     * storage, so the filters last only for this process.
     */
    private final CSSearchOptions selectedSearchOptions = new CSSearchOptions();
    private CSAppConfig appConfig;

    @Inject
    public CSSettingsManager(DataStorage dataStorage, CSService service,
                             CSServiceManager serviceManager, Gson gson) {
        this.dataStorage = dataStorage;
        this.service = service;
        this.serviceManager = serviceManager;
        this.gson = gson;
    }

    @NonNull
    public synchronized CSAppConfig getAppConfig() {
        // Parsed from storage once, on first read; synchronized with setAppConfig so a read can't
        // replace a config just set.
        if (appConfig == null) {
            appConfig = storedAppConfig();
        }
        return appConfig;
    }

    public synchronized void setAppConfig(@NonNull CSAppConfig appConfig) {
        this.appConfig = appConfig;
        // Written through on every set, so the next start reads this config.
        dataStorage.setString(KEY_APP_CONFIG, gson.toJson(appConfig));
    }

    /**
     * Loads the app config from the server and keeps it; then tells [callback] (which may be null).
     * On failure the config kept before stays.
     */
    public void loadAppConfig(@Nullable CSCallback<CSAppConfig> callback) {
        serviceManager.makeRequest(false, service.getAppConfig(), new CSCallback<CSAppConfig>() {
            @Override
            public void onSuccess(CSAppConfig obj) {
                // A null body keeps the config held before, yet the callback still gets success.
                if (obj != null) {
                    setAppConfig(obj);
                }
                if (callback != null) {
                    // Read back through getAppConfig, so the caller never gets null: the new
                    // config, the stored copy or the defaults.
                    callback.onSuccess(getAppConfig());
                }
            }

            @Override
            public void onError(Throwable t) {
                if (callback != null) {
                    callback.onError(t);
                }
            }
        });
    }

    @NonNull
    public CSSearchOptions getSelectedSearchOptions() {
        return selectedSearchOptions;
    }

    private CSAppConfig storedAppConfig() {
        String json = dataStorage.getString(KEY_APP_CONFIG, DataStorage.NOT_SET);
        // NOT_SET means no copy was ever saved.
        if (!DataStorage.NOT_SET.equals(json)) {
            try {
                CSAppConfig stored = gson.fromJson(json, CSAppConfig.class);
                // Gson returns null for empty JSON text, so that case also falls to defaults.
                if (stored != null) {
                    return stored;
                }
            } catch (JsonParseException e) {
                // An unreadable copy is ignored; the defaults serve until the next load.
            }
        }
        // A new default object each time; getAppConfig keeps it, so later reads share it.
        return new CSAppConfig();
    }
}
