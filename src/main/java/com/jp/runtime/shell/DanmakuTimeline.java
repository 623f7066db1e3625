/*
 * Keeps a time-sorted cue list and the list of items currently on screen, and assigns due cues to
 * lanes as playback time advances. replace installs a new cue list, sorted by time and then by
 * descending priority. tick expires items, admits pending cues and then every cue up to the
 * current time. admit picks a lane through allocate, and for priority cues it can evict a
 * lower-priority lane. tick assumes continuous forward playback: after clear or reset, a backwards
 * move or a jump of over 1000 ms, it rebuilds the active set from the cue list. Item derives a
 * scrolling cue's x position from its entry point and velocity.
 */
package com.jp.runtime.shell;

import com.jp.bootstrap.internal.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;

public final class DanmakuTimeline {
    /**
     * The items on screen; getActive exposes this live list, not a copy.
     */
    private final ArrayList<Item> active;
    private List<PlayerDanmakuCue> cues;
    /**
     * Index of the first cue in cues not yet admitted; it is meaningful only because cues stays
     * sorted by time.
     */
    private int cursor;
    /**
     * Time of the last tick, with Long.MIN_VALUE meaning no tick since construction or clear.
     */
    private long previous;
    private boolean rebuild;
    /**
     * Cues that replace found at or before the last tick time and that were absent from the old
     * list; the next tick admits them once.
     */
    private List<PlayerDanmakuCue> pending;
    /**
     * NaN never equals any float, so the first tick always pushes its viewport to the items.
     */
    private float appliedViewport;
    
    public DanmakuTimeline() {
        super();
        this.cues = Collections.emptyList();
        this.active = new ArrayList<Item>();
        this.previous = Long.MIN_VALUE;
        this.rebuild = true;
        this.pending = Collections.emptyList();
        this.appliedViewport = Float.NaN;
    }
    
    private static boolean isExpired(final long nowMs, final Item item) {
        // An item expires when nowMs reaches cue time plus its duration; a cue at 5000 with
        // duration 8000 is removed by a tick at 13000 or later.
        return nowMs >= item.getDuration() + item.getCue().getTimeMs();
    }
    
    public static boolean expiredAt(final long nowMs, final Item item) {
        return isExpired(nowMs, item);
    }
    
    private static boolean isInLane(final Ref.ObjectRef<Integer> taskHolder, final Item item) {
        final int lane = item.getLane();
        final Integer value = taskHolder.element;
        return value != null && lane == value.intValue();
    }
    
    public static boolean inLane(final Ref.ObjectRef<Integer> taskHolder, final Item item) {
        return isInLane(taskHolder, item);
    }
    
    private static boolean isDropped(final HashSet set, final Item item) {
        return !set.contains(item.getCue());
    }
    
    public static boolean dropped(final HashSet set, final Item item) {
        return isDropped(set, item);
    }
    
    public final void clear() {
        final List<PlayerDanmakuCue> empty = Collections.emptyList();
        this.pending = empty;
        this.cues = empty;
        this.active.clear();
        this.cursor = 0;
        this.previous = Long.MIN_VALUE;
        this.rebuild = true;
        this.appliedViewport = Float.NaN;
    }
    
    public final void replace(final List<PlayerDanmakuCue> list) {
        final HashSet<PlayerDanmakuCue> set = CollectionsKt.toHashSet(this.cues);
        final ReplaceByTimeComparator<PlayerDanmakuCue> byTime = new ReplaceByTimeComparator<>();
        this.cues = CollectionsKt.sortedWith(list, new ReplaceThenByPriorityComparator<PlayerDanmakuCue>(byTime));
        // Falls back to a full rebuild on the next tick when either list is empty, no tick has run
        // yet, or a rebuild is already due.
        if (set.isEmpty() || this.cues.isEmpty() || this.previous == Long.MIN_VALUE || this.rebuild) {
            this.rebuild = true;
            this.pending = Collections.emptyList();
            return;
        }
        final HashSet<PlayerDanmakuCue> set2 = CollectionsKt.toHashSet(this.cues);
        CollectionsKt.removeAll(this.active, item -> dropped(set2, item));
        // Cues already passed that were not in the previous list are admitted on the next tick
        final ArrayList<PlayerDanmakuCue> added = new ArrayList<>();
        for (final PlayerDanmakuCue cue : this.cues) {
            if (cue.getTimeMs() <= this.previous && !set.contains(cue)) {
                added.add(cue);
            }
        }
        this.pending = added;
        // Moving the cursor past previous keeps cues that were already shown from being admitted
        // again; the newly added past cues go through pending instead. Cues are matched by equals
        // and hashCode through the HashSets.
        this.cursor = this.lowerBound(this.previous + 1L);
    }
    
    public final void reset() {
        this.rebuild = true;
    }
    
    public final void tick(final long previous, final float viewport, final int laneCount, final DanmakuLook danmakuLook, final Function1<String, Float> measureText) {
        long durationMs;
        // Speed is in seconds per crossing: speed 8.0 gives 8000 ms, and anything under 1 ms
        // becomes 1.
        if ((durationMs = (long)(danmakuLook.getSpeed() * 1000.0f)) < 1L) {
            durationMs = 1L;
        }
        // With previous at 10000, a tick at 10800 continues normally, while 11500 (a jump of more
        // than 1000) or 9000 (backwards) triggers a rebuild.
        if (this.rebuild || this.previous == Long.MIN_VALUE || previous < this.previous || Math.abs(previous - this.previous) > 1000L) {
            this.active.clear();
            // Rewinds to cues that started up to max(duration, 4000) ms ago so items that should
            // still be visible reappear. At 20000 with an 8000 ms duration the cursor moves to the
            // first cue at or after 12000; admit then drops cues that have already finished.
            this.cursor = this.lowerBound(previous - Math.max(durationMs, 4000L));
            this.pending = Collections.emptyList();
            this.rebuild = false;
        }
        if (viewport != this.appliedViewport) {
            final Iterator<Item> iterator = this.active.iterator();
            iterator.getClass();
            while (iterator.hasNext()) {
                iterator.next().setViewport(viewport);
            }
            this.appliedViewport = viewport;
        }
        // previous is updated before expiry and admission, so a replace during this tick's
        // callbacks would see the new time.
        this.previous = previous;
        CollectionsKt.removeAll(this.active, item -> expiredAt(previous, item));
        for (final PlayerDanmakuCue cue : this.pending) {
            this.admit(cue, previous, durationMs, viewport, laneCount, danmakuLook, measureText);
        }
        this.pending = Collections.emptyList();
        while (this.cursor < this.cues.size() && this.cues.get(this.cursor).getTimeMs() <= previous) {
            // The post-increment runs before admit, so allocate sees the cursor already one past
            // this cue.
            this.admit(this.cues.get(this.cursor++), previous, durationMs, viewport, laneCount, danmakuLook, measureText);
        }
    }
    
    private final void admit(final PlayerDanmakuCue cue, final long nowMs, long durationMs, final float viewport, final int laneCount, final DanmakuLook danmakuLook, final Function1<String, Float> measureText) {
        if (!ObjectUtils.equals(cue.getMode(), "scroll")) {
            // Non-scroll modes always stay 4000 ms regardless of the speed setting.
            durationMs = 4000L;
        }
        // Drops a cue that would already have finished; for example, a fixed cue at 1000 is
        // skipped when admitted at 5000.
        if (nowMs >= cue.getTimeMs() + durationMs) {
            return;
        }
        // A user's own cues bypass the per-mode enable switches.
        if (!cue.isOwn() && !PlayerDanmakuKt.danmakuModeEnabled(cue.getMode(), danmakuLook)) {
            return;
        }
        final float width = measureText.invoke(cue.getDisplayText());
        final Ref.ObjectRef<Integer> taskHolder = new Ref.ObjectRef<>();
        taskHolder.element = this.allocate(cue, width, durationMs, viewport, laneCount, danmakuLook.getAntiOverlap());
        // Lane takeover is tried only for cues with positive priority and only when lanes exist.
        if (taskHolder.element == null && cue.getPriority() > 0 && laneCount > 0) {
            // No free lane: take over the first occupied lane whose cues all have lower priority
            Integer candidate = null;
            final Iterator<Integer> iterator = RangesKt.until(0, laneCount).iterator();
            search:
            while (iterator.hasNext()) {
                final Integer next = iterator.next();
                final int lane = next;
                boolean occupied = false;
                // A lane qualifies only if it is occupied and every item in it has strictly lower
                // priority than the new cue.
                for (int k = 0; k < this.active.size(); k++) {
                    if (this.active.get(k).getLane() == lane) {
                        occupied = true;
                        break;
                    }
                }
                if (!occupied) {
                    continue;
                }
                for (int k = 0; k < this.active.size(); k++) {
                    final Item item = this.active.get(k);
                    if (item.getLane() == lane && item.getCue().getPriority() >= cue.getPriority()) {
                        continue search;
                    }
                }
                candidate = next;
                break;
            }
            // As a last resort, an own cue takes the lane of the first active item, or lane 0 when
            // nothing is active, regardless of priority.
            if (candidate == null && cue.isOwn()) {
                final Item first = CollectionsKt.firstOrNull(this.active);
                candidate = first != null ? first.getLane() : 0;
            }
            taskHolder.element = candidate;
            if (candidate != null) {
                CollectionsKt.removeAll(this.active, item -> inLane(taskHolder, item));
            }
        }
        final Integer value = taskHolder.element;
        if (value != null) {
            // Items store the duration chosen above, so non-scroll items expire after 4000 ms.
            this.active.add(new Item(cue, width, value, durationMs, viewport));
        }
    }
    
    private final Integer allocate(final PlayerDanmakuCue cue, final float width, final long durationMs, final float viewport, final int laneCount, final boolean antiOverlap) {
        // With no lanes nothing can be placed, and the callers then discard the cue.
        if (laneCount <= 0) {
            return null;
        }
        int i = 0;
    lanes:
        while (i < laneCount) {
            int lane;
            // Bottom cues search from the last lane upwards; every other mode searches from lane 0
            // downwards.
            if (ObjectUtils.equals(cue.getMode(), "bottom")) {
                lane = laneCount - i - 1;
            }
            else {
                lane = i;
            }
            final Iterator<Item> iterator = this.active.iterator();
            iterator.getClass();
            while (iterator.hasNext()) {
                final Item item = iterator.next();
                if (item.getLane() == lane) {
                    // An item that will have finished by the new cue's start time does not block
                    // the lane.
                    if (cue.getTimeMs() >= item.getCue().getTimeMs() + item.getDuration()) {
                        continue;
                    }
                    if (ObjectUtils.equals(cue.getMode(), "scroll") && ObjectUtils.equals(item.getCue().getMode(), "scroll")) {
                        final float tail = item.x(cue.getTimeMs()) + item.getWidth();
                        // The new cue's speed in px per ms, the same formula Item uses for a cue
                        // that is not the user's own.
                        final float velocity = (viewport + width) / durationMs;
                        // The lane is usable if the previous cue has fully entered and the new one cannot catch up with it
                        if (!(tail + 12.0f > viewport)
                                && (!(velocity > item.getVelocity()) || !(viewport - velocity * tail / item.getVelocity() < 12.0f))) {
                            continue;
                        }
                    }
                    // Any other overlap, such as a non-scroll pair or a failed spacing check,
                    // rejects this lane and moves to the next index.
                    i++;
                    continue lanes;
                }
            }
            return lane;
        }
        // When every lane is busy, anti-overlap returns null and the cue is dropped unless the
        // priority takeover applies. Otherwise the cue is stacked on lane cursor % laneCount: a
        // cursor of 7 with 3 lanes gives lane 1.
        if (antiOverlap) {
            return null;
        }
        return this.cursor % laneCount;
    }
    
    /**
     * Returns up to limit cues with fromMs <= time <= toMs in sorted order, independent of the
     * cursor. For times [100, 200, 300], the range 150..300 with limit 1 returns just [200].
     */
    public final List<PlayerDanmakuCue> upcoming(final long fromMs, final long toMs, final int limit) {
        final List<PlayerDanmakuCue> empty = Collections.emptyList();
        if (limit <= 0 || this.cues.isEmpty()) {
            return empty;
        }
        final int lowerBound = this.lowerBound(fromMs);
        if (lowerBound >= this.cues.size()) {
            return empty;
        }
        final int remaining = this.cues.size() - lowerBound;
        final ArrayList<PlayerDanmakuCue> list = new ArrayList<>(Math.min(limit, remaining));
        for (int index = lowerBound; index < this.cues.size() && this.cues.get(index).getTimeMs() <= toMs && list.size() < limit; ++index) {
            list.add(this.cues.get(index));
        }
        return list;
    }
    
    public final ArrayList<Item> getActive() {
        return this.active;
    }
    
    /**
     * Binary search for the first index whose time is >= timeMs, or size() when there is none; for
     * times [0, 500, 500, 900] and 500 it returns 1.
     */
    private final int lowerBound(final long timeMs) {
        int low = 0;
        int high = this.cues.size();
        while (low < high) {
            // This parses as (low + high) >>> 1, and the unsigned shift keeps mid correct even if
            // the sum overflows int.
            final int mid = low + high >>> 1;
            if (this.cues.get(mid).getTimeMs() < timeMs) {
                low = mid + 1;
            }
            else {
                high = mid;
            }
        }
        return low;
    }
    
    public final Long nextTimeMs() {
        // Time of the next unadmitted cue, or null once the cursor has passed the end of the list.
        final PlayerDanmakuCue playerDanmakuCue = CollectionsKt.getOrNull(this.cues, this.cursor);
        Long value;
        if (playerDanmakuCue != null) {
            value = (long) playerDanmakuCue.getTimeMs();
        }
        else {
            value = null;
        }
        return value;
    }

    /**
     * An admitted cue with its width, lane and duration fixed at admission; only the viewport
     * changes, when tick sees a resize.
     */
    public static final class Item {
        private final PlayerDanmakuCue cue;
        private final float width;
        private final int lane;
        private final long duration;
        private final String text;
        private final String glyphKey;
        private float viewport;

        public Item(final PlayerDanmakuCue cue, final float width, final int lane, final long duration, final float viewport) {
            this.cue = cue;
            this.width = width;
            this.lane = lane;
            this.duration = duration;
            this.text = cue.getDisplayText();
            // Items with the same colour and text share this key.
            this.glyphKey = cue.getColor() + "|" + this.text;
            this.viewport = viewport;
        }

        // Own cues start fully inside the viewport instead of at its right edge
        private final float getEntryX() {
            float viewport = this.viewport;
            if (this.cue.isOwn()) {
                viewport = viewport - this.width - 12.0f;
                // An own cue wider than the viewport starts at 0; a viewport of 300 with a width
                // of 400 gives 0.
                if (viewport < 0.0f) {
                    return 0.0f;
                }
            }
            return viewport;
        }

        public final PlayerDanmakuCue getCue() {
            return this.cue;
        }

        public final long getDuration() {
            return this.duration;
        }

        public final String getGlyphKey() {
            return this.glyphKey;
        }

        public final int getLane() {
            return this.lane;
        }

        public final String getText() {
            return this.text;
        }

        public final float getVelocity() {
            // Pixels per ms needed to move from the entry point until fully off the left edge;
            // viewport 1000, width 200 and duration 8000 give 0.15. It changes when the viewport
            // changes.
            return (this.getEntryX() + this.width) / this.duration;
        }

        public final float getViewport() {
            return this.viewport;
        }

        public final float getWidth() {
            return this.width;
        }

        public final void setViewport(final float viewport) {
            this.viewport = viewport;
        }

        public final float x(final long timeMs) {
            if (ObjectUtils.equals(this.cue.getMode(), "scroll")) {
                final float entryX = this.getEntryX();
                final float elapsed = timeMs - this.cue.getTimeMs();
                // Scroll cues move left from the entry point: with the numbers above, x is 1000 -
                // 0.15 * 4000 = 400 after 4000 ms.
                return entryX - this.getVelocity() * elapsed;
            }
            // Every other mode stays horizontally centred.
            return (this.viewport - this.width) / 2.0f;
        }
    }
}
