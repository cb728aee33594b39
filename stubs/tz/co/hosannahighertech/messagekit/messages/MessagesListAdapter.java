// Stand-in for the chat-UI kit's MessagesListAdapter (the kit is served by no registry): message
// bubbles, newest first (at the bottom), own ones (user id equal to the sender id) on the right, a date
// header over each day, selection by long press, and a request for older messages.
package tz.co.hosannahighertech.messagekit.messages;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import tz.co.hosannahighertech.messagekit.R;
import tz.co.hosannahighertech.messagekit.commons.ImageLoader;
import tz.co.hosannahighertech.messagekit.commons.models.IMessage;
import tz.co.hosannahighertech.messagekit.utils.DateFormatter;

public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<MessagesListAdapter.ViewHolder> {

    private static final int TYPE_DATE = 0, TYPE_IN = 1, TYPE_OUT = 2;
    private final String senderId;
    private final ImageLoader imageLoader;
    private final ArrayList<MESSAGE> messages = new ArrayList<>();
    private final ArrayList<MESSAGE> selected = new ArrayList<>();
    // Messages and the Date headers between them, in display order.
    private final ArrayList<Object> items = new ArrayList<>();
    private SelectionListener selectionListener;
    private OnLoadMoreListener loadMoreListener;
    private DateFormatter.Formatter dateHeadersFormatter;
    private RecyclerView recyclerView;
    private int iSelCount, iPage, iLoadMoreTotal = -1;

    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.imageLoader = imageLoader;
    }

    public void addToStart(MESSAGE message, boolean scroll) {
        messages.add(0, message);
        update();
        if (scroll && recyclerView != null)
            recyclerView.scrollToPosition(0);
    }

    /** Appends older messages; the list is newest first unless reverse is set. */
    public void addToEnd(List<MESSAGE> list, boolean reverse) {
        ArrayList<MESSAGE> older = new ArrayList<>(list);
        if (reverse)
            Collections.reverse(older);
        messages.addAll(older);
        update();
    }

    public void deleteById(String id) {
        for (int i = messages.size() - 1; i >= 0; i--)
            if (messages.get(i).getId().equals(id))
                selected.remove(messages.remove(i));
        update();
    }

    public void clear() {
        messages.clear();
        selected.clear();
        update();
    }

    public void enableSelectionMode(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setDateHeadersFormatter(DateFormatter.Formatter dateHeadersFormatter) {
        this.dateHeadersFormatter = dateHeadersFormatter;
    }

    public ArrayList<MESSAGE> getSelectedMessages() {
        return new ArrayList<>(selected);
    }

    public void deleteSelectedMessages() {
        messages.removeAll(selected);
        selected.clear();
        update();
    }

    /** Asks once per list size, so a top reached again with nothing new asks no more. */
    void loadMore() {
        if (loadMoreListener != null && messages.size() > iLoadMoreTotal) {
            iLoadMoreTotal = messages.size();
            loadMoreListener.onLoadMore(++iPage, messages.size());
        }
    }

    private void update() {
        items.clear();
        for (int i = 0; i < messages.size(); i++) {
            Date date = messages.get(i).getCreatedAt();
            items.add(messages.get(i));
            if (i == messages.size() - 1 || !DateFormatter.isSameDay(date, messages.get(i + 1).getCreatedAt()))
                items.add(date);
        }
        notifyDataSetChanged();
        if (selectionListener != null && selected.size() != iSelCount)
            selectionListener.onSelectionChanged(iSelCount = selected.size());
    }

    private void toggle(MESSAGE message) {
        if (!selected.remove(message))
            selected.add(message);
        update();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof Date)
            return TYPE_DATE;
        IMessage message = (IMessage) item;
        return message.getUser() != null && senderId.equals(message.getUser().getId()) ? TYPE_OUT : TYPE_IN;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int iLayout = viewType == TYPE_DATE ? R.layout.kit_item_date_header
                : viewType == TYPE_OUT ? R.layout.kit_item_outgoing_message : R.layout.kit_item_incoming_message;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(iLayout, parent, false));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Object item = items.get(position);
        if (item instanceof Date) {
            Date date = (Date) item;
            holder.tText.setText(dateHeadersFormatter != null ? dateHeadersFormatter.format(date)
                    : DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR));
            return;
        }
        MESSAGE message = (MESSAGE) item;
        holder.tText.setText(message.getText());
        holder.tTime.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
        if (holder.tName != null) {
            String sName = message.getFromName();
            holder.tName.setText(sName);
            holder.tName.setVisibility(sName == null || sName.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (holder.iAvatar != null) {
            String sUrl = message.getUser() == null ? null : message.getUser().getAvatar();
            if (imageLoader != null && sUrl != null)
                imageLoader.loadImage(holder.iAvatar, sUrl, null);
            else
                holder.iAvatar.setImageDrawable(null);
        }
        holder.itemView.setBackgroundColor(selected.contains(message)
                ? ContextCompat.getColor(holder.itemView.getContext(), R.color.kit_selected) : Color.TRANSPARENT);
        holder.itemView.setOnLongClickListener(v -> {
            if (selectionListener == null)
                return false;
            toggle(message);
            return true;
        });
        // A tap outside selection mode does nothing in this stub; the kit's adapter also has
        // setOnMessageClickListener to report such taps, which is absent here.
        holder.itemView.setOnClickListener(v -> {
            if (!selected.isEmpty())
                toggle(message);
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tText, tTime, tName;
        final ImageView iAvatar;

        ViewHolder(View v) {
            super(v);
            tText = v.findViewById(R.id.kit_messageText);
            tTime = v.findViewById(R.id.kit_messageTime);
            tName = v.findViewById(R.id.kit_messageUserName);
            iAvatar = v.findViewById(R.id.kit_messageUserAvatar);
        }
    }

    public interface SelectionListener {
        void onSelectionChanged(int count);
    }

    public interface OnLoadMoreListener {
        /** totalItemsCount counts messages only, not date headers. */
        void onLoadMore(int page, int totalItemsCount);
    }
}
