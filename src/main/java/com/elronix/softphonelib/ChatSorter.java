package com.elronix.softphonelib;

import java.util.Comparator;

/**
 * Sorts newest first, by descending lTime.
 */
public class ChatSorter implements Comparator<ChatMsg> {

    @Override
    public int compare(ChatMsg o1, ChatMsg o2) {
        if (o2.getlTime() > o1.getlTime())
            return 1;
        else if (o2.getlTime() < o1.getlTime())
            return -1;
        else
            return 0;
    }
}
