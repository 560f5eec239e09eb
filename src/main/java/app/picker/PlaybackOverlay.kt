/*
 * Drives a full-screen TV playback overlay. bind takes each PlayerSnapshot and fills the title,
 * state badges, loading card and progress bar. It then shows either the bottom progress panel or,
 * when panelMode is not NONE, a side picker listing episodes, lines or speeds. The key-driven
 * methods (moveSelection, moveColumn, moveRow, cyclePanel) change selectedIndex, pageIndex,
 * panelMode or focusArea, then scroll or call bind again, so bind is where the picker content is
 * rebuilt. A picked row goes through bindItem, which closes the panel and reaches MainActivity
 * through the callbacks to send the episode, line or rate command. A main-thread Handler owns both
 * the auto-hide timer and a once-per-second progress tick.
 */
package app.picker

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bridge.ActivityCallbacks
import app.cast.EpisodePage
import app.cast.PlayerCommand
import app.cast.PlayerSnapshot
import app.cast.TvEpisode
import app.playback.PlaybackManager
import com.aimovie.tv.MainActivity
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Row picks and episode-page fetches do nothing until setCallbacks has run, and panels cannot open
 * until bind has stored a snapshot.
 */
class PlaybackOverlay(activity: MainActivity) : FrameLayout(activity) {

    /**
     * Uses the main looper, so the hide timer and the progress tick run on the UI thread. hide()
     * and bind() remove these posts before posting again.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted by show(autoHide = true) for 4.5 seconds. Each show call removes it first, so every
     * show restarts the countdown.
     */
    private val hideRunnable = Runnable { hide() }
    /**
     * Redraws the progress bar every second from the last snapshot without waiting for a new one,
     * using positionOf's extrapolation. It re-posts itself, so only the removeCallbacks calls in
     * bind and hide stop it.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            // snapshot is read on each tick, so a later bind changes what is drawn without
            // restarting the loop.
            snapshot?.let(::updateProgress)
            handler.postDelayed(this, 1_000L)
        }
    }
    /**
     * A click on a picker row goes straight to bindItem.
     */
    private val itemAdapter = PickerAdapter { bindItem(it) }
    private val titleView = text(25f, ThemeColors.textColor, Typeface.BOLD)
    private val subtitleView = text(14f, ThemeColors.subtextColor)
    /**
     * Pill badges for player state and speed. Their text and colors are set again on every bind.
     */
    private val statusView = badge()
    private val rateView = badge()
    /**
     * Centered card for loading, buffering, ended, failed or error states. It is shown only while
     * no side panel is open, and its children are added in init.
     */
    private val loadingPanel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        background = panelBackground(0xDD061216.toInt())
        setPadding(dp(24), dp(18), dp(24), dp(18))
    }
    /**
     * bind updates these chips' enabled look from the snapshot, and also the play chip's label.
     */
    private val prevButton = button("上一集", false)
    private val fastBackButton = button("快退10秒", false)
    private val playButton = button("播放", true)
    private val fastForwardButton = button("快进10秒", false)
    private val nextButton = button("下一集", false)
    private val positionText = text(14f, ThemeColors.subtextColor, Typeface.BOLD)
    private val durationText = text(14f, ThemeColors.subtextColor, Typeface.BOLD)
    /**
     * The progress bar is three stacked views in one FrameLayout: a full-width track, a fill sized
     * to the buffered fraction, and a 14dp knob moved by translationX to the played fraction.
     * updateProgress resizes the last two after layout.
     */
    internal val progressTrack = View(context).apply {
        background = roundRect(ThemeColors.focusStrokeColor, 99)
    }
    /**
     * Starts at zero width. updateProgress gives it the larger of the buffered and played widths.
     */
    internal val progressFill = View(context).apply {
        background = roundRect(0x667FE7EE, 99)
    }
    internal val progressKnob = View(context).apply {
        background = roundRect(ThemeColors.accentColor, 99)
    }
    /**
     * bind shows it only for loading states with no error.
     */
    private val spinner = ProgressBar(context).apply {
        isIndeterminate = true
        indeterminateTintList = ColorStateList.valueOf(ThemeColors.accentColor)
    }
    private val loadingText = text(20f, ThemeColors.textColor, Typeface.BOLD)
    private val infoText = text(14f, ThemeColors.subtextColor)
    private val hintText = text(14f, ThemeColors.subtextColor, Typeface.BOLD)
    /**
     * Each tab click opens its panel with focus in the content list. Focusing a tab also switches
     * panelMode, through the focus listener set in tabButton.
     */
    private val episodeTab = tabButton("选集").also { it.setOnClickListener { openPanel(PanelMode.EPISODES) } }
    private val lineTab = tabButton("换源").also { it.setOnClickListener { openPanel(PanelMode.LINES) } }
    private val rateTab = tabButton("倍速").also { it.setOnClickListener { openPanel(PanelMode.RATES) } }
    /**
     * Holds the row of episode-page chips that renderEpisodePanel builds. It is hidden for the
     * line and rate panels.
     */
    private val tabScroll = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
    }
    private val tabContainer = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    private val headerTitle = text(14f, ThemeColors.subtextColor, Typeface.BOLD)
    private val headerHint = text(13f, ThemeColors.subtextColor, Typeface.BOLD)
    /**
     * One list and one adapter serve all modes. bind swaps the layout manager per mode: 3 columns
     * for episodes, 2 for rates, a single column for lines.
     */
    private val optionList = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context)
        adapter = itemAdapter
        itemAnimator = null
        addItemDecoration(GridSpacingDecoration(dp(8)))
        overScrollMode = View.OVER_SCROLL_NEVER
        // Lets focus land on a row view, which scrollToSelected requests after scrolling.
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        isFocusable = true
        clipToPadding = false
        setPadding(0, dp(6), 0, dp(6))
    }
    private val footerText = text(13f, ThemeColors.subtextColor, Typeface.BOLD)
    /**
     * Starts hidden. showSidePanel and hideSidePanel animate it in and out.
     */
    private val sidePanel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = panelBackground(0xEA061216.toInt())
        setPadding(dp(16), dp(16), dp(16), dp(16))
        visibility = View.GONE
    }
    /**
     * Visible only while panelMode is NONE, as set at the end of bind.
     */
    private val bottomPanel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        background = panelBackground(0xD8061216.toInt())
        setPadding(dp(18), dp(8), dp(18), dp(8))
    }

    private var callbacks: OverlayCallbacks? = null
    /**
     * The last snapshot given to bind. openPanel, activatePage and bindItem reuse it, and
     * openPanel and activatePage return early while it is null.
     */
    internal var snapshot: PlayerSnapshot? = null
    /**
     * An episode page loaded apart from the snapshot. currentList uses it only when both its
     * variantId and offset match, and openPanel clears it whenever the episode panel is opened.
     */
    var episodeList: EpisodePage? = null
    /**
     * Zero-based episode page index. Page n starts at episode offset n * limit.
     */
    internal var pageIndex = 0
    /**
     * Offset of a page whose episodes were requested but have not arrived. While that page is on
     * screen, renderEpisodePanel shows a loading header.
     */
    var pendingEpisodePage: Int? = null
    /**
     * NONE means the bottom panel is shown. Any other value means bind renders the side picker for
     * that mode.
     */
    internal var panelMode = PanelMode.NONE
    /**
     * Decides whether bind puts key focus on the current tab or on the selected list row.
     */
    internal var focusArea = FocusArea.CONTENT
    /**
     * -1 means no row is chosen yet. bind then picks the row marked selected, or row 0.
     */
    internal var selectedIndex = -1
    /**
     * Rows from the last bind. They are compared with the adapter's rows to decide whether a full
     * refresh is needed.
     */
    internal var items: List<PickerRow> = emptyList()

    /**
     * Builds the static view tree once. It holds a brand row at top left, a centered title header,
     * state badges at top right, the centered loading card, the bottom progress panel, and a 420dp
     * side picker between 76dp top and 78dp bottom margins.
     */
    init {
        visibility = View.GONE
        setPadding(dp(36), dp(24), dp(36), dp(28))

        val premiumBadge = text(13f, ThemeColors.backgroundColor, Typeface.BOLD).apply {
            text = "TV"
            gravity = Gravity.CENTER
            background = roundRect(ThemeColors.accentColor, 6)
            setPadding(dp(10), dp(5), dp(10), dp(5))
        }
        val brand = text(15f, ThemeColors.accentColor, Typeface.BOLD).apply {
            text = "看剧AI TV"
            setShadowLayer(dp(8).toFloat(), 0f, dp(2).toFloat(), Color.BLACK)
        }
        titleView.apply {
            gravity = Gravity.CENTER
            setShadowLayer(dp(10).toFloat(), 0f, dp(2).toFloat(), Color.BLACK)
        }
        subtitleView.apply {
            gravity = Gravity.CENTER
            setShadowLayer(dp(8).toFloat(), 0f, dp(2).toFloat(), Color.BLACK)
        }
        hintText.gravity = Gravity.CENTER_VERTICAL or Gravity.END

        val topLeft = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(premiumBadge)
            addView(brand, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(10) })
        }
        val header = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(titleView, LinearLayout.LayoutParams(-1, -2))
            addView(subtitleView, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }
        val topRight = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            addView(statusView)
            addView(rateView, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(8) })
        }
        loadingPanel.apply {
            addView(spinner, LinearLayout.LayoutParams(dp(36), dp(36)))
            addView(loadingText, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(12)
            })
            addView(infoText, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(8)
            })
        }

        // Track is centered at 6dp tall. Fill and knob start at zero width, aligned to the start,
        // until updateProgress sizes them.
        val progress = FrameLayout(context).apply {
            addView(progressTrack, LayoutParams(LayoutParams.MATCH_PARENT, dp(6), Gravity.CENTER))
            addView(progressFill, LayoutParams(0, dp(6), Gravity.START or Gravity.CENTER_VERTICAL))
            addView(progressKnob, LayoutParams(0, dp(6), Gravity.START or Gravity.CENTER_VERTICAL))
        }
        val progressRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(positionText)
            addView(text(14f, ThemeColors.subtextColor, Typeface.BOLD).apply { text = " / " })
            addView(durationText)
        }
        val progressInfo = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(progressRow, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, -1))
            // The hint takes the remaining width with weight 1. Long hints are cut with an
            // ellipsis because text() makes every label single-line.
            addView(hintText, LinearLayout.LayoutParams(0, -1, 1f).apply { leftMargin = dp(16) })
        }
        bottomPanel.apply {
            addView(progress, LinearLayout.LayoutParams(-1, dp(6)))
            addView(progressInfo, LinearLayout.LayoutParams(-1, dp(24)).apply { topMargin = dp(6) })
        }

        tabScroll.addView(tabContainer, FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        val tabRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(episodeTab)
            addView(lineTab, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(8) })
            addView(rateTab, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(8) })
            // A zero-width spacer with weight 1 pushes headerHint to the right edge of the tab
            // row.
            addView(View(context), LinearLayout.LayoutParams(0, dp(1), 1f))
            addView(headerHint)
        }
        sidePanel.apply {
            addView(tabRow)
            addView(headerTitle, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(7) })
            addView(tabScroll, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
            // Zero height with weight 1 makes the list fill whatever the header rows and footer
            // leave.
            addView(optionList, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(10) })
            addView(footerText, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }

        addView(topLeft, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
        addView(header, LayoutParams(dp(660), LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        addView(topRight, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        addView(loadingPanel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(bottomPanel, LayoutParams(-1, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        addView(sidePanel, LayoutParams(dp(420), -1, Gravity.END).apply {
            topMargin = dp(76)
            bottomMargin = dp(78)
        })
    }

    /**
     * bindItem and activatePage cast these callbacks to ActivityCallbacks and read their target as
     * MainActivity.
     */
    fun setCallbacks(callbacks: OverlayCallbacks) {
        this.callbacks = callbacks
    }

    /**
     * Applies a snapshot to the whole overlay in a fixed order: badges and progress first, then
     * the loading card (only with no panel open), then the side panel, then the progress tick, and
     * last show. show arms auto-hide only when controls were requested, there is no error, no
     * panel is open and the state is not a loading one.
     */
    fun bind(snapshot: PlayerSnapshot, showControls: Boolean) {
        this.snapshot = snapshot
        val title = snapshot.title
        val episode = snapshot.episodeLabel
        val line = snapshot.lineLabel
        val position = snapshot.positionSeconds
        val duration = snapshot.durationSeconds
        val rate = snapshot.playbackRate
        val state = snapshot.state
        val error = snapshot.error

        // An idle state with no title means nothing is playing, so the overlay hides and resets
        // its panel state instead of drawing empty text.
        if (title.isNullOrBlank() && state == "idle") {
            hide()
            return
        }

        titleView.text = title ?: "正在投屏"
        // listOfNotNull drops a missing label. For example, a null episode with a set line gives
        // "line · 01:00 / 45:00".
        subtitleView.text = listOfNotNull(episode, line, "${formatTime(position)} / ${formatTime(duration)}").joinToString("  ·  ")
        val stateLabel = if (error != null) "播放异常" else stateLabel(state)
        // An error outranks the state string. Any state not listed falls back to the accent color.
        val stateColor = when {
            error != null || state == "failed" -> ThemeColors.errorColor
            state == "buffering" || state == "loading" || state == "ready" -> ThemeColors.amberColor
            state == "playing" -> ThemeColors.mintColor
            state == "paused" || state == "ended" -> ThemeColors.goldColor
            else -> ThemeColors.accentColor
        }
        statusView.text = stateLabel
        statusView.setTextColor(stateColor)
        statusView.background = badgeBackground(stateColor)
        rateView.text = "${formatSpeed(rate)}x"
        rateView.setTextColor(ThemeColors.accentColor)
        rateView.background = badgeBackground(ThemeColors.accentColor)

        // While playing, this text uses the predicted position from positionOf. The subtitle above
        // uses the raw snapshot position.
        positionText.text = formatTime(positionOf(snapshot))
        durationText.text = formatTime(duration)
        hintText.text = when {
            error != null -> "确认键重试 · ↓ 换源"
            state == "playing" -> "确认键暂停 · ←/→ 快进 · ↑ 选集 · ↓ 换源"
            else -> "确认键播放 · ←/→ 快进 · ↑ 选集 · ↓ 换源"
        }
        playButton.text = when {
            error != null || state == "failed" -> "重试"
            state == "playing" -> "暂停"
            else -> "播放"
        }
        setButtonState(prevButton, snapshot.canPreviousEpisode, false)
        // Seeking back needs a positive position. Seeking forward needs a known positive duration,
        // so a null duration disables it.
        setButtonState(fastBackButton, error == null && state != "failed" && position > 0, false)
        setButtonState(playButton, true, true)
        setButtonState(fastForwardButton, error == null && state != "failed" && (duration ?: 0L) > 0L, false)
        setButtonState(nextButton, snapshot.canNextEpisode, false)
        updateProgress(snapshot)

        // The loading card is suppressed whenever a side panel is open, so it never covers the
        // picker.
        val shouldShowLoading = panelMode == PanelMode.NONE && (state in VISIBLE_STATES || error != null)
        loadingPanel.visibility = if (shouldShowLoading) VISIBLE else GONE
        if (shouldShowLoading) {
            spinner.visibility = if (error == null && state in LOADING_STATES) VISIBLE else GONE
            loadingText.text = when {
                error != null -> "播放异常"
                state == "buffering" -> "正在缓冲"
                state == "loading" || state == "ready" -> "正在加载"
                state == "ended" -> "已播放完毕"
                else -> stateLabel(state)
            }
            infoText.text = when {
                error != null -> "按确认键重试 · ↓ 换源"
                // bufferedPercent is clamped, so a value of 130 shows as 100%.
                state == "buffering" -> listOfNotNull(line, "已缓冲 ${snapshot.bufferedPercent.coerceIn(0, 100)}%")
                    .joinToString("  ·  ")
                else -> listOfNotNull(episode, line, "${formatTime(position)} / ${formatTime(duration)}")
                    .joinToString("  ·  ")
            }
        }

        if (panelMode == PanelMode.NONE) {
            hideSidePanel(false)
        } else {
            // The rows are rebuilt from the snapshot on every bind while a panel is open, so the
            // picker follows the latest state.
            items = when (panelMode) {
                PanelMode.EPISODES -> renderEpisodePanel(snapshot, episode)
                PanelMode.LINES -> renderLinePanel(snapshot, line)
                PanelMode.RATES -> renderRatePanel(rate)
                PanelMode.NONE -> emptyList()
            }
            val manager = when (panelMode) {
                PanelMode.EPISODES -> GridLayoutManager(context, 3)
                PanelMode.LINES -> LinearLayoutManager(context)
                PanelMode.RATES -> GridLayoutManager(context, 2)
                PanelMode.NONE -> LinearLayoutManager(context)
            }
            // Replace the layout manager only when its kind or span count changes
            val currentManager = optionList.layoutManager
            val currentSpan = (currentManager as? GridLayoutManager)?.spanCount
            val nextSpan = (manager as? GridLayoutManager)?.spanCount
            if (currentManager?.javaClass != manager.javaClass || currentSpan != nextSpan) {
                optionList.layoutManager = manager
            }
            updateTabFocus()
            // The adapter's rows are replaced only when they differ from the new items by ==.
            // Equal rebinds therefore keep scroll and focus, and itemsChanged tells the focus step
            // below whether to scroll again.
            val adapterItems = itemAdapter.rows
            val itemsChanged = if (adapterItems == items) {
                false
            } else {
                adapterItems.clear()
                adapterItems.addAll(items)
                itemAdapter.notifyDataSetChanged()
                true
            }
            showSidePanel()

            // A freshly opened panel has selectedIndex -1. It starts on the row marked selected
            // (the current episode, line or speed), or on row 0 if none is marked.
            if (items.isNotEmpty()) {
                if (selectedIndex !in items.indices) {
                    val selected = items.indexOfFirst { it.selected }
                    selectedIndex = if (selected < 0) 0 else selected
                }
                when (focusArea) {
                    // The focus request is posted, so it runs after the tab views are restyled in
                    // this pass.
                    FocusArea.TABS -> if (!currentTab().hasFocus()) currentTab().post { currentTab().requestFocus() }
                    FocusArea.CONTENT -> if (itemsChanged || !optionList.hasFocus()) scrollToSelected(selectedIndex)
                }
            }
        }

        bottomPanel.visibility = if (panelMode == PanelMode.NONE) VISIBLE else GONE
        // The tick is cleared first so at most one is pending. It restarts only while playing with
        // no error.
        handler.removeCallbacks(progressRunnable)
        if (state == "playing" && error == null) {
            handler.postDelayed(progressRunnable, 1_000)
        }
        show(showControls && error == null && panelMode == PanelMode.NONE && state !in LOADING_STATES)
    }

    /**
     * Makes the overlay visible. If it was hidden, the bottom panel starts 18dp low and
     * transparent, then slides up and fades in over 170ms. On an already visible overlay the
     * animation runs only if the panel is still faded or offset.
     */
    fun show(autoHide: Boolean) {
        val relayout = visibility != VISIBLE
        visibility = VISIBLE
        // Cancels any fade on the overlay itself and forces full opacity.
        animate().cancel()
        alpha = 1f

        val controls = bottomPanel
        if (relayout) {
            controls.alpha = 0f
            controls.translationY = dp(18).toFloat()
        }
        if (controls.visibility == VISIBLE && (relayout || controls.alpha < 1f || controls.translationY != 0f)) {
            controls.animate().cancel()
            controls.animate().alpha(1f).translationY(0f).setDuration(170).start()
        }
        // Any earlier hide timer is dropped. With autoHide the overlay hides 4.5 seconds after
        // this call.
        handler.removeCallbacks(hideRunnable)
        if (autoHide) handler.postDelayed(hideRunnable, 4_500)
    }

    /**
     * Resets panel state, so the next show opens on the bottom panel with focus on content. The
     * side panel is hidden at once, without animation.
     */
    fun hide() {
        handler.removeCallbacks(hideRunnable)
        handler.removeCallbacks(progressRunnable)
        panelMode = PanelMode.NONE
        focusArea = FocusArea.CONTENT
        hideSidePanel(false)
        visibility = GONE
    }

    /**
     * Moves by delta within the list. In the episode panel, moving past either end turns to the
     * next or previous page instead. For example, delta -1 on row 0 of page 2 goes to page 1,
     * where activatePage selects the last row. The line and rate panels stop at their ends.
     */
    fun moveSelection(delta: Int) {
        if (items.isEmpty()) return
        val current = if (selectedIndex in items.indices) selectedIndex else 0
        val next = current + delta
        if (next in items.indices) {
            selectedIndex = next
            scrollToSelected(selectedIndex)
        } else if (panelMode == PanelMode.EPISODES) {
            val currentSnapshot = snapshot ?: return
            val pages = buildPages(currentSnapshot)
            if (pages.size < 2) return
            // The coercion keeps the first and last pages from wrapping around, and the call is
            // skipped when the page would not change.
            val nextPage = (pageIndex + delta).coerceIn(0, pages.lastIndex)
            if (nextPage != pageIndex) activatePage(pages[nextPage], delta)
        }
    }

    /**
     * Moves one grid row at a time, using spanCount as the row width (1 for a linear list). Moving
     * up from the top row hands focus to the current tab. For example, with 3 columns, index 4 and
     * delta 1 gives 7, clamped to the last index.
     */
    fun moveColumn(delta: Int) {
        if (items.isEmpty()) return
        val current = if (selectedIndex in items.indices) selectedIndex else 0
        val columns = (optionList.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        if (delta < 0 && current < columns) {
            focusArea = FocusArea.TABS
            updateTabFocus()
            currentTab().post { currentTab().requestFocus() }
            return
        }
        selectedIndex = (current + delta * columns).coerceIn(0, items.lastIndex)
        scrollToSelected(selectedIndex)
    }

    /**
     * Works like moveColumn but always uses a row width of 3, matching the episode grid. Index 2
     * with delta -1 goes to the tabs; index 5 with delta -1 goes to index 2.
     */
    fun moveRow(delta: Int) {
        if (items.isEmpty()) return
        val current = if (selectedIndex in items.indices) selectedIndex else 0
        if (delta < 0 && current < 3) {
            focusArea = FocusArea.TABS
            updateTabFocus()
            currentTab().post { currentTab().requestFocus() }
            return
        }
        selectedIndex = (current + delta * 3).coerceIn(0, items.lastIndex)
        scrollToSelected(selectedIndex)
    }

    /**
     * Steps through episodes, lines and rates with wrap-around, counting from the episodes
     * position when no panel is open. Focus goes to the tabs.
     */
    fun cyclePanel(delta: Int) {
        val modes = listOf(PanelMode.EPISODES, PanelMode.LINES, PanelMode.RATES)
        val current = modes.indexOf(panelMode).takeIf { it >= 0 } ?: 0
        // The double modulo keeps negative deltas in range. From EPISODES (0) with delta -1: ((0 -
        // 1) % 3 + 3) % 3 = 2, which is RATES.
        val next = ((current + delta) % modes.size + modes.size) % modes.size
        openPanel(modes[next], FocusArea.TABS)
    }

    /**
     * Returns early when no snapshot has been bound. It resets the selection so bind picks the
     * current row. For episodes it also drops any separately loaded page and jumps to the page
     * holding the snapshot's episodes.
     */
    internal fun openPanel(mode: PanelMode, area: FocusArea = FocusArea.CONTENT) {
        val currentSnapshot = snapshot ?: return
        panelMode = mode
        focusArea = area
        selectedIndex = -1
        if (mode == PanelMode.EPISODES) {
            episodeList = null
            pendingEpisodePage = null
            // A non-positive limit counts as 50, as in buildPages. For example, offset 100 with
            // limit 50 opens on page 2.
            pageIndex = currentSnapshot.episodeOffset / (currentSnapshot.episodeLimit.takeIf { it > 0 } ?: 50)
        }
        bind(currentSnapshot, false)
    }

    /**
     * Animates only on the change from hidden, sliding in from 36dp to the right over 190ms.
     */
    private fun showSidePanel() {
        if (sidePanel.visibility != VISIBLE) {
            sidePanel.visibility = VISIBLE
            sidePanel.alpha = 0f
            sidePanel.translationX = dp(36).toFloat()
            sidePanel.animate().cancel()
            sidePanel.animate().alpha(1f).translationX(0f).setDuration(190).start()
        }
    }

    /**
     * With toolbarWillShow false it hides the panel at once and resets alpha and offset, so the
     * next showSidePanel starts clean. With true it fades and slides 28dp right over 150ms, then
     * sets GONE.
     */
    private fun hideSidePanel(toolbarWillShow: Boolean) {
        if (sidePanel.visibility != VISIBLE) return
        sidePanel.animate().cancel()
        if (!toolbarWillShow) {
            sidePanel.visibility = GONE
            sidePanel.alpha = 1f
            sidePanel.translationX = 0f
            return
        }
        sidePanel.animate()
            .alpha(0f)
            .translationX(dp(28).toFloat())
            .setDuration(150)
            .withEndAction { sidePanel.visibility = GONE }
            .start()
    }

    /**
     * Clamps pageIndex to the pages that exist, rebuilds the page chip row, and maps the current
     * page's episodes to rows. When no episodes are known for the page, it returns no rows.
     */
    private fun renderEpisodePanel(snapshot: PlayerSnapshot, episodeLabel: String?): List<PickerRow> {
        val pages = buildPages(snapshot)
        pageIndex = pageIndex.coerceIn(0, (pages.size - 1).coerceAtLeast(0))
        val page = pages.getOrNull(pageIndex)
        headerTitle.text = when {
            // While the page on screen is the one awaiting its fetch, the header shows a loading
            // message instead of the episode label.
            page != null && pendingEpisodePage == page.offset -> "正在读取 ${page.label} 集"
            else -> episodeLabel ?: "选择要播放的剧集"
        }
        // Uses the snapshot's loaded episode count when episodeTotal is null.
        headerHint.text = "${snapshot.episodeTotal ?: snapshot.episodes.size} 集"
        footerText.text = "左右选集 · 上下换行 · 顶部上移切换功能 · 确认播放"

        // The chips are rebuilt on every bind. A chip click calls activatePage with direction 0,
        // so the selection starts at that page's first row.
        tabContainer.removeAllViews()
        tabScroll.visibility = if (pages.isEmpty()) GONE else VISIBLE
        pages.forEachIndexed { index, group ->
            tabContainer.addView(text(13f, ThemeColors.textColor, Typeface.BOLD).apply {
                text = group.label
                gravity = Gravity.CENTER
                isFocusable = true
                isClickable = true
                background = tabBackground(index == pageIndex)
                setPadding(dp(13), dp(7), dp(13), dp(7))
                setOnClickListener { activatePage(group, 0) }
            }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                rightMargin = dp(8)
            })
        }

        return page?.let { group ->
                currentList(snapshot, group).mapIndexed { offset, episode ->
                    val globalNumber = group.offset + offset + 1
                    val active = episode.id == snapshot.episodeId
                    PickerRow(
                        id = episode.id,
                        title = episode.label?.trim().orEmpty().ifBlank { "第${episode.index?.takeIf { it > 0 } ?: globalNumber}集" },
                        meta = if (active) "正在播放" else "可播放",
                        selected = active,
                        kind = ItemKind.EPISODE,
                        episodeToken = episode.token,
                    )
                }
            }.orEmpty()
    }

    /**
     * Makes one row per line option. Lines without a label are numbered from 1 by position. Only
     * the row whose id equals the snapshot's lineId is marked selected.
     */
    private fun renderLinePanel(snapshot: PlayerSnapshot, lineLabel: String?): List<PickerRow> {
        val currentLineId = snapshot.lineId
        val lines = snapshot.lineOptions
        headerTitle.text = lineLabel ?: "选择播放线路"
        headerHint.text = "${lines.size} 条线路"
        footerText.text = "上下选择 · 顶部上移切换功能 · 确认切换 · 返回关闭"
        tabScroll.visibility = GONE

        return lines.mapIndexed { index, line ->
            PickerRow(
                id = line.id,
                title = line.label ?: "线路${index + 1}",
                meta = if (line.id == currentLineId) "当前线路" else "可用线路",
                selected = line.id == currentLineId,
                kind = ItemKind.LINE,
            )
        }
    }

    /**
     * Uses a fixed list of speeds. A speed counts as current when it is within 0.01 of the playing
     * rate, so 1.2499 still marks 1.25. Row ids are built from the formatted speed.
     */
    private fun renderRatePanel(currentRate: Float): List<PickerRow> {
        headerTitle.text = "当前 ${formatSpeed(currentRate)}x"
        headerHint.text = "倍速"
        footerText.text = "上下选择 · 顶部上移切换功能 · 确认设置 · 返回关闭"
        tabScroll.visibility = GONE

        return SPEED_OPTIONS.map { speed ->
            PickerRow(
                id = "rate:${formatSpeed(speed)}",
                title = "${formatSpeed(speed)}x",
                meta = if (abs(speed - currentRate) < 0.01f) "当前倍速" else "设置播放速度",
                selected = abs(speed - currentRate) < 0.01f,
                kind = ItemKind.RATE,
                rate = speed,
            )
        }
    }

    /**
     * Handles a picked row. It first closes the panel with its fade-out, then sends the command
     * for the row's kind. Each branch returns early without callbacks.
     */
    internal fun bindItem(row: PickerRow) {
        val currentSnapshot = snapshot
        // The offset of the page on screen, so an episode request keeps that page. It falls back
        // to the snapshot's offset, then to 0.
        val preservePage = currentSnapshot?.let { buildPages(it).getOrNull(pageIndex)?.offset } ?: currentSnapshot?.episodeOffset ?: 0
        panelMode = PanelMode.NONE
        hideSidePanel(toolbarWillShow = true)
        when (row.kind) {
            ItemKind.EPISODE -> {
                val currentCallbacks = callbacks ?: return
                val activity = (currentCallbacks as ActivityCallbacks).target as MainActivity
                val session = activity.commandFactory
                val pickSnapshot = activity.playbackController.buildState("tv_pick_episode")
                // Looks up a page stored under the preserved offset, which is used to find a token
                // and is passed to buildLoad.
                val page = (session.runningCalls as LinkedHashMap<Any?, EpisodePage>)[preservePage]
                // Prefer the row's token, then the session's, then the cached page's
                val token = row.episodeToken ?: session.findEpisodeToken(row.id)
                    ?: page?.episodes?.firstOrNull { it.id == row.id }?.token
                // With no token anywhere, it asks for a page starting at the preserved offset.
                // With a token, it builds a load on the snapshot's current lineId, passing the
                // preserved offset and any stored page.
                val request = if (token == null) {
                    session.requestEpisodePage(
                        pickSnapshot, PlaybackManager.generateId("episode"), "tv_pick_episode", row.id,
                        preservePage.coerceAtLeast(0), 0,
                    )
                } else {
                    session.buildLoad(
                        pickSnapshot, PlaybackManager.generateId("episode"), "tv_pick_episode", row.id, token,
                        pickSnapshot.lineId, 0L, preservePage.coerceAtLeast(0), page,
                    )
                }
                // Both request paths hand their result to the activity to carry out.
                activity.handleCommandResult(request)
            }
            ItemKind.LINE -> {
                val currentCallbacks = callbacks ?: return
                val activity = (currentCallbacks as ActivityCallbacks).target as MainActivity
                val session = activity.commandFactory
                val pickSnapshot = activity.playbackController.buildState("tv_pick_line")
                activity.handleCommandResult(session.selectLine(pickSnapshot, PlaybackManager.generateId("line"), "tv_pick_line", row.id))
            }
            ItemKind.RATE -> {
                val rate = row.rate ?: return
                val currentCallbacks = callbacks ?: return
                val activity = (currentCallbacks as ActivityCallbacks).target as MainActivity
                // Speed is applied through a local set_playback_rate command rather than through
                // the session. Its id and timestamp come from the current time.
                val command = PlayerCommand(
                    "tv_rate_${System.currentTimeMillis()}", "set_playback_rate", null, null, rate,
                    null, null, null, null, null, System.currentTimeMillis(), 5000L,
                )
                // Only when the controller accepts the command are the activity's chrome re-bound
                // and the new state sent. Controls auto-hide only if the state is still playing.
                if (activity.playbackController.handleCommand(command)) {
                    val rateSnapshot = activity.playbackController.buildState("tv_pick_rate")
                    activity.chrome.bind(rateSnapshot, rateSnapshot.state == "playing")
                    activity.castClient.sendPlayerState(rateSnapshot, false)
                }
            }
        }
    }

    /**
     * Switches to a page. A negative direction selects the last row, so moving up from the top
     * lands at the end of the previous page. If the page's episodes are already known, it just
     * rebinds. Otherwise it marks the page pending, asks castClient for that offset and limit for
     * the current variant, reports a protocol error if the request fails, and rebinds so the
     * header shows the loading message.
     */
    private fun activatePage(page: EpisodeGroup, direction: Int) {
        val currentSnapshot = snapshot ?: return
        // The index is offset / limit, so offset 100 with limit 50 gives 2. A limit of at least 1
        // keeps the division from being by zero.
        pageIndex = page.offset / page.limit.coerceAtLeast(1)
        val episodes = currentList(currentSnapshot, page)
        // For a page with no episodes yet, the selection is 0 whatever the direction.
        selectedIndex = if (direction < 0 && episodes.isNotEmpty()) episodes.lastIndex else 0
        if (episodes.isNotEmpty()) {
            pendingEpisodePage = null
            bind(currentSnapshot, false)
            return
        }
        pendingEpisodePage = page.offset
        callbacks?.let { currentCallbacks ->
            val activity = (currentCallbacks as ActivityCallbacks).target as MainActivity
            val variantId = activity.playbackController.buildState("tv_episode_page").variantId
            // With no variant in the current state, no request is sent, but the page still stays
            // marked pending.
            if (variantId != null) {
                val requestId = "tv_episode_page_${page.offset}_${System.currentTimeMillis()}"
                if (!activity.castClient.requestEpisodePage(page.offset, page.limit, variantId, requestId)) {
                    activity.reportProtocolError("episode_page_request_failed", null)
                }
            }
        }
        bind(currentSnapshot, false)
    }

    /**
     * Prefers the separately loaded page when its variant and offset match. Next it uses the
     * snapshot's own episodes if they start at this offset. Otherwise it returns an empty list,
     * which is what makes activatePage fetch the page.
     */
    private fun currentList(snapshot: PlayerSnapshot, group: EpisodeGroup?): List<TvEpisode> {
        val offset = group?.offset ?: return emptyList()
        val loaded = episodeList
        if (loaded != null && loaded.variantId == snapshot.variantId && loaded.offset == offset) return loaded.episodes
        return if (snapshot.episodeOffset == offset) snapshot.episodes else emptyList()
    }

    /**
     * Posted so the scroll runs after any adapter or layout manager change made in the same bind.
     * Grid managers bring the row to the top. Focus then goes to the row view if it is already
     * laid out.
     */
    private fun scrollToSelected(index: Int) {
        if (index !in items.indices) return
        optionList.post {
            (optionList.layoutManager as? GridLayoutManager)?.scrollToPositionWithOffset(index, 0)
                ?: optionList.layoutManager?.scrollToPosition(index)
            optionList.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus()
        }
    }

    /**
     * With no panel open, the episodes tab counts as the current tab.
     */
    private fun currentTab(): TextView = when (panelMode) {
        PanelMode.EPISODES -> episodeTab
        PanelMode.LINES -> lineTab
        PanelMode.RATES -> rateTab
        PanelMode.NONE -> episodeTab
    }

    /**
     * Restyles all three tabs from panelMode and from each tab's own focus.
     */
    private fun updateTabFocus() {
        styleTab(episodeTab, panelMode == PanelMode.EPISODES, episodeTab.hasFocus())
        styleTab(lineTab, panelMode == PanelMode.LINES, lineTab.hasFocus())
        styleTab(rateTab, panelMode == PanelMode.RATES, rateTab.hasFocus())
    }

    /**
     * The active fill outranks the focus fill. Focused tabs get a 2dp stroke, white when also
     * active, and the others get 1dp.
     */
    private fun styleTab(view: TextView, active: Boolean, focused: Boolean) {
        view.setTextColor(if (active) ThemeColors.backgroundColor else ThemeColors.textColor)
        view.background = GradientDrawable().apply {
            cornerRadius = dp(99).toFloat()
            setColor(
                when {
                    active -> ThemeColors.accentColor
                    focused -> Color.argb(54, 127, 244, 255)
                    else -> Color.argb(24, 255, 255, 255)
                },
            )
            setStroke(
                dp(if (focused) 2 else 1),
                when {
                    focused && active -> Color.WHITE
                    focused -> ThemeColors.accentColor
                    else -> ThemeColors.focusStrokeColor
                },
            )
        }
    }

    /**
     * Computes the played and buffered fractions, then posts the resize so the track has a
     * measured width. Before the first layout the width is 0 and nothing changes. For example,
     * width 600 with position 30 of 120 and 50% buffered gives 150 played and a 300 fill.
     */
    private fun updateProgress(snapshot: PlayerSnapshot) {
        val duration = snapshot.durationSeconds?.takeIf { it > 0 } ?: 0L
        val position = positionOf(snapshot)
        val progress = if (duration > 0) position.toFloat() / duration else 0f
        val buffered = snapshot.bufferedPercent.coerceIn(0, 100) / 100f
        // The buffered part never shows less than the played part.
        val bufferedShown = buffered.coerceAtLeast(progress)
        post {
            val width = progressTrack.width
            if (width <= 0) return@post
            val playedWidth = (width * progress).roundToInt().coerceAtLeast(0)
            val bufferedWidth = (width * bufferedShown).roundToInt().coerceAtLeast(playedWidth)
            progressFill.layoutParams = FrameLayout.LayoutParams(bufferedWidth, dp(6), Gravity.START or Gravity.CENTER_VERTICAL)
            progressKnob.apply {
                alpha = if (playedWidth > 0) 1f else 0f
                // The knob's right edge sits at the played width but never starts left of the
                // track. It is hidden while nothing has played.
                translationX = if (playedWidth > 0) {
                    (playedWidth - dp(14)).coerceAtLeast(0).toFloat()
                } else {
                    0f
                }
                layoutParams = FrameLayout.LayoutParams(dp(14), dp(14), Gravity.START or Gravity.CENTER_VERTICAL)
            }
        }
    }

    /**
     * A disabled chip is dimmed to 0.42 alpha and gets the muted chip background.
     */
    private fun setButtonState(view: TextView, enabled: Boolean, primary: Boolean) {
        view.isEnabled = enabled
        view.alpha = if (enabled) 1f else 0.42f
        view.setTextColor(if (primary) ThemeColors.backgroundColor else ThemeColors.textColor)
        view.background = chipBackground(primary, enabled)
    }

    /**
     * The primary chip is wider (96dp minimum against 78dp) and uses dark text on the accent fill.
     */
    private fun button(text: String, primary: Boolean): TextView = text(13f, if (primary) ThemeColors.backgroundColor else ThemeColors.textColor, Typeface.BOLD).apply {
        this.text = text
        gravity = Gravity.CENTER
        minWidth = dp(if (primary) 96 else 78)
        background = chipBackground(primary, true)
        setPadding(dp(14), dp(10), dp(14), dp(10))
    }

    /**
     * Focusing a tab changes panelMode and restyles the tabs without calling bind. The list
     * content follows the new mode only on the next bind.
     */
    private fun tabButton(text: String): TextView = text(14f, ThemeColors.textColor, Typeface.BOLD).apply {
        this.text = text
        gravity = Gravity.CENTER
        isFocusable = true
        isClickable = true
        minWidth = dp(74)
        background = tabBackground(false)
        setPadding(dp(14), dp(8), dp(14), dp(8))
        onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                panelMode = when (view) {
                    lineTab -> PanelMode.LINES
                    rateTab -> PanelMode.RATES
                    else -> PanelMode.EPISODES
                }
                updateTabFocus()
            }
        }
    }

    /**
     * Every label is single-line with an end ellipsis and no extra font padding, so rows keep a
     * fixed height.
     */
    private fun text(size: Float, color: Int, style: Int = Typeface.NORMAL): TextView = TextView(context).apply {
        textSize = size
        setTextColor(color)
        includeFontPadding = false
        setTypeface(Typeface.DEFAULT, style)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }

    private fun badge(): TextView = text(13f, ThemeColors.textColor, Typeface.BOLD).apply {
        background = badgeBackground(ThemeColors.accentColor)
        setPadding(dp(12), dp(6), dp(12), dp(6))
    }

    /**
     * Truncates toward zero: 7 at density 1.5 gives 10.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun panelBackground(color: Int): GradientDrawable = GradientDrawable().apply {
        cornerRadius = dp(8).toFloat()
        setColor(color)
        setStroke(dp(1), ThemeColors.focusStrokeColor)
    }

    /**
     * Uses the given color's hue with a faint fill and a stronger stroke, dropping the color's own
     * alpha.
     */
    private fun badgeBackground(color: Int): GradientDrawable = GradientDrawable().apply {
        cornerRadius = dp(99).toFloat()
        setColor(Color.argb(32, Color.red(color), Color.green(color), Color.blue(color)))
        setStroke(dp(1), Color.argb(160, Color.red(color), Color.green(color), Color.blue(color)))
    }

    private fun chipBackground(primary: Boolean, enabled: Boolean): GradientDrawable = GradientDrawable().apply {
        cornerRadius = dp(7).toFloat()
        if (primary) {
            setColor(if (enabled) ThemeColors.accentColor else Color.argb(90, 127, 244, 255))
            setStroke(dp(1), ThemeColors.accentColor)
        } else {
            setColor(Color.argb(if (enabled) 36 else 20, 255, 255, 255))
            setStroke(dp(1), if (enabled) ThemeColors.focusStrokeColor else Color.argb(46, 255, 255, 255))
        }
    }

    private fun tabBackground(active: Boolean): GradientDrawable = GradientDrawable().apply {
        cornerRadius = dp(99).toFloat()
        setColor(if (active) Color.argb(54, 127, 244, 255) else Color.argb(24, 255, 255, 255))
        setStroke(dp(1), if (active) ThemeColors.accentColor else ThemeColors.focusStrokeColor)
    }

    private fun roundRect(color: Int, radius: Int): GradientDrawable = GradientDrawable().apply {
        cornerRadius = dp(radius).toFloat()
        setColor(color)
    }

    /**
     * Unknown states are shown as their raw string.
     */
    private fun stateLabel(state: String): String = when (state) {
        "playing" -> "播放中"
        "paused" -> "已暂停"
        "loading", "ready" -> "加载中"
        "buffering" -> "缓冲中"
        "failed" -> "播放异常"
        "ended" -> "已结束"
        "idle" -> "空闲"
        else -> state
    }

    companion object {
        /**
         * VISIBLE_STATES shows the loading card. LOADING_STATES is the subset that also shows the
         * spinner and keeps show() from auto-hiding.
         */
        val VISIBLE_STATES = setOf("buffering", "loading", "ready", "ended", "failed")
        val LOADING_STATES = setOf("buffering", "loading", "ready")
        val SPEED_OPTIONS = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)

        // D-pad center, enter, left, right, menu and media play/pause
        val HANDLED_KEY_CODES = setOf(23, 66, 21, 22, 82, 85)

        /**
         * Whole speeds print without decimals (2f becomes "2"). Others use two decimals with
         * trailing zeros and the dot trimmed: 1.5 becomes "1.50", then "1.5", and 0.75 stays
         * "0.75".
         */
        private fun formatSpeed(speed: Float): String =
            if (speed % 1f == 0f) speed.toInt().toString() else String.format("%.2f", speed).trimEnd('0').trimEnd('.')

        /**
         * Null or negative gives a placeholder. Hours appear only when nonzero: 3725 gives 1:02:05
         * and 125 gives 02:05.
         */
        private fun formatTime(value: Long?): String {
            if (value == null || value < 0) return "--:--"
            val hour = value / 3600
            val minute = value % 3600 / 60
            val second = value % 60
            return if (hour > 0) String.format("%d:%02d:%02d", hour, minute, second)
            else String.format("%02d:%02d", minute, second)
        }

        /**
         * While playing, it extrapolates from the snapshot's timestamp, scaled by rate. Position
         * 100 with 3.5s elapsed at 2x gives 100 + 7 = 107, clamped to the duration when known. A
         * timestamp in the future counts as 0 elapsed. Otherwise the raw position is only capped
         * at the duration.
         */
        private fun positionOf(snapshot: PlayerSnapshot): Long {
            val duration = snapshot.durationSeconds?.takeIf { it > 0 }
            return if (snapshot.state == "playing" && snapshot.error == null) {
                val elapsedMs = (System.currentTimeMillis() - snapshot.updatedAtEpochMs).coerceAtLeast(0L)
                val predicted = snapshot.positionSeconds + (elapsedMs / 1_000f * snapshot.playbackRate).toLong()
                duration?.let { predicted.coerceIn(0L, it) } ?: predicted.coerceAtLeast(0L)
            } else {
                duration?.let { snapshot.positionSeconds.coerceAtMost(it) } ?: snapshot.positionSeconds
            }
        }

        /**
         * Splits the episode range into pages of limit, using 50 when the limit is not positive.
         * When the total is unknown, it is the offset plus the loaded count. For total 120 and
         * limit 50 this gives offsets 0, 50 and 100, labelled 1-50, 51-100 and 101-120. A final
         * page holding a single episode gets one number as its label.
         */
        private fun buildPages(snapshot: PlayerSnapshot): List<EpisodeGroup> {
            val limit = snapshot.episodeLimit.takeIf { it > 0 } ?: 50
            val total = snapshot.episodeTotal?.takeIf { it > 0 } ?: (snapshot.episodeOffset + snapshot.episodes.size)
            if (total <= 0) return emptyList()
            return (0 until total step limit).map { offset ->
                val begin = offset + 1
                val end = minOf(total, offset + limit)
                EpisodeGroup(
                    offset = offset,
                    limit = limit,
                    label = if (begin == end) begin.toString() else "$begin-$end",
                )
            }
        }
    }
}
