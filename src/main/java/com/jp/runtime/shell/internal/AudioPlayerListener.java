/*
 * Declares one callback per audio playback event: sink and decoder errors, underruns, position,
 * input and output format changes, decoder setup, name and counters, enabling and disabling,
 * session id and skip-silence changes. Implementers must supply every method, since none has a
 * default body.
 */
package com.jp.runtime.shell.internal;

/**
 * A listener for audio playback events.
 */
public interface AudioPlayerListener {

    void onAudioSinkError(Exception exception);

    void onAudioUnderrun(long value);

    void onAudioDecoderError(Exception exception);

    void onAudioPositionChanged(int value, long first, long second);

    void onAudioInputFormatChanged(AudioTrackInfo info);

    void onAudioDecoderInitializedAt(long first, long second, String name);

    void onAudioFormatChanged(AudioTrackInfo info);

    void onAudioDecoderCounters(DecoderCounterSet counters);

    void onAudioDisabled(DecoderCounterSet counters);

    void onAudioSessionIdChanged(int audioSessionId);

    void onSkipSilenceEnabledChanged(boolean enabled);

    void onAudioDecoderName(String name);

    void onAudioEnabled(StreamFormat format, ReuseEvaluation evaluation);

    void onAudioSinkEvent(AudioSinkEvent event);
}
