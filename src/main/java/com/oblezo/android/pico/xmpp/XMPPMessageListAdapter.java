/*
 * Turns a list of chat messages into rows for an Android ListView, with chat bubbles, date
 * headers, room notices, audio players and attached images. makeHolders walks the messages once in
 * order and wraps each in a MessageListHolder. It inserts a date header whenever the day changes
 * and tags runs of incoming messages from the same writer TOP, MIDDLE or BOTTOM, with a shared
 * bubble width. getView then binds each holder to a recycled row through a ViewHolder: it sets
 * layout and visibility first, then content, then the background. A selection mode entered by long
 * press and the audio and progress state are kept in adapter fields and reported back through the
 * MessageLongClick callbacks.
 */
package com.oblezo.android.pico.xmpp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.CSHandler;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.contentsharing.CSPhotoLoader;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.imoji.ImojiUtils;
import com.oblezo.mvutil.GeneralUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holder statuses decide which views a row shows and which bubble drawable and padding it gets;
 * they are recomputed whenever setListItems rebuilds the list.
 */
public class XMPPMessageListAdapter extends BaseAdapter {

    /**
     * Contact name that marks a group-chat message as a room notice rather than a member's
     * message; such messages become ROOM rows and display the room title as their name.
     */
    public static final String ROOM_ADMIN = "ROOM_ADMIN";

    /**
     * Messages the user has picked in selection mode, kept ordered by createTime by the click
     * handler; the list itself is handed out by getSelectedMessages.
     */
    private List<XMPPMessage> selectedMessages = new ArrayList<XMPPMessage>();
    private final Activity context;
    private List<MessageListHolder> holders;
    /**
     * Compiled once in the constructor and reused by isLink for every word of every bound message.
     */
    private Pattern linkPattern;
    /**
     * True while selection mode is on; a long press sets it and only clearSelectedMessages resets
     * it.
     */
    private boolean longClickState;
    private MessageLongClick messageLongClick;
    /**
     * Body-size paint used by calculateLenth to measure text in pixels when computing group bubble
     * widths.
     */
    private Paint paint;
    /**
     * Screen width in pixels, refreshed on each makeHolders call and used as the upper bound for
     * group bubble widths.
     */
    private int maxWidth;
    private final static int BODY_FONT_SIZE = 15;
    private final static int TIME_FONT_SIZE = 10;
    /**
     * Appended to every measured string so a bubble gets a margin of a few characters beyond the
     * text itself.
     */
    private final static String GAP_STR = "AAAA";
    /**
     * Reference text measured at time-font size to reserve room for the timestamp next to the
     * body.
     */
    private final static String TINE_SIZE_STR = "AAAAAAAA";
    private CSPhotoLoader photoloader;
    /**
     * Pixel width of the timestamp allowance, computed once in the constructor by getTimeSize.
     */
    int timeSize;

    /**
     * Starts at -1 so that no row shows a pause button until setPlayingAudioMessageId is called.
     */
    private int currentPlayingAudioMessageId = -1;
    private boolean isPlayingAudio;

    /**
     * Null until refreshProgressBars supplies a map; handleAttached then shows a bar only for
     * records present as keys.
     */
    private Map<Integer, Integer> progressBarsIds; // Map<MessageId, Progress>

    private enum MessageListHolderStatus {
        DATE, SINGLE, TOP, MIDDLE, BOTTOM, ROOM
    }

    /**
     * The order matters: paint and timeSize must exist before makeHolders, because setWidthToGroup
     * measures text with them. makeHolders sets maxWidth, which the photo loader is then built
     * with.
     */
    public XMPPMessageListAdapter(final Activity context, final List<XMPPMessage> list, final MessageLongClick messageLongClick) {
        this.context = context;
        this.messageLongClick = messageLongClick;
        final String regexStr = "\\(?\\b(https?://|www[.])[-A-Za-z0-9+&amp;@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&amp;@#/%=~_()|]";
        linkPattern = Pattern.compile(regexStr);
        paint = getPaint(BODY_FONT_SIZE);
        timeSize = getTimeSize();
        holders = makeHolders(list);
        photoloader = new CSPhotoLoader(context, maxWidth);
    }

    /**
     * A null list keeps the current rows but still triggers a redraw, so callers can use it just
     * to refresh views.
     */
    public void setListItems(final List<XMPPMessage> list) {
        if (list != null) {
            holders = makeHolders(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return holders.size();
    }

    @Override
    public Object getItem(final int position) {
        // Returns the internal MessageListHolder for the row, not the XMPPMessage it wraps.
        return holders.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    /**
     * Binds a holder to a recycled or newly inflated row; each step resets the views it touches,
     * because a recycled row may still show another message's state.
     */
    @Override
    public View getView(final int position, View v, final ViewGroup parent) {
        final MessageListHolder holder = holders.get(position);
        final XMPPMessage message = holder.message;
        ViewHolder viewHolder;
        // Each view is looked up only when a row is inflated; the ViewHolder stored in the tag
        // saves the findViewById calls on later reuse.
        if (v == null) {
            viewHolder = new ViewHolder();
            final LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(R.layout.xmpp_conversation_row, parent, false);
            viewHolder.progressBarIncoming = (ProgressBar) v.findViewById(R.id.progressBar_incoming);
            viewHolder.progressBarOutgoing = (ProgressBar) v.findViewById(R.id.progressBar_outgoing);

            viewHolder.audioDurationIncoming = (TextView) v.findViewById(R.id.audio_duration_incoming);
            viewHolder.audioDurationOutgoing = (TextView) v.findViewById(R.id.audio_duration_outgoing);

            viewHolder.audioPlayIncoming = (ImageView) v.findViewById(R.id.audio_play_incoming);
            viewHolder.audioPlayOutgoing = (ImageView) v.findViewById(R.id.audio_play_outgoing);

            viewHolder.audioLayoutIncoming = (LinearLayout) v.findViewById(R.id.layout_audio_incoming);
            viewHolder.audioLayoutOutgoing = (LinearLayout) v.findViewById(R.id.layout_audio_outgoing);

            viewHolder.chatContentImageOutgoing = (LinearLayout) v.findViewById(R.id.outgoing_chat_content);
            viewHolder.chatContentIncoming = (LinearLayout) v.findViewById(R.id.incoming_chat_content);

            viewHolder.attachedImageIncoming = (ImageView) v.findViewById(R.id.attached_image_incoming);
            viewHolder.attachedImageOutgoing = (ImageView) v.findViewById(R.id.attached_image_outgoing);

            viewHolder.timeTv = (TextView) v.findViewById(R.id.conversation_row_time_tv);
            viewHolder.messageTv = (TextView) v.findViewById(R.id.conversation_row_message_tv);

            viewHolder.timeTvOutgoing = (TextView) v.findViewById(R.id.conversation_row_time_tv_outgoing);
            viewHolder.messageTvOutgoing = (TextView) v.findViewById(R.id.conversation_row_message_tv_outgoing);

            viewHolder.notifyTv = (TextView) v.findViewById(R.id.notifing_text);
            viewHolder.nameTv = (TextView) v.findViewById(R.id.conversation_row_contact_name_tv);
            viewHolder.recived = (ImageView) v.findViewById(R.id.recived_icon);

            viewHolder.layoutIncoming = (LinearLayout) v.findViewById(R.id.layout_bobble);
            viewHolder.layoutOutgoing = (LinearLayout) v.findViewById(R.id.layout_outgoing);
            viewHolder.layoutNotify = (LinearLayout) v.findViewById(R.id.layout_notify);
            viewHolder.layoutFrame = (LinearLayout) v.findViewById(R.id.layout_frame);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }
        // Must be set before any ViewHolder getter runs, since every getter picks the incoming or
        // outgoing view by this flag; date headers have no message and count as incoming.
        viewHolder.isOutgoing = holder.message != null ? holder.message.isOutgoing : false;
        setMainLayout(viewHolder, holder);
        if (holder.status == MessageListHolderStatus.DATE) {
            setTypeDateMessage(v, viewHolder, holder);
        } else if (holder.status == MessageListHolderStatus.ROOM) {
            setTypeRoomMessage(v, viewHolder, holder);
        } else {
            setLayoutSize(viewHolder, holder);
            // Rows without an attachment clear the progress bar, audio controls and image, which a
            // recycled row may still show from an attached message.
            if (message.isAttached) {
                handleAttached(viewHolder, holder);
            } else {
                viewHolder.getProgressBar().setVisibility(View.GONE);
                viewHolder.getAudioLayout().setVisibility(View.GONE);
                viewHolder.getAttachedImage().setImageDrawable(null);
            }
            setFileds(v, viewHolder, holder);
        }
        // Runs last so the selection-aware background replaces the drawable setMainLayout set,
        // e.g. a SINGLE incoming row ends with bubble_incoming instead of bg_chat_in.
        setBackground(holder, viewHolder, holder.message != null && selectedMessages.contains(holder.message));
        return v;
    }

    @SuppressWarnings("deprecation")
    private void setBackground(final MessageListHolder holder, final ViewHolder viewHolder, final boolean selected) {
        if (selected) {
            viewHolder.layoutFrame.setBackgroundColor(Color.parseColor(context.getString(R.color.conversation_selected_message_color)));
            if (viewHolder.isOutgoing) {
                viewHolder.layoutOutgoing.setBackgroundResource(R.drawable.bubble_outgoing_selected);
            } else {
                switch (holder.status) {
                case SINGLE:
                    viewHolder.layoutIncoming.setBackgroundResource(R.drawable.bubble_incoming_selected);
                    break;
                case TOP:
                    viewHolder.layoutIncoming.setBackgroundResource(R.drawable.bubble_incoming_top_selected);
                    break;
                case MIDDLE:
                    viewHolder.layoutIncoming.setBackgroundResource(R.drawable.bubble_incoming_middle_selected);
                    break;
                case BOTTOM:
                    viewHolder.layoutIncoming.setBackgroundResource(R.drawable.bubble_incoming_bottom_selected);
                    break;

                default:
                    break;
                }
            }
        } else {

            // View.setBackground exists only from API 16, so older devices use the deprecated
            // setBackgroundDrawable to clear the frame.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.layoutFrame.setBackgroundDrawable(null);
            } else {
                viewHolder.layoutFrame.setBackground(null);
            }
            if (viewHolder.isOutgoing) {
                viewHolder.layoutOutgoing.setBackgroundResource(R.drawable.bubble_outgoing);
            } else {
                switch (holder.status) {
                case SINGLE:
                    viewHolder.layoutIncoming.setBackgroundResource(R.drawable.bubble_incoming);
                    break;
                case TOP:
                    viewHolder.layoutIncoming.setBackgroundResource(R.drawable.bubble_incoming_top);
                    break;
                case MIDDLE:
                    viewHolder.layoutIncoming.setBackgroundResource(R.drawable.bubble_incoming_middle);
                    break;
                case BOTTOM:
                    viewHolder.layoutIncoming.setBackgroundResource(R.drawable.bubble_incoming_bottom);
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Only group chats change the name: ROOM_ADMIN maps to the localized room title, and any other
     * sender is resolved from its resource to a jid and then to its MUC name. One-to-one chats
     * return contactName unchanged.
     */
    private String getName(final XMPPMessage message) {
        String name = message.contactName;
        if (message.isGroupChat) {
            if (name.equals(ROOM_ADMIN)) {
                name = AndroidAdapter.getContext().getString(R.string.room_title);
            } else {
                final String jid = XMPPAdapter.getInstance().getJidFromResource(message.contact);
                name = XMPPAdapter.getInstance().getMucName(jid);
            }
        }
        return name;
    }

    /**
     * Returns the live list, so changes made by the caller alter the adapter's selection directly.
     */
    public List<XMPPMessage> getSelectedMessages() {
        return selectedMessages;
    }

    /**
     * Does not redraw; rows keep their selected background until the next getView pass, for
     * example after setListItems.
     */
    public void clearSelectedMessages() {
        longClickState = false;
        selectedMessages.clear();
    }

    /**
     * Builds the row list in one pass. Example for incoming A, A, A, B on one day: a DATE header,
     * then A as TOP, A as MIDDLE, A as MIDDLE. At B, endGroup sees MIDDLE, turns the third A into
     * BOTTOM and sizes the A group, and B starts as TOP. The final endGroup sees TOP and turns B
     * into SINGLE.
     */
    private List<MessageListHolder> makeHolders(final List<XMPPMessage> messageList) {
        final List<MessageListHolder> holders = new ArrayList<MessageListHolder>();
        MessageListHolderStatus status = null;
        MessageListHolderStatus prevStatus = null;
        String prevWriter = null;
        String prevDate = null;
        // Headers for the current day show the localized "today" title instead of the date string.
        final String currentDate = getDateStr(System.currentTimeMillis());
        final String today = context.getString(R.string.today_title);
        // Reads the screen width here so a rebuild after rotation uses the current width.
        maxWidth = getMaxWidth();
        List<MessageListHolder> group = new ArrayList<MessageListHolder>();
        for (final XMPPMessage message : messageList) {
            String dateStr = getDateStr(message.createTime);
            if (!dateStr.equals(prevDate)) {
                // once the "today" header is shown no further date headers are added
                if (prevDate == null || prevDate != today) {
                    status = MessageListHolderStatus.DATE;
                    if (dateStr.equals(currentDate)) {
                        dateStr = today;
                    }
                    // Closes the open run before the header is added, so the run's last message,
                    // not the header, gets BOTTOM or SINGLE.
                    endGroup(holders, prevStatus, group, maxWidth);
                    holders.add(new MessageListHolder(status, dateStr));
                    prevDate = dateStr;
                    prevStatus = status;
                    // Clearing the writer forces the first message after a header to start a new
                    // run, so bubbles never join across a date header.
                    prevWriter = null;
                }
            }
            // Outgoing and attached messages always stand alone as SINGLE and end any open run of
            // incoming messages.
            if (message.isOutgoing || message.isAttached) {
                status = MessageListHolderStatus.SINGLE;
                prevWriter = null;
                endGroup(holders, prevStatus, group, maxWidth);
            } else {
                if (message.isGroupChat && message.contactName.equals(ROOM_ADMIN)) {
                    status = MessageListHolderStatus.ROOM;
                    prevWriter = null;
                    endGroup(holders, prevStatus, group, maxWidth);
                } else {
                    final String writer = message.contact;
                    if (writer.equals(prevWriter)) {
                        status = MessageListHolderStatus.MIDDLE;
                    } else {
                        endGroup(holders, prevStatus, group, maxWidth);
                        status = MessageListHolderStatus.TOP;
                    }
                    prevWriter = writer;
                }
            }
            prevStatus = status;
            final MessageListHolder holder = new MessageListHolder(status, message);
            // Incoming SINGLE or ROOM holders also enter the group, but the next endGroup call
            // only clears them, because width is assigned only when a run ends on MIDDLE.
            if (!message.isOutgoing) {
                group.add(holder);
            }
            holders.add(holder);
        }
        // Closes the run that is still open at the end of the list.
        endGroup(holders, prevStatus, group, maxWidth);
        return holders;
    }

    private Paint getPaint(final int size) {
        final Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.DEFAULT);
        // Converts the size from dp to pixels with the display density, so measured widths match
        // the screen.
        final int txtSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, context.getResources().getDisplayMetrics());
        paint.setTextSize(txtSize);
        return paint;
    }

    /**
     * Pixel width of the string plus GAP_STR in the body paint; bounds.left is added so any offset
     * of the glyphs from the origin is counted.
     */
    private int calculateLenth(final String str) {
        final String label = str + GAP_STR;
        final Rect bounds = new Rect();
        paint.getTextBounds(label, 0, label.length(), bounds);
        final int lenth = bounds.left + bounds.width();
        return lenth;
    }

    /**
     * Fixes the status of the last added holder when a run closes. A run that never got past TOP
     * was one message, so it becomes SINGLE. A run ending on MIDDLE gets BOTTOM, and all its
     * members get one width. The group is cleared in every case.
     */
    private void endGroup(final List<MessageListHolder> holders, final MessageListHolderStatus status, final List<MessageListHolder> group, final int maxWidth) {
        if (!holders.isEmpty()) {
            if (status != null && status == MessageListHolderStatus.TOP) {
                holders.get(holders.size() - 1).status = MessageListHolderStatus.SINGLE;
            } else if (status != null && status == MessageListHolderStatus.MIDDLE) {
                holders.get(holders.size() - 1).status = MessageListHolderStatus.BOTTOM;
                setWidthToGroup(group, maxWidth);
            }
        }
        group.clear();
    }

    /**
     * Width is the largest body width plus the time allowance, and at least the sender's name
     * width in group chats. Example: body widths 120 and 200, timeSize 60 and a name of 150 give
     * 260. If that exceeds maxWidth, maxWidth - 10 is used instead.
     */
    private void setWidthToGroup(final List<MessageListHolder> group, final int maxWidth) {
        if (!group.isEmpty()) {
            int width = 0;
            int nameSize = 0;
            if (group.get(0).message.isGroupChat) {
                nameSize = calculateLenth(getName(group.get(0).message));
            }
            for (final MessageListHolder holder : group) {
                final int tmpSize = calculateLenth(holder.message.body) + timeSize;
                if (tmpSize > width) {
                    width = tmpSize;
                }
                if (nameSize > width) {
                    width = nameSize;
                }
            }
            if (width > maxWidth) {
                width = maxWidth - 10;
            }
            for (final MessageListHolder holder : group) {
                holder.layoutLenth = width;
            }
        }
    }

    /**
     * Builds "<month name> <day>, <year>" in the default time zone with English month names.
     * makeHolders compares these strings to detect day changes.
     */
    private String getDateStr(final long time) {
        final Date date = new Date(time);
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        final String month = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        final int year = calendar.get(Calendar.YEAR);
        final String dateStr = month + " " + day + ", " + year;
        return dateStr;
    }

    /**
     * A row is either a date header, built with dateStr and a null message, or a message row.
     * layoutLenth is set only for holders in multi-message runs and is used by setLayoutSize for
     * non-SINGLE rows.
     */
    private class MessageListHolder {
        public MessageListHolderStatus status;
        public XMPPMessage message;
        public String dateStr;
        public int layoutLenth;

        public MessageListHolder(final MessageListHolderStatus status, final XMPPMessage message) {
            this.status = status;
            this.message = message;
        }

        public MessageListHolder(final MessageListHolderStatus status, final String dateStr) {
            this.status = status;
            this.dateStr = dateStr;
        }
    }

    /**
     * onClick fires when a long press starts selection and again when the last selected message is
     * deselected. onReClick fires after each tap in selection mode that leaves the selection
     * non-empty. onAudioClick fires from an audio row's play button.
     */
    public interface MessageLongClick {
        void onClick();

        void onReClick();

        void onAudioClick(XMPPMessage msg);
    }

    /**
     * Holds both the incoming and outgoing variants of each view from one inflated row; the
     * getters choose between them by isOutgoing, which getView sets for every bind.
     */
    class ViewHolder {
        private ProgressBar progressBarIncoming;
        private ProgressBar progressBarOutgoing;

        private TextView audioDurationIncoming;
        private TextView audioDurationOutgoing;

        private ImageView audioPlayIncoming;
        private ImageView audioPlayOutgoing;

        private LinearLayout audioLayoutIncoming;
        private LinearLayout audioLayoutOutgoing;

        private LinearLayout chatContentImageOutgoing;
        private LinearLayout chatContentIncoming;

        private ImageView attachedImageIncoming;
        private ImageView attachedImageOutgoing;

        private TextView timeTv;
        private TextView messageTv;

        private TextView timeTvOutgoing;
        private TextView messageTvOutgoing;

        public TextView notifyTv;
        public TextView nameTv;
        public ImageView recived;
        public boolean isOutgoing;

        public LinearLayout layoutIncoming;
        public LinearLayout layoutOutgoing;
        public LinearLayout layoutNotify;
        public LinearLayout layoutFrame;

        public ProgressBar getProgressBar() {
            return isOutgoing ? progressBarOutgoing : progressBarIncoming;
        }

        public TextView getAudioDuration() {
            return isOutgoing ? audioDurationOutgoing : audioDurationIncoming;
        }

        public ImageView getAudioPlay() {
            return isOutgoing ? audioPlayOutgoing : audioPlayIncoming;
        }

        public LinearLayout getAudioLayout() {
            return isOutgoing ? audioLayoutOutgoing : audioLayoutIncoming;
        }

        public LinearLayout getChatContentLayout() {
            return isOutgoing ? chatContentImageOutgoing : chatContentIncoming;
        }

        public ImageView getAttachedImage() {
            return isOutgoing ? attachedImageOutgoing : attachedImageIncoming;
        }

        public TextView getTimeTv() {
            return isOutgoing ? timeTvOutgoing : timeTv;
        }

        public TextView getMessageTv() {
            return isOutgoing ? messageTvOutgoing : messageTv;
        }
    }

    @SuppressWarnings("deprecation")
    private int getMaxWidth() {
        // Uses the deprecated Display.getWidth, which returns the display width in pixels.
        final Display display = context.getWindowManager().getDefaultDisplay();
        final int width = display.getWidth();
        return width;
    }

    /**
     * Measures TINE_SIZE_STR at TIME_FONT_SIZE; the result is the pixel allowance added to each
     * body width in setWidthToGroup.
     */
    private int getTimeSize() {
        final Paint paint = getPaint(TIME_FONT_SIZE);
        final Rect timeBounds = new Rect();
        paint.getTextBounds(TINE_SIZE_STR, 0, TINE_SIZE_STR.length(), timeBounds);
        final int timeWidth = timeBounds.left + timeBounds.width();
        return timeWidth;
    }

    /**
     * Splits the text on single spaces and attaches a ClickableSpan to each word that is a link or
     * a phone number. The span's range comes from indexOf, the first occurrence of that word in
     * the text. LinkMovementMethod is installed only when at least one span is found, so the spans
     * can receive taps.
     */
    private void setLink(final TextView tv, final String text) {
        final String wordsArr[] = text.split(" ");
        tv.setClickable(true);
        final SpannableString ss = new SpannableString(text);
        for (final String word : wordsArr) {
            if (isLink(word) || isPhoneNumber(word)) {
                final int start = text.indexOf(word);
                final int end = start + word.length();
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                final ClickableSpan myClickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(final View widget) {
                        // Any exception while starting the browser or the call is logged, so a tap
                        // can fail without crashing the list.
                        try {
                            if (isLink(word)) {
                                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fixUrl(word)));
                                context.startActivity(browserIntent);
                            } else {
                                PicoUtils.startCalling(context, word);
                            }
                        } catch (final Exception e) {
                            Log.e("aaa", "error", e);
                        }
                    }
                };
                ss.setSpan(myClickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        tv.setText(ss, TextView.BufferType.SPANNABLE);
    }

    private boolean isLink(final String str) {
        boolean res = false;
        final Matcher matcher = linkPattern.matcher(str);
        if (matcher.find()) {
            final String urlStr = matcher.group();
            if (urlStr != null && urlStr.length() == str.length()) {
                res = true;
            }
        }
        return res;
    }

    /**
     * Words shorter than 4 characters never count. All digits needs 4 or more ("1234" passes). A
     * leading "+" needs more than 8 characters ("+12345678" passes, "+1234567" fails). A leading
     * "*" needs more than 4 ("*1234" passes). Any other word fails.
     */
    private boolean isPhoneNumber(final String str) {
        boolean res = false;
        if (str.length() >= 4) {
            if (str.matches("[0-9]+")) {
                res = true;
            } else if (str.startsWith("+")) {
                if (str.length() > 8) {
                    res = true;
                }
            } else if (str.startsWith("*")) {
                if (str.length() > 4) {
                    res = true;
                }
            }
        }
        return res;
    }

    private String fixUrl(final String url) {
        String retStr = url;
        if (!retStr.startsWith("http://") && !retStr.startsWith("https://")) {
            retStr = "http://" + retStr;
        }
        return retStr;
    }

    private void setMainLayout(final ViewHolder viewHolder, final MessageListHolder holder) {

        final XMPPMessage message = holder.message;
        // Date headers and room notices show only the centered notify layout, with no bubble on
        // either side.
        if (holder.status == MessageListHolderStatus.DATE || holder.status == MessageListHolderStatus.ROOM) {
            viewHolder.layoutIncoming.setVisibility(View.GONE);
            viewHolder.layoutOutgoing.setVisibility(View.GONE);
            viewHolder.layoutNotify.setVisibility(View.VISIBLE);
            viewHolder.layoutFrame.setPadding(0, 10, 0, 10);
        } else {
            if (message.isOutgoing) {
                viewHolder.attachedImageIncoming.setVisibility(View.GONE);
                viewHolder.layoutIncoming.setVisibility(View.GONE);
                viewHolder.layoutOutgoing.setVisibility(View.VISIBLE);
                viewHolder.layoutNotify.setVisibility(View.GONE);
                if (!message.isAttached) {
                    viewHolder.attachedImageOutgoing.setVisibility(View.GONE);
                } else {
                    viewHolder.attachedImageOutgoing.setVisibility(View.VISIBLE);
                }
                viewHolder.layoutFrame.setPadding(0, 10, 0, 10);
            } else {
                viewHolder.layoutIncoming.setVisibility(View.VISIBLE);

                viewHolder.attachedImageOutgoing.setVisibility(View.GONE);
                if (!message.isAttached) {
                    viewHolder.attachedImageIncoming.setVisibility(View.GONE);
                } else {
                    viewHolder.attachedImageIncoming.setVisibility(View.VISIBLE);
                }

                viewHolder.layoutOutgoing.setVisibility(View.GONE);
                viewHolder.layoutNotify.setVisibility(View.GONE);
                // The frame's vertical padding separates runs. TOP keeps only top padding, MIDDLE
                // none and BOTTOM only bottom, so bubbles in one run touch while SINGLE rows have
                // space on both sides.
                switch (holder.status) {
                case SINGLE:
                    viewHolder.layoutIncoming.setBackgroundResource(R.drawable.bg_chat_in);
                    viewHolder.layoutFrame.setPadding(0, 10, 0, 10);
                    break;
                case TOP:
                    viewHolder.layoutIncoming.setBackgroundResource(R.drawable.bubble_incoming_top);
                    viewHolder.layoutFrame.setPadding(0, 10, 0, 0);
                    break;
                case MIDDLE:
                    viewHolder.layoutIncoming.setBackgroundResource(R.drawable.bubble_incoming_middle);
                    viewHolder.layoutFrame.setPadding(0, 0, 0, 0);
                    break;
                case BOTTOM:
                    viewHolder.layoutIncoming.setBackgroundResource(R.drawable.bubble_incoming_bottom);
                    viewHolder.layoutFrame.setPadding(0, 0, 0, 10);
                    break;

                default:
                    break;
                }
            }
        }

    }

    /**
     * Listeners are cleared because a recycled row may still carry the click handlers of a message
     * row.
     */
    private void setTypeDateMessage(final View v, final ViewHolder viewHolder, final MessageListHolder holder) {
        viewHolder.notifyTv.setText(holder.dateStr);
        v.setOnLongClickListener(null);
        v.setOnClickListener(null);
    }

    private void setTypeRoomMessage(final View v, final ViewHolder viewHolder, final MessageListHolder holder) {
        viewHolder.notifyTv.setText(holder.message.body);
        v.setOnLongClickListener(null);
        v.setOnClickListener(null);
    }

    /**
     * Fills the text, status icon and sender name and installs the click handlers. The handlers
     * capture this holder and viewHolder, so each bind replaces those of the row's earlier
     * message.
     */
    private void setFileds(final View v, final ViewHolder viewHolder, final MessageListHolder holder) {
        final XMPPMessage message = holder.message;

        String body = message.body;
        // Attached messages show no body text; their content is drawn by handleAttached.
        if (message.isAttached) {
            body = "";
        }
        setLink(viewHolder.getMessageTv(), body);
        ImojiUtils.fixMessageToTextView(context, body, viewHolder.getMessageTv());

        if (message.isOutgoing) {
            // Maps the delivery state 0 to 3 to failed, sent, seen and received icons; any other
            // value leaves whatever icon the recycled row last had.
            switch (message.isRecived) {
            case 0:
                viewHolder.recived.setImageResource(R.drawable.ic_sending_failed);
                break;
            case 1:
                viewHolder.recived.setImageResource(R.drawable.ic_sent_message);
                break;
            case 2:
                viewHolder.recived.setImageResource(R.drawable.ic_sent_seen_message);
                break;
            case 3:
                viewHolder.recived.setImageResource(R.drawable.ic_received_message);
                break;
            default:
                break;
            }

        } else {
            if (holder.message.isGroupChat) {
                // In group chats the sender name appears only on the first bubble of a run (SINGLE
                // or TOP), so a run shows the name once.
                if (holder.status == MessageListHolderStatus.SINGLE || holder.status == MessageListHolderStatus.TOP) {
                    viewHolder.nameTv.setVisibility(View.VISIBLE);
                    viewHolder.nameTv.setTextSize(18.0F);
                    viewHolder.nameTv.setText(getName(message));
                } else {
                    viewHolder.nameTv.setVisibility(View.GONE);
                }

            } else {
                viewHolder.nameTv.setVisibility(View.GONE);
            }
        }

        // Outside selection mode a long press starts it with this message as the only selection
        // and highlights the row. While already in selection mode it only consumes the event.
        final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                if (!longClickState) {
                    selectedMessages.clear();
                    longClickState = true;
                    selectedMessages.add(holder.message);
                    setBackground(holder, viewHolder, true);
                    messageLongClick.onClick();
                }
                return true;
            }
        };

        v.setOnLongClickListener(longClickListener);
        // Also set on the message TextView, because that view is made clickable and would
        // otherwise consume the press.
        viewHolder.getMessageTv().setOnLongClickListener(longClickListener);

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // In selection mode a tap toggles the message. For example, with selected times 10
                // and 30, a message at time 20 is inserted at index 1. A message with an equal
                // time goes after the existing ones.
                if (longClickState) {
                    if (!selectedMessages.contains(holder.message)) {
                        // keep the selection ordered by creation time
                        int index = 0;
                        while (index < selectedMessages.size() && selectedMessages.get(index).createTime <= holder.message.createTime) {
                            index++;
                        }
                        selectedMessages.add(index, holder.message);
                        setBackground(holder, viewHolder, true);
                    } else {
                        selectedMessages.remove(holder.message);
                        setBackground(holder, viewHolder, false);
                        if (selectedMessages.isEmpty()) {
                            messageLongClick.onClick();
                        }
                    }
                    if (!selectedMessages.isEmpty()) {
                        messageLongClick.onReClick();
                    }
                } else {
                    // Outside selection mode only attachments react. Locations open a geo URI,
                    // items without a local URI fetch a thumbnail when an access token exists, and
                    // images whose URI exists open in a viewer.
                    if (message.isAttached) {
                        final ContentSharingMessage.ContentSharingMessageDetails cs = message.getContent();
                        final CSObject csObject = XMPPAttachedMessageTable.getInstance().getMessages(message.recordId);
                        if (cs.getDescription() == ContentType.LOCATION) {
                            // The location info is '@'-separated and fields 2 and 3 are read as
                            // latitude and longitude; Locale.ENGLISH keeps a dot as decimal
                            // separator in the geo URI on any device locale.
                            final String info[] = csObject.info.split("@");
                            final double latitude = Double.parseDouble(info[2]);
                            final double longitude = Double.parseDouble(info[3]);
                            final String uri = String.format(Locale.ENGLISH, "geo:%f,%f", latitude, longitude);
                            final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                            context.startActivity(intent);
                        } else if (csObject.getContentURI() == null) {
                            if (csObject.accessToken != null) {
                                CSHandler.getInstance().getThumbnail(cs, message.recordId, message.conversationId);
                            }
                        } else if (CSUtils.isUriExists(csObject.getContentURI()) && csObject.type == ContentType.IMAGE) {
                            context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, csObject.getContentURI()));
                        }
                    }
                }
            }

        };
        viewHolder.getMessageTv().setOnClickListener(clickListener);
        v.setOnClickListener(clickListener);

    }

    /**
     * Audio attachments show the player with play or pause state, an optional progress bar and the
     * duration. All other types hide the audio views and hand the image view to the photo loader.
     */
    private void handleAttached(final ViewHolder viewHolder, final MessageListHolder holder) {
        final XMPPMessage message = holder.message;
        final CSObject cs = XMPPAttachedMessageTable.getInstance().getMessages(message.recordId);
        final ContentType type = message.getContent().getDescription();
        if (type == ContentType.AUDIO_RECORDING || type == ContentType.AUDIO) {

            // The map value is used as a percentage, since the bar's max is fixed at 100.
            if (progressBarsIds != null && progressBarsIds.containsKey(message.recordId)) {
                viewHolder.getProgressBar().setMax(100);
                viewHolder.getProgressBar().setVisibility(View.VISIBLE);
                viewHolder.getProgressBar().setProgress(progressBarsIds.get(message.recordId));
            } else {
                viewHolder.getProgressBar().setVisibility(View.GONE);
            }

            viewHolder.getAttachedImage().setVisibility(View.GONE);
            viewHolder.getAudioLayout().setVisibility(View.VISIBLE);

            // Shows pause only for the message set by setPlayingAudioMessageId and only while
            // isPlayingAudio is true.
            if (message.recordId == currentPlayingAudioMessageId && isPlayingAudio) {
                viewHolder.getAudioPlay().setImageResource(R.drawable.btn_pause);
            } else {
                viewHolder.getAudioPlay().setImageResource(R.drawable.btn_play);
            }

            viewHolder.getAudioPlay().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    messageLongClick.onAudioClick(message);
                }
            });

            String time;
            if (cs.info == null) {
                time = "";
            } else {
                // cs.info holds the recording length in milliseconds and is passed on as whole
                // seconds, e.g. "65000" becomes 65; an empty label is shown when info is null.
                time = CSUtils.getRecordingTimerStr(Integer.parseInt(cs.info) / 1000);
            }
            viewHolder.getAudioDuration().setText(time);

        } else {
            viewHolder.getProgressBar().setVisibility(View.GONE);
            viewHolder.getAudioLayout().setVisibility(View.GONE);
            photoloader.loadPhoto(viewHolder.getAttachedImage(), cs);
        }
    }

    /**
     * SINGLE rows wrap their content; audio and other attachments stretch the content area to the
     * parent. Rows in a run get the fixed width from setWidthToGroup so their bubbles line up. The
     * timestamp and font sizes are set on every bind.
     */
    private void setLayoutSize(final ViewHolder viewHolder, final MessageListHolder holder) {
        final XMPPMessage message = holder.message;
        viewHolder.layoutOutgoing.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (holder.status == MessageListHolderStatus.SINGLE) {
            viewHolder.getMessageTv().setVisibility(View.VISIBLE);
            viewHolder.layoutIncoming.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (message.isOutgoing) {
                viewHolder.getChatContentLayout().getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                viewHolder.timeTv.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                viewHolder.getChatContentLayout().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            if (message.isAttached) {
                final ContentType type = message.getContent().getDescription();
                if (type == ContentType.AUDIO_RECORDING || type == ContentType.AUDIO) {
                    viewHolder.getMessageTv().setVisibility(View.GONE);
                    viewHolder.getChatContentLayout().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    viewHolder.layoutOutgoing.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    viewHolder.getChatContentLayout().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    viewHolder.layoutOutgoing.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }

        } else {
            viewHolder.getMessageTv().setVisibility(View.VISIBLE);
            viewHolder.layoutIncoming.getLayoutParams().width = holder.layoutLenth;
        }

        // Requested after changing the width params so the new width takes effect on a recycled
        // row.
        viewHolder.layoutIncoming.requestLayout();
        viewHolder.getTimeTv().setTextSize(TIME_FONT_SIZE);
        viewHolder.getTimeTv().setText(GeneralUtils.getFormatedTime(context, new Date(message.createTime)));
        viewHolder.getMessageTv().setTextSize(BODY_FONT_SIZE);
    }

    /**
     * Keeps the caller's map and redraws all rows, so each visible audio row reads its progress on
     * the next bind.
     */
    public void refreshProgressBars(Map<Integer, Integer> progressBarsIds) {
        this.progressBarsIds = progressBarsIds;
        notifyDataSetChanged();
    }

    /**
     * Redraws all rows so the previously playing row falls back to play and the new one shows
     * pause.
     */
    public void setPlayingAudioMessageId(int id, boolean isPlaying) {
        currentPlayingAudioMessageId = id;
        isPlayingAudio = isPlaying;
        notifyDataSetChanged();
    }

    public CSPhotoLoader getPhotoLoader() {
        return photoloader;
    }

    /**
     * Stops the photo loader and drops it; afterwards getPhotoLoader returns null.
     */
    public void finish() {
        photoloader.stop();
        photoloader = null;
    }
}
