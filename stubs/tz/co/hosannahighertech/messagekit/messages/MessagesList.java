// Stand-in for the chat-UI kit's MessagesList (the kit is served by no registry): shows a
// MessagesListAdapter newest at the bottom and asks it for older messages when scrolled to the top.
package tz.co.hosannahighertech.messagekit.messages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tz.co.hosannahighertech.messagekit.commons.models.IMessage;

public class MessagesList extends RecyclerView {

    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public <MESSAGE extends IMessage> void setAdapter(MessagesListAdapter<MESSAGE> adapter) {
        setLayoutManager(new LinearLayoutManager(getContext(), VERTICAL, true));
        clearOnScrollListeners();
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Reverse layout: the oldest message is at the top.
                if (dy < 0 && !recyclerView.canScrollVertically(-1))
                    adapter.loadMore();
            }
        });
        super.setAdapter(adapter);
    }
}
