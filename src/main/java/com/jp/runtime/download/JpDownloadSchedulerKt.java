/*
 * Chooses which download admissions may transfer at once, and numbers the ones left waiting.
 * selectDownloadAdmissions indexes the rows by id and then takes one of two paths. With a visible
 * queue, it first fills slots from rows picked against the visible set in start-time order, then
 * tops up from the visible queue order. Otherwise it takes rows that pass the user-pause filter,
 * ordered by the stop and start-time keys. selectQueuePositions builds a map from id to a 1-based
 * position. The small key and predicate methods are reached through their public twins, and the
 * last two methods map stop reasons.
 */
package com.jp.runtime.download;

import com.jp.bootstrap.internal.AdaptedFunction;
import com.jp.bootstrap.internal.AdmissionFilter;
import com.jp.bootstrap.internal.BatchCounts;
import com.jp.bootstrap.internal.CollectionOps;
import com.jp.bootstrap.internal.DownloadSequence;
import com.jp.bootstrap.internal.FilteringSequence;
import com.jp.bootstrap.internal.HeaderUtils;
import com.jp.bootstrap.internal.IterableSequence;
import com.jp.bootstrap.internal.KeySelector;
import com.jp.bootstrap.internal.ListBuilder;
import com.jp.bootstrap.internal.Mapper;
import com.jp.bootstrap.internal.ManagerLookup;
import com.jp.bootstrap.internal.MapUtilsKt;
import com.jp.bootstrap.internal.MappingSequence;
import com.jp.bootstrap.internal.SequenceFactoryKt;
import com.jp.bootstrap.internal.SequenceOps;
import com.jp.bootstrap.internal.StopAwareFilter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class JpDownloadSchedulerKt {
    /**
     * Stop reason 1 is the value that isNotUserPaused excludes and that nextIdleStopReason can
     * keep; reason 0 counts as idle or transferring in the checks below.
     */
    public static final int DOWNLOAD_STOP_REASON_USER_PAUSED = 1;

    /**
     * Stop reason 2 is kept in the queue by selectQueuePositions and is what nextIdleStopReason
     * returns in every case but one.
     */
    public static final int DOWNLOAD_STOP_REASON_QUEUED = 2;

    /**
     * Returns the admitted ids in insertion order, at most maxActive of them, because each take
     * step is bounded by the slots still free.
     */
    public static final Set<String> selectDownloadAdmissions(
            final List<DownloadAdmission> rows,
            final boolean visibleQueue,
            final boolean liveFirst,
            final List<String> queueVisibleOrder,
            int maxActive) {
        // A zero or negative limit still admits one download, and the clamp keeps maxActive -
        // prioritySet.size() from going negative further down.
        if (maxActive < 1) maxActive = 1;
        // The capacity is the sized estimate, but never below 16; the LinkedHashMap keeps row
        // order, and a later row with the same id replaces the earlier one.
        final Map<String, DownloadAdmission> byId = new LinkedHashMap<String, DownloadAdmission>(
                HeaderUtils.mapCapacity(MapUtilsKt.collectionSizeOrDefault(rows, 10)) < 16
                        ? 16
                        : HeaderUtils.mapCapacity(MapUtilsKt.collectionSizeOrDefault(rows, 10)));
        final Iterator<DownloadAdmission> it = rows.iterator();
        while (it.hasNext()) { final Object element = it.next(); byId.put(((DownloadAdmission) element).getId(), (DownloadAdmission) element); }
        final Set<String> selected;
        if (visibleQueue) {
            // Resolves an id of the visible queue to its admission, or null when the id is unknown.
            final class PriorityLookup extends AdaptedFunction implements Mapper {
                PriorityLookup(final Object map) {
                    super(1, 0, Map.class, map, "get", "get(Ljava/lang/Object;)Ljava/lang/Object;");
                }

                public final DownloadAdmission invoke(final String id) {
                    return (DownloadAdmission) ((Map) receiver).get(id);
                }

                @Override
                public Object invoke(final Object o) {
                    return invoke((String) o);
                }
            }
            // Maps each id in queueVisibleOrder to its row, drops ids with no row, then maps back
            // to ids, so visibleIds is the visible order limited to ids that exist in rows.
            final List<String> visibleIds = SequenceOps.toList(SequenceOps.map(SequenceOps.mapNotNull(new DownloadSequence(0, queueVisibleOrder), new PriorityLookup(byId)), PriorityIdGetter.INSTANCE));
            final Set<String> visible = CollectionOps.toSet(visibleIds);
            final Set<String> prioritySet = new LinkedHashSet<String>();
            // First pass: rows that pass AdmissionFilter against the visible set, passed with a
            // comparator on ascending start time and capped at maxActive.
            final Iterator liveIt = SequenceOps.take(new MappingSequence(4, new FilteringSequence(new DownloadSequence(0, rows), true, new AdmissionFilter(1, visible)), new Comparator() {
                @Override
                public final int compare(Object t, Object t2) { return Long.valueOf(((DownloadAdmission) t).getStartTimeMs()).compareTo(((DownloadAdmission) t2).getStartTimeMs()); }
            }), maxActive).iterator();
            while (liveIt.hasNext()) { prioritySet.add(((DownloadAdmission) liveIt.next()).getId()); }
            // Second pass: fills the remaining slots with visible ids, in queue order, that pass
            // ManagerLookup against prioritySet; for example, maxActive 3 with one id from the
            // first pass leaves 2 slots.
            final Iterator visibleIt = SequenceOps.take(new FilteringSequence(new DownloadSequence(0, visibleIds), true, new ManagerLookup(15, prioritySet)), maxActive - prioritySet.size()).iterator();
            while (visibleIt.hasNext()) { prioritySet.add((String) visibleIt.next()); }
            selected = prioritySet;
        } else {
            // Without a visible queue, rows are filtered by StopAwareFilter using liveFirst, given
            // the two key selectors for ordering, capped at maxActive and mapped to their ids.
            final Set<String> startId = new LinkedHashSet<String>();
            final MappingSequence startIds = SequenceOps.map(SequenceOps.take(new MappingSequence(4, new FilteringSequence(new DownloadSequence(0, rows), true, new StopAwareFilter(0, liveFirst)), SequenceFactoryKt.compareBy(new KeySelector(3), new KeySelector(4))), maxActive), JpDownloadSchedulerKt$selectDownloadAdmissions$9.INSTANCE);
            // Reads the source sequence and applies the transformer by hand, so each kept row adds
            // its id to startId in order.
            final Iterator startIt = ((IterableSequence) startIds.source).iterator();
            while (startIt.hasNext()) { startId.add((String) ((Mapper) startIds.transformer).invoke(startIt.next())); }
            selected = startId;
        }
        return selected;
    }

    /**
     * True for a row whose id was selected and whose stop reason is 0; a null row fails at
     * getClass with a NullPointerException.
     */
    private static final boolean isSelectedIdleAdmission(final Set<String> selected, final DownloadAdmission row) { row.getClass(); return selected.contains(row.getId()) && row.getStopReason() == 0; }

    // Entry point for the lambda classes of this file.
    public static boolean admissionSelectedIdle(final Set selected, final DownloadAdmission row) { return isSelectedIdleAdmission(selected, row); }

    /**
     * True when dir is not yet in visiting; a null dir throws at getClass.
     */
    private static final boolean isNotInSet(final LinkedHashSet<String> visiting, final String dir) { dir.getClass(); return !visiting.contains(dir); }

    // Entry point for the lambda classes of this file.
    public static boolean idNotSelected(final LinkedHashSet visiting, final String dir) { return isNotInSet(visiting, dir); }

    /**
     * With liveFirst every row passes; otherwise rows with stop reason 1 are left out.
     */
    private static final boolean isNotUserPaused(final boolean liveFirst, final DownloadAdmission row) { row.getClass(); return liveFirst || row.getStopReason() != 1; }

    // Entry point for the lambda classes of this file.
    public static boolean admissionNotUserPaused(final boolean liveFirst, final DownloadAdmission row) { return isNotUserPaused(liveFirst, row); }

    /**
     * The key is false for stop reason 0 and true otherwise; since false sorts before true, rows
     * with no stop reason come first.
     */
    private static final Comparable stopSortKey(final DownloadAdmission row) { row.getClass(); return row.getStopReason() != 0; }

    // Entry point for the lambda classes of this file.
    public static Comparable admissionStopKey(final DownloadAdmission row) { return stopSortKey(row); }

    /**
     * Boxed start time, so earlier starts sort first.
     */
    private static final Comparable startTimeSortKey(final DownloadAdmission row) { row.getClass(); return row.getStartTimeMs(); }

    // Entry point for the lambda classes of this file.
    public static Comparable admissionStartTimeKey(final DownloadAdmission row) { return startTimeSortKey(row); }

    /**
     * Builds a map from id to a 1-based position. With queueVisibleOrder the order follows queue
     * and skips ids that have no row; otherwise rows with stop reason 0 or 2 are sorted by key
     * selectors 1 and 2. For example, queue [a, x, b] with rows a and b gives {a=1, b=2}.
     */
    public static final Map<String, Integer> selectQueuePositions(final List<DownloadAdmission> rows, final boolean queueVisibleOrder, final List<String> queue) {
        final List<DownloadAdmission> ordered;
        if (queueVisibleOrder) {
            final Map<String, DownloadAdmission> byId = new LinkedHashMap<String, DownloadAdmission>(
                    HeaderUtils.mapCapacity(MapUtilsKt.collectionSizeOrDefault(rows, 10)) < 16
                            ? 16
                            : HeaderUtils.mapCapacity(MapUtilsKt.collectionSizeOrDefault(rows, 10)));
            final Iterator<DownloadAdmission> it = rows.iterator();
            while (it.hasNext()) { final Object element = it.next(); byId.put(((DownloadAdmission) element).getId(), (DownloadAdmission) element); }
            final List<DownloadAdmission> lookup = new ArrayList<DownloadAdmission>();
            final Iterator<String> qIt = queue.iterator();
            while (qIt.hasNext()) { final DownloadAdmission visible = byId.get(qIt.next()); if (visible != null) lookup.add(visible); }
            ordered = lookup;
        } else {
            final List<DownloadAdmission> queued = new ArrayList<DownloadAdmission>();
            final Iterator<DownloadAdmission> oIt = rows.iterator();
            while (oIt.hasNext()) { final Object element = oIt.next(); final DownloadAdmission row = (DownloadAdmission) element; if (row.getStopReason() == 0 || row.getStopReason() == 2) queued.add(row); }
            ordered = CollectionOps.sortedWith(queued, SequenceFactoryKt.compareBy(new KeySelector(1), new KeySelector(2)));
        }
        int index = 0;
        final List<BatchCounts> transferQueue = new ArrayList<BatchCounts>(MapUtilsKt.collectionSizeOrDefault(ordered, 10));
        final Iterator<DownloadAdmission> it2 = ordered.iterator();
        while (it2.hasNext()) {
            final List<BatchCounts> out = transferQueue;
            final int position = index + 1;
            // index turns negative only after the int count overflows past Integer.MAX_VALUE
            // entries.
            if (index < 0) {
                ListBuilder.throwIndexOverflow();
                throw null;
            }
            final Integer next = position;
            out.add(new BatchCounts(((DownloadAdmission) it2.next()).getId(), next));
            index = position;
        }
        return HeaderUtils.toMap(transferQueue);
    }

    /**
     * Same stop key as stopSortKey, used for the queue ordering: reason 0 sorts first.
     */
    private static final Comparable queueStopSortKey(final DownloadAdmission row) { row.getClass(); return row.getStopReason() != 0; }

    // Entry point for the lambda classes of this file.
    public static Comparable queueStopKey(final DownloadAdmission row) { return queueStopSortKey(row); }

    /**
     * Ascending start-time key, used for the queue ordering.
     */
    private static final Comparable startTimeOrderSortKey(final DownloadAdmission row) { row.getClass(); return row.getStartTimeMs(); }

    // Entry point for the lambda classes of this file.
    public static Comparable queueStartTimeKey(final DownloadAdmission row) { return startTimeOrderSortKey(row); }

    /**
     * Only reason 0 keeps transferring on resume; 1, 2 and every other value do not.
     */
    public static final boolean resumeShouldKeepTransferring(final int reason) { return reason == 0; }

    /**
     * The result stays 1 only when current is 1 and keepState is false; every other case gives 2,
     * for example (false, 1) gives 1, (true, 1) gives 2 and (false, 0) gives 2.
     */
    public static final int nextIdleStopReason(final boolean keepState, final int current) { return (current == 1 && !keepState) ? 1 : 2; }
}
