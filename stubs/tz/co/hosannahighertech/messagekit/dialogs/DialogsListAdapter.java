// Stand-in for the chat-UI kit's DialogsListAdapter (the kit is served by no registry): one row per
// conversation with photo, name, last message, date and unread count. It keeps the list it is given.
package tz.co.hosannahighertech.messagekit.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tz.co.hosannahighertech.messagekit.R;
import tz.co.hosannahighertech.messagekit.commons.ImageLoader;
import tz.co.hosannahighertech.messagekit.commons.models.IDialog;
import tz.co.hosannahighertech.messagekit.commons.models.IMessage;
import tz.co.hosannahighertech.messagekit.utils.DateFormatter;

public class DialogsListAdapter<DIALOG extends IDialog> extends RecyclerView.Adapter<DialogsListAdapter.ViewHolder> {

    private List<DIALOG> items = new ArrayList<>();
    private final ImageLoader imageLoader;
    private OnDialogClickListener<DIALOG> onDialogClickListener;
    private DateFormatter.Formatter datesFormatter;
    private DialogListStyle dialogStyle;

    public DialogsListAdapter(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setItems(List<DIALOG> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /** Empties the list last given to setItems. */
    public void clear() {
        if (items != null)
            items.clear();
        notifyDataSetChanged();
    }

    public void setOnDialogClickListener(OnDialogClickListener<DIALOG> onDialogClickListener) {
        this.onDialogClickListener = onDialogClickListener;
    }

    public void setDatesFormatter(DateFormatter.Formatter datesFormatter) {
        this.datesFormatter = datesFormatter;
    }

    void setStyle(DialogListStyle dialogStyle) {
        this.dialogStyle = dialogStyle;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.kit_item_dialog, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DIALOG dialog = items.get(position);
        IMessage lastMessage = dialog.getLastMessage();
        Date date = lastMessage == null ? null : lastMessage.getCreatedAt();
        int iUnread = dialog.getUnreadCount();
        holder.tName.setText(dialog.getDialogName());
        holder.tText.setText(lastMessage == null ? "" : lastMessage.getText());
        holder.tDate.setText(date == null ? "" : datesFormatter != null ? datesFormatter.format(date)
                : DateFormatter.format(date, DateFormatter.Template.TIME));
        holder.tUnread.setText(String.valueOf(iUnread));
        holder.tUnread.setVisibility(iUnread > 0 ? View.VISIBLE : View.GONE);
        if (dialogStyle != null) {
            holder.tName.setTextColor(dialogStyle.iNameColor);
            holder.tUnread.setBackgroundColor(dialogStyle.iUnreadColor);
        }
        if (imageLoader != null && dialog.getDialogPhoto() != null)
            imageLoader.loadImage(holder.iPhoto, dialog.getDialogPhoto(), null);
        holder.itemView.setOnClickListener(v -> {
            if (onDialogClickListener != null)
                onDialogClickListener.onDialogClick(dialog);
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView iPhoto;
        final TextView tName, tText, tDate, tUnread;

        ViewHolder(View v) {
            super(v);
            iPhoto = v.findViewById(R.id.kit_dialogAvatar);
            tName = v.findViewById(R.id.kit_dialogName);
            tText = v.findViewById(R.id.kit_dialogLastMessage);
            tDate = v.findViewById(R.id.kit_dialogDate);
            tUnread = v.findViewById(R.id.kit_dialogUnreadBubble);
        }
    }

    public interface OnDialogClickListener<DIALOG extends IDialog> {
        void onDialogClick(DIALOG dialog);
    }

    /**
     * No setter takes this listener, so long presses on a row do nothing in this stub, unlike the
     * kit's adapter, which offers setOnDialogLongClickListener for them.
     */
    public interface OnDialogLongClickListener<DIALOG extends IDialog> {
        void onDialogLongClick(DIALOG dialog);
    }
}
