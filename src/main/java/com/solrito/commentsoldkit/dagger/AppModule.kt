package com.solrito.commentsoldkit.dagger

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.api.CSServiceManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * One Gson, shared by the Retrofit converter and CSServiceManager's error parsing.
     */
    @Provides
    @Singleton
    fun provideGson(): Gson = Gson()

    /** Adds "Authorization: Bearer <token>" to every request while a token is stored. */
    @Provides
    @Singleton
    fun provideOkHttpClient(serviceManager: CSServiceManager): OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = serviceManager.authorizationToken()
                // The token is read on every request, so signing in or out takes effect on the
                // next call without rebuilding the client.
                val request = if (token == null) {
                    chain.request()
                } else {
                    // header() replaces any Authorization header the call already carried.
                    chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                }
                chain.proceed(request)
            }
            .build()

    /**
     * The shop's server is the server_url setting, unless the system property "server.url" is set
     * (tests point the app at a stand-in that way). Callbacks run on the main thread.
     */
    @Provides
    @Singleton
    fun provideRetrofit(@ApplicationContext context: Context, client: OkHttpClient, gson: Gson): Retrofit {
        // Callbacks are posted to the main looper, so CSCallback code may touch views.
        val mainThread = Handler(Looper.getMainLooper())
        // Retrofit throws unless the base URL ends in "/"; relative paths such as "cart" then
        // resolve under it.
        return Retrofit.Builder()
            .baseUrl(System.getProperty("server.url") ?: context.getString(R.string.server_url))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .callbackExecutor { mainThread.post(it) }
            .build()
    }

    /**
     * Built once; every injected CSService shares this Retrofit and its client.
     */
    @Provides
    @Singleton
    fun provideCSService(retrofit: Retrofit): CSService = retrofit.create(CSService::class.java)
}
