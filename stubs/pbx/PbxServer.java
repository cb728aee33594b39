// Stand-in for the PBX the softphone serves: the TCP key/display link (5075) with the calls it drives and their
// RTP (UDP, 127.0.0.1), and on one TLS port (443) the
// HTTPS provisioning, session token, account page, /portal.cgi/ uploads, profile pictures and the WSS
// /MDS_WS_AJAX JSON API. It answers from state kept in memory, seeded from seed.json; what is set is read back.
package pbx;

import com.google.gson.*;

import javax.imageio.ImageIO;
import javax.net.ssl.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.security.*;
import java.util.List;
import java.util.*;
import java.util.concurrent.*;

import static java.nio.charset.StandardCharsets.*;

public class PbxServer {
    static JsonObject db;                                                  // live state
    static final Map<String, Link> links = new ConcurrentHashMap<>();      // user idx -> registered TCP link
    static final List<Ws> wss = new CopyOnWriteArrayList<>();              // logged-in WebSocket sessions
    static final Map<String, String> tokens = new ConcurrentHashMap<>();   // session token -> user idx
    public static final Map<String, byte[]> uploads = new ConcurrentHashMap<>(); // /portal.cgi/ name -> body
    static final Set<Socket> socks = ConcurrentHashMap.newKeySet();
    static ServerSocket tcpServer, tlsServer;
    static ScheduledExecutorService timer;
    static int iBeat, iCallId, iMsgId, iClients;

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("pbx.tcp", 5075), Integer.getInteger("pbx.https", 443));
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
        for (String sL; (sL = r.readLine()) != null; ) {
            String[] p = sL.trim().split("\\s+", 4);
            try {
                if (p[0].equals("call")) log("offer " + offerCall(Integer.parseInt(p[1]), p[2], p.length > 3 ? p[3] : ""));
                else if (p[0].equals("clear")) log("clear " + clearCall(Integer.parseInt(p[1])));
                else if (p[0].equals("chat")) log("chat " + chatAs(p[1], sL.trim().split("\\s+", 3)[2]));
                else log("commands: call <idx> <number> [name] | clear <idx> | chat <idx> <chat jsonParams>");
            } catch (RuntimeException e) { log("bad command " + e); }
        }
        Thread.currentThread().join();
    }

    public static synchronized void start(int iTcpPort, int iHttpsPort) throws Exception {
        stop();
        load(System.getProperty("pbx.seed", "stubs/pbx/seed.json"));
        char[] pw = System.getProperty("pbx.storepass", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("pbx.keystore", "target/pbx/keystore.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        tcpServer = new ServerSocket(iTcpPort, 50, lo);
        tlsServer = ctx.getServerSocketFactory().createServerSocket(iHttpsPort, 50, lo);
        accept(tcpServer, PbxServer::tcpLink);
        accept(tlsServer, PbxServer::https);
        int iMs = Integer.getInteger("pbx.heartbeat", 3000);
        timer = Executors.newSingleThreadScheduledExecutor(PbxServer::daemon);
        timer.scheduleAtFixedRate(PbxServer::heartbeat, iMs, iMs, TimeUnit.MILLISECONDS);
        log("listening tcp 127.0.0.1:" + iTcpPort + " https/wss 127.0.0.1:" + iHttpsPort);
    }

    public static synchronized void stop() {
        if (timer != null) timer.shutdownNow();
        for (Closeable c : new Closeable[]{tcpServer, tlsServer}) close(c);
        for (Socket s : socks) close(s);
        timer = null; tcpServer = tlsServer = null;
        socks.clear(); links.clear(); wss.clear(); tokens.clear(); uploads.clear();
        for (DatagramSocket d : rtps.values()) d.close();
        rtps.clear(); calls.clear(); cur.clear(); digits.clear(); voice.clear(); events.clear();
    }

    static void load(String sPath) throws IOException {
        try (Reader r = new InputStreamReader(new FileInputStream(sPath), UTF_8)) {
            db = JsonParser.parseReader(r).getAsJsonObject();
        }
        long lNow = now();
        int iMax = n(db.getAsJsonObject("pbx"), "maxPhoneDeviceID", 200), i = 0;
        iCallId = iMsgId = 0;
        for (JsonObject g : list("groups")) g.addProperty("idx", iMax + i++);
        for (JsonObject c : list("calls")) {
            c.addProperty("id", ++iCallId);
            if (c.has("ago")) c.addProperty("time", lNow - c.remove("ago").getAsLong());
        }
        for (JsonObject c : list("chats"))
            for (JsonObject m : objs(c.get("messages"))) {
                if (!m.has("msgId")) m.addProperty("msgId", iMsgId + 1);
                iMsgId = Math.max(iMsgId, m.get("msgId").getAsInt());
                if (m.has("ago")) m.addProperty("timestamp", lNow - m.remove("ago").getAsLong());
                if (!m.has("readBy")) m.add("readBy", arr(s(m, "sentBy")));
                if (!m.has("deletedFor")) m.add("deletedFor", new JsonArray());
            }
        log("seed " + sPath + ": " + list("users").size() + " users, " + list("groups").size() + " groups");
    }

    static class Link {
        final Socket s; final OutputStream out; boolean bEnc; String sIdx; StringBuilder sbToken = new StringBuilder();
        Link(Socket s) throws IOException { this.s = s; out = s.getOutputStream(); }
        synchronized boolean send(byte... msg) {
            try { out.write(bEnc ? Arrays.copyOf(msg, (msg.length + 15) / 16 * 16) : msg); out.flush(); return true; }
            catch (IOException e) { close(s); return false; }
        }
    }

    /** Sends a message [cmd,len,...] to the registered link of a user; for later call handling. */
    public static boolean sendTo(String sIdx, byte... msg) {
        Link l = links.get(sIdx);
        return l != null && l.send(msg);
    }

    static void tcpLink(Socket s) {
        Link l = null;
        try {
            l = new Link(s);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            log("tcp connect " + s.getPort());
            for (int c; (c = in.read()) >= 0; ) {
                byte[] m;
                if (c == 0xEC) {                    // clear header before the registration message
                    byte[] h = new byte[3];
                    in.readFully(h);
                    l.bEnc = true;
                    m = new byte[Math.max((h[0] & 0xff) - 4, 2)];
                    in.readFully(m);
                } else {
                    if (c == 0 && !l.bEnc) continue;    // zero filler after a token or device buffer
                    int iN = in.readUnsignedByte(), iLen = c == 0x44 ? 5 : c >= 0x20 && c <= 0x25 ? 2 : Math.max(iN, 2);
                    if (l.bEnc) iLen = (iLen + 15) / 16 * 16;
                    m = new byte[iLen];
                    m[0] = (byte) c; m[1] = (byte) iN;
                    in.readFully(m, 2, iLen - 2);
                }
                tcpMsg(l, m);
            }
        } catch (IOException ignored) {
        } finally {
            close(s);
            if (l != null && l.sIdx != null) links.remove(l.sIdx, l);
            log("tcp close " + s.getPort() + (l != null && l.sIdx != null ? " user " + l.sIdx : ""));
        }
    }

    static void tcpMsg(Link l, byte[] m) {
        int iCmd = m[0] & 0xff, iLen = Math.min(m[1] & 0xff, m.length);
        switch (iCmd) {
            case 0x42: {
                String sName = cstr(m, 20, 19), sPin = cstr(m, 40, 4);
                JsonObject u = null;
                for (JsonObject x : list("users"))
                    if (sName.equals(s(x, "regname")) || sName.startsWith(s(x, "regname") + ".")) u = x;
                int iStatus = u == null ? 1 : !sPin.equals(s(u, "pin").substring(0, Math.min(4, s(u, "pin").length()))) ? 2 : 0;
                log("tcp <- register " + sName + " app " + cstr(m, 7, 4) + (l.bEnc ? " (0xEC)" : "") + " -> status " + iStatus);
                l.send((byte) 99, (byte) 3, (byte) iStatus);
                if (iStatus == 0) {
                    l.sIdx = s(u, "idx");
                    Link old = links.put(l.sIdx, l);
                    if (old != null && old != l) close(old.s);
                    l.send((byte) 0x88, (byte) 3, (byte) missed(l.sIdx));
                    l.send(le((byte) 0x89, n(u, "newVM", 0)));
                    l.send(le((byte) 0x8A, unread("D_" + l.sIdx)));
                }
                break;
            }
            case 16: case 28: case 0: break;            // heartbeat reply or ping, echo, zero filler
            case 64: log("tcp <- registered ack " + l.sIdx); break;
            case 72: log("tcp <- exit " + l.sIdx); close(l.s); break;
            case 70: {
                int iStage = m[2];
                if (iStage <= 1) l.sbToken.setLength(0);
                l.sbToken.append(new String(m, 3, Math.max(iLen - 3, 0), ISO_8859_1));
                JsonObject u = device(l.sIdx);
                if ((iStage == 0 || iStage == 3) && u != null) u.addProperty("pushToken", l.sbToken.toString());
                log("tcp <- push token stage " + iStage + " " + l.sIdx);
                break;
            }
            case 71: {
                JsonObject u = device(l.sIdx);
                String sDev = new String(m, 2, Math.max(iLen - 2, 0), ISO_8859_1);
                if (u != null) u.addProperty("deviceInfo", sDev);
                log("tcp <- device " + sDev);
                break;
            }
            case 0x20: case 0x21: case 0x22: case 0x25: key(l.sIdx, iCmd, m[1] & 0xff); break;
            case 73: {                                   // calling info of an appearance, please
                int iApp = (m[2] & 0xff) | (m[3] & 0xff) << 8;
                log("tcp <- " + l.sIdx + " call screen " + iApp);
                synchronized (PbxServer.class) { for (Call c : mine(l.sIdx)) if (c.iApp == iApp) info(c); }
                break;
            }
            default:                                     // 0x44 SSRC
                log("tcp <- " + l.sIdx + " cmd " + iCmd + " " + Arrays.toString(Arrays.copyOf(m, Math.min(m.length, 6))));
        }
    }

    /** A call on a user's line appearance (1, 2): state, RTP packets received, DTMF digits read. */
    public static class Call {
        public final String sIdx; public final int iApp; public final boolean bIn;
        public String sNumber, sName = "";
        public volatile int iState, iRtpIn;
        public volatile boolean bQuiet;              // the last voice packet was silence (all bytes alike)
        public boolean bConf, bDialled, bAnswered;
        public final StringBuffer sbDtmf = new StringBuffer();
        long lDtmfTs = -1;
        Call(String sIdx, int iApp, boolean bIn, String sNumber) { this.sIdx = sIdx; this.iApp = iApp; this.bIn = bIn; this.sNumber = sNumber; }
        public String toString() { return sIdx + "/" + iApp + " " + sNumber + " (" + sName + ") state " + iState + " rtp " + iRtpIn; }
    }

    public static final List<Call> calls = new CopyOnWriteArrayList<>();
    public static final List<String> events = new CopyOnWriteArrayList<>();   // transfers, conferences
    public static int iAnswerMs = 1000, iDigitMs = 3000, iCodec = 0;          // codec 0 A-law, 1 µ-law
    static final Map<String, Call> cur = new ConcurrentHashMap<>();           // user idx -> current call
    static final Map<String, StringBuilder> digits = new ConcurrentHashMap<>();
    static final Map<String, DatagramSocket> rtps = new ConcurrentHashMap<>();
    static final Set<String> voice = ConcurrentHashMap.newKeySet();
    static final String DTMF = "0123456789*#";

    /** The current call of a user, or null. */
    public static Call call(int iUserIdx) {
        return cur.get(String.valueOf(iUserIdx));
    }

    /** Offers an incoming call: ringing, or waiting while a call is connected; null if not registered or two calls up. */
    public static synchronized Call offerCall(int iUserIdx, String sNumber, String sName) {
        String sIdx = String.valueOf(iUserIdx);
        if (!links.containsKey(sIdx) || mine(sIdx).size() > 1) return null;
        Call c = add(sIdx, true, sNumber), o = cur.get(sIdx);
        c.sName = sName == null || sName.isEmpty() ? lookup(sNumber) : sName.substring(0, Math.min(sName.length(), 60));
        if (o != null && o.iState == 5) {
            c.iState = 6;
            push(o);
            info(c);
            tone(sIdx, 8);
        } else ringIn(c);
        return c;
    }

    /** The far end clears a call (a ringing one is logged as missed). */
    public static synchronized boolean clearCall(Call c) {
        if (!calls.contains(c)) return false;
        end(c);
        return true;
    }

    /** The far end clears the user's current call. */
    public static boolean clearCall(int iUserIdx) {
        return call(iUserIdx) != null && clearCall(call(iUserIdx));
    }

    /** An LCD line; 4 leading blanks and text at the end make the app show its inactive screen. */
    public static boolean lcd(int iUserIdx, String sLine) {
        byte[] m = new byte[24];
        m[0] = 0x12; m[1] = 24; m[2] = 4;
        byte[] t = String.format("%-20.20s", sLine).getBytes(ISO_8859_1);
        System.arraycopy(t, 0, m, 4, 20);
        return sendTo(String.valueOf(iUserIdx), m);
    }

    static synchronized void key(String sIdx, int iCmd, int iKey) {
        log("tcp <- " + sIdx + " key " + Integer.toHexString(iCmd) + " " + iKey);
        if (sIdx == null) return;
        Call c = cur.get(sIdx), o = c == null ? null : other(c), r = null;
        for (Call x : mine(sIdx)) if (x.iState == 6 || x.iState == 7) r = x;
        if (iCmd == 0x20 && iKey < 12) {                    // digit: on hook, or after dial tone
            if (c == null) digits.computeIfAbsent(sIdx, k -> new StringBuilder()).append(DTMF.charAt(iKey));
            else if (!c.bIn && !c.bDialled && (c.iState == 2 || c.iState == 3)) {
                if (iKey == 11 && c.iState == 3) { ring(c); return; }
                c.sNumber += DTMF.charAt(iKey);
                if (c.iState == 2) { c.iState = 3; push(c); tone(sIdx, 0); }
                int iN = c.sNumber.length();
                later(() -> { if (calls.contains(c) && !c.bDialled && c.sNumber.length() == iN) ring(c); }, iDigitMs);
            }
        } else if (iCmd == 0x22 && iKey == 4 || iCmd == 0x25 && iKey == 5) {     // off hook, answer
            StringBuilder sb = digits.remove(sIdx);
            if (r != null) answer(r);
            else if (c != null && o == null && c.iState == 11) { c.iState = 5; push(c); info(c); }   // retrieve a held call
            else if (c == null && sb != null && sb.length() > 0) {
                Call n = add(sIdx, false, sb.toString());
                n.iState = 3;
                push(n);
                ring(n);
            } else if (c == null) dialTone(sIdx);
        } else if (iCmd == 0x22 && iKey == 5 || iCmd == 0x25 && iKey == 6) {     // on hook, reject
            digits.remove(sIdx);
            if (c != null) for (Call x : c.bConf ? mine(sIdx) : List.of(c)) end(x);
        } else if (iCmd == 0x25 && c != null) {
            if (iKey == 0 && !c.bConf && (c.iState == 5 || c.iState == 11)) {     // hold / resume
                if (c.iState == 11 && o != null && o.iState == 5) o.iState = 11;
                c.iState = c.iState == 5 ? 11 : 5;
                push(c);
            } else if (iKey == 1 && r != null && r != c) answer(r);                  // flip: take a waiting call
            else if (iKey == 1 && o != null && o.iState == 11 && !c.bConf) {          // flip: swap
                if (c.iState == 5) c.iState = 11; else end(c);
                o.iState = 5;
                cur.put(sIdx, o);
                push(o);
                info(o);
            } else if (iKey == 1 && o == null && c.iState == 11) { c.iState = 5; push(c); }
            else if ((iKey == 3 || iKey == 4) && o == null && c.iState == 5) {      // consult first
                c.iState = 11;
                dialTone(sIdx);
            } else if (iKey == 3 && o != null) {                                     // transfer
                events.add("transfer " + o.sNumber + " " + c.sNumber);
                end(c);
                end(o);
            } else if (iKey == 4 && o != null && !c.bConf && c.iState + o.iState == 16) {   // conference 5 + 11
                events.add("conference " + o.sNumber + " " + c.sNumber);
                c.iState = o.iState = 5;
                c.bConf = o.bConf = true;
                to(sIdx, 0x8C, 4, 1, 4);
                push(c);
            }
        }
        voice(sIdx);
    }

    static Call add(String sIdx, boolean bIn, String sNumber) {
        int iApp = 1;
        for (Call x : mine(sIdx)) if (x.iApp == iApp) iApp++;
        Call c = new Call(sIdx, iApp, bIn, sNumber);
        calls.add(c);
        cur.putIfAbsent(sIdx, c);
        return c;
    }

    static void dialTone(String sIdx) {
        Call n = add(sIdx, false, "");
        n.iState = 2;
        cur.put(sIdx, n);
        push(n);
        tone(sIdx, 1);
    }

    static void ringIn(Call c) {
        c.iState = 7;
        cur.put(c.sIdx, c);
        push(c);
        info(c);
        to(c.sIdx, 49, 3, 1);
    }

    /** Rings the number: busy or unknown (seed lists, a DND user, oneself), else it answers. */
    static void ring(Call c) {
        c.bDialled = true;
        c.sName = lookup(c.sNumber);
        info(c);
        tone(c.sIdx, 2);
        record(c, 1);
        JsonObject u = find("users", "number", c.sNumber);
        // No far end is rung here. The outcome is fixed from the seed data alone: 10
        // (unobtainable) for a number in unknownNumbers or one shorter than two characters, so
        // dialling "7" gives 10. It is 9 (busy) for a number in busyNumbers, for a user whose dnd
        // is 1, or for the caller's own idx. Anything else gives 5 (answered). The chosen state is
        // applied iAnswerMs later, and only if the call is still in state 3 by then.
        int iRes = listed("unknownNumbers", c.sNumber) || c.sNumber.length() < 2 ? 10
                : listed("busyNumbers", c.sNumber) || n(u, "dnd", 0) == 1 || s(u, "idx").equals(c.sIdx) ? 9 : 5;
        later(() -> {
            if (!calls.contains(c) || c.iState != 3) return;
            c.iState = iRes;
            push(c);
            tone(c.sIdx, iRes == 5 ? 0 : iRes == 9 ? 3 : 4);
            voice(c.sIdx);
        }, iAnswerMs);
    }

    static void answer(Call r) {
        if (r.iState == 7) to(r.sIdx, 49, 3, 0);
        for (Call x : mine(r.sIdx)) if (x.iState == 5) x.iState = 11;
        r.iState = 5;
        r.bAnswered = true;
        cur.put(r.sIdx, r);
        push(r);
        info(r);
        tone(r.sIdx, 0);
        record(r, 2);
    }

    /** Clears a call: conference off, ring off, tone off, state 0; a waiting call then rings. */
    static void end(Call c) {
        String sIdx = c.sIdx;
        if (c.bConf) {
            to(sIdx, 0x8C, 4, 0, 4);
            for (Call x : mine(sIdx)) x.bConf = false;
        }
        if (c.iState == 7) to(sIdx, 49, 3, 0);
        if (c.bIn && !c.bAnswered) record(c, 0);
        tone(sIdx, 0);
        c.iState = 0;
        Call k = cur.get(sIdx);
        push(k == null || k == c || !calls.contains(k) ? c : k);
        calls.remove(c);
        Call o = mine(sIdx).isEmpty() ? null : mine(sIdx).get(0);
        if (o == null) cur.remove(sIdx); else if (k == c) cur.put(sIdx, o);
        if (o != null && o.iState == 6) ringIn(o);
        voice(sIdx);
    }

    static List<Call> mine(String sIdx) {
        List<Call> l = new ArrayList<>();
        for (Call c : calls) if (c.sIdx.equals(sIdx)) l.add(c);
        return l;
    }

    static Call other(Call c) {
        for (Call x : mine(c.sIdx)) if (x != c) return x;
        return null;
    }

    /** APP_SEND_STATE: c as the current appearance, the user's other call (if any) as the other. */
    static void push(Call c) {
        Call o = other(c);
        byte[] m = new byte[o == null ? 6 : 10];
        m[0] = (byte) 0x8B; m[1] = (byte) m.length;
        for (int i = 2; i < m.length; i += 4) {
            Call x = i == 2 ? c : o;
            m[i] = (byte) x.iApp; m[i + 1] = (byte) (x.iApp >> 8); m[i + 2] = (byte) x.iState;
        }
        log("call -> " + c + (o == null ? "" : ", other " + o));
        sendTo(c.sIdx, m);
    }

    /** CALLING_INFO: appearance, valid (3), name, number. */
    static void info(Call c) {
        byte[] n = c.sName.getBytes(UTF_8), d = c.sNumber.getBytes(UTF_8);
        byte[] m = new byte[7 + n.length + d.length];
        m[0] = (byte) 0x84; m[1] = (byte) m.length; m[2] = (byte) c.iApp; m[3] = (byte) (c.iApp >> 8); m[4] = 3;
        m[5] = (byte) n.length;
        System.arraycopy(n, 0, m, 6, n.length);
        m[6 + n.length] = (byte) d.length;
        System.arraycopy(d, 0, m, 7 + n.length, d.length);
        sendTo(c.sIdx, m);
    }

    /** Tones: 0 off, 1 dial, 2 ringback, 3 busy, 4 unobtainable, 8 call-waiting beep. */
    static void tone(String sIdx, int iTone) {
        to(sIdx, 81, 3, iTone);
    }

    /** Voice path on while a call of the user is connected: RTP port, start (codec, 20 ms); else stop. */
    static void voice(String sIdx) {
        boolean bOn = false;
        for (Call c : mine(sIdx)) bOn |= c.iState == 5;
        if (bOn == voice.contains(sIdx)) return;
        int iPort = Integer.getInteger("pbx.rtp", 40000) + 2 * Integer.parseInt(sIdx);
        if (!bOn) { voice.remove(sIdx); to(sIdx, 0x60, 3, 0); return; }
        voice.add(sIdx);
        if (!rtps.containsKey(sIdx)) {
            try {
                DatagramSocket d = new DatagramSocket(null);          // the app binds this port on the wildcard address
                d.setReuseAddress(true);
                d.bind(new InetSocketAddress("127.0.0.1", iPort));
                rtps.put(sIdx, d);
                daemon(() -> rtp(sIdx, d, new InetSocketAddress("127.0.0.2", iPort))).start();
            } catch (IOException e) { log("rtp bind " + iPort + " " + e); }
        }
        to(sIdx, 0x64, 6, iPort >> 24, iPort >> 16, iPort >> 8, iPort);
        to(sIdx, 0x60, 8, 1, iCodec, 1, 0, 0, 0);
    }

    /** Counts the app's RTP per connected call, reads DTMF (PT 101 end, once per timestamp), echoes voice. */
    static void rtp(String sIdx, DatagramSocket d, InetSocketAddress app) {
        byte[] b = new byte[2048];
        DatagramPacket p = new DatagramPacket(b, b.length);
        while (!d.isClosed()) {
            try { p.setLength(b.length); d.receive(p); } catch (IOException e) { break; }
            int iLen = p.getLength(), iPt = b[1] & 0x7f;
            if (iLen < 12) continue;
            long lTs = (b[4] & 0xffL) << 24 | (b[5] & 0xff) << 16 | (b[6] & 0xff) << 8 | b[7] & 0xff;
            for (Call c : mine(sIdx)) {
                if (c.iState != 5) continue;
                c.iRtpIn++;
                if (iPt != 101) { boolean bQ = iLen > 12; for (int i = 13; i < iLen && bQ; i++) bQ = b[i] == b[12]; c.bQuiet = bQ; }
                if (iPt == 101 && iLen >= 16 && (b[13] & 0x80) != 0 && lTs != c.lDtmfTs && (b[12] & 0xff) < 12) {
                    c.lDtmfTs = lTs;
                    c.sbDtmf.append(DTMF.charAt(b[12]));
                    log("rtp dtmf " + DTMF.charAt(b[12]) + " on " + c);
                }
            }
            if (iPt != 101 && voice.contains(sIdx))
                try { d.send(new DatagramPacket(b, iLen, app)); } catch (IOException e) { break; }
        }
    }

    static void to(String sIdx, int... v) {
        byte[] m = new byte[v.length];
        for (int i = 0; i < v.length; i++) m[i] = (byte) v[i];
        sendTo(sIdx, m);
    }

    static void later(Runnable r, int iMs) {
        if (timer != null) timer.schedule(() -> { synchronized (PbxServer.class) { r.run(); } }, iMs, TimeUnit.MILLISECONDS);
    }

    static boolean listed(String sKey, String sNumber) {
        return db.has(sKey) && has(db, sKey, sNumber);
    }

    static String lookup(String sNumber) {
        for (String sK : new String[]{"users", "groups", "contacts"}) {
            JsonObject o = find(sK, "number", sNumber);
            if (o != null) return s(o, "name");
        }
        return "";
    }

    /** Adds a call list entry: 0 missed (then the missed count goes to the app), 1 outgoing, 2 incoming. */
    static void record(Call c, int iType) {
        db.getAsJsonArray("calls").add(obj("device", c.sIdx, "type", iType, "number", c.sNumber, "name", c.sName, "id", ++iCallId, "time", now()));
        if (iType == 0) to(c.sIdx, 0x88, 3, missed(c.sIdx));
    }

    static int missed(String sIdx) {
        int iMissed = 0;
        for (JsonObject c : list("calls")) if (s(c, "device").equals(sIdx) && n(c, "type", 0) == 0) iMissed++;
        return iMissed;
    }

    static void heartbeat() {
        iBeat++;
        for (Link l : links.values()) {
            l.send((byte) 16, (byte) 4, (byte) 0, (byte) iBeat);
            if (iBeat % 10 == 0) l.send((byte) 28, (byte) 4, (byte) 1, (byte) iBeat);
        }
    }

    static byte[] le(byte cmd, int v) {
        return new byte[]{cmd, 6, (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    static String cstr(byte[] m, int iOff, int iMax) {
        int i = iOff;
        while (i < m.length && i < iOff + iMax && m[i] != 0) i++;
        return new String(m, iOff, Math.max(0, i - iOff), ISO_8859_1);
    }

    static void https(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String sReq = line(in);
            if (sReq == null || sReq.isEmpty()) return;
            String[] p = sReq.split(" ");
            Map<String, String> h = new HashMap<>();
            for (String sL; (sL = line(in)) != null && !sL.isEmpty(); ) {
                int i = sL.indexOf(':');
                h.put((i < 0 ? sL : sL.substring(0, i)).trim().toLowerCase(), i < 0 ? "" : sL.substring(i + 1).trim());
            }
            String sPath = p.length > 1 ? p[1].split("\\?")[0] : "/";
            if ("websocket".equalsIgnoreCase(h.get("upgrade")) && sPath.equals("/MDS_WS_AJAX")) {
                ws(s, in, out, h);
                return;
            }
            byte[] body = body(in, h);
            log("https " + p[0] + " " + sPath + (body.length > 0 ? " (" + body.length + " bytes)" : ""));
            Object[] r;
            synchronized (PbxServer.class) { r = http(p[0], sPath, h, body); }
            byte[] b = r[2] instanceof byte[] ? (byte[]) r[2] : r[2].toString().getBytes(UTF_8);
            // Every status other than 200 goes out with the reason phrase "Error" (404 gives "404
            // Error") instead of its standard phrase. Each reply closes the connection, so one
            // request is served per TLS connection.
            out.write(("HTTP/1.1 " + r[0] + (r[0].equals(200) ? " OK" : " Error") + "\r\nContent-Type: " + r[1]
                    + "\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
            out.write(b);
            out.flush();
        } catch (Exception e) {
            log("https error " + e);
        } finally {
            close(s);
        }
    }

    static Object[] http(String sMethod, String sPath, Map<String, String> h, byte[] body) {
        String sJson = "application/json";
        if (sPath.startsWith("/portal.cgi/") && !sMethod.equals("GET")) {
            String sName = sPath.substring(12);
            uploads.put(sName, body);
            log("upload stored " + sName + " " + body.length + " bytes, " + h.get("uploaded_file"));
            return new Object[]{200, "text/plain", "stored " + sName};
        }
        if (sPath.endsWith("/auth/supply")) {
            JsonObject u = find("users", "generator", h.getOrDefault("generator", ""));
            if (u == null || s(u, "generator").isEmpty()) return new Object[]{200, sJson, obj("status", "unknown generator")};
            if (s(u, "authkey").isEmpty()) u.addProperty("authkey", UUID.randomUUID().toString().replace("-", ""));
            JsonObject o = obj("status", "ok", "url", h.getOrDefault("host", "127.0.0.1"));
            String[] f = {"authkey", "authkey", "user", "regname", "pin", "pin", "name", "name", "phoneNumber", "number"};
            for (int k = 0; k < f.length; k += 2) o.addProperty(f[k], s(u, f[k + 1]));
            return new Object[]{200, sJson, o};
        }
        if (sPath.endsWith("/auth/key")) {
            JsonObject u = find("users", "authkey", h.getOrDefault("authkey", ""));
            if (u == null || s(u, "authkey").isEmpty()) return new Object[]{200, sJson, obj("status", "invalid authkey")};
            String sTok = UUID.randomUUID().toString().replace("-", "");
            tokens.put(sTok, s(u, "idx"));
            return new Object[]{200, sJson, obj("status", "ok", "session_token", sTok)};
        }
        int i = sPath.indexOf("/user_profiles/");
        if (i >= 0) {
            JsonObject u = find("users", "pic", sPath.substring(i + 15));
            if (u == null) return new Object[]{404, "text/plain", "no picture"};
            // No stored picture is served. Any pic name found on a user gets a freshly drawn 96×96
            // PNG: a square in a colour taken from the hash of the user's name, with a white
            // circle. The same name always gives the same image.
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(s(u, "name").hashCode() & 0x7f7f7f));
            g.fillRect(0, 0, 96, 96);
            g.setColor(Color.WHITE);
            g.fillOval(24, 24, 48, 48);
            g.dispose();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try { ImageIO.write(img, "png", bo); } catch (IOException ignored) { }
            return new Object[]{200, "image/png", bo.toByteArray()};
        }
        for (String sSeg : sPath.split("/")) {
            JsonObject u = device(tokens.get(sSeg));
            if (u == null) continue;
            StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Account</title></head><body><h2>")
                    .append(esc(s(u, "name"))).append("</h2><table>");
            String[][] rows = {{"Extension", s(u, "number")}, {"User", s(u, "regname")},
                    {"Caller ID", n(u, "cli", 1) != 0 ? "shown" : "hidden"}, {"Do not disturb", n(u, "dnd", 0) != 0 ? "on" : "off"},
                    {"Forward all", fwd(u, "div")}, {"Forward on no answer", fwd(u, "dna") + " after " + n(u, "dnaTime", 30) + " s"},
                    {"Forward on busy", fwd(u, "dob")}, {"New voicemails", s(u, "newVM")}};
            for (String[] r : rows) sb.append("<tr><td>").append(r[0]).append("</td><td>").append(esc(r[1])).append("</td></tr>");
            return new Object[]{200, "text/html; charset=utf-8", sb.append("</table></body></html>")};
        }
        return new Object[]{404, "text/plain", "not found"};
    }

    static String fwd(JsonObject u, String sKey) {
        String sSet = s(u, sKey);
        return sSet.isEmpty() || sSet.equals("0") ? "off" : dest(sSet);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static byte[] body(InputStream in, Map<String, String> h) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
            for (int iN; (iN = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) bo.write(in.readNBytes(iN));
            line(in);
        } else if (h.containsKey("content-length")) bo.write(in.readNBytes(Integer.parseInt(h.get("content-length"))));
        return bo.toByteArray();
    }

    static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return sb.length() == 0 ? null : sb.toString();
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    static class Ws {
        final Socket s; final OutputStream out; String sIdx;
        Ws(Socket s, OutputStream out) { this.s = s; this.out = out; }
        synchronized void frame(int iOp, byte[] p) {
            try {
                DataOutputStream o = new DataOutputStream(new BufferedOutputStream(out));
                o.write(iOp);
                if (p.length < 126) o.write(p.length);
                else if (p.length < 65536) { o.write(126); o.writeShort(p.length); }
                else { o.write(127); o.writeLong(p.length); }
                o.write(p);
                o.flush();
            } catch (IOException e) { close(s); }
        }
        void send(String sText) {
            log("ws -> " + sIdx + " " + cut(sText));
            frame(0x81, sText.getBytes(UTF_8));
        }
    }

    static void ws(Socket s, InputStream in, OutputStream out, Map<String, String> h) throws Exception {
        String sAcc = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((h.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(ISO_8859_1)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + sAcc + "\r\n\r\n").getBytes(ISO_8859_1));
        out.flush();
        Ws w = new Ws(s, out);
        log("ws open " + s.getPort());
        DataInputStream d = new DataInputStream(in);
        try {
            for (int b0; (b0 = d.read()) >= 0; ) {
                // Only the low four bits of the first byte are used, and the FIN bit is ignored.
                // As a result, each continuation frame (op 0) reaches request() as a request of
                // its own. RFC 6455 instead joins fragments into one message.
                int b1 = d.readUnsignedByte(), iOp = b0 & 15;
                long lLen = b1 & 127;
                if (lLen == 126) lLen = d.readUnsignedShort();
                else if (lLen == 127) lLen = d.readLong();
                byte[] k = new byte[4], p = new byte[(int) lLen];
                if ((b1 & 128) != 0) d.readFully(k);
                d.readFully(p);
                for (int i = 0; i < p.length; i++) p[i] ^= k[i & 3];
                if (iOp == 8) { w.frame(0x88, p); break; }
                if (iOp == 9) w.frame(0x8A, p);
                else if (iOp <= 1) request(w, new String(p, UTF_8));   // each text frame is one request
            }
        } catch (IOException ignored) {
        } finally {
            wss.remove(w);
            log("ws close " + w.sIdx);
        }
    }

    static void request(Ws w, String sText) {
        log("ws <- " + w.sIdx + " " + cut(sText));
        JsonObject q, a;
        int iReq;
        try {
            q = JsonParser.parseString(sText).getAsJsonObject();
            iReq = q.get("ajaxReqID").getAsInt();
            a = q.getAsJsonObject("ajaxData");
        } catch (Exception e) {
            String sId = sText.replaceAll("(?s).*\"ajaxReqID\":(\\d+).*", "$1");    // unparsable: refuse, keep the chain going
            if (sId.matches("\\d+")) w.send(wrap(1, new JsonArray(), Integer.parseInt(sId)));
            return;
        }
        synchronized (PbxServer.class) {
            if (a.has("wsCommand")) { login(w, iReq, a.getAsJsonObject("wsParams")); return; }
            JsonElement r = w.sIdx == null ? null : command(w, n(a, "jsonCommand", -1), a.getAsJsonObject("jsonParams"));
            w.send(wrap(r == null ? 1 : 0, r == null ? new JsonArray() : r, iReq));
        }
    }

    static String wrap(int iResp, JsonElement ajax, Integer iReq) {
        JsonObject o = obj("wsResponse", iResp, "wsAjax", ajax);
        if (iReq != null) o.addProperty("ajaxReqID", iReq);
        o.addProperty("wsAjaxEnd", 1);
        return o.toString();
    }

    static void login(Ws w, int iReq, JsonObject p) {
        JsonObject u = find("users", "regname", s(p, "username")), x = db.getAsJsonObject("pbx");
        if (u == null || !s(u, "pin").equals(s(p, "password"))) {
            w.send(wrap(1, new JsonPrimitive("login refused"), iReq));
            close(w.s);
            return;
        }
        w.sIdx = s(u, "idx");
        wss.add(w);
        w.send(obj("clientIdx", ++iClients, "softwareVersion", s(x, "softwareVersion"), "spgIdx", u.get("idx"), "pbxIdx", x.get("pbxIdx"),
                "featureVersion", obj("wsCommand", n(x, "wsCommand", 1), "chat", n(x, "chat", 1)), "ajaxReqID", iReq, "wsAjaxEnd", 1).toString());
    }

    static final String[] DIVERT = {"div", "dna", "dob"};

    static JsonElement command(Ws w, int iCmd, JsonObject p) {
        String sDev = s(p, "device");
        if (sDev.isEmpty()) sDev = w.sIdx;
        JsonObject d = device(sDev), x = db.getAsJsonObject("pbx");
        JsonArray r = new JsonArray();
        int iMax = n(x, "maxPhoneDeviceID", 200);
        switch (iCmd) {
            case 18:                                     // groups of a device
                for (JsonObject g : list("groups"))
                    for (JsonObject m : objs(g.get("members")))
                        if (s(m, "idx").equals(sDev)) r.add(arr("D_" + s(g, "idx"), s(g, "name"), s(g, "idx"), s(m, "leader")));
                return r;
            case 129: {                                  // system details
                int iGroups = list("groups").size(), iNormal = 0;
                for (JsonObject g : list("groups")) if (n(g, "callCentre", 0) == 0) iNormal++;
                JsonObject u = find("users", "regname", s(p, "sessionName"));
                return obj("maxPhoneDeviceID", iMax, "firstGroup", iMax, "lastGroup", iMax + iGroups - 1, "firstCallCentreGroup",
                        iMax + iNormal, "deviceID", u == null ? w.sIdx : s(u, "idx"), "pbxID", s(x, "pbxIdx"));
            }
            case 36:                                     // group details
                if (d != null && d.has("members"))
                    for (JsonObject m : objs(d.get("members"))) {
                        JsonObject u = device(s(m, "idx"));
                        if (u == null) continue;
                        r.add(arr("0", s(u, "idx"), "", s(u, "name"), s(u, "name")));
                        r.add(arr("1", s(u, "idx"), "", s(u, "number")));
                    }
                return r;
            case 104: return db.get("diallingCodes");
            case 3: case 10: case 76:                    // internal address, verify, phone devices
                for (String sK : new String[]{"users", "groups"})
                    for (JsonObject u : list(sK)) {
                        if (iCmd == 3) r.add(obj("spgIdx", s(u, "idx"), "name", s(u, "name"), "number", s(u, "number"), "pic", s(u, "pic")));
                        else if (iCmd == 10) r.add(arr("D_" + s(u, "idx"), s(u, "idx")));
                        else if (sK.equals("users")) r.add(arr("D_" + s(u, "idx")));
                    }
                return r;
            case 75: {                                   // external contacts: names first, then numbers
                List<JsonObject> lc = list("contacts");
                for (int i = 0; i < lc.size(); i++) r.add(arr(0, i + 1, 0, s(lc.get(i), "name")));
                for (int i = 0; i < lc.size(); i++) r.add(arr(1, i + 1, 0, s(lc.get(i), "number")));
                return r;
            }
            case 9: return obj("numberOfNewVM", n(d, "newVM", 0));
            case 113: return obj("value", s(db.getAsJsonObject("settings"), s(p, "setting")));
            case 132: return db.get("msn");
            case 84: return obj("softwareVersion", s(x, "softwareVersion"));
            case 0: return obj("currentAppearanceState", n(d, "appState", 0));
            case 20: {                                   // read a diversion
                if (d == null) return null;
                String sSet = s(d, DIVERT[n(p, "typeOfDivert", 0) % 3]);
                if (sSet.isEmpty() || sSet.equals("0")) r.add(arr("0"));
                else { r.add(arr("1")); r.add(arr(sSet, dest(sSet))); }
                return r;
            }
            case 43: if (d == null) return null; r.add(n(d, "dnaTime", 30)); return r;
            case 13: if (d == null) return null; r.add(208); r.add(n(d, "cli", 1)); return r;
            case 14: if (d == null) return null; r.add(130); r.add(1); r.add(n(d, "dnd", 0)); return r;
            case 15:                                     // set CLI (208) or DND (130)
                if (d == null) return null;
                d.addProperty(n(p, "featureID", 0) == 208 ? "cli" : "dnd", n(p, "value", 0));
                return r;
            case 44: {                                   // set a diversion and/or the no-answer time
                if (d == null) return null;
                String sKey = DIVERT[n(p, "typeOfDivert", 0) % 3], sSet = s(p, "setDiversionString");
                if (!sSet.isEmpty()) d.addProperty(sKey, sSet.equals("DISABLE") ? "0" : sSet);
                if (!s(p, "delayTimer").isEmpty()) d.addProperty("dnaTime", n(p, "delayTimer", 30));
                return r;
            }
            case 71: {                                   // call list of a type, newest first
                String sType = s(p, "callListType");
                List<JsonObject> lc = new ArrayList<>();
                for (JsonObject c : list("calls")) if (s(c, "device").equals(sDev) && s(c, "type").equals(sType)) lc.add(c);
                lc.sort((c1, c2) -> Long.compare(c2.get("time").getAsLong(), c1.get("time").getAsLong()));
                JsonArray a = new JsonArray();
                for (JsonObject c : lc) a.add(arr(n(c, "id", 0), s(c, "number"), s(c, "name"), c.get("time").getAsLong()));
                return obj("lists", obj(sType, a));
            }
            case 117: {                                  // delete a call list entry
                String sNum = s(p, "number");
                db.getAsJsonArray("calls").asList().removeIf(e -> {
                    JsonObject c = e.getAsJsonObject();
                    return s(c, "device").equals(s(p, "callListDevice")) && s(c, "type").equals(s(p, "callListType"))
                            && s(c, "time").equals(s(p, "epochTime")) && (s(c, "number").equals(sNum) || sNum.isEmpty() && s(c, "number").equals("0000000000"));
                });
                return r;
            }
            case 101: {                                  // clear missed calls
                String sD = sDev;
                db.getAsJsonArray("calls").asList().removeIf(e -> s(e.getAsJsonObject(), "device").equals(sD) && n(e.getAsJsonObject(), "type", 0) == 0);
                sendTo(sDev, (byte) 0x88, (byte) 3, (byte) 0);
                return r;
            }
            case 86: return chat(w, p);
            case 131: {                                  // delete chat messages
                String sMe = s(p, "member");
                for (JsonObject c : list("chats"))
                    c.getAsJsonArray("messages").asList().removeIf(e -> {
                        JsonObject m = e.getAsJsonObject();
                        if (!p.getAsJsonArray("messages").contains(m.get("msgId"))) return false;
                        if (s(p, "deleteForEverybody").equals("true")) return true;
                        if (!has(m, "deletedFor", sMe)) m.getAsJsonArray("deletedFor").add(sMe);
                        return false;
                    });
                return r;
            }
        }
        return null;
    }

    /** The text the app shows for a diversion setting (as DivActivity stores it). */
    static String dest(String sSet) {
        if (sSet.equals("N_*99")) return "Voicemail";
        if (sSet.startsWith("L_0_")) {
            JsonArray a = db.getAsJsonObject("diallingCodes").getAsJsonArray("lineAccessCode");
            return "(" + (a.size() > 0 ? s(a.get(0).getAsJsonObject(), "code") : "") + ")" + sSet.substring(4);
        }
        String sExt = sSet.startsWith("N_") ? sSet.substring(2) : sSet;
        JsonObject u = find("users", "number", sExt);
        if (u == null) u = find("groups", "number", sExt);
        return u != null ? s(u, "name") : sExt.length() == 4 && sExt.startsWith("7") ? "AA " + sExt : sExt;
    }

    static JsonElement chat(Ws w, JsonObject p) {
        JsonElement eMe = p.get("member");
        String sMe = eMe == null ? "D_" + w.sIdx : eMe.isJsonArray() ? eMe.getAsJsonArray().get(0).getAsString() : eMe.getAsString();
        JsonObject cp = p.has("Ty_chatCommandParams") ? p.getAsJsonObject("Ty_chatCommandParams") : new JsonObject(), o = new JsonObject();
        JsonArray ids = p.has("converseId") ? p.getAsJsonArray("converseId") : p.has("converseid") ? p.getAsJsonArray("converseid") : null;
        int iConv = ids == null || ids.size() == 0 ? -1 : ids.get(0).getAsInt();
        JsonObject c = find("chats", "converseId", String.valueOf(iConv));
        JsonArray r = new JsonArray();
        int iTy = n(p, "Ty_chatCommand", -1);
        if (iTy == 0) {                                  // new message
            if (c == null) return null;
            post(c, sMe, s(cp, "message"), n(cp, "messageType", 0));
            for (JsonObject mb : objs(c.get("members")))
                if (!s(mb, "member").equals(sMe)) sendTo(s(mb, "member").substring(2), le((byte) 0x8A, unread(s(mb, "member"))));
            return r;
        }
        if (iTy == 1 || iTy == 2) {                      // typing, not typing
            if (c == null) return null;
            JsonArray ty = c.has("typing") ? c.getAsJsonArray("typing") : new JsonArray();
            c.add("typing", ty);
            ty.remove(new JsonPrimitive(sMe));
            if (iTy == 1) ty.add(sMe);
            JsonObject t = obj("Ty_chatCommand", iTy, "converseId", iConv);
            for (Ws x : wss)
                if (!("D_" + x.sIdx).equals(sMe) && isMember(c, "D_" + x.sIdx)) x.send(wrap(0, arr(t), null));
            return r;
        }
        switch (n(cp, "Ty_chatCC_COMMAND", -1)) {
            case 0: {                                    // load: latest per conversation, or a page of one
                int iLimit = n(cp, "limit", 50), iOff = n(cp, "offset", 0);
                for (JsonObject cc : list("chats")) {
                    if (!isMember(cc, sMe) || (iConv != -1 && n(cc, "converseId", 0) != iConv)) continue;
                    List<JsonObject> lm = visible(cc, sMe);
                    Collections.reverse(lm);
                    JsonArray a = new JsonArray();
                    for (int i = iOff; i < lm.size() && i < iOff + iLimit; i++) a.add(view(lm.get(i), sMe));
                    if (a.size() == 0) continue;
                    r.add(obj("converseId", cc.get("converseId"), "messages", a));
                }
                return r;
            }
            case 1: {                                    // mark read
                if (c == null) return null;
                List<JsonObject> lm = new ArrayList<>();
                for (JsonObject m : objs(c.get("messages")))
                    if (!has(m, "readBy", sMe)) { m.getAsJsonArray("readBy").add(sMe); lm.add(m); }
                if (!lm.isEmpty()) pushMsgs(c, lm, sMe);
                return r;
            }
            case 2: return obj("numberUnreadTotal", unread(sMe));
            case 3: {                                    // conversation details and members
                if (c == null || !isMember(c, sMe)) { r.add(JsonNull.INSTANCE); return r; }
                for (String sK : new String[]{"converseId", "Ty_converseType", "description", "number", "image", "name"})
                    o.add(sK, c.has(sK) ? c.get(sK) : new JsonPrimitive(""));
                o.add("members", c.get("members"));
                r.add(o);
                return r;
            }
            case 4: {                                    // create, or update with converseId
                JsonArray mbs = new JsonArray();
                for (JsonObject mb : objs(cp.get("members"))) {
                    mbs.add(obj("member", s(mb, "member"), "admin", s(mb, "admin").equals("true") ? 1 : n(mb, "admin", 0)));
                }
                JsonObject old = c == null ? null : c.deepCopy();
                if (c == null) {
                    if (!isMember(mbs, sMe)) mbs.add(obj("member", sMe, "admin", 1));
                    int iType = n(cp, "Ty_converseType", 1), iId = 0;
                    for (JsonObject cc : list("chats")) {
                        iId = Math.max(iId, n(cc, "converseId", 0));
                        if (iType == 1 && n(cc, "Ty_converseType", 0) == 1 && memberSet(cc.get("members")).equals(memberSet(mbs))) c = cc;
                    }
                    if (c == null) {
                        c = obj("converseId", iId + 1, "image", "", "messages", new JsonArray());
                        db.getAsJsonArray("chats").add(c);
                    }
                }
                for (String sK : new String[]{"name", "number", "description", "Ty_converseType"})   // the app sends % as %%
                    if (cp.has(sK) || !c.has(sK)) c.add(sK, !cp.has(sK) ? new JsonPrimitive(sK.startsWith("Ty") ? "1" : "")
                            : sK.startsWith("Ty") ? cp.get(sK) : new JsonPrimitive(s(cp, sK).replace("%%", "%")));
                if (mbs.size() > 0) c.add("members", mbs);
                String sT = old == null ? "" : changes(old, c);
                if (!sT.isEmpty()) post(c, sMe, sT, 1);
                r.add(obj("converseId", c.get("converseId")));
                return r;
            }
        }
        return null;
    }

    /** Another device of user sIdx sends chat jsonParams (command 86: a message, typing, mark read, ...). */
    public static synchronized JsonElement chatAs(String sIdx, String sParams) {
        JsonObject p = JsonParser.parseString(sParams).getAsJsonObject();
        p.add("member", arr("D_" + sIdx));
        return chat(null, p);
    }

    /** A conversation's live record (members, name, messages with readBy and deletedFor, typing). */
    public static synchronized JsonObject conversation(int iConvId) {
        return find("chats", "converseId", String.valueOf(iConvId));
    }

    /** A message (type 1: the system message telling of a change) stored in the conversation and pushed to its members. */
    static void post(JsonObject c, String sFrom, String sText, int iType) {
        JsonObject m = obj("msgId", ++iMsgId, "sentBy", sFrom, "message", sText, "messageType", iType,
                "timestamp", now(), "readBy", arr(sFrom), "deletedFor", new JsonArray());
        c.getAsJsonArray("messages").add(m);
        pushMsgs(c, List.of(m), null);
    }

    /** What an update changed, in the BW_ words the app translates. */
    static String changes(JsonObject o, JsonObject c) {
        List<String> l = new ArrayList<>();
        for (String sK : new String[]{"name", "description", "number"})
            if (!s(o, sK).equals(s(c, sK))) l.add("BW_" + sK.toUpperCase() + ": " + s(c, sK));
        Set<String> was = memberSet(o.get("members")), now = memberSet(c.get("members"));
        for (JsonObject mb : objs(c.get("members"))) {
            String sN = s(device(s(mb, "member").substring(2)), "name");
            if (!was.contains(s(mb, "member"))) l.add(sN + " BW_MEMBERS_ADDED_TO_CONVERSE");
            else for (JsonObject ob : objs(o.get("members")))
                if (s(ob, "member").equals(s(mb, "member")) && !s(ob, "admin").equals(s(mb, "admin"))) l.add(sN + " BW_CONVERSE_ADMIN_SET_TO " + s(mb, "admin"));
        }
        for (String sM : was) if (!now.contains(sM)) l.add(s(device(sM.substring(2)), "name") + " BW_MEMBERS_REMOVED_FROM_CONVERSE");
        return String.join(", ", l);
    }

    static void pushMsgs(JsonObject c, List<JsonObject> lm, String sSkip) {
        for (Ws x : wss) {
            String sV = "D_" + x.sIdx;
            if (sV.equals(sSkip) || !isMember(c, sV)) continue;
            JsonArray a = new JsonArray();
            for (JsonObject m : lm) if (!has(m, "deletedFor", sV)) a.add(view(m, sV));
            x.send(wrap(0, arr(obj("Ty_chatCommand", 0, "converseId", c.get("converseId"), "messages", a)), null));
        }
    }

    /** A message as member sV sees it: read is 1 once sV is in readBy (a sender is there from the start). */
    static JsonObject view(JsonObject m, String sV) {
        int iRead = has(m, "readBy", sV) ? 1 : 0;
        return obj("message", m.get("message"), "messageType", m.get("messageType"), "msgId", m.get("msgId"), "read", iRead,
                "sentBy", m.get("sentBy"), "timestamp", m.get("timestamp"));
    }

    static List<JsonObject> visible(JsonObject c, String sV) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject m : objs(c.get("messages"))) if (!has(m, "deletedFor", sV)) l.add(m);
        return l;
    }

    static int unread(String sV) {
        int iCount = 0;
        for (JsonObject c : list("chats"))
            if (isMember(c, sV))
                for (JsonObject m : visible(c, sV))
                    if (!s(m, "sentBy").equals(sV) && !has(m, "readBy", sV)) iCount++;
        return iCount;
    }

    static boolean isMember(JsonElement e, String sV) {
        return memberSet(e.isJsonObject() ? e.getAsJsonObject().get("members") : e).contains(sV);
    }

    static Set<String> memberSet(JsonElement mbs) {
        Set<String> set = new HashSet<>();
        for (JsonObject mb : objs(mbs)) set.add(s(mb, "member"));
        return set;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], arr(kv[i + 1]).get(0));
        return o;
    }

    static boolean has(JsonObject o, String sKey, String v) {
        return o.getAsJsonArray(sKey).contains(new JsonPrimitive(v));
    }

    static List<JsonObject> list(String sKey) {
        return objs(db.get(sKey));
    }

    static List<JsonObject> objs(JsonElement e) {
        List<JsonObject> l = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) if (x.isJsonObject()) l.add(x.getAsJsonObject());
        return l;
    }

    static JsonObject find(String sKey, String sField, String sValue) {
        for (JsonObject o : list(sKey)) if (o.has(sField) && s(o, sField).equals(sValue)) return o;
        return null;
    }

    /** A user's or group's live record (settings the app set: cli, dnd, div, dna, dnaTime, dob). */
    public static JsonObject device(int iIdx) { return device(String.valueOf(iIdx)); }

    /** A device's call list of a type (0 missed, 1 outgoing, 2 incoming): entries with number, name, time. */
    public static synchronized List<JsonObject> callList(int iIdx, int iType) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject c : list("calls")) if (n(c, "device", -1) == iIdx && n(c, "type", -1) == iType) l.add(c);
        return l;
    }

    static JsonObject device(String sIdx) {
        if (sIdx == null) return null;
        JsonObject o = find("users", "idx", sIdx);
        return o != null ? o : find("groups", "idx", sIdx);
    }

    static String s(JsonObject o, String sKey) {
        JsonElement e = o == null ? null : o.get(sKey);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int n(JsonObject o, String sKey, int iDef) {
        try { return Integer.parseInt(s(o, sKey)); } catch (NumberFormatException e) { return iDef; }
    }

    static JsonArray arr(Object... v) {
        JsonArray a = new JsonArray();
        for (Object x : v)
            if (x instanceof JsonElement) a.add((JsonElement) x);
            else if (x instanceof Number) a.add((Number) x);
            else a.add(String.valueOf(x));
        return a;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static void accept(ServerSocket ss, java.util.function.Consumer<Socket> h) {
        daemon(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    socks.add(s);
                    daemon(() -> { try { h.accept(s); } finally { socks.remove(s); } }).start();
                } catch (IOException e) { break; }
            }
        }).start();
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "pbx");
        t.setDaemon(true);
        return t;
    }

    static void close(Closeable c) {
        try { if (c != null) c.close(); } catch (IOException ignored) { }
    }

    static String cut(String s) {
        return s.length() > 300 ? s.substring(0, 300) + "..." : s;
    }

    static void log(String s) {
        System.out.println("PBX " + s);
    }
}
