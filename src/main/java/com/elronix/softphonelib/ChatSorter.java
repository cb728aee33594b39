package com.elronix.softphonelib;

import java.util.Comparator;

/**
 * Sorts newest first, by descending lTime, and messages of the same second by descending msgId.
 */
public class ChatSorter implements Comparator<ChatMsg> {

    @Override
    public int compare(ChatMsg o1, ChatMsg o2) {
        if (o2.getlTime() > o1.getlTime())
            return 1;
        else if (o2.getlTime() < o1.getlTime())
            return -1;
        else
            return Integer.compare(o2.getMsgId(), o1.getMsgId());
    }
}
