package dialog;
import android.text.format.Time;
import android.util.Log;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Semaphore;

public class SoftphoneDialog implements RTP_actionListener, Commandable
{
    private final int iDigits[];
    private int iDigitWriteIndex;
    private int iDigitDelay;

    public static SocketChannel pbxSocketChannel;
    public static Semaphore connectsem = new Semaphore(1, true);
    public static boolean bRetryConnection;
    public static boolean bVoicemailCall;
    private boolean bSessionActive;
    public static boolean bPbxSocketConnected;

    public static String sUser, sPin, sUrl;
    private static String sAuthkey, sSessionToken;

    public void reconnect() {
        Log.e("SoftphoneDialog", "reconnect");
        // Command 72 is sent in states 4 and 5 while the credentials are still set, because they
        // are cleared right after.
        if(SoftPhoneActivity.iConnectionState == 5 || SoftPhoneActivity.iConnectionState == 4) {
            doCommand(72, null);
        }
        sAuthkey = sSessionToken = sUrl = sUser = sPin = null;

        if(connectsem.availablePermits() == 0) Log.e("SEMA", "reConnect");
        try {
            connectsem.acquire();
        }
        catch(InterruptedException e) {
            Log.e("SoftphoneDialog", "retryConn contact sema interrupt");
            DBG_LOG("retryConn contact sema interrupt");
            return;
        }


        bPbxSocketConnected = false;
        connectsem.release();

        sendConnectionMessage(0);

        SoftPhoneActivity.iConnectionState = 0;
        SoftPhoneActivity.sessionUrl = null;
        bRetryConnection = true;

        return;
    }

    void receiveApiCmd(byte apiCmd[], int iLen) {
        int i = 0;

        if (iLen < 2)
            return;

        if(SoftPhoneApplication.bLog2) {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            String utc = time.format("%c");
            DBG_LOG("receiveApiCmd " + apiCmd[0] + " " + apiCmd[1] + " " + utc);
            Log.e("SoftphoneDialog", "receiveApiCmd " + apiCmd[0] + " " + apiCmd[1] + " " + utc);
        }

        // Commands arrive as opcode/argument byte pairs; a trailing odd byte is ignored.
        while(iLen > 1) {
            switch (apiCmd[i]) {
                case 98:
                    // Keyup is handled only when it is the last pair left in the buffer.
                    if (iLen != 2)
                        break;
                    handleKeyup(apiCmd[i + 1] & 0xff);
                    break;

                case 99:
                    if (iLen >= 2) {
                        int iApiCmd = apiCmd[i + 1] & 0xff;

                        if (iApiCmd > 0 && iApiCmd < 13) {
                            // while a session is active, digits are queued in a ring buffer of 20
                            if(bSessionActive){
                                // A slot not yet consumed (not -1) means the ring is full, and the
                                // digit is dropped.
                                if (iDigits[iDigitWriteIndex] == -1) {
                                    if(bVoicemailCall && iApiCmd == 12) {
                                        iDigitDelay = 50;
                                    }
                                    // Digits 1..12 are stored as 0..11.
                                    iDigits[iDigitWriteIndex++] = iApiCmd - 1;
                                    if(iDigitWriteIndex == 20) {
                                        iDigitWriteIndex = 0;
                                    }

                                }
                            } else {
                                doCommand(iApiCmd, null);
                            }
                        } else {
                            doCommand(iApiCmd, null);
                        }
                    }
                    break;

                case 97:
                    // Remaining pairs are still processed after cleanup.
                    cleanup();
                    break;

                default:
                    DBG_LOG("Unknown ApiCmd " + apiCmd[i]);
                    Log.e("SoftphoneDialog", "Unknown ApiCmd " + apiCmd[i]);
                    break;
            }
            iLen -= 2;
            i += 2;
        }

        return;
    }

    int receiveMsg(final byte[] msg, int iLen) {
        return processMsg(msg, iLen);
    }

    void sendMsg(byte[] msg) {

        ByteBuffer b;

        if(connectsem.availablePermits() == 0) Log.e("SEMA", "sendMsg");
        // The single permit serialises socket writes and access to bPbxSocketConnected; every path
        // after acquire must release it.
        try {
            connectsem.acquire();
        }
        catch(InterruptedException e) {
            Log.e("SoftphoneDialog", "sendMsg contact sema interrupt");
            DBG_LOG("sendMsg contact sema interrupt");
            return;
        }

        if(bPbxSocketConnected == false) {
            connectsem.release();
            DBG_LOG("sendMsg NOT CONN");
            Log.e("SoftphoneDialog", "sendMsg NOT CONN");
            return;
        }

        if(SoftPhoneApplication.bIsEncrypt) {

            // pad to a multiple of 16 bytes before encrypting
            byte encryptionPad = 0;
            // Pads with zeros up to the next multiple of 16, e.g. 20 bytes gets a pad of 12 to
            // make 32; a length already divisible by 16 gets no pad.
            if ((msg.length % 16) != 0) {
                encryptionPad = (byte) (16 - (msg.length % 16));
            }

            byte[] copy = new byte[msg.length + encryptionPad];
            for (int i = 0; i < (msg.length + encryptionPad); i++) {
                copy[i] = 0x00;
            }

            System.arraycopy(msg, 0, copy, 0, msg.length);
            int iLen = oboeEncrypt(copy, copy.length);

            // For messages starting with 0x42 the 4-byte header is added after encryption, so it
            // goes out in clear ahead of the ciphertext; only the low 8 bits of 4 + iLen fit in
            // the length byte.
            if(((int)msg[0] & 0xff) == 0x42) {
                byte[] copy2 = new byte[4 + copy.length];
                System.arraycopy(copy, 0, copy2, 4, copy.length);
                copy2[0] = (byte) 0xEC;
                copy2[1] = (byte) (4 + iLen);
                copy2[2] = (byte) 0;
                copy2[3] = (byte) 0;
                b = ByteBuffer.wrap(copy2);
            }
            else
                b = ByteBuffer.wrap(copy);
        }
        else b = ByteBuffer.wrap(msg);

        if(pbxSocketChannel != null) {
            try {
                pbxSocketChannel.write(b);
            } catch (Exception e) {
                DBG_LOG("caught Exception socket write " + e);
                Log.e("SoftphoneDialog", "caught Exception socket write " + e);
                e.printStackTrace();
                // A failed write only flags a retry; the permit is still released below.
                bRetryConnection = true;
            }
        }
        else {
            DBG_LOG("sendMsg NOT CHAN");
            Log.e("SoftphoneDialog", "sendMsg NOT CHAN");
        }

        connectsem.release();
        return;
    }


    public String byte2hex(byte[] buf)
    {
        String b = "";
        for(int i = 0; i < buf.length; i++)
        {
            // Each byte becomes two lowercase hex digits and a space, e.g. {0x0a, (byte)0xff}
            // gives "0a ff ".
            b += (String.format("%02x", buf[i]) + " ");
        }
        return b;
    }

    public String byte2hex(byte[] buf, int size)
    {
        String b = "";
        for(int i = 0; i < size; i++)
        {
            b += (String.format("%02x", buf[i]) + " ");
        }
        return b;
    }

    public String byte2hex(byte[] buf, int size, int offset)
    {
        String b = "";
        // Reads buf[offset] through buf[offset + size - 1].
        for(int i = offset; i < (size + offset); i++)
        {
            b += (String.format("%02x", buf[i]) + " ");
        }
        return b;
    }
}
