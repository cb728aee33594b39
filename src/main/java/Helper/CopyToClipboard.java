/*
 * Copies text to the system clipboard as a plain-text clip and confirms with a short toast.
 */
package Helper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.amibacom.phone.R;

public class CopyToClipboard {

    /**
     * Returns false, with no copy and no toast, when the ClipboardManager service is unavailable.
     */
    public static boolean CopyText(Context context,String sText) {

        ClipboardManager clipboard = ContextCompat.getSystemService(context, ClipboardManager.class);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("contactOrUserPhoneNumber", sText));
            Toast.makeText(context,R.string.clipboardCopy,Toast.LENGTH_SHORT).show();
            return true;
        }
        else
            return false;
    }
}
