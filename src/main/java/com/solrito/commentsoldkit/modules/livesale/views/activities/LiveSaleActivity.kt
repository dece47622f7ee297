/*
 * Runs a full-screen live or replay video shopping screen. provideLiveSaleViewModel picks live or
 * replay mode from a replay id: -1 means live. It then builds the view model with the matching
 * interactor. The activity lifecycle creates and releases an ExoPlayerHelper, and the helper
 * reports errors, state and progress back through its listener methods. LiveData observers in
 * setupSubscriptions drive the product overlay animation, show the shared bottom sheet, and finish
 * the activity with a result. Watch time and the first and last live-seconds values collect in
 * fields and are sent once from onDestroy.
 */
package com.solrito.commentsoldkit.modules.livesale.views.activities

import android.animation.Animator
import android.animation.Animator.AnimatorListener
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.PictureInPictureParams
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Rational
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.api.CSServiceManager
import com.solrito.commentsoldkit.dagger.GlideApp
import com.solrito.commentsoldkit.databinding.ActivityLiveSaleBinding
import com.solrito.commentsoldkit.modules.base.NavGraphContainerFragment
import com.solrito.commentsoldkit.modules.events.CSLogger
import com.solrito.commentsoldkit.modules.events.EmbraceEventMessages
import com.solrito.commentsoldkit.modules.events.EmbraceLogMessages
import com.solrito.commentsoldkit.modules.events.FreshpaintEventService
import com.solrito.commentsoldkit.modules.livesale.contracts.LiveSaleContracts
import com.solrito.commentsoldkit.modules.livesale.interactors.LiveReplayInteractor
import com.solrito.commentsoldkit.modules.livesale.interactors.LiveSaleInteractor
import com.solrito.commentsoldkit.modules.livesale.utils.ExoPlayerHelper
import com.solrito.commentsoldkit.modules.livesale.utils.Navigation
import com.solrito.commentsoldkit.modules.livesale.utils.NavigationDispatcher
import com.solrito.commentsoldkit.modules.livesale.utils.NavigationProvider
import com.solrito.commentsoldkit.modules.livesale.viewmodel.LiveSaleEndedOption
import com.solrito.commentsoldkit.modules.livesale.viewmodel.LiveSaleViewModel
import com.solrito.commentsoldkit.modules.livesale.viewmodel.LiveSaleViewModelProvider
import com.solrito.commentsoldkit.modules.livesale.viewmodel.PlayerTime
import com.solrito.commentsoldkit.modules.livesale.views.fragments.BottomSheetFragment
import com.solrito.commentsoldkit.modules.livesale.views.fragments.ControlFragment
import com.solrito.commentsoldkit.modules.livesale.views.fragments.LiveProductFragment
import com.solrito.commentsoldkit.modules.signin.SignInSheetFragment
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.CSSettingsManager
import com.solrito.commentsoldkit.utils.CSTransitionSource
import com.solrito.commentsoldkit.utils.getSerializable
import com.solrito.commentsoldkit.utils.hide
import com.solrito.commentsoldkit.utils.show
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.util.Util

import dagger.hilt.android.AndroidEntryPoint

import io.embrace.android.embracesdk.Embrace
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.core.MarkwonTheme
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin

import javax.inject.Inject

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

@AndroidEntryPoint(AppCompatActivity::class)
internal class LiveSaleActivity: Hilt_LiveSaleActivity(), ExoPlayerHelper.ExoPlayerHelperListener, NavigationProvider,
    LiveSaleViewModelProvider {

    companion object {
        /**
         * Tag used for every show() of the one bottom sheet instance, so a sheet is always found
         * under the same tag.
         */
        const val BOTTOM_SHEET_FRAGMENT = "BOTTOM_SHEET_FRAGMENT"
    }

    @Inject
    lateinit var serviceManager: CSServiceManager

    @Inject
    lateinit var settingsManager: CSSettingsManager

    @Inject
    lateinit var service: CSService

    @Inject
    lateinit var dataStorage: DataStorage

    @Inject
    lateinit var freshpaintService: FreshpaintEventService

    @Inject
    lateinit var csLogger: CSLogger

    /**
     * Set as a side effect of provideLiveSaleViewModel ("Live" or "Replay"), so it is only valid
     * after onCreate has built the view model.
     */
    private lateinit var fromLocation: String

    lateinit var binding: ActivityLiveSaleBinding
    /**
     * Created in setupFragments but not shown there; the observers below show it on demand, and
     * most checks treat isAdded as "sheet is open".
     */
    private var bottomSheetFragment: BottomSheetFragment? = null
    private var controlFragment: ControlFragment? = null
    private var liveSaleViewModel: LiveSaleViewModel? = null
    /**
     * Non-null only between startStream and a release in onPause, onStop or onDestroy; a stream
     * link that arrives while it is null is ignored.
     */
    private var playerHelper: ExoPlayerHelper? = null
    /**
     * Last value received from secondsLive; onDestroy saves it as the replay resume position when
     * it is above zero.
     */
    private var position: Long? = null
    var markwon: Markwon? = null
    private var params: PictureInPictureParams? = null

    /**
     * Holds the latest count emitted by the per-second timer started in onCreate.
     */
    var watchDuration: Int? = 0

    /**
     * Stays null until the first secondsLive value arrives; sendViewedLiveEvent sends nothing
     * while it is null.
     */
    private var elapsedTimeStart: Int? = null
    private var elapsedTimeEnd: Int? = 0
    /**
     * -1 selects live mode; any other value is the replay being shown. It is also attached to
     * player error logs.
     */
    private var replayId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature must be requested before the content view is set, so this comes ahead
        // of setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState)
        binding = ActivityLiveSaleBinding.inflate(layoutInflater)
        setContentView(binding.root)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        // The system bars stay hidden for an immersive player, and a swipe brings them back only
        // briefly.
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars()) // Hide both status bar and navigation bar

        // Must run before setupViews, which reads isReplay. It also sets replayId and
        // fromLocation.
        liveSaleViewModel = provideLiveSaleViewModel()
        markwon = Markwon.builder(this)
            .usePlugin(StrikethroughPlugin.create())
            .usePlugin(object : AbstractMarkwonPlugin() {
                override fun configureTheme(builder: MarkwonTheme.Builder) {
                    // Heading spacing is removed. The heading typeface is replaced only when the
                    // font resource resolves; otherwise Markwon's default stays.
                    builder.headingBreakHeight(0)
                    applicationContext.let { context ->
                        ResourcesCompat.getFont(context, R.font.avenir_ltstd_heavy)?.let {
                            builder.headingTypeface(it)
                        }
                    }
                }
            }).build()

        // This runs before setupFragments, so bottomSheetFragment is still null and the dismiss
        // branch in setupViews is skipped.
        setupViews(isInPictureInPictureMode)

        setupFragments()
        // Observers are registered after setupFragments, so their bottom sheet checks see a
        // created fragment.
        setupSubscriptions()
        if (liveSaleViewModel?.isReplay == true) {
            binding.liveTagLayout.flipToReplayLayout()
        } else {
            binding.liveTagLayout.flipToLiveLayout()
        }

        Embrace.getInstance().endEvent(EmbraceEventMessages.LiveLoad.event)

        // Counts the seconds the user spends watching
        val timer = (0..Int.MAX_VALUE)
            .asFlow()
            .onEach { delay(1000) }
        // Collection stops when lifecycleScope is cancelled at destroy. Because onEach waits
        // before each emission, value n is written about n+1 seconds after launch: after 5 seconds
        // the field holds 4.
        lifecycleScope.launch {
            timer.collect { watchDuration = it }
        }
    }

    override fun onDestroy() {
        // Sent before super.onDestroy, while the view model and the watch counters still hold
        // their final values.
        sendViewedLiveEvent()
        super.onDestroy()
        position?.let {
            // Only a replay keeps a resume point, and only a positive one, so a replay closed at 0
            // keeps its previous lastPosition.
            if (liveSaleViewModel?.isReplay == true && it > 0) {
                liveSaleViewModel?.lastPosition = it
            }
        }
        playerHelper?.releasePlayer()
        playerHelper = null
        liveSaleViewModel?.invalidateTimer()
    }

    public override fun onStart() {
        super.onStart()
        liveSaleViewModel?.setReleasePlayerWhenLeaving(true)
        if ((playerHelper?.isPlaying != true) && (Util.SDK_INT > 23)) {
            liveSaleViewModel?.requestCartCount()
            startStream()
        }
    }

    private fun sendViewedLiveEvent() {
        // Returns without sending anything if no secondsLive value was ever received.
        val start = elapsedTimeStart ?: return
        val isLive = liveSaleViewModel?.isReplay == false
        // The start offset is reported only for live streams; a replay always reports 0. The end
        // value is whatever secondsLive last delivered.
        freshpaintService.viewedLiveReplay(
            liveSaleViewModel?.getFreshpaintStreamId(),
            isLive,
            watchDuration ?: 0,
            if (isLive) start else 0,
            elapsedTimeEnd
        )
    }

    public override fun onResume() {
        super.onResume()
        if (Util.SDK_INT <= 23) {
            liveSaleViewModel?.requestCartCount()
            if (playerHelper?.isPlaying != true) {
                startStream()
            }
        }
        // Runs on every resume, on all API levels, independent of whether the player was
        // restarted.
        liveSaleViewModel?.checkPaymentInProgress()
    }

    public override fun onPause() {
        super.onPause()
        // In picture-in-picture the activity is paused but still visible, so the player is kept
        // running.
        if (!isInPictureInPictureMode) {
            if (Util.SDK_INT <= 23) {
                if (liveSaleViewModel?.isReleasePlayerWhenLeaving() == true) {
                    playerHelper?.releasePlayer()
                    playerHelper = null
                }
            }
        }
        if (isFinishing) {
            // When finishing, the replay id is cleared here already; onStop also clears it on
            // every stop.
            liveSaleViewModel?.clearReplayId()
        }
    }

    public override fun onStop() {
        super.onStop()
        if (!isInPictureInPictureMode) {
            if (Util.SDK_INT > 23) {
                if (liveSaleViewModel?.isReleasePlayerWhenLeaving() == true) {
                    playerHelper?.releasePlayer()
                    playerHelper = null
                }
            }
        }
        liveSaleViewModel?.clearReplayId()
    }

    override fun onBackPressed() {
        // When the sheet is open, back presses go to the sheet's own handling instead of closing
        // the activity.
        if (bottomSheetFragment != null && bottomSheetFragment!!.isAdded) {
            bottomSheetFragment?.handleBackPress()
        } else {
            super.onBackPressed()
        }
    }

    fun dismissBottomSheet() {
        if (bottomSheetFragment != null && bottomSheetFragment!!.isAdded) {
            bottomSheetFragment?.dismiss()
        }
        // Refreshes the cart count even when no sheet was open, since the sheet may have changed
        // the cart.
        liveSaleViewModel?.requestCartCount()
    }

    fun dismissBottomSheetAndShowSignInSheet() {
        dismissBottomSheet()

        val signInBottomSheet = SignInSheetFragment()
        signInBottomSheet.arguments = Bundle().apply {
            // Passes the "Live" or "Replay" label chosen in provideLiveSaleViewModel.
            this.putString("fromLocation", fromLocation)
        }
        signInBottomSheet.show(supportFragmentManager, "SignIn Sheet Fragment")
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // The overlay UI is hidden while in picture-in-picture and restored when the activity
        // leaves it.
        setupViews(isInPictureInPictureMode)
    }

    override fun isInPictureInPictureMode(): Boolean {
        return super.isInPictureInPictureMode()
    }

    private fun setupViews(removeUI: Boolean) {
        binding.controlFragment.visibility = if (removeUI) View.GONE else View.VISIBLE
        binding.topPanel.visibility = if (removeUI) View.GONE else View.VISIBLE
        binding.mainContent.visibility = if (removeUI) View.GONE else View.VISIBLE
        if (liveSaleViewModel?.isReplay == true) {
            // The playback controls exist only for replays, so a live stream never has this view's
            // visibility changed here.
            binding.playerControlView.visibility = if (!removeUI) View.VISIBLE else View.GONE
        }
        if (bottomSheetFragment != null && bottomSheetFragment!!.isAdded) {
            // Any open product sheet is dismissed on every mode switch, because the sheet cannot
            // be used in the small window.
            bottomSheetFragment?.dismiss()
        }
    }

    private fun setupSubscriptions() {
        liveSaleViewModel?.streamLink?.observe(this) {
            it?.getContentIfNotHandled()?.let { streamLink ->
                playerHelper?.setMediaURL(streamLink, true)
                if (liveSaleViewModel?.isReplay == true) {
                    liveSaleViewModel?.seekToLastPosition()
                }
            }
        }
        liveSaleViewModel?.messageLiveData?.observe(this) { event ->
            event?.getContentIfNotHandled()?.let { message ->
                val dialog: AlertDialog.Builder = AlertDialog.Builder(this)
                dialog.setMessage(message)
                    .setPositiveButton(R.string.ok) { _, _ -> }
                dialog.show()
            }
        }
        liveSaleViewModel?.numOfWatchers?.observe(this) { watchers ->
            watchers?.let {
                binding.watchers.text = it
            }
        }
        liveSaleViewModel?.clearOverlayEvent?.observe(this) { event ->
            binding.currentProductDescription.hide()
            binding.currentProduct.hide()
        }
        liveSaleViewModel?.currentProduct?.observe(this) { event ->
            event.let { liveEventData ->
                if (liveEventData?.overlayText.isNullOrEmpty()) return@observe

                liveEventData?.let {
                    val currentView = binding.mainContent
                    // Slides the overlay right by its measured width while fading it out. If
                    // layout has not run yet, the width is 0 and only the fade is visible.
                    val downAndFadeOut = AnimatorSet().apply {
                        this.playTogether(
                            ObjectAnimator.ofFloat(currentView, "translationX", 0f, currentView.measuredWidth.toFloat()),
                            ObjectAnimator.ofFloat(currentView, "alpha", currentView.alpha, 0f)
                        )
                    }
                    // Brings the overlay back from the left edge (-width to 0) while fading it to
                    // full opacity.
                    val resetAndFadeIn = AnimatorSet().apply {
                        this.playTogether(
                            ObjectAnimator.ofFloat(currentView, "translationX", -currentView.measuredWidth.toFloat(), 0f),
                            ObjectAnimator.ofFloat(currentView, "alpha", currentView.alpha, 1f)
                        )
                    }

                    // Both backgrounds must be GradientDrawable; otherwise these casts throw.
                    val photoBg = (binding.productImageBackground.background as GradientDrawable)
                    val textBg = (binding.currentProductDescription.background as GradientDrawable)

                    val photoBgFromWhiteToLime = ValueAnimator.ofObject(ArgbEvaluator(), getColor(R.color.csWhite), Color.parseColor(settingsManager.appConfig.colors.tint)).apply {
                        addUpdateListener { photoBg.setColor(it.animatedValue as Int) }
                    }

                    val photoBgFromLimeToWhite = ValueAnimator.ofObject(ArgbEvaluator(), Color.parseColor(settingsManager.appConfig.colors.tint), getColor(R.color.csWhite)).apply {
                        addUpdateListener { photoBg.setColor(it.animatedValue as Int) }
                    }

                    // Builds a translucent tint by replacing the leading '#' with "#55". A tint of
                    // "#AABBCC" becomes "#55AABBCC", so the tint must be in six-digit "#RRGGBB"
                    // form for parseColor to accept it.
                    val textBgTransparentToLime = ValueAnimator.ofObject(ArgbEvaluator(), 0x55000000, Color.parseColor("#55" + settingsManager.appConfig.colors.tint.substring(1))).apply {
                        addUpdateListener { textBg.setColor(it.animatedValue as Int) }
                    }

                    val textBgLimeToTransparent = ValueAnimator.ofObject(ArgbEvaluator(), Color.parseColor("#55" + settingsManager.appConfig.colors.tint.substring(1)), 0x55000000).apply {
                        addUpdateListener { textBg.setColor(it.animatedValue as Int) }
                    }

                    val animateTextAndPhotoIn = AnimatorSet().apply {
                        this.playTogether(
                            photoBgFromWhiteToLime,
                            textBgTransparentToLime
                        )
                    }


                    val animateTextAndPhotoOutAfterDisplayTime = AnimatorSet().apply {
                        this.playTogether(
                            photoBgFromLimeToWhite,
                            textBgLimeToTransparent
                        )
                    }

                    // Four stages play in order. The parent set's 500 ms duration and interpolator
                    // are applied to every child, so the stages together take about 2 seconds:
                    // slide out, slide in, tint in, tint out.
                    AnimatorSet().apply {
                        this.playSequentially(
                            downAndFadeOut,
                            resetAndFadeIn,
                            animateTextAndPhotoIn,
                            animateTextAndPhotoOutAfterDisplayTime
                        )
                        interpolator = AccelerateDecelerateInterpolator()
                        duration = 500L
                    }.start()

                    // This listener is attached after start(), but stage two only begins 500 ms
                    // later, so it is registered before that stage ends. The photo and text are
                    // swapped while the overlay is centred again.
                    resetAndFadeIn.addListener(object : AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                        }
                        override fun onAnimationEnd(animation: Animator) {
                            it.productDetails?.imageURL?.let { url ->
                                bindPhoto(binding.currentProduct, "$url")
                            }

                            // The markdown observer below renders the new text into
                            // productVariants.
                            liveSaleViewModel?.setCurrentOverlayTextEvent(it.overlayText)
                            binding.currentProductDescription.show()
                            binding.currentProduct.show()
                        }
                        override fun onAnimationCancel(animation: Animator) {
                        }
                        override fun onAnimationRepeat(animation: Animator) {
                        }
                    })
                }
            }
        }
        liveSaleViewModel?.currentOverlayTextEvent?.observe(this) { overlayTextString ->
            overlayTextString?.let { overlayText ->
                markwon?.parse(overlayText)?.let { parsedString ->
                    markwon?.render(parsedString)?.let { markdownString ->
                        markwon?.setParsedMarkdown(binding.productVariants, markdownString)
                    }
                }
            }
        }

        // Acts only when the sheet exists, is not already open and the activity is not in
        // picture-in-picture. Otherwise the consumed event is dropped.
        liveSaleViewModel?.productClickedEvent?.observe(this) {
            val productEvent = it.getContentIfNotHandled()
            if (productEvent != null && bottomSheetFragment != null && !bottomSheetFragment!!.isAdded) {
                if (!isInPictureInPictureMode) {
                    bottomSheetFragment?.show(supportFragmentManager, BOTTOM_SHEET_FRAGMENT)

                    val productID = productEvent.productDetails.productID
                    // show() only commits a fragment transaction, so the sheet is not yet added
                    // and provideNavigation would still return null. The product screen is
                    // therefore queued in the view model and not pushed directly.
                    liveSaleViewModel?.navigateToLater(LiveProductFragment.newInstance(productID!!))
                }
            }
        }

        liveSaleViewModel?.loadProductByIdentifierEvent?.observe(this) {
            it?.getContentIfNotHandled()?.let { productID ->
                var hasCompleted = false
                if (bottomSheetFragment != null && !bottomSheetFragment!!.isAdded) {
                    if (!isInPictureInPictureMode) {
                        liveSaleViewModel?.getProductEventWithProductIdentifier(productID)?.let { productEvent ->
                            // If we have find a product given his product ID, push open the product details page for the given product
                            bottomSheetFragment?.show(supportFragmentManager, BOTTOM_SHEET_FRAGMENT)
                            liveSaleViewModel?.navigateToLater(LiveProductFragment.newInstance(productEvent))
                            // Marks the product path as done so the fallback below does not call
                            // show() a second time. isAdded is still false right after show().
                            hasCompleted = true
                        }
                        // This fallback runs when the view model finds no event for the
                        // identifier: it opens the sheet without a product screen.
                        if (!hasCompleted && bottomSheetFragment != null && !bottomSheetFragment!!.isAdded && !isInPictureInPictureMode) {
                            // If we cant' find a product given his product ID, open the shop all tray
                            bottomSheetFragment?.show(supportFragmentManager, BOTTOM_SHEET_FRAGMENT)
                        }
                    }
                }
            }
        }

        liveSaleViewModel?.openShopTrayEvent?.observe(this) {
            // Only events whose content has not been consumed open the sheet. The Embrace
            // OpenShopAllTray event is ended only when the sheet is actually shown.
            if (it != null && it.getContentIfNotHandled() != null) {
                if (bottomSheetFragment != null && !bottomSheetFragment!!.isAdded) {
                    if (!isInPictureInPictureMode) {
                        bottomSheetFragment?.show(supportFragmentManager, BOTTOM_SHEET_FRAGMENT)
                        Embrace.getInstance().endEvent(EmbraceEventMessages.OpenShopAllTray.event)
                    }
                }
            }
        }

        liveSaleViewModel?.secondsLive?.observe(this) {
            val seconds = it.getContentIfNotHandled()
            seconds?.let {
                // Only the first value is kept as the start. Later values move the end and the
                // replay position forward.
                if (elapsedTimeStart == null) {
                    elapsedTimeStart = it.toInt()
                }

                position = it
                // The label text comes from the view model's timerContent formatting of the same
                // value.
                binding.timer.text = liveSaleViewModel?.timerContent(it)
                elapsedTimeEnd = it.toInt()
            }
        }

        binding.productVariants.setOnClickListener {
            liveSaleViewModel?.currentProduct?.value?.let { productEvent ->
                liveSaleViewModel?.userClicksProduct(productEvent)
            }
        }
        binding.closeButton.setOnClickListener {
            finish()
        }

        binding.topPanel.setOnClickListener {
            liveSaleViewModel?.currentProduct?.value?.let { productEvent ->
                liveSaleViewModel?.userClicksProduct(productEvent)
            }
        }
        liveSaleViewModel?.openPlayerController?.observe(this) {
            // Controller requests are ignored for live streams, which have no playback controls.
            if (liveSaleViewModel?.isReplay == true) {
                playerHelper?.showController()
            }
        }
        liveSaleViewModel?.isPlayerOn?.observe(this) { isPlayerOn ->
            if (isPlayerOn) {
                // Mirrors the view model's player flag onto the helper. Nothing happens while the
                // helper is released.
                playerHelper?.resumePlayer()
            } else {
                playerHelper?.pausePlayer()
            }
        }
        liveSaleViewModel?.liveSaleEndedLiveData?.observe(this) {
            // The cart count is added only when the sale ended during a live stream and a count is
            // known. The status key is always set.
            if (it == LiveSaleEndedOption.DuringLive) {
                liveSaleViewModel?.cartCount?.value?.let { cartCount ->
                    intent.putExtra("LIVE_SALE_RESULT_CART_COUNT_KEY", cartCount)
                }
            }
            intent.putExtra("LIVE_SALE_RESULT_STATUS_KEY", it)
            // Returns the launch intent, with the extras added, to the caller as the result before
            // closing.
            setResult(RESULT_OK,intent)
            finish()
        }
        liveSaleViewModel?.checkoutButtonLiveData?.observe(this) { event ->
            if (event != null && event.getContentIfNotHandled() != null) {
                if (event != null && bottomSheetFragment != null && !bottomSheetFragment!!.isAdded) {
                    if (!isInPictureInPictureMode) {
                        // With guest checkout enabled, the sheet opens on a navigation container
                        // marked as coming from a live replay. Otherwise the view model's guest
                        // sign-in is used.
                        if (liveSaleViewModel?.isGuestCheckoutEnabled == true) {
                            bottomSheetFragment?.show(supportFragmentManager, BOTTOM_SHEET_FRAGMENT)

                            val bundle = Bundle()
                            bundle.putSerializable("coming_from", CSTransitionSource.LIVE_REPLAY)
                            val replayNavFragment = NavGraphContainerFragment().also { it.arguments = bundle }
                            // Queued for the same reason as product screens: the sheet is not yet
                            // added right after show().
                            liveSaleViewModel?.navigateToLater(replayNavFragment)
                        } else {
                            liveSaleViewModel?.showGuestSignIn()
                        }

                    }
                }
            }
        }
        liveSaleViewModel?.playerSeekToLiveData?.observe(this) {
            it.getContentIfNotHandled()?.let { position ->
                playerHelper?.seekTo(position)
                if (liveSaleViewModel?.isReplay == true) {
                    // Resets the saved replay position once a seek is applied, so a later stream
                    // link does not seek back to it again.
                    liveSaleViewModel?.lastPosition = 0
                }
            }
        }
        liveSaleViewModel?.blockUserEvent?.observe(this) {
            // Finishes with result code 100, not RESULT_OK, so the caller can tell a block apart
            // from a normal end.
            setResult(100, intent)
            finish()
        }
    }

    private fun setupFragments() {
        bottomSheetFragment = BottomSheetFragment.newInstance()
        controlFragment = ControlFragment.newInstance()
        controlFragment?.let {
            // Not added to the back stack, so a back press never removes the control overlay.
            supportFragmentManager.beginTransaction().add(R.id.control_fragment, it).disallowAddToBackStack().commit()
        }
    }

    private fun setupPipParams() {
        val aspectRatio = Rational(12, 16)
        val paramsBuilder = PictureInPictureParams
            .Builder()
            .setAspectRatio(aspectRatio)
        params = paramsBuilder.build()
    }

    override fun onPlayerError() {
        // Errors reported after finishing or destruction are ignored. Otherwise the stream is
        // requested again with true, unlike the false used in startStream.
        if (!isFinishing && !isDestroyed) {
            liveSaleViewModel?.requestStream(true)

            val errorProperties : MutableMap<String, Any> = mutableMapOf()
            errorProperties["replayId"] = replayId
            liveSaleViewModel?.let {
                errorProperties["isLive"] = !it.isReplay
            }
            Embrace.getInstance().logError(EmbraceLogMessages.LivePlayerError.message, errorProperties)
        }
    }

    override fun onPlayerStateChanged(playbackState: Int) {
        // Playback reaching its end closes the activity, for live and replay alike.
        if (playbackState == Player.STATE_ENDED) {
            finish()
        }
    }

    override fun onPlayerProgress(playerTime: PlayerTime?) {
        playerTime?.let { progress ->
            liveSaleViewModel?.playbackProgressUpdate(progress)
        }
    }

    fun hideBottomSheetToolbar() {
        // Passes true to the sheet's changeToolbarVisibility. Nothing happens before
        // setupFragments has created the sheet.
        bottomSheetFragment?.changeToolbarVisibility(true)
    }

    fun bindPhoto(imageView: ImageView, filename: String?) {
        // A circle-cropped placeholder image shows as the thumbnail until the real image loads,
        // and the real image then cross-fades in with the same crop.
        val thumbnailRequest = GlideApp
            .with(applicationContext)
            .load(R.drawable.image_placeholder)
            .apply(RequestOptions.circleCropTransform())

        GlideApp
            .with(applicationContext)
            .load(filename ?: "")
            .transition(DrawableTransitionOptions.withCrossFade())
            .apply(RequestOptions.circleCropTransform())
            .thumbnail(thumbnailRequest)
            .into(imageView)
    }

    private fun startStream() {
        // A new helper is created on every start, since each stop or pause path releases and
        // clears the previous one.
        playerHelper = ExoPlayerHelper(
            this,
            binding.videoView,
            binding.playerControlView,
            this)
        liveSaleViewModel?.requestStream(false)
    }

    override fun provideNavigation(): Navigation? {
        try {
            // Navigation targets the sheet's container only while the sheet is added. Callers get
            // null otherwise, and queued screens are used instead.
            return if (bottomSheetFragment != null && bottomSheetFragment!!.isAdded) {
                NavigationDispatcher(bottomSheetFragment!!.childFragmentManager, R.id.container)
            } else {
                null
            }
        } catch (e: IllegalStateException) {
            finish()
            return null
        }
    }

    override fun provideLiveSaleViewModel(): LiveSaleViewModel {
        // While a payment is in progress, the replay id stored in DataStorage takes priority over
        // the intent. The screen reopened after payment thus returns to the same replay or live
        // mode.
        replayId = if (dataStorage.getBoolean("PROCESSING_PAYMENT")) {
            dataStorage.getInt("LIVE_REPLAY_ID", -1)
        } else {
            intent?.extras?.getInt("LIVE_REPLAY_ID", -1) ?: -1
        }

        val isLive = replayId == -1
        val cameFrom = getSerializable(intent, "coming_from", CSTransitionSource::class.java)
        fromLocation = if (isLive) "Live" else "Replay"
        // The interactor type is fixed by the replay id: live gets LiveSaleInteractor, and any
        // other id gets LiveReplayInteractor with that id.
        val interactor: LiveSaleContracts.Interactor = when {
            isLive -> {
                LiveSaleInteractor(service, serviceManager, settingsManager, dataStorage, csLogger, application, freshpaintService, cameFrom)
            }
            else -> {
                LiveReplayInteractor(service, serviceManager, application, settingsManager, dataStorage, csLogger, replayId, freshpaintService, cameFrom)
            }
        }
        val liveSaleViewModelFactory = LiveSaleViewModel.Factory(application, interactor, !isLive, dataStorage, settingsManager)
        // ViewModelProvider keeps one instance per activity scope, so the factory and this
        // interactor only take effect when no view model exists yet.
        return ViewModelProvider(this, liveSaleViewModelFactory)[LiveSaleViewModel::class.java]
    }
}
