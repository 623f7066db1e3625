/*
 * Decrypts AES-128-CBC HLS segments and parses local HLS media playlists into segment lists with
 * per-segment IVs. The parser works out each segment's IV from either an explicit `IV` attribute
 * or the media sequence number, so that the decrypt routines can use it later with the playlist's
 * key. Segments can be decrypted in memory or streamed file to file. Both paths try padded CBC
 * first and fall back to NoPadding.
 */
package com.jp.runtime.download;

import com.jp.bootstrap.internal.ExportLog;
import com.jp.bootstrap.internal.ByteStreams;
import com.jp.bootstrap.internal.LineIterator;
import com.jp.bootstrap.internal.NumericStrings;
import com.jp.bootstrap.internal.ObjectUtils;
import kotlin.text.StringsKt;
import com.jp.bootstrap.internal.StateSerializer;
import com.jp.bootstrap.internal.StringTrimmer;
import com.jp.bootstrap.internal.Throwables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class HlsGalleryCryptoKt {
    /**
     * Decrypt a single AES-128-CBC HLS segment, using the first 16 bytes of
     * [keyBytes] and [ivBytes].
     * Tries PKCS#5/PKCS#7 padding first; falls back to NoPadding.
     */
    public static final byte[] decryptHlsSegment(byte[] data, byte[] keyBytes, byte[] ivBytes)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        data.getClass();
        keyBytes.getClass();
        ivBytes.getClass();
        // Arrays.copyOf forces the key and IV to exactly 16 bytes: shorter input is zero-filled
        // and longer input is truncated, so AES-128 is always used.
        SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(keyBytes, 16), "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(Arrays.copyOf(ivBytes, 16));
        try {
            // Any failure here, including a bad-padding check, triggers the NoPadding retry; if
            // that also fails, its exception propagates and the first one is lost.
            return cipherBytes(data, secretKeySpec, ivParameterSpec, "AES/CBC/PKCS5Padding");
        } catch (Exception ignored) {
            return cipherBytes(data, secretKeySpec, ivParameterSpec, "AES/CBC/NoPadding");
        }
    }

    /**
     * Streaming version: decrypt `input` into `output` without holding the
     * whole segment in RAM.
     */
    public static final void decryptHlsSegmentTo(File input, File output, byte[] keyBytes, byte[] ivBytes) {
        // These getClass calls throw NullPointerException on null arguments before any file is
        // touched.
        input.getClass();
        output.getClass();
        keyBytes.getClass();
        ivBytes.getClass();
        // A stale output file is removed first, so an empty or missing result after the copy
        // reliably reflects this run.
        if (output.exists()) {
            output.delete();
        }
        SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(keyBytes, 16), "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(Arrays.copyOf(ivBytes, 16));
        try {
            cipherCopy(input, output, secretKeySpec, ivParameterSpec, "AES/CBC/PKCS5Padding");
        } catch (Exception paddedError) {
            // The partial output from the padded attempt is discarded before retrying so the
            // unpadded pass writes into a fresh file.
            if (output.exists()) {
                output.delete();
            }
            try {
                cipherCopy(input, output, secretKeySpec, ivParameterSpec, "AES/CBC/NoPadding");
            } catch (Exception unpaddedError) {
                if (output.exists()) {
                    output.delete();
                }
                // The padded attempt's failure is attached as suppressed so both causes are
                // visible in the single rethrown exception.
                Throwables.addSuppressed(unpaddedError, paddedError);
                throw unpaddedError;
            }
        }
        // An empty result is only logged, not thrown, so callers must check the output themselves.
        if (output.isFile() && output.length() > 0) {
            return;
        }
        ExportLog.warn("export_decrypt_empty");
    }

    private static final byte[] cipherBytes(byte[] data, SecretKeySpec secretKeySpec, IvParameterSpec ivParameterSpec, String transformation) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(transformation);
        // Mode 2 is Cipher.DECRYPT_MODE.
        cipher.init(2, secretKeySpec, ivParameterSpec);
        byte[] plain = cipher.doFinal(data);
        plain.getClass();
        return plain;
    }

    private static final void cipherCopy(File input, File output, SecretKeySpec secretKeySpec, IvParameterSpec ivParameterSpec, String transformation) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(2, secretKeySpec, ivParameterSpec);
            // Decryption happens lazily as the stream is read, so the whole segment is never held
            // in memory.
            CipherInputStream cipherInputStream = new CipherInputStream(new FileInputStream(input), cipher);
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(output);
                try {
                    ByteStreams.copy(cipherInputStream, fileOutputStream);
                } catch (Throwable copyError) {
                    try {
                        throw copyError;
                    } finally {
                        // closeFinally closes the output while keeping copyError as the primary
                        // exception; the input stream is closed the same way in the outer handler.
                        ObjectUtils.closeFinally(fileOutputStream, copyError);
                    }
                }
                fileOutputStream.close();
            } catch (Throwable error) {
                try {
                    throw error;
                } finally {
                    ObjectUtils.closeFinally(cipherInputStream, error);
                }
            }
            cipherInputStream.close();
        } catch (Throwable thrown) {
            // sneakyThrow lets checked I/O and crypto exceptions escape this undeclared method
            // unchanged; callers see them as thrown by decryptHlsSegmentTo.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Parse an already-fetched HLS media playlist. The key URI is kept only when
     * at least one segment is AES-128 encrypted; a key method other than NONE or
     * AES-128 clears the supported flag.
     */
    public static final LocalHlsPlaylist parseLocalHlsPlaylist(String text) {
        text.getClass();
        ArrayList<LocalHlsSegment> segments = new ArrayList<>();
        LineIterator lines = new LineIterator(text);
        byte[] explicitIv = null;
        String candidateKeyUri = null;
        String keyUri = null;
        long durationUs = 0;
        long mediaSequence = 0;
        boolean supported = true;
        boolean encrypted = false;
        while (lines.hasNext()) {
            String line = StringTrimmer.trim((String) lines.next()).toString();
            // Blank lines and discontinuity markers are skipped. Only `#EXTINF:` is matched
            // case-insensitively; the other tag prefixes must match exactly.
            if (line.length() != 0 && !line.equals("#EXT-X-DISCONTINUITY")) {
                if (StringsKt.startsWith(line, "#EXTINF:", true)) {
                    durationUs = extInfDurationUs(line);
                } else if (StringsKt.startsWith(line, "#EXT-X-MEDIA-SEQUENCE:", false)) {
                    Long sequence = StringsKt.toLongOrNull(StringTrimmer.trim(StringTrimmer.substringAfter(line, ':', line)).toString());
                    // A non-numeric media sequence falls back to 0.
                    mediaSequence = sequence != null ? sequence.longValue() : 0L;
                } else if (StringsKt.startsWith(line, "#EXT-X-KEY:", false)) {
                    String method = hlsAttribute(line, "METHOD");
                    if (StringsKt.equalsIgnoreCase(method, "NONE")) {
                        encrypted = false;
                        explicitIv = null;
                    } else if (StringsKt.equalsIgnoreCase(method, "AES-128")) {
                        String uri = JpFileDownloadsKt.attributeUri(line);
                        // A key tag with a blank URI keeps the previous candidate URI, so the last
                        // non-blank AES-128 URI wins.
                        if (!StringTrimmer.isBlank(uri)) {
                            candidateKeyUri = uri;
                        }
                        String ivAttribute = hlsAttribute(line, "IV");
                        explicitIv = StringTrimmer.isBlank(ivAttribute) ? null : parseHlsIv(ivAttribute);
                        encrypted = true;
                    } else {
                        explicitIv = null;
                        // Once an unknown method is seen, supported stays false for the rest of
                        // the playlist, even if a later key tag is valid.
                        supported = false;
                        encrypted = false;
                    }
                } else if (!StringsKt.startsWith(line, "#", false)) {
                    // Any non-tag line is a segment URI. Its IV is null when unencrypted,
                    // otherwise the explicit IV or the sequence IV. Example: media sequence 100
                    // and two segments already added gives sequenceIv(102). The count includes
                    // earlier unencrypted segments.
                    segments.add(new LocalHlsSegment(line, !encrypted ? null : explicitIv != null ? explicitIv : sequenceIv(mediaSequence + segments.size()), durationUs));
                    // Each segment's duration applies only to that segment.
                    durationUs = 0L;
                }
            }
        }
        boolean hasEncryptedSegment = false;
        if (!segments.isEmpty()) {
            for (LocalHlsSegment segment : segments) {
                if (segment.getIv() != null) {
                    hasEncryptedSegment = true;
                    break;
                }
            }
        }
        // The key URI is reported only when some segment actually carries an IV, so a playlist
        // whose key tags were all followed by METHOD=NONE yields a null key URI.
        if (hasEncryptedSegment) {
            keyUri = candidateKeyUri;
        }
        return new LocalHlsPlaylist(keyUri, segments, supported);
    }

    /** Default media-sequence IV: 16-byte big-endian of [sequence]. */
    public static final byte[] sequenceIv(long sequence) {
        byte[] iv = new byte[16];
        // Bytes are filled from the end, big-endian. The unsigned shift empties the long after
        // eight steps, so bytes 0 to 7 are always zero. Example: 258 gives iv[14]=1 and iv[15]=2.
        for (int i = 15; -1 < i; i--) {
            iv[i] = (byte) (sequence & 255);
            sequence >>>= 8;
        }
        return iv;
    }

    public static final byte[] parseHlsIv(String value) {
        int i;
        value.getClass();
        // An optional 0x or 0X prefix is removed; exactly 32 hex digits must remain, otherwise
        // null is returned.
        String hex = StringTrimmer.removePrefix(StringTrimmer.removePrefix(StringTrimmer.trim(value).toString(), "0x"), "0X");
        if (hex.length() != 32) {
            return null;
        }
        for (int index = 0; index < hex.length(); index++) {
            char charAt = hex.charAt(index);
            // The exclusive bounds ':' , 'g' and 'G' accept only 0-9, a-f and A-F.
            if (('0' > charAt || charAt >= ':') && (('a' > charAt || charAt >= 'g') && ('A' > charAt || charAt >= 'G'))) {
                return null;
            }
        }
        byte[] iv = new byte[16];
        for (i = 0; i < 16; i++) {
            int offset = i * 2;
            String pair = hex.substring(offset, offset + 2);
            StateSerializer.checkRadix(16);
            // Each pair of hex digits becomes one byte; values above 127 wrap to negative bytes by
            // the cast.
            iv[i] = (byte) Integer.parseInt(pair, 16);
        }
        return iv;
    }

    public static final String hlsAttribute(String line, String name) {
        line.getClass();
        name.getClass();
        // The text after the first colon is split on commas, so a quoted value that itself
        // contains a comma would be cut short.
        List<String> parts = (List<String>) StringTrimmer.split$default(StringTrimmer.substringAfter(line, ':', ""), new char[]{','}, 6);
        String prefix = name.concat("=");
        for (String part : parts) {
            String attribute = StringTrimmer.trim(part).toString();
            // Matching on "NAME=" rather than the bare name stops METHOD from matching a longer
            // attribute that starts with the same letters; the match ignores case.
            if (StringsKt.startsWith(attribute, prefix, true)) {
                String attributeValue = StringTrimmer.trim(StringTrimmer.substringAfter(attribute, '=', attribute)).toString();
                attributeValue.getClass();
                // Surrounding double quotes are stripped only when both ends carry one. Example:
                // URI="key.bin" returns key.bin.
                if (attributeValue.length() >= 2 && StringsKt.startsWith(attributeValue, "\"", false) && StringTrimmer.endsWith(attributeValue, "\"")) {
                    attributeValue = attributeValue.substring(1, attributeValue.length() - 1);
                }
                return attributeValue;
            }
        }
        // An absent attribute yields an empty string rather than null, which callers test with
        // isBlank or equalsIgnoreCase.
        return "";
    }

    /** Duration from an `#EXTINF:` line, in microseconds; 0 when missing or out of range. */
    public static final long extInfDurationUs(String line) {
        line.getClass();
        // The seconds field lies between the colon and the first comma. Example:
        // "#EXTINF:6.006,title" yields "6.006".
        String seconds = StringTrimmer.trim(StringTrimmer.substringBefore(StringTrimmer.substringAfter(line, ':', line), ',')).toString();
        seconds.getClass();
        Double d = null;
        try {
            if (NumericStrings.isDecimal(seconds)) {
                d = Double.parseDouble(seconds);
            }
        } catch (NumberFormatException ignored) {
        }
        // Non-positive values and values over one day (86400 s) are treated as missing.
        if (d == null || d.doubleValue() <= 0.0d || d.doubleValue() > 86400.0d) {
            return 0L;
        }
        // Example: 6.006 s becomes 6006000 µs. Math.rint rounds halves to the nearest even value.
        return (long) Math.rint(d.doubleValue() * 1000000.0d);
    }

    /** Rethrows any throwable without declaring checked exceptions. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original throwable is thrown as is; the
        // declared return type only lets callers write `throw sneakyThrow(...)`.
        throw (T) thrown;
    }
}
