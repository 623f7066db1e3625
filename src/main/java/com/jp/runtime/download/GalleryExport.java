/*
 * Decides when a stuck video export should be abandoned, checks whether an exported file looks
 * like a finished MP4, and measures a directory's source files. giveUp derives its hard limit from
 * hardDeadlineMillis. All methods are stateless and reached through INSTANCE.
 */
package com.jp.runtime.download;

import com.jp.bootstrap.internal.ObjectUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Policy for exporting a downloaded video: deadlines, output validation and
 * source size accounting.
 */
public final class GalleryExport {
    public static final int $stable = 0;

    private GalleryExport() {}

    public static final long STARTUP_GRACE_MS = 20_000L;   // no progress ever → give up
    public static final long STALL_AFTER_MOVE_MS = 20_000L; // progress stops after it moved
    public static final GalleryExport INSTANCE = new GalleryExport();

    /** Wall-clock cap by source size: 12 min base + 1 min per full 3 MiB, clamped to [12, 45]. */
    public final long hardDeadlineMillis(long droppedSourceBytes) {
        // Negative sizes count as zero. For example, 10 MiB is 10,485,760 bytes, which holds three
        // full 3 MiB steps, giving 15 minutes or 900,000 ms; the 45-minute cap is reached at 99
        // MiB.
        long bytes = droppedSourceBytes < 0L ? 0L : droppedSourceBytes;
        long minutes = bytes / 3_145_728L + 12L;
        if (minutes < 12L) minutes = 12L;
        if (minutes > 45L) minutes = 45L;
        return minutes * 60_000L;
    }

    /**
     * Decide whether to give up the stuck export, or null to keep waiting. Hard
     * deadline first (always wins), else the no-progress startup grace, else the
     * stall guard once progress has moved then stops.
     */
    public final String giveUp(long elapsedMillis, long timeSinceProgressMoveMillis,
                               boolean progressEverMoved, long droppedSourceBytes) {
        // Checks run in order, so an elapsed time past the deadline reports export_timeout even
        // when a stall also holds; with zero source bytes that happens at 720,000 ms.
        if (elapsedMillis >= hardDeadlineMillis(droppedSourceBytes)) return "export_timeout";
        // The two stall checks are split on progressEverMoved: before any move only elapsed time
        // matters, and afterwards only the gap since the last move.
        if (!progressEverMoved && elapsedMillis >= STARTUP_GRACE_MS) return "export_transcode_stalled";
        if (progressEverMoved && timeSinceProgressMoveMillis >= STALL_AFTER_MOVE_MS) return "export_transcode_stalled";
        return null;
    }

    /**
     * A closed MP4 has a plausible top-level box header (size dword, then the
     * four-cc 'ftyp' at offset 4). A partial/corrupt container fails this.
     */
    public final boolean isClosedMp4(java.io.File file) {
        try {
            // Missing paths, directories and files of 1,024 bytes or less are rejected before the
            // file is opened.
            if (!file.isFile() || file.length() <= 1_024L) return false;
            byte[] head = new byte[8];
            try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
                int n = in.read(head);
                // A single read that returns fewer than 8 bytes is treated as not closed.
                if (n < 8) return false;
                String tag = new String(head, 4, 4, java.nio.charset.StandardCharsets.UTF_8);
                return tag.equals("ftyp");
            }
        } catch (IOException e) {
            // The IOException leaves unchecked, so callers receive it without a throws clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * Sums the sizes of the regular files in the directory, excluding
     * video.mp4, video.part.mp4 and gallery.m3u8.
     */
    public final long sourceBytes(java.io.File videoDir) {
        long total = 0L;
        java.io.File[] files = videoDir.listFiles();
        // listFiles gives null for a non-directory or an I/O failure, which counts as no source
        // bytes.
        if (files == null) return 0L;
        for (java.io.File file : files) {
            // Subdirectories are skipped, so only top-level files count.
            if (!file.isFile()) continue;
            String name = file.getName();
            if (ObjectUtils.equals(name, "video.mp4") || ObjectUtils.equals(name, "video.part.mp4") || ObjectUtils.equals(name, "gallery.m3u8")) continue;
            total += file.length();
        }
        return total;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns; the RuntimeException return type lets call sites write throw
        // sneakyThrow(e), so the compiler sees that control ends there.
        throw (T) thrown;
    }
}
