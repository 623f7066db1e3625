/*
 * Builds a full-screen vertical feed of short videos in Compose. ShortsExperience loads cards from
 * the repository on the IO dispatcher and shows a loading or error state until a non-empty list
 * arrives, then shows the cards in a VerticalPager. Each page change activates the current card in
 * one shared ShortsPlaybackCoordinator and preloads the cards on either side. A page draws the
 * player only while it is current and the coordinator's activeWorkId matches its card. The web
 * runtime sits in a tiny host on the active page and moves into a bottom sheet when a detail or
 * comments route opens, while lifecycle events pause, resume and finally release the coordinator.
 */
package com.jp.runtime.shorts

import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.waterfall
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.jp.runtime.web.TrustedLocalWebRuntime
import com.jp.runtime.web.WebRoute
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

// Round text chip used in the action column over the media.
@Composable
private fun Action(text: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(ShortsDesign.surfaceAction)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The 14sp line height matters for two-line labels such as the comments chip, whose text
        // holds a line break before the count.
        Text(
            text = text,
            color = ShortsDesign.textOnMedia,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp,
        )
    }
}

/**
 * Icon-only version of Action in the same 48dp circle; since no text is visible, the label is
 * given to the icon as its content description.
 */
@Composable
private fun IconAction(icon: Int, label: String, onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(ShortsDesign.surfaceAction),
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = label,
            modifier = Modifier.size(24.dp),
            tint = ShortsDesign.textOnMedia,
        )
    }
}

/**
 * Shows a spinner with the loading text while not failed; on failure the spinner goes away and
 * only the error text remains, which runs onRetry.
 */
@Composable
private fun LoadState(
    failed: Boolean,
    loadingText: String,
    errorText: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        if (!failed) {
            CircularProgressIndicator(modifier = Modifier.size(32.dp), color = ShortsDesign.brandDefault)
        }
        Text(
            text = if (failed) errorText else loadingText,
            // Only the error text is tappable and retries.
            modifier = Modifier
                .padding(top = 12.dp)
                .then(if (failed) Modifier.clickable(onClick = onRetry).padding(8.dp) else Modifier),
            color = if (failed) ShortsDesign.textOnMedia else ShortsDesign.textSecondary,
            fontSize = 13.sp,
        )
    }
}

/**
 * Hosts the coordinator's shared player. The built-in controller stays off;
 * the page draws its own actions on top of the video.
 */
@Composable
private fun PlayerSurface(coordinator: ShortsPlaybackCoordinator) {
    // All pages share one player, so onRelease detaches it from a view that is leaving, and update
    // assigns coordinator.player again on each recomposition so the view follows the coordinator's
    // current player.
    AndroidView(
        factory = { context ->
            PlayerView(context).apply {
                useController = false
                // Zoom mode fills the whole view and crops the video instead of leaving bars.
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                setEnableComposeSurfaceSyncWorkaround(true)
                player = coordinator.player
            }
        },
        modifier = Modifier.fillMaxSize(),
        onRelease = { view -> view.player = null },
        update = { view -> view.player = coordinator.player },
    )
}

/**
 * One pager page. route and showLoading are keyed on card.id, so they reset when the pager reuses
 * this slot for another card. activePlayback is non-null only when the coordinator's current work
 * is this card, so a page never shows another card's episode data or player.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ShortPage(
    card: ShortCard,
    index: Int,
    active: Boolean,
    coordinator: ShortsPlaybackCoordinator,
    runtime: TrustedLocalWebRuntime,
) {
    var route by remember(card.id) { mutableStateOf<WebRoute?>(null) }
    var showLoading by remember(card.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val activePlayback = coordinator.playback?.takeIf { coordinator.activeWorkId == card.id }

    // The loading indicator only appears if the source is still connecting after a short delay.
    LaunchedEffect(active, activePlayback, coordinator.loading, coordinator.failed) {
        // Cleared on every restart so a loading indicator from an earlier state never lingers once
        // playback arrives or loading fails.
        showLoading = false
        if (active && activePlayback == null && coordinator.loading && !coordinator.failed) {
            delay(700)
            // Checked again after the delay against the coordinator's live values, because the
            // coordinator may have moved to another work or finished loading during the 700 ms
            // wait.
            showLoading = coordinator.activeWorkId == card.id && coordinator.playback == null && coordinator.loading && !coordinator.failed
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(ShortsDesign.surfaceMedia)) {
        if (active && activePlayback != null) {
            PlayerSurface(coordinator)
        }
        // A failure shows the retry state even if this page has playback; the loading state
        // appears only after the delay and only while no playback exists.
        if (active && (coordinator.failed || (activePlayback == null && showLoading))) {
            LoadState(
                failed = coordinator.failed,
                loadingText = "正在连接片源",
                errorText = "播放失败，点击重试",
                onRetry = { scope.launch { coordinator.retry(card, index) } },
                modifier = Modifier.align(Alignment.Center),
            )
        }
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(240.dp)
                .background(Brush.verticalGradient(listOf(ShortsDesign.transparent, ShortsDesign.scrimStrong))),
        )
        // Insets keep the text clear of cutouts and the navigation bar, and the 80dp end padding
        // leaves room for the action column on the right.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .windowInsetsPadding(
                    WindowInsets.waterfall
                        .union(WindowInsets.displayCutout)
                        .union(WindowInsets.navigationBars)
                        .only(WindowInsetsSides.Start + WindowInsetsSides.Bottom),
                )
                .padding(end = 80.dp),
        ) {
            Text(
                card.title,
                color = ShortsDesign.textOnMedia,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Uses the remarks when the synopsis is blank.
            Text(
                text = card.synopsis.ifBlank { card.remarks },
                modifier = Modifier.padding(top = 8.dp),
                color = ShortsDesign.textPrimary,
                fontSize = 14.sp,
                maxLines = 2,
            )
            // The episode line appears only for the card that currently owns playback.
            activePlayback?.let { playback ->
                Text(
                    "${playback.episodeName} · 共 ${playback.episodeTotal} 集",
                    modifier = Modifier.padding(top = 8.dp),
                    color = ShortsDesign.accentPremium,
                    fontSize = 12.sp,
                )
            }
        }
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .windowInsetsPadding(
                    WindowInsets.waterfall
                        .union(WindowInsets.displayCutout)
                        .only(WindowInsetsSides.End),
                )
                .padding(end = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            IconAction(
                icon = if (coordinator.muted) R.drawable.ic_jp_volume_off else R.drawable.ic_jp_volume_on,
                label = if (coordinator.muted) "开启声音" else "静音",
                onClick = coordinator::toggleMuted,
            )
            Spacer(Modifier.height(14.dp))
            Action(text = "详情", onClick = { route = WebRoute.DETAIL })
            Spacer(Modifier.height(14.dp))
            // Shows the playback's comment count when this card has playback, and the card's
            // reviewCount until then.
            Action(
                text = "评论\n${activePlayback?.commentCount ?: card.reviewCount}",
                onClick = { route = WebRoute.COMMENTS },
            )
        }
        // Tiny, nearly invisible host that keeps the web runtime attached on the active page.
        if (active && route == null) {
            // This host exists only while no sheet is open, so the sheet's own FrameLayout holds
            // the runtime while a route is shown. When the route clears, this host is created
            // again and attachTo moves the runtime back; update attaches again on recomposition.
            AndroidView(
                factory = { context -> FrameLayout(context).also { runtime.attachTo(it) } },
                modifier = Modifier.size(1.dp).alpha(0.01f),
                update = runtime::attachTo,
            )
        }
    }

    val activeRoute = route
    if (activeRoute != null) {
        // Keyed on route, card and episode, so an episode change while the sheet is open sends the
        // runtime a new show call. episodeIndex is left out when this card has no playback.
        LaunchedEffect(activeRoute, card.id, activePlayback?.episodeIndex) {
            runtime.show(
                activeRoute,
                buildMap {
                    put("workId", card.id.toString())
                    if (activePlayback != null) {
                        put("episodeIndex", activePlayback.episodeIndex.toString())
                    }
                },
            )
        }
        // Dismissing clears route, which removes the sheet and restores the tiny host above.
        ModalBottomSheet(
            onDismissRequest = { route = null },
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
            containerColor = ShortsDesign.surfaceOverlay,
            contentColor = ShortsDesign.textPrimary,
            scrimColor = ShortsDesign.scrim,
        ) {
            AndroidView(
                factory = { context -> FrameLayout(context).also { runtime.attachTo(it) } },
                modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                update = runtime::attachTo,
            )
        }
    }
}

/**
 * Screen entry point. It owns the coordinator for one repository, the loaded card list and the
 * load state; the pager and the page effects read these.
 */
@Composable
internal fun ShortsExperience(
    repository: ShortsRepository,
    runtime: TrustedLocalWebRuntime,
    preferredWorkId: Long?,
    initialChannel: String?,
    initialCategory: String?,
    initialSort: String?,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val coordinator = remember(repository) { ShortsPlaybackCoordinator(context, repository) }
    val preferred = remember(preferredWorkId, coordinator) { coordinator.preferredWorkId(preferredWorkId) }
    var cards by remember { mutableStateOf<List<ShortCard>>(emptyList()) }
    var loadFailed by remember { mutableStateOf(false) }
    // Only incremented by a retry tap; since it is a key of the load effect, each increment runs
    // the feed request again.
    var reloadKey by remember { mutableIntStateOf(0) }

    // Playback follows the host lifecycle and the player is released when this leaves composition.
    DisposableEffect(coordinator, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> coordinator.onResume()
                // Both pause and stop pause playback, so it halts as soon as the host is partly
                // hidden.
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> coordinator.onPause()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Runs when the screen leaves composition and also when the coordinator or lifecycle
            // key changes, so a replaced coordinator's player is released too.
            coordinator.release()
        }
    }

    LaunchedEffect(repository, preferred, initialChannel, initialCategory, initialSort, reloadKey) {
        loadFailed = false
        // Clearing cards first removes the pager, so the loading state shows again during a reload
        // or retry.
        cards = emptyList()
        try {
            val loaded = withContext(Dispatchers.IO) {
                repository.feed(preferred, initialChannel, initialCategory, initialSort)
            }
            cards = loaded
            // An empty feed counts as a failure, so the user gets the retry text rather than an
            // endless spinner.
            loadFailed = loaded.isEmpty()
        } catch (e: CancellationException) {
            // Rethrown so that a restart of the effect or leaving composition cancels the load
            // normally instead of marking it failed.
            throw e
        } catch (e: Exception) {
            loadFailed = true
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(ShortsDesign.surfaceMedia)) {
        if (cards.isNotEmpty()) {
            // The page count lambda reads cards.size, so the pager follows the current list.
            val pagerState = rememberPagerState(pageCount = { cards.size })
            // One page beyond each side of the viewport stays composed, matching the neighbour
            // preload below; only the current page is active.
            VerticalPager(state = pagerState, modifier = Modifier.fillMaxSize(), beyondViewportPageCount = 1) { page ->
                ShortPage(card = cards[page], index = page, active = page == pagerState.currentPage, coordinator = coordinator, runtime = runtime)
            }
            // Activates the current page and preloads its direct neighbours.
            LaunchedEffect(pagerState.currentPage, cards) {
                // Activation comes first; each neighbour then preloads in its own child coroutine,
                // and the effect restarts on a page change, which cancels preloads that have not
                // finished. For example, page 0 preloads only page 1 because getOrNull(-1) returns
                // null, and the last page preloads only the one before it.
                val page = pagerState.currentPage
                coordinator.activate(cards[page], page)
                listOfNotNull(
                    cards.getOrNull(page - 1)?.let { page - 1 to it },
                    cards.getOrNull(page + 1)?.let { page + 1 to it },
                ).forEach { (neighbourIndex, neighbour) ->
                    launch { coordinator.preload(neighbour, neighbourIndex) }
                }
            }
        } else {
            // Shown while cards is empty: a spinner during a load, or the error text after a
            // failure or an empty result, where a tap bumps reloadKey.
            LoadState(
                failed = loadFailed,
                loadingText = "正在加载短剧",
                errorText = "短剧暂时无法加载",
                onRetry = { reloadKey++ },
                modifier = Modifier.align(Alignment.Center),
            )
        }
        // Dark gradient at the top gives the back icon contrast against bright video.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .height(96.dp)
                .background(Brush.verticalGradient(listOf(ShortsDesign.scrimStrong, ShortsDesign.transparent))),
        )
        // Drawn over both the feed and the load state, with cutout insets on top and start, so the
        // user can always leave the screen.
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.TopStart)
                .windowInsetsPadding(
                    WindowInsets.waterfall
                        .union(WindowInsets.displayCutout)
                        .only(WindowInsetsSides.Top + WindowInsetsSides.Start),
                )
                .size(48.dp),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                tint = ShortsDesign.textOnMedia,
            )
        }
    }
}
