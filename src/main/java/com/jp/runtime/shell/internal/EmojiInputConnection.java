/*
 * Wraps an editor's InputConnection so that text deletions go first to an emoji-aware delete
 * helper. When that helper declines, the deletion passes to the wrapped connection. The
 * constructor also writes emoji metadata details into the EditorInfo extras for the input method.
 * It does so only when EmojiCompat is configured, its load state is 1 and an EditorInfo is given.
 */
package com.jp.runtime.shell.internal;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import java.nio.ByteBuffer;

public final class EmojiInputConnection extends InputConnectionWrapper {
    public final EditText mEditText;

    public EmojiInputConnection(EditText editText, InputConnection inputConnection, EditorInfo editorInfo) {
        // The second argument false makes the wrapper non-mutable, so the wrapped target passed
        // here cannot be replaced later.
        super(inputConnection, false);
        this.mEditText = editText;
        if (EmojiCompat.isConfigured()) {
            EmojiCompat emojiCompat = EmojiCompat.get();
            if (emojiCompat.getLoadState() == 1 && editorInfo != null) {
                // A fresh EditorInfo may have no extras Bundle, so one is created before the two
                // puts below use it.
                if (editorInfo.extras == null) {
                    editorInfo.extras = new Bundle();
                }
                EmojiConfigHolder emojiConfigHolder = emojiCompat.configHolder;
                emojiConfigHolder.getClass();
                BaseBundle bundle = editorInfo.extras;
                EmojiMetadataListHolder emojiMetadataListHolder = emojiConfigHolder.metadataHolder;
                EmojiMetadataList emojiMetadataList = (EmojiMetadataList) emojiMetadataListHolder.metadata;
                // Field 4 of the metadata table holds the version; 0 when absent
                int __offset = emojiMetadataList.__offset(4);
                // The version int is read from the metadata's backing buffer at the field offset
                // plus the table's base position.
                bundle.putInt("android.support.text.emoji.emojiCompat_metadataVersion", __offset != 0 ? ((ByteBuffer) emojiMetadataList.bb).getInt(__offset + emojiMetadataList.bb_pos) : 0);
                editorInfo.extras.putBoolean("android.support.text.emoji.emojiCompat_replaceAll", false);
            }
        }
    }

    @Override
    public final boolean deleteSurroundingText(int i, int i2) {
        // Because of the short-circuit, the wrapped connection deletes only when the helper
        // returns false. The final false makes the helper treat the lengths as chars, and the
        // code-point variant below passes true.
        return EmojiDeleteHelper.handleDelete(this, this.mEditText.getEditableText(), i, i2, false) || super.deleteSurroundingText(i, i2);
    }

    @Override
    public final boolean deleteSurroundingTextInCodePoints(int i, int i2) {
        return EmojiDeleteHelper.handleDelete(this, this.mEditText.getEditableText(), i, i2, true) || super.deleteSurroundingTextInCodePoints(i, i2);
    }
}
