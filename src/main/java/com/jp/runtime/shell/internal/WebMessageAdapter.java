/*
 * Multi-role adapter in which kind and the constructor used decide what the single target object
 * is, and each method casts target to the type it needs. A method called on an instance built for
 * another role would throw a ClassCastException. It passes WebView web messages to the local web
 * runtime and forwards menu close, open, hover and selection events. It also builds arc segments
 * from keyframes, serves as a one-event cue list, labels media tracks from language and role
 * flags, and adjusts draw transforms.
 */
package com.jp.runtime.shell.internal;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;

import com.jp.app.R;
import com.jp.runtime.web.TrustedLocalWebRuntime;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;

public class WebMessageAdapter implements WebMessageListenerBoundaryInterface, MenuCloseCallback, MenuStateCallback,
        PageScrollListener, MenuHoverListener, TimedCueList, SourceFactory {

    /**
     * Role selector; the single-int constructor builds target from it, and toString treats 25
     * specially.
     */
    public final int kind;

    /**
     * Backing object whose runtime type depends on kind; every method casts it without checking.
     */
    public Object target;

    public WebMessageAdapter(int kind2) {
        kind = kind2;
        // The kind selects which backing object this instance wraps.
        switch (kind2) {
            // Kinds 7, 10, 16, 19 and 25 each get a fresh empty holder, list, map, cache or
            // depth-ordered set; any other kind gets a node provider that refers back to this
            // adapter.
            case 7:
                target = new AtomicReference<>(null);
                return;
            case 10:
                target = new CopyOnWriteArrayList<>();
                return;
            case 16:
                target = new HashMap<>();
                return;
            case 19:
                target = new PreloadCache(24);
                return;
            case 25:
                target = new OrderedNodeSet(ComposableLambdaFactory.depthOrder);
                return;
            default:
                // API 26 and later use the newer provider; older releases use the API 19 one.
                if (Build.VERSION.SDK_INT >= 26) {
                    target = new NodeProviderApi26(this);
                } else {
                    target = new NodeProviderApi19(this);
                }
                return;
        }
    }

    /**
     * Sets only kind and leaves target null; the flag has no effect.
     */
    public WebMessageAdapter(int kind2, boolean z) {
        kind = kind2;
    }

    /**
     * Stores the given object as target unchanged; later methods cast it to whatever their role
     * expects.
     */
    public WebMessageAdapter(int types, Object owner) {
        kind = types;
        target = owner;
    }

    /**
     * Builds kind 6 with one row of ArcSegments for each gap between consecutive keyframe times.
     * Each row holds one segment per x/y value pair. Two times give one row, so values needs one
     * array per time.
     */
    public WebMessageAdapter(int[] modes, float[] times, float[][] values) {
        kind = 6;
        int segmentCount = times.length - 1;
        ArcSegment[][] segments = new ArcSegment[segmentCount][];
        int lastMode = 1;
        int mode = 1;
        int next;
        for (int index = 0; index < segmentCount; index = next) {
            // Input modes 0, 4 and 5 map to 3, 4 and 5, and 1 or 2 are kept. Mode 3 flips away
            // from the last 1 or 2 mode, starting from 1, so modes 3,3,1,3 give 2,1,1,2. Unknown
            // modes reuse the previous mode.
            switch (modes[index]) {
                case 0:
                    mode = 3;
                    break;
                case 1:
                    lastMode = 1;
                    mode = lastMode;
                    break;
                case 2:
                    lastMode = 2;
                    mode = lastMode;
                    break;
                case 3:
                    lastMode = lastMode != 1 ? 1 : 2;
                    mode = lastMode;
                    break;
                case 4:
                    mode = 4;
                    break;
                case 5:
                    mode = 5;
                    break;
                default:
                    break;
            }
            float[] startValues = values[index];
            next = index + 1;
            float[] endValues = values[next];
            float startTime = times[index];
            float endTime = times[next];
            // Pair count rounds up, so four values give two pairs, at indices 0-1 and 2-3.
            int pairCount = startValues.length / 2 + startValues.length % 2;
            ArcSegment[] row = new ArcSegment[pairCount];
            for (int pair = 0; pair < pairCount; pair++) {
                int xIndex = pair * 2;
                int yIndex = xIndex + 1;
                // Each segment runs from startTime to endTime and moves one x/y pair from its
                // start values to the matching end values.
                row[pair] = new ArcSegment(mode, startTime, endTime, startValues[xIndex], startValues[yIndex],
                        endValues[xIndex], endValues[yIndex]);
            }
            segments[index] = row;
        }
        target = segments;
    }

    public WebMessageAdapter(IndexedEntry[] collection) {
        kind = 22;
        // Arrays.copyOf copies only references, so the entries the caller passed are themselves
        // updated with their index, default control keys and empty defaults.
        target = (IndexedEntry[]) Arrays.copyOf(collection, collection.length);
        for (int i = 0; i < collection.length; i++) {
            IndexedEntry entry = ((IndexedEntry[]) target)[i];
            LoadControlKeys defaultKeys = LoadControlKeys.DEFAULT;
            entry.index = i;
            entry.controlKeys = defaultKeys;
            entry.defaults = EmptyDefaults.instance;
        }
    }

    public WebMessageAdapter(TextView text) {
        kind = 29;
        target = new TextEmojiSupport(text);
    }

    public WebMessageAdapter(EditText formatter) {
        kind = 28;
        target = new PreloadCache(formatter, 15);
    }

    public WebMessageAdapter(Resources textTracks) {
        kind = 23;
        // getClass() throws at once on null, so a kind-23 adapter always holds Resources for the
        // track-label methods.
        textTracks.getClass();
        target = textTracks;
    }

    @Override
    public String[] getSupportedFeatures() {
        // Features reported to the WebView boundary: the message listener and array-buffer
        // payloads.
        return new String[]{"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    }

    @Override
    public void onPostMessage(WebView view, InvocationHandler boundaryInterfaceReflection, Uri sourceOrigin, boolean isMainFrame,
            InvocationHandler replyProxy) {
        // Unwraps the boundary message and, if a payload can be read, hands it to the local
        // runtime together with the origin, frame flag and a reply channel; target must be a
        // MessageTarget.
        WebMessageBoundaryInterface webMessage = (WebMessageBoundaryInterface) ComposableLambdaFactory.castBoundary(
                WebMessageBoundaryInterface.class, boundaryInterfaceReflection);

        // 1. Extract Ports
        InvocationHandler[] portInvocationHandlers = webMessage.getPorts();
        PortWrapper[] portRecords = new PortWrapper[portInvocationHandlers.length];

        for (int i = 0; i < portInvocationHandlers.length; i++) {
            InvocationHandler portHandler = portInvocationHandlers[i];
            PortWrapper portRecord = new PortWrapper(13, false);

            portRecord.delegate = (WebMessagePortBoundaryInterface) ComposableLambdaFactory.castBoundary(
                    WebMessagePortBoundaryInterface.class, portHandler);

            portRecords[i] = portRecord;
        }

        // 2. Extract Message
        ReceivedMessage messageRecord = null;
        // With array-buffer support, payload type 0 is read as text and 1 as bytes. Any other type
        // leaves messageRecord null, so nothing is dispatched. Without that support the legacy
        // string data is used.
        if (WebFeatures.arrayBufferMessages.isSupported()) {
            WebMessagePayloadBoundaryInterface payloadBoundaryInterface = (WebMessagePayloadBoundaryInterface) ComposableLambdaFactory.castBoundary(WebMessagePayloadBoundaryInterface.class, webMessage.getMessagePayload());
            // switch type
            switch (payloadBoundaryInterface.getType()) {
                case 0:
                    String asString = payloadBoundaryInterface.getAsString();
                    messageRecord = new ReceivedMessage(asString);
                    break;
                case 1:
                    byte[] buffer = payloadBoundaryInterface.getAsArrayBuffer();
                    messageRecord = new ReceivedMessage(buffer);
                    break;
                default:
                    break;
            }
        } else {
            String msg = webMessage.getData();
            messageRecord = new ReceivedMessage(msg);
        }

        if (messageRecord != null) {
            JsReplyProxyBoundaryInterface replyProxyBoundaryInterface = (JsReplyProxyBoundaryInterface) ComposableLambdaFactory.castBoundary(JsReplyProxyBoundaryInterface.class, replyProxy);

            // getOrCreatePeer keeps one JsReplyChannel per reply proxy and runs the lambda only
            // when none exists yet, so repeated messages over the same proxy share a channel.
            JsReplyChannel peer = (JsReplyChannel) replyProxyBoundaryInterface.getOrCreatePeer(
                    () -> new JsReplyChannel(replyProxyBoundaryInterface));

            TrustedLocalWebRuntime.handleWebMessage(((MessageTarget) target).owner, view, messageRecord, sourceOrigin, isMainFrame, peer);
        }
    }

    @Override
    public void onCloseMenu(MenuModel menu, boolean useActionBar) {
        // Closing a submenu also closes the root of its parent menu before the presenter's
        // callback, if set, is told about the close.
        if (menu instanceof SubMenuModel) {
            SubMenuModel subMenu = (SubMenuModel) menu;
            subMenu.parentMenu.getRootMenu().close(false);
        }
        MenuCloseCallback callback = ((MenuBarPresenter) target).callback;
        if (callback != null) {
            callback.onCloseMenu(menu, useActionBar);
        }
    }

    @Override
    public void onMenuModeChange(MenuModel submenu) {
        // Forwarded only when the menu view's field E holds a callback.
        ToolbarMenuCallback menuBuilderCallback = ((ActionMenuView) target).E;
        if (menuBuilderCallback != null) {
            menuBuilderCallback.onMenuModeChange(submenu);
        }
    }

    public void onExtraEvent(int einkRefreshStatus, NodeInfo nc, String subType, Bundle extras) {
    }

    @Override
    public boolean onMenuItemSelected(MenuModel menu, MenuItem menuItem) {
        // Returns false in every path, so selection is never reported as handled here.
        MenuItemClickListener manager = ((ActionMenuView) target).J;
        if (manager != null) {
            ToolbarMenuCallback callback = (ToolbarMenuCallback) manager;
            Iterator iter = callback.owner.menuHost.providers.iterator();
            if (iter.hasNext()) {
                iter.next().getClass();
                CoroutineFailure.unreachable();
            }
        }
        return false;
    }

    @Override
    public void onItemHoverExit(MenuModel menu, MenuItem item) {
        CascadingPopup popup = (CascadingPopup) target;
        // Cancels any delayed submenu task that onItemHoverEnter posted with this menu as its
        // token.
        popup.hoverHandler.removeCallbacksAndMessages(menu);
    }

    @Override
    public int getNextEventTimeIndex(long positionMs) {
        // Acts as a cue list with a single event at time 0: positions before 0 point to index 0,
        // and 0 or later means no further event (-1).
        return positionMs >= 0L ? -1 : 0;
    }

    @Override
    public long getEventTime(int index) {
        // Only index 0 is valid, matching getEventTimeCount of 1, and its time is 0.
        op1.d(index == 0);
        return 0L;
    }

    @Override
    public void onScrollStateChanged(int wakeLocks) {
    }

    @Override
    public void onPageSelected(int index) {
    }

    @Override
    public void onPageScrolled(int index, float volume) {
    }

    @Override
    public List getCues(long positionMs) {
        // From time 0 onward the whole target list is active; before that no cues apply.
        return positionMs >= 0L ? (List) target : Collections.emptyList();
    }

    public void addNode(LayoutElement node) {
        // Only attached nodes may enter the depth-ordered set; StateChecks.fail is called before
        // the add for an unattached one.
        if (!node.isAttached()) {
            StateChecks.fail("DepthSortedSet.add called on an unattached node");
        }
        ((OrderedNodeSet) target).add(node);
    }

    public boolean removeNode(LayoutElement node) {
        // Same attached-node check as addNode, done before the removal.
        if (!node.isAttached()) {
            StateChecks.fail("DepthSortedSet.remove called on an unattached node");
        }
        return ((OrderedNodeSet) target).remove(node);
    }

    public boolean onCommand(int seekBarProgressChange, int width, Bundle seekBarWidth) {
        return false;
    }

    @Override
    public ReadableSource createSource() {
        // Each call gives a new source over the same PreloadCache held in target.
        return new CachedReadableSource((PreloadCache) target);
    }

    @Override
    public int getEventTimeCount() {
        return 1;
    }

    @Override
    public void onItemHoverEnter(MenuModel menu, MenuItemModel menuItem) {
        CascadingPopup popup = (CascadingPopup) target;
        // A null token removes every pending callback, so earlier hover tasks are dropped before a
        // new one is considered.
        popup.hoverHandler.removeCallbacksAndMessages(null);
        ArrayList<ShownMenuInfo> submenuParentMenuItems = popup.showingMenus;
        int subItemIndex = -1;
        int i = 0;
        int size = submenuParentMenuItems.size();
        // Linear search for the hovered menu among the menus currently shown.
        while (true) {
            if (i >= size) {
                break;
            } else if (menu == submenuParentMenuItems.get(i).menu) {
                subItemIndex = i;
                break;
            } else {
                i++;
            }
        }
        // A hovered menu that is not shown gets no delayed task.
        if (subItemIndex == -1) {
            return;
        }
        int nextIndex = subItemIndex + 1;
        // The menu shown after the hovered one, or null when the hovered one is last; for example,
        // hovering menu 0 of two shown menus passes menu 1.
        ShownMenuInfo nextInfo = nextIndex < submenuParentMenuItems.size() ? submenuParentMenuItems.get(nextIndex) : null;
        HoverSubmenuTask menuRunnable = new HoverSubmenuTask(this, nextInfo, menuItem, menu);
        // The task runs 200 ms later, and the hovered menu is its token so onItemHoverExit can
        // cancel it.
        popup.hoverHandler.postAtTime(menuRunnable, menu, SystemClock.uptimeMillis() + 200);
    }

    @Override
    public boolean onOpenSubMenu(MenuModel subMenu) {
        MenuBarPresenter closeMenuListener = (MenuBarPresenter) target;
        // The presenter's own menu is not forwarded. Any other menu must be a SubMenuModel, or the
        // cast throws, and the callback's answer is returned.
        if (subMenu != closeMenuListener.menu) {
            MenuItemModel item = ((SubMenuModel) subMenu).item;
            MenuCloseCallback callback = closeMenuListener.callback;
            if (callback != null) {
                return callback.onOpenSubMenu(subMenu);
            }
        }
        return false;
    }

    /**
     * Builds a label from the language display name followed by role labels, falling back to the
     * label field b and then to an empty string.
     */
    public String formatTrackLabel(zl0 saveMetadata) {
        String trackName = "";

        String language = saveMetadata.d;
        // An empty language or "und" (undetermined in BCP 47) adds no name.
        if (!TextUtils.isEmpty(language) && !"und".equals(language)) {
            Locale languageLocaleForTag = Locale.forLanguageTag(language);
            Locale locale = TimeUtils.displayLocale();
            trackName = languageLocaleForTag.getDisplayName(locale);

            if (!TextUtils.isEmpty(trackName)) {
                try {
                    // Upper-cases only the first code point in the display locale, so a surrogate
                    // pair stays whole; for example "français" becomes "Français".
                    int codepointAt = trackName.offsetByCodePoints(0, 1);
                    String substring = trackName.substring(0, codepointAt);
                    String substring2 = substring.toUpperCase(locale);
                    trackName = substring2 + trackName.substring(codepointAt);
                } catch (IndexOutOfBoundsException e) {
                }
            } else {
                trackName = "";
            }
        }

        String formattedRole = getRoleLabels(saveMetadata);

        // Empty parts are skipped, so without a language the label is just the roles.
        String resolvedName = joinNonEmpty(trackName, formattedRole);
        String label = saveMetadata.b;
        return TextUtils.isEmpty(resolvedName) ? (TextUtils.isEmpty(label) ? "" : label) : resolvedName;
    }

    /**
     * Collects role names from bit flags in fixed order: 2 alternate, 4 supplementary, 8
     * commentary, and 0x40 or 0x400 closed captions. For example, flags 0x0A give the alternate
     * and commentary strings joined; target must be Resources.
     */
    public String getRoleLabels(zl0 saveMetadata) {
        Resources resources = (Resources) target;
        String trackName = "";
        int roleFlags = saveMetadata.f;
        if ((roleFlags & 2) != 0) {
            trackName = resources.getString(R.string.exo_track_role_alternate);
        }
        if ((roleFlags & 4) != 0) {
            trackName = joinNonEmpty(trackName, resources.getString(R.string.exo_track_role_supplementary));
        }
        if ((roleFlags & 8) != 0) {
            trackName = joinNonEmpty(trackName, resources.getString(R.string.exo_track_role_commentary));
        }
        return (roleFlags & 0x440) != 0 ? joinNonEmpty(trackName, resources.getString(R.string.exo_track_role_closed_captions)) : trackName;
    }

    /**
     * Folds non-empty parts left to right through the exo_item_list format, so "A", "", "B" gives
     * that format applied to A and B. All-empty input gives an empty string, and a null element
     * throws.
     */
    public String joinNonEmpty(String... strs) {
        String joinedString = "";

        for (String str : strs) {
            if (!str.isEmpty()) {
                if (TextUtils.isEmpty(joinedString)) {
                    joinedString = str;
                } else {
                    // Resources get accessed here
                    Resources resources = (Resources) target;
                    int resId = R.string.exo_item_list;
                    joinedString = resources.getString(resId, joinedString, str);
                }
            }
        }
        return joinedString;
    }

    /**
     * No virtual node lookups are offered; this and findFocus both return null.
     */
    public NodeInfo findNodeAt(int index) {
        return null;
    }

    public NodeInfo findFocus(int focus) {
        return null;
    }

    @Override
    public String toString() {
        // Only kind 25 describes its contents through the ordered node set; other kinds use
        // Object's default text.
        switch (kind) {
            case 25:
                return ((OrderedNodeSet) target).toString();
            default:
                return super.toString();
        }
    }

    public ValueHolder fetchAsync() {
        // Load state 1 gives a holder that is already true. Otherwise a false state is returned
        // and handed, together with this adapter, to an EmojiLoadCallback.
        EmojiSupport emojiSupport = EmojiSupport.get();
        if (emojiSupport.getLoadState() == 1) {
            return new FixedValue(true);
        }
        MutableValueHolder loadedState = ComposeStateFactory.create(Boolean.FALSE);
        emojiSupport.registerCallback(new EmojiLoadCallback(loadedState, this));
        return loadedState;
    }

    public void flush() {
        ((PendingWork) target).getClass();
    }

    /**
     * Takes the node's own color, then the ripple configuration's a, then the current content
     * color, skipping each of the first two that holds the unset value.
     */
    public long resolveDuration() {
        ThemedRippleNode textField = (ThemedRippleNode) target;
        long color = ((ColorValue) textField.colorProducer.value).color;
        // 16 marks an unspecified color.
        if (color != 16) {
            return color;
        }
        c42 rippleConfiguration = (c42) CoroutineScopeFactory.currentValue(textField, RippleLocals.configuration);
        if (rippleConfiguration != null) {
            long j = rippleConfiguration.a;
            if (j != 16) {
                return j;
            }
        }
        return ((ColorHelper) CoroutineScopeFactory.currentValue(textField, ContentColorLocals.color)).value;
    }

    public void translate(float west, float south) {
        ((DrawContextState) target).getTransform().translate(west, south);
    }

    /**
     * Scales by west/south around the pivot packed into j, with x float bits in the high 32 bits
     * and y in the low 32. The translate-scale-translate order keeps the pivot fixed: pivot
     * (10,20) scaled by 2 leaves (10,20) in place and maps (11,20) to (12,20).
     */
    public void translateBy(float west, float south, long j) {
        DrawTransformOps transform = ((DrawContextState) target).getTransform();
        float value = Float.intBitsToFloat((int) (j >> 32));
        float value2 = Float.intBitsToFloat((int) (j & 4294967295L));
        transform.translate(value, value2);
        transform.scale(west, south);
        transform.translate(-Float.intBitsToFloat((int) (j >> 32)), -Float.intBitsToFloat((int) (j & 4294967295L)));
    }

    /**
     * Insets the drawing area: egg and thickness move the origin, and all four insets shrink the
     * size. For example, size 100x50 with egg 10, thickness 5, requiredAlpha 20 and
     * maxVisualPerformance 5 gives 70x40 and a translate of (10,5).
     */
    public void setBounds(float egg, float thickness, float requiredAlpha, float maxVisualPerformance) {
        DrawContextState drawContext = (DrawContextState) this.target;
        DrawTransformOps transform = drawContext.getTransform();
        float width = Float.intBitsToFloat((int) (drawContext.getSize() >> 32)) - (requiredAlpha + egg);
        float height = Float.intBitsToFloat((int) (drawContext.getSize() & 4294967295L)) - (maxVisualPerformance + thickness);
        long widthBits = Float.floatToRawIntBits(width);
        // Packs width into the high 32 bits and height's raw bits into the low 32, the same layout
        // that getSize is read with.
        long packedSize = Float.floatToRawIntBits(height) & 4294967295L | widthBits << 32;
        // Negative sizes reach ArgumentChecks.fail before the size is stored, and so does NaN,
        // since its comparisons are false.
        if (!(Float.intBitsToFloat((int) (packedSize >> 32)) >= 0.0F)
                || !(Float.intBitsToFloat((int) (packedSize & 4294967295L)) >= 0.0F)) {
            ArgumentChecks.fail("Width and height must be greater than or equal to zero");
        }
        drawContext.setSize(packedSize);
        transform.translate(egg, thickness);
    }
}
