// Stand-in for the chat-UI kit's MessageInput (the kit is served by no registry): a text field with
// attach and send buttons; it reports sends, attachment taps and typing start/stop.
package tz.co.hosannahighertech.messagekit.messages;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.RelativeLayout;

import tz.co.hosannahighertech.messagekit.R;

public class MessageInput extends RelativeLayout {

    private static final long TYPING_IDLE_MS = 1500;
    private final EditText eInput;
    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;
    private TypingListener typingListener;
    private boolean bTyping;
    private final Runnable stopTyping = () -> {
        bTyping = false;
        if (typingListener != null)
            typingListener.onStopTyping();
    };

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.kit_view_message_input, this);
        eInput = findViewById(R.id.kit_messageInput);
        findViewById(R.id.kit_messageSendButton).setOnClickListener(v -> {
            // The field is emptied only when the listener takes the text.
            if (inputListener != null && eInput.getText().toString().trim().length() > 0
                    && inputListener.onSubmit(eInput.getText()))
                eInput.setText("");
        });
        findViewById(R.id.kit_attachmentButton).setOnClickListener(v -> {
            if (attachmentsListener != null)
                attachmentsListener.onAddAttachments();
        });
        eInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                removeCallbacks(stopTyping);
                if (s.length() == 0) {
                    if (bTyping)
                        stopTyping.run();
                    return;
                }
                if (!bTyping && typingListener != null) {
                    bTyping = true;
                    typingListener.onStartTyping();
                }
                if (bTyping)
                    postDelayed(stopTyping, TYPING_IDLE_MS);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setAttachmentsListener(AttachmentsListener attachmentsListener) {
        this.attachmentsListener = attachmentsListener;
    }

    public void setTypingListener(TypingListener typingListener) {
        this.typingListener = typingListener;
    }

    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }

    public interface TypingListener {
        void onStartTyping();

        void onStopTyping();
    }
}
