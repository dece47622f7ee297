/*
 * Both providers are singleton-scoped in SingletonComponent, so the app gets one Freshpaint
 * client. The service is built around that same client, DataStorage and the application context.
 */
package com.solrito.commentsoldkit.modules.events

import android.content.Context
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.services.data.DataStorage
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import io.freshpaint.android.Freshpaint
import javax.inject.Singleton

// The analytics client and the one FreshpaintEventService, which keeps the session for the app.
@Module
@InstallIn(SingletonComponent::class)
object EventsModule {

    /**
     * The write key is read from the freshpaint_write_key resource; building from the application
     * context keeps the client from holding an activity.
     */
    @Provides
    @Singleton
    fun provideFreshpaint(@ApplicationContext context: Context): Freshpaint =
        Freshpaint.Builder(context, context.getString(R.string.freshpaint_write_key)).build()

    @Provides
    @Singleton
    fun provideFreshpaintEventService(freshpaint: Freshpaint, dataStorage: DataStorage, @ApplicationContext context: Context): FreshpaintEventService =
        FreshpaintEventService(freshpaint, dataStorage, context)
}
